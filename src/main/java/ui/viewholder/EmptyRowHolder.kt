package ui.viewholder

import android.view.ViewGroup

import com.baiduri.tap2pay.R

import app.list.RowViewHolder

/**
 * The row a list keeps at its end while it loads: it shows nothing.
 */
class EmptyRowHolder(
    delegate: RowViewHolder.ItemActionListener<*>?,
    parent: ViewGroup,
    clickable: Boolean
) : RowViewHolder<Boolean?>(delegate, parent, R.layout.list_empty_row, clickable) {

    override fun bind(item: Boolean?, position: Int, count: Int) {
    }
}
