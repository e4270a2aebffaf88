package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.list.RowViewHolder

/**
 * A flat list of rows, one per item. The adapter is the listener of the rows it creates: a row
 * click comes back as onRowClicked and a row's check change as onRowSelectionChanged.
 */
abstract class BaseRecyclerAdapter<T>(private val rows: List<T>?) :
    RecyclerView.Adapter<RowViewHolder<T>>(), RowViewHolder.ItemActionListener<T> {

    abstract fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<T>

    abstract fun onRowClicked(rowObject: T)

    abstract fun onRowSelectionChanged(rowObject: T, selected: Boolean)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<T> =
        createRowViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RowViewHolder<T>, position: Int) {
        holder.bind(rows!![position], position, itemCount)
    }

    override fun getItemCount(): Int = rows?.size ?: 0

    /**
     * A row that has not been bound yet passes no item, and nothing happens.
     */
    override fun onItemClick(item: T?) {
        if (item != null) {
            onRowClicked(item)
        }
    }

    override fun onItemCheckedChanged(item: T?, checked: Boolean) {
        if (item != null) {
            onRowSelectionChanged(item, checked)
        }
    }
}
