/*
 * A vertical view that shows a tick, and optionally a line of text, then hides itself. bind must
 * run before open, because the later steps read the lateinit config and would throw
 * UninitializedPropertyAccessException without it. open waits one frame and announces the text for
 * accessibility. In NONE mode it then closes at once. In any other mode it shows the view for 667
 * ms before closing. Either way, onComplete is invoked once, after close.
 */
package com.pelvinex.internal

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import app.resources.FontResources
import app.resources.LayoutIds
import com.baiduri.tap2pay.R.id as ViewIds
import app.sensory.ContextAction
import app.sensory.SensoryConfig
import com.pelvinex.CheckmarkMode

internal class CheckmarkElement(
    context: Context, attrs: AttributeSet,
) : LinearLayout(context, attrs), ContextAction {
    // Layout elements
    private val tickView: ImageView
    private val spaceView: View
    private val textView: TextView
    private val topSpacer: Space
    private val bottomSpacer: Space

    /**
     * The layout is inflated with attachToRoot true, so the views found below are this element's
     * own children. The element starts GONE, so nothing appears until open.
     */
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.activityLayoutId, this, true).apply {
            tickView = findViewById(ViewIds.checkmark_tick)
            spaceView = findViewById(ViewIds.checkmark_space)
            textView = findViewById(ViewIds.checkmark_text)
            topSpacer = findViewById(ViewIds.checkmark_top_spacer)
            bottomSpacer = findViewById(ViewIds.checkmark_bottom_spacer)
        }
        // Text auto-sizes uniformly between sizes 1 and 2048 in steps of 1, so the checkmark text
        // grows or shrinks to fill whatever box the layout weights give it.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 1, 2048, 1, 1)
        orientation = VERTICAL
        visibility = View.GONE
    }

    /**
     * CHECKMARK mode leaves only the tick visible, and every other mode also shows the text and
     * spacers. This runs only from showAndHideLater, so NONE mode never gets here.
     */
    private fun applyVisibility() {
        if (config.checkmarkMode == CheckmarkMode.CHECKMARK) {
            spaceView.visibility = View.GONE
            textView.visibility = View.GONE
            topSpacer.visibility = View.GONE
            bottomSpacer.visibility = View.GONE
        } else {
            spaceView.visibility = View.VISIBLE
            textView.visibility = View.VISIBLE
            topSpacer.visibility = View.VISIBLE
            bottomSpacer.visibility = View.VISIBLE
        }
        tickView.visibility = View.VISIBLE
    }

    /**
     * The announcement happens before the mode check, so even NONE mode, which never shows
     * anything, still speaks the bound text.
     */
    private fun announceAndDismiss(onComplete: (() -> Unit)?) {
        announceForAccessibility(textView.text)
        if (config.checkmarkMode == CheckmarkMode.NONE) {
            close()
            onComplete?.invoke()
        } else {
            showAndHideLater(onComplete)
        }
    }

    private fun hideAndInvoke(onComplete: (() -> Unit)?) {
        close()
        onComplete?.invoke()
    }

    /**
     * Spacers are left as they are here; applyVisibility sets them again on the next show.
     */
    override fun close() {
        visibility = View.GONE
        tickView.visibility = View.GONE
        spaceView.visibility = View.GONE
        textView.visibility = View.GONE
    }

    /**
     * If languageCode has no entry, the English entry is used. If "en" is also missing, the !!
     * throws NullPointerException.
     */
    override fun bind(config: SensoryConfig) {
        this.config = config

        val tickTint = ColorStateList.valueOf(config.foregroundColor)
        tickView.imageTintList = tickTint
        textView.setTextColor(config.foregroundColor)
        val language = config.languages.languages[config.languageCode] ?: run {
            val fallback = config.languages.languages["en"]!!
            Log.e("VisaSensoryBranding", "The language code is not recognized by VisaSensoryBranding SDK, fallback to [en] instead.")
            fallback
        }
        // mapValue is a property reference on the language data, so APPROVE, SUCCESS or COMPLETE
        // each read a different string from the same language.
        textView.text = config.checkmarkText.mapValue.get(language.data)
        // An unknown font name leaves the current typeface unchanged and only logs.
        fontFamilies[language.fontFamily]?.let {
            textView.typeface = ResourcesCompat.getFont(context, it)
        } ?: Log.e("VisaSensoryBranding", "The font file ${language.fontFamily} is not found by the SDK, fallback to system font instead.")
        // Both branches split a combined weight of 66 between the gap and the text. Arabic gives
        // the text 60 of 66 (about 91%), and other languages give it 46 of 66 (about 70%).
        if (config.languageCode == "ar") {
            (spaceView.layoutParams as LayoutParams).weight = 6f
            (textView.layoutParams as LayoutParams).weight = 60f
        } else {
            (spaceView.layoutParams as LayoutParams).weight = 20f
            (textView.layoutParams as LayoutParams).weight = 46f
        }
    }

    /**
     * Set only by bind, and read by applyVisibility and announceAndDismiss.
     */
    private lateinit var config: SensoryConfig

    /**
     * The container becomes visible now and its children one frame later. The 667 ms delay counts
     * from this call, not from when the children appear.
     */
    private fun showAndHideLater(onComplete: (() -> Unit)?) {
        visibility = View.VISIBLE
        // Set the element visibilities on the next cycle
        this.post {
            applyVisibility()
        }
        postDelayed({ hideAndInvoke(onComplete) }, 667L)
    }

    override fun open(context: Context, onComplete: (() -> Unit)?) {
        // Delay to next cycle
        post { announceAndDismiss(onComplete) }
    }

    /**
     * Keys are matched against language.fontFamily; values are font resource ids passed to
     * ResourcesCompat.getFont.
     */
    private val fontFamilies: Map<String, Int> = mapOf(
        "noto_sans_arabic" to FontResources.arabic,
        "noto_sans_georgian" to FontResources.georgian,
        "noto_sans_hebrew" to FontResources.hebrew,
        "noto_sans_japanese" to FontResources.japanese,
        "noto_sans_khmer" to FontResources.khmer,
        "noto_sans_korean" to FontResources.korean,
        "noto_sans_simplified_chinese" to FontResources.simplifiedChinese,
        "noto_sans_thai" to FontResources.thai,
        "noto_sans_traditional_chinese" to FontResources.traditionalChinese,
        "visa_font" to FontResources.visaFont
    )
}
