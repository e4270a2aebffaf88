package com.talrolio.mpos.sdk.transaction.outcome

/**
 * The outcome a kernel reports at the end of a transaction (EMV Book A 6.2).
 */
enum class OutcomeType {
    APPROVED,
    DECLINED,
    ONLINE_REQUEST,
    END_APPLICATION,
    SELECT_NEXT,
    TRY_ANOTHER_INTERFACE,
    TRY_AGAIN,
    NA
}
