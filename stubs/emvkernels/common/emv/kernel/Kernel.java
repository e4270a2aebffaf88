// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package common.emv.kernel;

import common.emv.configuration.DataObjectList;

/** A contactless kernel: takes over after the entry point has selected its application. */
public interface Kernel {

    /**
     * Runs the transaction on the selected application.
     *
     * @param selectResponse  the card's answer to SELECT of the application (without SW1 SW2)
     * @param transactionData terminal and transaction data objects; DF8126 is the reader CVM
     *                        required limit and DF8124 the contactless transaction limit
     */
    KernelOutcome process(byte[] selectResponse, DataObjectList transactionData);
}
