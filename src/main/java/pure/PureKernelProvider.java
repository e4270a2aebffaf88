/*
 * Supplies a PureKernel through KernelProvider, together with the AID and kernel ID hex strings it
 * answers to. The no-argument and kernel-only constructors fix AID "A0000006150001" and kernel ID
 * "0A", while the three-argument constructor takes both from the caller. provide returns the same
 * kernel instance on every call.
 */
package pure;

import common.emv.kernel.Kernel;
import common.emv.kernel.KernelProvider;

public class PureKernelProvider implements KernelProvider {

    public final PureKernel Kernel;

    public PureKernelProvider() {
        // The no-argument form creates its own kernel, and the other constructors use the one
        // passed in.
        Kernel = new PureKernel();
        aidHex = "A0000006150001";
        kernelIdHex = "0A";
    }

    @Override
    public String aid() {
        return aidHex;
    }

    @Override
    public String kernelID() {
        return kernelIdHex;
    }

    @Override
    public Kernel provide() {
        return Kernel;
    }

    public final String aidHex;
    public final String kernelIdHex;

    public PureKernelProvider(final String aidHex, final String kernelIdHex, final PureKernel kernel) {
        Kernel = kernel;
        this.aidHex = aidHex;
        this.kernelIdHex = kernelIdHex;
    }

    public PureKernelProvider(final PureKernel kernel) {
        Kernel = kernel;
        aidHex = "A0000006150001";
        kernelIdHex = "0A";
    }
}
