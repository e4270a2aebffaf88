package app.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row: the row layout is inflated into the list, and a clickable row passes its clicks to
 * onClick. What the row's item does goes to the delegate, the ItemActionListener that created it
 * (header and loading rows get none).
 */
abstract class RowViewHolder<T>(listener: ItemActionListener<*>?, itemView: View?, clickable: Boolean) :
    RecyclerView.ViewHolder(itemView!!), View.OnClickListener {

    /**
     * Row events of one item type. Each row calls the ones it has, so each has a default that
     * ignores the event.
     */
    interface ItemActionListener<T> {
        fun onItemClick(item: T?) {}
        fun onItemCheckedChanged(item: T?, checked: Boolean) {}
        fun onItemSelected(item: T?) {}
        fun onItemMenuClick(item: T?) {}
        fun onDetailClick(item: T?) {}
        fun onRowClick(item: T?) {}
        fun onValueChanged(value: T?) {}
        fun onFocus(key: String?) {}
        fun onEditDone(key: String?, test: Boolean) {}
    }

    private val listener: ItemActionListener<*>? = listener

    /**
     * The row's listener; only rows created with one may read it.
     */
    @Suppress("UNCHECKED_CAST")
    protected val delegate: ItemActionListener<T>
        get() = listener as ItemActionListener<T>

    constructor(listener: ItemActionListener<*>?, parent: ViewGroup, @LayoutRes layoutId: Int, clickable: Boolean) :
        this(listener, LayoutInflater.from(parent.context).inflate(layoutId, parent, false), clickable)

    init {
        if (clickable) {
            this.itemView.setOnClickListener(this)
        }
    }

    /**
     * Shows item, the row at position of count rows.
     */
    abstract fun bind(item: T, position: Int, count: Int)

    override fun onClick(v: View?) {
    }
}
