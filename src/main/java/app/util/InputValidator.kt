package app.util

/**
 * Checks free text that a caller hands in (a third-party item description) for the keys that
 * would let it break out of the quoted text or markup it is put into.
 */
class InputValidator private constructor() {

    class Result(val isValid: Boolean, val message: String?)

    /**
     * A null or empty text is valid; otherwise the first dangerous key found makes it invalid.
     */
    fun validate(text: String?): Result {
        if (text.isNullOrEmpty()) {
            return Result(true, null)
        }
        for (key in DANGEROUS_KEYS) {
            if (text.contains(key)) {
                return Result(false, "Invalid input: $key")
            }
        }
        return Result(true, null)
    }

    companion object {
        private val DANGEROUS_KEYS = listOf("'", "\"", "\\", "<", ">")

        private val instance = InputValidator()

        fun getInstance(): InputValidator = instance
    }
}
