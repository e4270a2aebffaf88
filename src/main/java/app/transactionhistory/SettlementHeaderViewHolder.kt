/*
 * Shows the settlement's date and time in the header row, each formatted from the same settlement
 * timestamp with the configured date or time pattern.
 */
package app.transactionhistory

import android.view.ViewGroup
import android.widget.TextView

import com.baiduri.tap2pay.R

import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.codec.LongStringUtil

import app.list.RowViewHolder

import my.com.elnefen.mpos.model.vo.SettlementDetailVO

class SettlementHeaderViewHolder(string_listener: RowViewHolder.ItemActionListener<String>?, parent: ViewGroup, enabled: Boolean) :
    RowViewHolder<SettlementDetailVO>(string_listener, parent, R.layout.list_header_settlement_history_detail, enabled) {

    private val tvDate: TextView =
        itemView.findViewById(ViewIds.settlementHeaderDate)

    private val tvTime: TextView =
        itemView.findViewById(ViewIds.settlementHeaderTime)


    override fun bind(data: SettlementDetailVO, position: Int, size: Int) {
        // A null timestamp is formatted as 0L instead of leaving the field untouched.
        tvDate.text = LongStringUtil.formatDate(data?.settlementDateTimeMilis?.toLong()?:0L, AppInitializer.configuration2.dateFormat)
        tvTime.text = LongStringUtil.formatDate(data?.settlementDateTimeMilis?.toLong()?:0L, AppInitializer.configuration2.timeFormat)
    }

}
