/*
 * Bundles colors, sound and haptic flags, checkmark settings, the selected language code and the
 * loaded Languages for the effects.
 */
package app.sensory

import com.pelvinex.CheckmarkMode
import com.pelvinex.CheckmarkTextOption

data class SensoryConfig(
    val backdropColor: Int,
    val foregroundColor: Int,
    val soundEnabled: Boolean,
    val hapticEnabled: Boolean,
    val checkmarkMode: CheckmarkMode,
    val checkmarkText: CheckmarkTextOption,
    val languageCode: String, val languages: Languages
)
