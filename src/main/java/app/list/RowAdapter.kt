package app.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows grouped into keyed sections: each section is a header row (bound with its key) followed by
 * one row per item. When isComplete is set, or while loading or refreshing, one more row at the
 * end shows the loading status (bound with isLoading or isRefreshing). The adapter is the listener
 * of the rows it creates: a click (or a detail or selection click) comes back as onRowClicked, the
 * row's menu as onRowLongClicked and a check change as onRowSelectionChanged.
 */
abstract class RowAdapter<T>(items: Map<String, List<T>>?, private val isComplete: Boolean = false) :
    RecyclerView.Adapter<RowViewHolder<*>>(), RowViewHolder.ItemActionListener<T> {

    var sections: Map<String, List<T>>? = items
        private set

    var isLoading = false

    var isRefreshing = false

    /**
     * The holder of a row of viewType: VIEW_TYPE_ITEM, VIEW_TYPE_HEADER or VIEW_TYPE_LOADING
     * unless the subclass gives its own types; null for a type it has no row for.
     */
    abstract fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<*>?

    abstract fun onRowClicked(rowObject: T)

    abstract fun onRowLongClicked(rowObject: T)

    abstract fun onRowSelectionChanged(rowObject: T, selected: Boolean)

    /**
     * Called for each item row as it is bound; showDivider is false for the last row of a section.
     */
    open fun onBindItem(item: T, showDivider: Boolean) {
    }

    fun setData(items: Map<String, List<T>>?) {
        sections = items
    }

    fun clearSections() {
        sections = null
    }

    fun showLoading() {
        isLoading = true
    }

    fun hideLoading() {
        isLoading = false
    }

    private fun hasLoadingRow(): Boolean = isComplete || isLoading || isRefreshing

    override fun getItemCount(): Int {
        var count = 0
        sections?.values?.forEach { count += it.size + 1 }
        return if (hasLoadingRow()) count + 1 else count
    }

    override fun getItemViewType(position: Int): Int {
        if (hasLoadingRow() && position == itemCount - 1) {
            return VIEW_TYPE_LOADING
        }
        return if (rowAt(position).second == null) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<*> =
        createRowViewHolder(parent, viewType) ?: throw IllegalArgumentException("No row for view type $viewType")

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RowViewHolder<*>, position: Int) {
        val row = holder as RowViewHolder<Any?>
        if (hasLoadingRow() && position == itemCount - 1) {
            row.bind(isLoading || isRefreshing, position, itemCount)
            return
        }
        val (key, index) = rowAt(position)
        if (index == null) {
            row.bind(key, position, itemCount)
        } else {
            val section = sections!![key]!!
            val item = section[index]
            row.bind(item, position, itemCount)
            onBindItem(item, index < section.size - 1)
        }
    }

    /**
     * The section key of the row at position, and the item's index in that section (null for the
     * section's header row).
     */
    private fun rowAt(position: Int): Pair<String, Int?> {
        var index = position
        sections?.forEach { (key, items) ->
            if (index == 0) {
                return Pair(key, null)
            }
            if (index <= items.size) {
                return Pair(key, index - 1)
            }
            index -= items.size + 1
        }
        throw IndexOutOfBoundsException("No row at $position")
    }

    override fun onItemClick(item: T?) {
        if (item != null) onRowClicked(item)
    }

    override fun onRowClick(item: T?) {
        if (item != null) onRowClicked(item)
    }

    override fun onDetailClick(item: T?) {
        if (item != null) onRowClicked(item)
    }

    override fun onItemSelected(item: T?) {
        if (item != null) onRowClicked(item)
    }

    override fun onItemMenuClick(item: T?) {
        if (item != null) onRowLongClicked(item)
    }

    override fun onItemCheckedChanged(item: T?, checked: Boolean) {
        if (item != null) onRowSelectionChanged(item, checked)
    }

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_LOADING = 2
    }
}
