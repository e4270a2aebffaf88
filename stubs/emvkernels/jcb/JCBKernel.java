// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package jcb;

import common.emv.configuration.DataObjectList;
import common.emv.kernel.ContactlessFlow;
import common.emv.kernel.Kernel;
import common.emv.kernel.KernelOutcome;

/** The JCB contactless kernel: the card exchange and UI requests go through its host's callback. */
public class JCBKernel implements Kernel {

    private JCBKernelCallback callback;

    public void setCallback(JCBKernelCallback callback) {
        this.callback = callback;
    }

    @Override
    public KernelOutcome process(byte[] selectResponse, DataObjectList transactionData) {
        if (callback == null) {
            throw new IllegalStateException("no callback");
        }
        return ContactlessFlow.runOrEnd(callback::exchange, callback::updateUI, selectResponse, transactionData);
    }
}
