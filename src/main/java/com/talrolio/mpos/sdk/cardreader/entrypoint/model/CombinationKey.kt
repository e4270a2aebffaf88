package com.talrolio.mpos.sdk.cardreader.entrypoint.model

/**
 * Represents key of the card combination
 * supported by the terminal.
 */
internal data class CombinationKey(val kernelId: String, val aid: String) {

    override fun toString(): String {
        return "Combination(kernelID=$kernelId, aid=$aid)"
    }

    companion object {
        /**
         * The constants are inlined at compile time, so declaring them below still gives the key
         * their real values.
         */
        val DEFAULT_KEY = CombinationKey(DEFAULT_KERNEL_ID, DEFAULT_AID)

        private const val DEFAULT_KERNEL_ID = "06"
        private const val DEFAULT_AID = "A0000001523010"
    }
}
