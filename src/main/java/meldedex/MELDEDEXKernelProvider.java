package meldedex;

import common.emv.kernel.Kernel;
import common.emv.kernel.KernelProvider;

/**
 * Every provide() returns the same kernel instance, created together with this provider.
 */
public class MELDEDEXKernelProvider implements KernelProvider {

    /**
     * The aid of this meldedex kernel.
     */
    public final String aidHex;
    /**
     * The id of this meldedex kernel.
     */
    public final String kernelIdHex;

    public final MELDEDEXKernel kernel = new MELDEDEXKernel();

    /**
     * Default AID and kernel id, used when none are supplied.
     */
    public MELDEDEXKernelProvider() {
        aidHex = "A00000038410";
        kernelIdHex = "0B";
    }

    /**
     * Stored as given, with no check that the strings are valid hex.
     */
    public MELDEDEXKernelProvider(String aidHex, String kernelIdHex) {
        this.aidHex = aidHex;
        this.kernelIdHex = kernelIdHex;
    }

    /**
     * Return the aid hex string.
     *
     * @return the aid of this kernel.
     */
    @Override
    public String aid() {
        return aidHex;
    }

    /**
     * Return the id hex string.
     *
     * @return the id of this kernel.
     */
    @Override
    public String kernelID() {
        return kernelIdHex;
    }

    /**
     * Return the instance of this kernel.
     *
     * @return the instance of the meldedex kernel.
     */
    @Override
    public Kernel provide() {
        return kernel;
    }
}
