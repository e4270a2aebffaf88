/*
 * Supplies the kernel layer with one JCBKernel registered under an AID and kernel ID, either the
 * fixed defaults or values given by the caller.
 */
package jcb;

import common.emv.kernel.Kernel;
import common.emv.kernel.KernelProvider;

public class JCBKernelProvider implements KernelProvider
{
    public final JCBKernel kernel;
    public final String aidValue;
    public final String kernelIdValue;
    
    public JCBKernelProvider () {
    	kernel = new JCBKernel();
    	aidValue="A0000000651010";
    	kernelIdValue = "05" ;
    }

    public JCBKernelProvider( String aid, String kernelId ) {
        kernel = new JCBKernel();
        aidValue = aid;
        kernelIdValue = kernelId;
    }

    @Override
    public String aid()
    {
        return aidValue;
    }

    @Override
    public String kernelID()
    {
        return kernelIdValue;
    }

    @Override
    public Kernel provide()
    {
        // The same instance, created in the constructor, is returned on every call.
        return kernel;
    }
}
