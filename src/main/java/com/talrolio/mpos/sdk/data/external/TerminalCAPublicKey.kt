package com.talrolio.mpos.sdk.data.external

/**
 * A certification authority public key the terminal holds (RID, index, modulus and exponent as hex
 * text), given by the transaction handler for offline data authentication. The no-argument form is
 * an empty key: recovery with it fails.
 */
data class TerminalCAPublicKey(
    val rid: String = "",
    val index: String = "",
    val publicKeyModulus: String = "",
    val exponentInHex: String = ""
)
