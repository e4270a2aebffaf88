package com.pelvinex

/**
 * What the checkmark step shows after the logo animation.
 */
enum class CheckmarkMode {
    /**
     * No checkmark; the text is still announced for accessibility.
     */
    NONE,
    /**
     * The tick alone.
     */
    CHECKMARK,
    /**
     * The tick with the text of the chosen [CheckmarkTextOption].
     */
    CHECKMARK_WITH_TEXT,
}
