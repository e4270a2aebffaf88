/*
 * Shows one EppTierVO as a selectable row. bind keeps the tier and writes its planName into the
 * row text, and a click hands the kept tier to the delegate's onRowClick.
 */
package app.payment

import app.list.RowViewHolder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.model.vo.EppTierVO
import com.baiduri.tap2pay.R.id as ViewIds

class EppTierViewHolder(
    delegate : RowViewHolder.ItemActionListener<EppTierVO>,
    parent : ViewGroup,
    checkBoxEnabled: Boolean
) : RowViewHolder<EppTierVO>(delegate, parent, R.layout.list_content_single_selection, checkBoxEnabled)
{

    private val planText: TextView = itemView.findViewById(ViewIds.rowText)

    /**
     * Null until bind runs, so a click on a row that was never bound reports null.
     */
    var tier: EppTierVO? = null

    override fun bind(eppTierVO: EppTierVO, itemCount: Int, position: Int) {
        tier = eppTierVO
        planText.text = eppTierVO.planName
    }

    override fun onClick(v: View?) {
        delegate.onRowClick(if (tier != null) tier else null)
    }

}
