package com.talrolio.mpos.sdk.transaction.outcome

/**
 * The CVM an outcome asks for, with the text it is serialized under.
 */
enum class CardholderVerificationMethod(val value: String) {
    ONLINE_PIN("online_pin"),
    CONFIRMATION_CODE_VERIFIED("confirmation_code_verified"),
    OBTAIN_SIGNATURE("obtain_signature"),
    NO_CVM("no_cvm"),
    N_A("n_a")
}
