// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.objects;

/** The kernel's outcome: its status and the cardholder verification it settled on. */
public class OutcomeParameterSet {

    public enum Status {
        APPROVED(0), ONLINE_REQUEST(1), END_APPLICATION(2), SELECT_NEXT(3), DECLINED(4),
        TRY_ANOTHER_INTERFACE(5), TRY_AGAIN(6);

        private final int status;

        Status(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /** The outcome's CVM, coded as EMV Book C-2 codes it: 0 no CVM, 1 signature, 2 online PIN,
     * 3 confirmation code verified (on the device), 15 N/A. */
    public static class Cvm {
        public static final int NO_CVM = 0;
        public static final int OBTAIN_SIGNATURE = 1;
        public static final int ONLINE_PIN = 2;
        public static final int CONFIRMATION_CODE_VERIFIED = 3;
        public static final int NOT_APPLICABLE = 15;

        private final int cvm;

        public Cvm(int cvm) {
            this.cvm = cvm;
        }

        public int getCVM() {
            return cvm;
        }
    }

    private final Status status;
    private final Cvm cvm;

    public OutcomeParameterSet(Status status, Cvm cvm) {
        this.status = status;
        this.cvm = cvm;
    }

    public Status getStatus() {
        return status;
    }

    public Cvm getCvm() {
        return cvm;
    }

    @Override
    public String toString() {
        return "status=" + status + ", cvm=" + cvm.getCVM();
    }
}
