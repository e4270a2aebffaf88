/*
 * States of the reader work flow, each labelled with its own constant name. allStates returns a
 * new array in declaration order, and nothing here limits which state may follow which.
 */
package payment;

public enum ReaderWorkFlowState {
    ReaderWorkFlowStateNone("ReaderWorkFlowStateNone"),
    ReaderWorkFlowStateReady("ReaderWorkFlowStateReady"),
    ReaderWorkFlowStateProcessing("ReaderWorkFlowStateProcessing"),
    ReaderWorkFlowStateAuthorising("ReaderWorkFlowStateAuthorising"),
    ReaderWorkFlowStateCancelled("ReaderWorkFlowStateCancelled"),
    ReaderWorkFlowStateSucceed("ReaderWorkFlowStateSucceed"),
    ReaderWorkFlowStateFailed("ReaderWorkFlowStateFailed"),
    ;
    /**
     * Public and non-final, so getLabel returns whatever was last assigned; at first it equals the
     * constant's name.
     */
    public String label;

    private ReaderWorkFlowState(String label) {
        this.label = label;
    }

    public static ReaderWorkFlowState[] allStates() {
        return new ReaderWorkFlowState[]{
                ReaderWorkFlowStateNone,
                ReaderWorkFlowStateReady,
                ReaderWorkFlowStateProcessing,
                ReaderWorkFlowStateAuthorising,
                ReaderWorkFlowStateCancelled,
                ReaderWorkFlowStateSucceed,
                ReaderWorkFlowStateFailed,
        };
    }

    public String getLabel() {
        return label;
    }
}
