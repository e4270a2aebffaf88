package com.talrolio.mpos.sdk.card.apdu.emv

/**
 * Status words (SW1 SW2) at the end of a card response.
 */
enum class StatusWord(val sw1: Int, val sw2: Int) {
    SUCCESS(0x90, 0x00),
    FILE_NOT_FOUND(0x6A, 0x82),
    RECORD_NOT_FOUND(0x6A, 0x83),
    CONDITIONS_NOT_SATISFIED(0x69, 0x85),
    COMMAND_NOT_ALLOWED(0x69, 0x86);

    /** True when the response ends with this status word. */
    fun matches(response: ByteArray?): Boolean =
        response != null && response.size >= 2 &&
            (response[response.size - 2].toInt() and 0xFF) == sw1 &&
            (response[response.size - 1].toInt() and 0xFF) == sw2
}
