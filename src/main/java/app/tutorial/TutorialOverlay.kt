package app.tutorial

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * One-time tutorial shown over the whole screen: the background colour dims the activity, a
 * hole is cut around the anchor view (grown by the scale) and ringed in the text colour, and the
 * tutorial layout is laid on top. A tap dismisses it; with click enabled, a tap inside the hole
 * also clicks the anchor.
 */
class TutorialOverlay private constructor(
    private val activity: Activity,
    private val layoutId: Int,
    private val backgroundColor: Int,
    private val textColor: Int,
    private val anchor: View?,
    private val scale: Float,
    private val clickEnabled: Boolean,
    private var dismissListener: (() -> Unit)?
) {

    companion object {
        fun builder(activity: Activity): Builder = Builder(activity)
    }

    class Builder(private val activity: Activity) {
        private var layoutId = 0
        private var backgroundColor = Color.TRANSPARENT
        private var textColor = Color.WHITE
        private var anchor: View? = null
        private var scale = 1.0f
        private var clickEnabled = false
        private var dismissListener: (() -> Unit)? = null

        fun onDismiss(listener: (() -> Unit)?): Builder = apply { dismissListener = listener }

        fun layout(layoutId: Int): Builder = apply { this.layoutId = layoutId }

        fun backgroundColor(color: Int): Builder = apply { backgroundColor = color }

        fun textColor(color: Int): Builder = apply { textColor = color }

        fun anchor(view: View?): Builder = apply { anchor = view }

        fun scale(scale: Float): Builder = apply { this.scale = scale }

        fun enableClick(): Builder = apply { clickEnabled = true }

        fun build(): TutorialOverlay = TutorialOverlay(
            activity, layoutId, backgroundColor, textColor, anchor, scale, clickEnabled, dismissListener
        )
    }

    private var overlayView: OverlayView? = null

    /**
     * Adds the overlay to the activity's window content. Showing twice shows it once, and while a
     * tutorial already lies over the window this one is not added: one tutorial at a time.
     */
    fun show(): TutorialOverlay {
        if (overlayView != null) {
            return this
        }
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return this
        if ((0 until root.childCount).any { root.getChildAt(it) is OverlayView }) {
            return this
        }
        val view = OverlayView(activity)
        if (layoutId != 0) {
            LayoutInflater.from(activity).inflate(layoutId, view, true)
        }
        root.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlayView = view
        return this
    }

    /**
     * Replaces the listener told when the overlay is dismissed; null tells nobody.
     */
    fun onDismiss(listener: (() -> Unit)?) {
        dismissListener = listener
    }

    /**
     * Removes the overlay and tells the dismiss listener once.
     */
    fun dismiss() {
        val view = overlayView ?: return
        overlayView = null
        (view.parent as? ViewGroup)?.removeView(view)
        val listener = dismissListener
        dismissListener = null
        listener?.invoke()
    }

    private inner class OverlayView(context: Context) : FrameLayout(context) {
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f * context.resources.displayMetrics.density
            color = textColor
        }

        init {
            setWillNotDraw(false)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            isClickable = true
        }

        /**
         * The anchor's bounds in this view's coordinates, grown about its centre by the scale;
         * null without an anchor.
         */
        fun holeBounds(): RectF? {
            val target = anchor ?: return null
            val targetLocation = IntArray(2)
            val ownLocation = IntArray(2)
            target.getLocationInWindow(targetLocation)
            getLocationInWindow(ownLocation)
            val centerX = targetLocation[0] - ownLocation[0] + target.width / 2f
            val centerY = targetLocation[1] - ownLocation[1] + target.height / 2f
            val halfWidth = target.width * scale / 2f
            val halfHeight = target.height * scale / 2f
            return RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(backgroundColor)
            holeBounds()?.let {
                canvas.drawOval(it, clearPaint)
                canvas.drawOval(it, ringPaint)
            }
            super.onDraw(canvas)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                val hole = holeBounds()
                val target = anchor
                dismiss()
                if (clickEnabled && target != null && hole != null && hole.contains(event.x, event.y)) {
                    target.performClick()
                }
            }
            return true
        }
    }
}
