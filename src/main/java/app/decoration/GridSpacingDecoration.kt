package app.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps between the spans (rows of a horizontal grid, columns of a vertical one) of a
 * [GridLayoutManager]: the outer spans get no gap on their outer side, so with 2 spans and the
 * 8dp gap each span gives 4dp towards the other.
 */
class GridSpacingDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val spanCount = layoutManager.spanCount
        val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
        val gap = (GAP_DP * view.resources.displayMetrics.density).toInt()
        // The side towards the previous span and the side towards the next one share the gap.
        val before = spanIndex * gap / spanCount
        val after = gap - (spanIndex + 1) * gap / spanCount
        if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            outRect.top = before
            outRect.bottom = after
        } else {
            outRect.left = before
            outRect.right = after
        }
    }

    private companion object {
        const val GAP_DP = 8
    }
}
