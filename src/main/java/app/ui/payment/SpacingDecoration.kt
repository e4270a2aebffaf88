/*
 * Gives every RecyclerView item left and right offsets of spacing and none above or below, so left
 * and right neighbours end up 2 × spacing apart.
 */
package app.ui.payment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingDecoration(private val spacing: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) { outRect.top = 0
        outRect.bottom = 0
        outRect.left = spacing
        outRect.right = spacing
    }
}
