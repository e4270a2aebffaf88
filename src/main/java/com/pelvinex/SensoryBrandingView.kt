package com.pelvinex

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.sensory.HapticEffect
import app.sensory.Languages
import app.sensory.SensoryConfig
import app.sensory.SoundEffect
import com.pelvinex.internal.CheckmarkElement
import com.pelvinex.internal.LogoElement

/**
 * The sensory branding shown after an approved card payment: the logo slides in, then the sound
 * and the haptic pattern play while the checkmark (with or without its text) is shown. The
 * settings are read when animate runs.
 */
class SensoryBrandingView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val logoElement = LogoElement(context, attrs)
    private val checkmarkElement = CheckmarkElement(context, attrs)
    private val soundEffect = SoundEffect()
    private val hapticEffect = HapticEffect()
    private val languages = Languages(context)

    private var backdropColor: Int = Color.WHITE
    private var foregroundColor: Int = DEFAULT_FOREGROUND_COLOR
    private var soundEnabled = false
    private var hapticEnabled = false
    private var checkmarkMode = CheckmarkMode.CHECKMARK
    private var checkmarkText = CheckmarkTextOption.APPROVE
    private var languageCode = "en"

    init {
        // The elements are built from this view's attributes: they must not take its id.
        logoElement.id = View.NO_ID
        checkmarkElement.id = View.NO_ID
        addView(logoElement, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(checkmarkElement, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setBackdropColor(color: Int) {
        backdropColor = color
        setBackgroundColor(color)
    }

    fun setForegroundColor(color: Int) {
        foregroundColor = color
    }

    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
    }

    override fun setHapticFeedbackEnabled(hapticFeedbackEnabled: Boolean) {
        super.setHapticFeedbackEnabled(hapticFeedbackEnabled)
        hapticEnabled = hapticFeedbackEnabled
    }

    fun setCheckmarkMode(mode: CheckmarkMode) {
        checkmarkMode = mode
    }

    fun setCheckmarkText(option: CheckmarkTextOption) {
        checkmarkText = option
    }

    fun setLanguageCode(code: String) {
        languageCode = code
    }

    /**
     * Runs the logo, then the sound, the haptic pattern and the checkmark; onComplete is called
     * when the checkmark is hidden again.
     */
    fun animate(onComplete: () -> Unit) {
        val config = SensoryConfig(
            backdropColor, foregroundColor, soundEnabled, hapticEnabled,
            checkmarkMode, checkmarkText, languageCode, languages
        )
        logoElement.bind(config)
        checkmarkElement.bind(config)
        soundEffect.bind(config)
        hapticEffect.bind(config)
        logoElement.open(context) {
            soundEffect.open(context, null)
            hapticEffect.open(context, null)
            checkmarkElement.open(context, onComplete)
        }
    }

    companion object {
        /** Visa blue. */
        val DEFAULT_FOREGROUND_COLOR = Color.rgb(0x1A, 0x1F, 0x71)
    }
}
