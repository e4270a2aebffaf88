/*
 * Shows one SurchargeVO as a row of card type, rate and resulting amount, and tints the row when
 * the model is selected. For percentage surcharges the amount is taken against a base value read
 * from SessionState, while fixed amounts are shown as they are; onClick hands the bound model to
 * the delegate. initViews runs from init, so the lateinit labels exist before bind.
 */
package ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.attestation.CoreUtil.formatAmount

import com.baiduri.tap2pay.R

import app.auth2.SessionState

import app.setup.AppInitializer

import app.list.RowViewHolder

import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.SurchargeType
import my.com.elnefen.mpos.model.vo.SurchargeVO

class SurchargeRateViewHolder(delegate: RowViewHolder.ItemActionListener<*>, parent: ViewGroup, paddingStartEndPixels: Boolean) : RowViewHolder<SurchargeVO>(delegate, parent, R.layout.viewholder_surcharge_rate_row, paddingStartEndPixels){

    private lateinit var item: SurchargeVO

    //# lblCardTypeName
    private lateinit var lblCardTypeName: TextView

    //# lblRateValue
    private lateinit var lblRateValue: TextView

    //# lblAmountValue
    private lateinit var lblAmountValue: TextView

    init {
        initViews()
    }

    override fun bind(model: SurchargeVO, currentIndex: Int, countAvailableItems: Int) {
        item = model

        lblCardTypeName.text = item.cardType.label

        val merchantMobileNum: String? = SessionState.getInstance().mobileNumber
        val singleCustomerPrice: String? = SessionState.getInstance().merchantCode

        var customerPrice2: Double

        if (singleCustomerPrice != null && singleCustomerPrice.length > 0) {
            customerPrice2 = singleCustomerPrice.toDouble() / 100
        } else if (merchantMobileNum == null || merchantMobileNum!!.length == 0) {
            customerPrice2 = 0.0
        } else {
            customerPrice2 = merchantMobileNum.toDouble() / 100
        }

        when(item.surchargeType) {
            SurchargeType.SurchargeTypePercentage -> {
                lblRateValue.text = String.format("%.2f%%", item.surchargeValue.toDouble())
                // E.g. a surchargeValue of 2 on a base of 10.5 gives 10.5 * 2 / 100 = 0.21, shown
                // after the currency symbol.
                lblAmountValue.text = String.format("%s%.2f", AppInitializer.configuration2.currencySymbol, (customerPrice2 * item.surchargeValue.toDouble()) / 100)
            }
            SurchargeType.SurchargeTypeAmount -> {
                lblRateValue.text = String.format("%s%s", AppInitializer.configuration2.currencySymbol, formatAmount(item.surchargeValue))
                val amount: String = formatAmount(item.surchargeValue)
                lblAmountValue.text = String.format("%s%.2f", AppInitializer.configuration2.currencySymbol, amount.toDouble())
            }
            else -> {
                // Any other surcharge type shows the formatted value with no currency symbol and
                // no percent sign; its amount follows the same path as fixed amounts.
                lblRateValue.text = formatAmount(item.surchargeValue)
                val amount: String = formatAmount(item.surchargeValue)
                lblAmountValue.text = String.format("%s%.2f", AppInitializer.configuration2.currencySymbol, amount.toDouble())
            }
        }

        if (item.isItemSelected) {
            itemView.setBackgroundColor(SSMPOSApp.getActiveContext().getColor(R.color.surcharge_rate_row_layout_color))
        } else {
            itemView.setBackgroundColor(SSMPOSApp.getActiveContext().getColor(R.color.colorWhite))
        }
    }

    fun initViews() {
        lblCardTypeName = itemView.findViewById(R.id.lbl_card_type_name)
        lblRateValue = itemView.findViewById(R.id.lbl_rate_value)
        lblAmountValue = itemView.findViewById(R.id.lbl_amount_value)
    }

    override fun onClick(v: View?) {
        delegate.onItemClick(item)
    }

}
