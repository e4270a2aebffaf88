package app.resources

import com.baiduri.tap2pay.R

/**
 * Layouts of the sensory branding elements.
 */
object LayoutIds {
    /** The checkmark element: tick, space, text and spacers. */
    val activityLayoutId = R.layout.checkmark_element

    /** The logo element: the V halves with their masks and the letters. */
    val dialogLayoutId = R.layout.logo_element
}
