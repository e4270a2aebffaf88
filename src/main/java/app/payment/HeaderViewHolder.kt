/*
 * Shows a string as a list header: bind only writes it into the headerText view, and the listener
 * may be null, as SingleSelectionFragment passes it.
 */
package app.payment

import app.list.RowViewHolder
import android.view.ViewGroup
import android.widget.TextView
import com.baiduri.tap2pay.R
import com.baiduri.tap2pay.R.id as ViewIds

class HeaderViewHolder(
    delegate : RowViewHolder.ItemActionListener<String>?,
    parent : ViewGroup,
    checkBoxEnabled: Boolean
) : RowViewHolder<String>(delegate, parent, R.layout.list_header_single_selection, checkBoxEnabled)
{

    private val headerText: TextView = itemView.findViewById(ViewIds.headerText)

    override fun bind(obj: String, itemCount: Int, position: Int) {
        headerText.text = obj
    }

}
