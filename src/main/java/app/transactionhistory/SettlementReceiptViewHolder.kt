/*
 * Fills one settlement receipt row for a single card or QR type from a SettlementReceiptDetailVO.
 * The views are looked up once in init. bind, called for each item, compares the configured
 * application identifier with the MPOSIdentifierAeonBayar code to choose between two layouts: a
 * sale, void and total breakdown, or a single total amount with a transaction count. It then picks
 * the card logo by matching the item's transactionType against CardType codes and labels.
 */
package app.transactionhistory

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.baiduri.tap2pay.R.id as ViewIds
import app.list.RowViewHolder
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import mpos.model.MPOSIdentifier
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO

/**
 * Settlement receipt row showing the totals of one card or QR type.
 */

class SettlementReceiptViewHolder(delegate: RowViewHolder.ItemActionListener<SettlementReceiptDetailVO>,
                                  parent: ViewGroup,
                                  selectable: Boolean)
    : RowViewHolder<SettlementReceiptDetailVO>(delegate, parent, R.layout.viewholder_settlement_detail, selectable) {
    /**
     * Each view reference is looked up once in init and stays nullable; bind dereferences them
     * with !!, so a layout missing any of these ids throws when the row is bound.
     */
    private var mSaleSection: LinearLayout? = null
    private var mDefaultSection: LinearLayout? = null
    private var mSummarySection: LinearLayout? = null
    private var mTitleTextView: TextView? = null
    private var mAmountTextView: TextView? = null
    private var mVoidTitleTextView: TextView? = null
    private var mVoidAmountTextView: TextView? = null
    private var mTotalTitleTextView: TextView? = null
    private var mTotalAmountTextView: TextView? = null
    private var mCardLogoImageView: ImageView? = null
    private var mCountTitleTextView: TextView? = null
    private var mCountTextView: TextView? = null

    init {
        mSaleSection = itemView.findViewById(ViewIds.settlementSaleSection)
        mDefaultSection = itemView.findViewById(ViewIds.settlementDefaultSection)
        mSummarySection = itemView.findViewById(ViewIds.settlementSummarySection)
        mTitleTextView = itemView.findViewById(ViewIds.settlementTitle)
        mAmountTextView = itemView.findViewById(ViewIds.settlementAmount)
        mVoidTitleTextView = itemView.findViewById(ViewIds.settlementVoidTitle)
        mVoidAmountTextView = itemView.findViewById(ViewIds.settlementVoidAmount)
        mTotalTitleTextView = itemView.findViewById(ViewIds.settlementTotalTitle)
        mTotalAmountTextView = itemView.findViewById(ViewIds.settlementTotalAmount)
        mCardLogoImageView = itemView.findViewById(ViewIds.settlementCardLogo)
        mCountTitleTextView = itemView.findViewById(ViewIds.settlementCountTitle)
        mCountTextView = itemView.findViewById(ViewIds.settlementCount)
    }

    /**
     * Only the breakdown branch sets section visibilities: it shows the summary and sale sections
     * and hides the default one. The other branch writes the grand amount and grand transaction
     * count into the title, amount and count views.
     */
    override fun bind(vo: SettlementReceiptDetailVO, position: Int, viewType: Int) {
        // Transaction title and amount
        if (AppInitializer.configuration2.applicationIdentifier == MPOSIdentifier.MPOSIdentifierAeonBayar.code) {
            mSummarySection!!.visibility = View.VISIBLE
            mSaleSection!!.visibility = View.VISIBLE
            mDefaultSection!!.visibility = View.GONE

            // Each title carries its count in parentheses after the localized text, e.g. five
            // sales produce the sale title followed by " (5)".
            mTitleTextView!!.text = SSMPOSApp.getActiveContext().getString(R.string.CONFIRMATION_SETTLEMENT_TYPE_TOTAL_SALE_TITLE) + " (" + vo?.transactionCount + ')'
            mAmountTextView!!.text = vo?.amount

            mVoidTitleTextView!!.text = SSMPOSApp.getActiveContext().getString(R.string.CONFIRMATION_SETTLEMENT_TYPE_TOTAL_VOID_TITLE) + " (" + vo?.voidTransactionCount + ')'
            // The void amount is shown negated by putting a minus sign before the string as given,
            // so "12.00" reads "-12.00".
            mVoidAmountTextView!!.text = "-" + vo?.voidAmount

            // The total count is the sum of the sale and void counts, e.g. 5 sales and 2 voids
            // give " (7)"; if either count is null, the !! throws.
            mTotalTitleTextView!!.text = SSMPOSApp.getActiveContext().getString(R.string.CONFIRMATION_SETTLEMENT_TYPE_TOTAL_TITLE) +
                    " (" + (vo?.transactionCount!! + vo?.voidTransactionCount!!) + ')'
            mTotalAmountTextView!!.text = vo?.grandAmount
        } else {
            mTitleTextView!!.text = SSMPOSApp.getActiveContext().getString(R.string.CONFIRMATION_SETTLEMENT_TYPE_TOTAL_AMOUNT)
            mAmountTextView!!.text = vo?.grandAmount

            mCountTitleTextView!!.text = SSMPOSApp.getActiveContext().getString(R.string.CONFIRMATION_SETTLEMENT_TYPE_TOTAL_TRANSACTION_COUNT)
            mCountTextView!!.text = vo?.grandTransactionCount.toString()

        }

        // Set transaction card logo
        when (vo?.transactionType) {
            // MASTER and MYDEBIT map to a logo by both their code and their label, so "MASTER" and
            // "MASTERCARD" get the same image. MCCS and MYDEBIT share one resource, as do AEON_QR
            // and EMV_QR.
            CardType.VISA.code -> {
                mCardLogoImageView!!.setImageResource(2131231083)
            }
            CardType.MASTER.code -> {
                mCardLogoImageView!!.setImageResource(2131230971)
            }
            CardType.MASTER.label -> {
                mCardLogoImageView!!.setImageResource(2131230971)
            }
            CardType.UPI.code -> {
                mCardLogoImageView!!.setImageResource(2131231081)
            }
            CardType.AEON_QR.code -> {
                mCardLogoImageView!!.setImageResource(2131231000)
            }
            CardType.MCCS.code -> {
                mCardLogoImageView!!.setImageResource(2131230974)
            }
            CardType.MYDEBIT.code -> {
                mCardLogoImageView!!.setImageResource(2131230974)
            }
            CardType.MYDEBIT.label -> {
                mCardLogoImageView!!.setImageResource(2131230974)
            }
            CardType.JCB.code -> {
                mCardLogoImageView!!.setImageResource(2131230966)
            }

            CardType.EMV_QR.code -> {
                mCardLogoImageView!!.setImageResource(2131231000)
            }
            CardType.DUITNOW_QR.code -> {
                mCardLogoImageView!!.setImageResource(2131231005)
            }
            else -> {
                // Any unmatched or null type clears the image, so no logo from an earlier bind of
                // this holder remains.
                mCardLogoImageView!!.setImageDrawable(null)
            }
        }
    }
}
