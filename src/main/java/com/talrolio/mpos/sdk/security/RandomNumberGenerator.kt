package com.talrolio.mpos.sdk.security

/**
 * Source of the terminal's unpredictable numbers (tag 9F37).
 */
interface RandomNumberGenerator {
    fun nextRandomValue(): ByteArray
}
