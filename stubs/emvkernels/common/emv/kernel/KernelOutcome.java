// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package common.emv.kernel;

import common.emv.configuration.DataObjectList;

/** The end of a kernel run: its status, the CVM it chose and the data record. */
public class KernelOutcome {

    public enum Status { APPROVED, ONLINE_REQUEST, DECLINED, END_APPLICATION, TRY_ANOTHER_INTERFACE }

    /** CVM codes: as EMV Book C-2 codes the outcome's CVM. */
    public static final int CVM_NO_CVM = 0;
    public static final int CVM_SIGNATURE = 1;
    public static final int CVM_ONLINE_PIN = 2;
    public static final int CVM_ON_DEVICE = 3;

    private final Status status;
    private final int cvm;
    private final DataObjectList dataRecord;

    public KernelOutcome(Status status, int cvm, DataObjectList dataRecord) {
        this.status = status;
        this.cvm = cvm;
        this.dataRecord = dataRecord;
    }

    public Status getStatus() {
        return status;
    }

    public int getCvm() {
        return cvm;
    }

    public DataObjectList getDataRecord() {
        return dataRecord;
    }
}
