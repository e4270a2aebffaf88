/*
 * Moves three views in step with a sibling AppBarLayout as it scrolls: an image that changes
 * position and size, a subtitle that moves in x and y, and a title that moves only in y. On every
 * app bar change, onDependentViewChanged turns the bar's offset into a fraction from 0 to 1. It
 * then calls the three apply methods in a fixed order. Each view's start rect and target rect are
 * recorded once, on its first apply call, and kept in viewTargetPositionArray. Because entries are
 * read back by index, the recording order must match the call order.
 */
package my.com.elnefen.mpos.ui.component.viewBehaviors

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class CollapsingImageViewBehavior() : CoordinatorLayout.Behavior<View>() {
    /**
     * Ids looked up in the parent on every change. A subtitle or title id of 0 stops that view
     * from moving, and also changes which slot holds the title's rects.
     */
    private var expandedViewId : Int = 0
    private var subtitleViewId : Int = 0
    private var titleViewId : Int = 0

    /**
     * The expanded image moves toward expandedTargetId, while the subtitle and the title both move
     * toward the single collapsedTargetId.
     */
    private var expandedTargetId : Int = 0
    private var collapsedTargetId : Int = 0

    /**
     * Set inside recordViewPosition, so each view is measured against its target only on its first
     * apply call and the stored rects are reused after that.
     */
    private var expandedPositioned : Boolean = false
    private var subtitlePositioned : Boolean = false
    private var titlePositioned : Boolean = false

    /**
     * Each entry holds two rects, [0] the start and [1] the target. Entries are appended in
     * recording order, and the apply methods read them by fixed index. The list starts empty
     * and is filled on the first dependent-view change.
     */
    private var viewTargetPositionArray : MutableList<Array<IntArray>> = mutableListOf()

    /**
     * Interpolates x, y, width and height linearly between the recorded start and target. For
     * example, a start x of 100, a target x of 20 and a percentage of 0.5 give 100 + (-80 × 0.5) =
     * 60.
     */
    protected fun applyExpandedLayout(parent:CoordinatorLayout , percentage:Float) {
        val expandedImage = parent.findViewById<View>(expandedViewId)

        if (!expandedPositioned) {
            recordViewPosition(parent, expandedImage, expandedTargetId)
        }

        val initPosition : Array<IntArray> = viewTargetPositionArray[0]
        val initImageRect : IntArray = initPosition[0]
        val finalImageRect : IntArray = initPosition[1]

        val currentTranslationX = initImageRect[0] + ((finalImageRect[0] - initImageRect[0]) * percentage).toInt()
        val currentTranslationY = initImageRect[1] + ((finalImageRect[1] - initImageRect[1]) * percentage).toInt()

        val currentWidth = initImageRect[2] + ((finalImageRect[2] - initImageRect[2]) * percentage).toInt()
        val currentHeight = initImageRect[3] + ((finalImageRect[3] - initImageRect[3]) * percentage).toInt()

        // The cast needs the image's parent to be a ConstraintLayout, and assigning the params
        // back makes the new size take effect.
        var lp: ConstraintLayout.LayoutParams = expandedImage.layoutParams as ConstraintLayout.LayoutParams
        lp.width = currentWidth
        lp.height = currentHeight
        expandedImage.layoutParams = lp

        expandedImage.x = currentTranslationX.toFloat()
        expandedImage.y = currentTranslationY.toFloat()
    }

    protected fun applyTitlePosition(parent: CoordinatorLayout , percentage: Float) {
        if (titleViewId != 0) {
            val title = parent.findViewById<View>(titleViewId)

            if (!titlePositioned) {
                recordViewPosition(parent, title, collapsedTargetId)
            }

            // Index 2 is the title when the subtitle was recorded at index 1 before it, else index 1.
            val initPosition : Array<IntArray> = viewTargetPositionArray[if (subtitleViewId != 0) 2 else 1]
            val initImageRect : IntArray = initPosition[0]
            val finalImageRect : IntArray = initPosition[1]

            // Only y is interpolated, so the title keeps its own horizontal position.
            val currentTranslationY = initImageRect[1] + ((finalImageRect[1] - initImageRect[1]) * percentage).toInt()
            title.y = (currentTranslationY.toFloat())
        }
    }

    protected fun applySubtitlePosition(parent : CoordinatorLayout , percentage: Float) {
        if (subtitleViewId != 0) {
            val subtitle = parent.findViewById<View>(subtitleViewId)

            if (!subtitlePositioned) {
                recordViewPosition(parent, subtitle, collapsedTargetId)
            }

            // Index 1 holds the subtitle because it is always recorded right after the expanded
            // image at index 0.
            val initPosition : Array<IntArray> = viewTargetPositionArray[1]
            val initImageRect : IntArray = initPosition[0]
            val finalImageRect : IntArray = initPosition[1]

            val currentTranslationX = initImageRect[0] + ((finalImageRect[0] - initImageRect[0]) * percentage).toInt()
            val currentTranslationY = initImageRect[1] + ((finalImageRect[1] - initImageRect[1]) * percentage).toInt()

            subtitle.x = (currentTranslationX.toFloat())
            subtitle.y = (currentTranslationY.toFloat())
        }
    }

    /**
     * Records the view's current rect and its target's rect as one entry, and marks the view as
     * positioned by matching its id against the three configured ids.
     */
    protected fun recordViewPosition(parent: CoordinatorLayout , view: View, targetViewId: Int) {
        if (view.id == expandedViewId) {
            expandedPositioned = true
        } else if (view.id == subtitleViewId) {
            subtitlePositioned = true
        } else if (view.id == titleViewId) {
            titlePositioned = true
        }

        val initPositionRects : Array<IntArray> = Array(4) { IntArray(4) }

        //Init rect, [0]: x, [1]: y, [2]: width, [3]: height
        val initImageRect : IntArray = IntArray(4)
        //Final rect, [0]: x, [1]: y, [2]: width, [3]: height
        val finalImageRect : IntArray = IntArray(4)

        // The start uses view.x and view.y, which are relative to the view's own parent.
        initImageRect[0] = view.x.toInt()
        initImageRect[1] = view.y.toInt()
        initImageRect[2] = view.width
        initImageRect[3] = view.height

        // Fails hard when the target id is absent from the parent, so that no entry is recorded
        // with an empty target rect.
        val target = parent.findViewById<View>(targetViewId) ?: throw IllegalStateException("target view not found")
        finalImageRect[2] += target.width
        finalImageRect[3] += target.height

        // Sums the x and y of the target and each of its ancestors up to the coordinator layout,
        // which gives the target's offset relative to it. The target must sit inside parent, or
        // the walk runs past it.
        var stackTarget : View = target
        while (stackTarget != parent) {
            finalImageRect[0] += stackTarget.x.toInt()
            finalImageRect[1] += stackTarget.y.toInt()
            stackTarget = stackTarget.parent as View
        }

        initPositionRects[0] = initImageRect
        initPositionRects[1] = finalImageRect

        viewTargetPositionArray.add(initPositionRects)
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    /**
     * An AppBarLayout scrolls to a negative y as it collapses. A y of -150 with a range of 300
     * gives 0.5, and a fully collapsed bar gives 1.
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val offset = (dependency as AppBarLayout).y
        val range = dependency.totalScrollRange
        val currentPercentage = -offset / range

        // The order of these calls fixes the recording order, and therefore the indexes the apply
        // methods read.
        this.applyExpandedLayout(parent, currentPercentage)
        this.applySubtitlePosition(parent, currentPercentage)
        this.applyTitlePosition(parent, currentPercentage)
        return true
    }

    companion object {
    }
}
