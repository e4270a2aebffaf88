// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package common.emv.kernel;

/** A kernel with the AID (hex) it serves and its kernel ID (hex). */
public interface KernelProvider {
    String aid();

    String kernelID();

    Kernel provide();
}
