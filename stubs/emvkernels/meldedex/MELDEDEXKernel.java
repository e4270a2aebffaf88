// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package meldedex;

import common.emv.configuration.DataObjectList;
import common.emv.kernel.ContactlessFlow;
import common.emv.kernel.Kernel;
import common.emv.kernel.KernelOutcome;
import common.emv.util.HexUtil;

/**
 * The MELDEDEX contactless kernel. Unlike the others it asks its host for the online PIN
 * (requestPINEntry, with the card's PIN try counter 9F17 when read) before the outcome.
 */
public class MELDEDEXKernel implements Kernel {

    private MELDEDEXKernelCallback callback;

    public void setCallback(MELDEDEXKernelCallback callback) {
        this.callback = callback;
    }

    @Override
    public KernelOutcome process(byte[] selectResponse, DataObjectList transactionData) {
        if (callback == null) {
            throw new IllegalStateException("no callback");
        }
        KernelOutcome outcome = ContactlessFlow.runOrEnd(callback::exchange, callback::updateUI, selectResponse, transactionData);
        if (outcome.getStatus() == KernelOutcome.Status.ONLINE_REQUEST && outcome.getCvm() == KernelOutcome.CVM_ONLINE_PIN) {
            String tryCounter = outcome.getDataRecord().get("9F17");
            byte[] encryptedPin = new byte[8];
            if (callback.requestPINEntry(tryCounter == null ? new byte[0] : HexUtil.decode(tryCounter), encryptedPin) != 0) {
                return new KernelOutcome(KernelOutcome.Status.END_APPLICATION, outcome.getCvm(), outcome.getDataRecord());
            }
            outcome.getDataRecord().put("99", HexUtil.encode(encryptedPin));
        }
        return outcome;
    }
}
