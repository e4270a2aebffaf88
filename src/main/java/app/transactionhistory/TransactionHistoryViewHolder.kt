/*
 * Binds one transaction record to a list row. It picks the payment-mode icon and fills in the
 * approval code, masked card number, signed amount and date. It then lets updateMenuButton and
 * updateChip adjust the menu button and status chip. Which views, colors, icons and alpha appear
 * depends on the payment mode, the numeric transaction status and several Enums feature flags. The
 * record saved by bind is what onClick later hands to the delegate, while the menu button and long
 * press use the record captured when bind set their listeners.
 */
package app.transactionhistory

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.list.RowViewHolder
import app.attestation.CoreUtil
import app.codec.LongStringUtil
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer

import com.baiduri.tap2pay.R
import com.google.android.material.chip.Chip

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.TransactionVO

/**
 * Row holder for TransactionVO items: clicks on the row and on its menu button go to the delegate,
 * and a long press copies the approval code.
 */
class TransactionHistoryViewHolder(
        delegate: RowViewHolder.ItemActionListener<TransactionVO>,
        parent: ViewGroup,
        enabled: Boolean
) : RowViewHolder<TransactionVO>(
        delegate,
        parent,
        R.layout.list_content_transaction_history,
        enabled
) {
    /**
     * Last record passed to bind; it stays null until the first bind, and onClick passes it to the
     * delegate as it is, null included.
     */
    private var transaction: TransactionVO? = null
    /**
     * Starts at construction time, so onClick drops a click that arrives within the double-tap
     * timeout after the holder is created.
     */
    private var lastClickTime = System.currentTimeMillis()
    /**
     * Resolved once, when the holder is built, from whatever context SSMPOSApp reports as active
     * at that moment; bind and updateChip reuse it.
     */
    private val refundColor = ContextCompat.getColor(
            SSMPOSApp.getActiveContext(), R.color.colorRefund
    )

    /**
     * Called from the menu button listener set in bind; the clicked view is not used, and only the
     * record goes to the delegate's menu callback.
     */
    fun onMoreClick(transactionVO: TransactionVO, view: View?) {
        delegate.onItemMenuClick(transactionVO)
    }

    /**
     * Puts the approval code on the system clipboard under a label taken from the approval-code
     * string resource, then shows a short toast naming that label. Returning true tells the
     * long-click listener that the event is consumed, so no normal click follows the long press.
     */
    fun copyApprovalCode(transactionVO: TransactionVO, v: View?): Boolean {
        val clipboard =
                SSMPOSApp.getActiveContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(
                SSMPOSApp.getActiveContext().resources
                        .getString(R.string.TRANSACTION_HISTORY_DETAIL_APPROVAL_CODE),
                transactionVO.approvalCode
        )
        // If the clipboard service is unavailable, nothing is copied, but the toast below still
        // appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip)
        }
        Toast.makeText(
                SSMPOSApp.getActiveContext(),
                SSMPOSApp.getActiveContext().resources
                        .getString(R.string.TRANSACTION_HISTORY_DETAIL_APPROVAL_CODE) + " copied.",
                Toast.LENGTH_SHORT
        ).show()
        return true
    }

    /**
     * Fills every view of the row from one record. The steps run in a fixed order: the icon view
     * id is chosen first, the amount loses its minus sign before it is formatted, and the color
     * block near the end runs after the refund branch, so its colors are the ones left on the
     * views.
     */
    override fun bind(transaction: TransactionVO, position: Int, type: Int) {
        this.transaction = transaction

        // Read once per bind; it selects the background image view and the alternative icons for
        // one-time and refund payments.
        val customizedTxnHistoryLayout = Enums.AppFeature.CustomTransactionHistory.isSupported

        // By default the icon goes into the plain image view; with the custom layout it goes into
        // the _bg image view, and the enclosing background layout is made visible.
        var imgViewPaymentId = R.id.cardView_payment_imgViewPayment
        if (customizedTxnHistoryLayout) {
            imgViewPaymentId = R.id.cardView_payment_imgViewPayment_bg
            itemView.findViewById<ConstraintLayout>(R.id.layout_card_view_bg)
                    .visibility = View.VISIBLE
        }

        // Converted once here and reused both for the icon and for updateChip; the amount check
        // below converts the mode id again.
        val paymentModeType = PaymentModeType.fromModeId(transaction.paymentModeId)
        // Icon drawable resource ids per payment mode
        val paymentHistoryImgViewPayment: Drawable? = when (paymentModeType) {
            // One-time payments have three possible icons: one for the plain layout and, in the
            // custom layout, one for status 102 and one for every other status.
            PaymentModeType.PaymentModeTypeCardOneTimePayment -> {
                if (!customizedTxnHistoryLayout) ContextCompat.getDrawable(
                        SSMPOSApp.getActiveContext(),
                        2131230985
                ) else if (transaction.transactionStatus != 102) {
                    ContextCompat.getDrawable(
                            SSMPOSApp.getActiveContext(),
                            2131230997
                    )
                } else ContextCompat.getDrawable(
                        SSMPOSApp.getActiveContext(),
                        2131231084
                )
            }
            // Each of the remaining listed modes maps to one fixed drawable id, whatever the
            // layout flag and status.
            PaymentModeType.PaymentModeTypeCardInstallmentPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230960
            )
            PaymentModeType.PaymentModeTypeCardRecurringPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131231059
            )
            PaymentModeType.PaymentModeTypeCardBonusPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230907
            )
            PaymentModeType.PaymentModeTypeCardBonusCombinationPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230908
            )
            PaymentModeType.PaymentModeTypeCardRevolvingPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131231065
            )
            PaymentModeType.PaymentModeTypeCardPreAuthPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230996
            )
            PaymentModeType.PaymentModeTypeCardSalesCompletion -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230926
            )
            // Refunds pick their icon only by the custom-layout flag; status is not checked here.
            PaymentModeType.PaymentModeTypeCardRefundPayment -> {
                if (!customizedTxnHistoryLayout) ContextCompat.getDrawable(
                        SSMPOSApp.getActiveContext(),
                        2131231063
                ) else ContextCompat.getDrawable(
                        SSMPOSApp.getActiveContext(),
                        2131231062
                )
            }
            PaymentModeType.PaymentModeTypeCardQuickChip -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131231054
            )
            PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230987
            )
            PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230962
            )
            PaymentModeType.PaymentModeTypeCardVoidPayment -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131231086
            )
            PaymentModeType.PaymentModeTypeCardMoto -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230973
            )
            PaymentModeType.PaymentModeTypeCardCashAdvance -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230918
            )
            PaymentModeType.PaymentModeTypeCardCashOut -> ContextCompat.getDrawable(
                    SSMPOSApp.getActiveContext(),
                    2131230919
            )
            else -> null
        }

        // A mode with no case above yields null, which clears the image view instead of keeping an
        // icon from an earlier bind.
        val paymentImage_payment = itemView.findViewById<ImageView>(imgViewPaymentId)
        paymentImage_payment.setImageDrawable(paymentHistoryImgViewPayment)

        val approvalCodeText = itemView.findViewById<TextView>(ViewIds.approvalCodeText)
        // A null approval code is shown as a single dash.
        approvalCodeText.text = transaction.approvalCode ?: "-"


        // The masked PAN is shown exactly as stored; a null value leaves the view empty.
        val maskedPanText = itemView.findViewById<TextView>(ViewIds.maskedPanText)
        maskedPanText.text = transaction.maskedPAN

        val transactionAmountText = itemView.findViewById<TextView>(ViewIds.transactionAmountText)
        // Any mode other than refund, with a status other than 102, shows just the currency
        // symbol. A refund, or status 102, strips every '-' from amountAuthorized on the record
        // itself and puts "- " before the symbol, so the sign appears only once. For example, a
        // refund of "-15.00" becomes "15.00". Stripping can be repeated: a later bind finds no '-'
        // and leaves the value unchanged.
        if (PaymentModeType.fromModeId(transaction.paymentModeId) != PaymentModeType.PaymentModeTypeCardRefundPayment
            && transaction.transactionStatus != 102
        ) {
            transactionAmountText.text = AppInitializer.configuration2.currencySymbol
        } else {
            transaction.amountAuthorized = transaction.amountAuthorized
                    ?.let { it.replace("-", "") }

            transactionAmountText.text = "- " + AppInitializer.configuration2.currencySymbol
            transactionAmountText.setTextColor(
                    ContextCompat.getColor(
                            SSMPOSApp.getActiveContext(),
                            R.color.colorPrimary
                    )
            )
            itemView.findViewById<TextView>(ViewIds.amountText).setTextColor(
                    ContextCompat.getColor(
                            SSMPOSApp.getActiveContext(),
                            R.color.colorPrimary
                    )
            )
        }

        val amountText = itemView.findViewById<TextView>(ViewIds.amountText)
        // Formatted after the sign handling above, so refund amounts reach CoreUtil.formatAmount
        // without their minus sign.
        amountText.text = CoreUtil.formatAmount(transaction.amountAuthorized)

        val transactDateTimeText = itemView.findViewById<TextView>(ViewIds.transactionDateTimeText)
        // The record's millisecond timestamp is converted to Long and formatted with the
        // configured date-time pattern.
        transactDateTimeText.text = LongStringUtil.formatDate(
                transaction.transactionDateTimeMilis?.toLong()!!,
                AppInitializer.configuration2.dateTimeFormat
        )
        // Menu visibility and the chip depend only on feature flags, mode and status, so both are
        // recomputed on every bind.
        updateMenuButton()
        updateChip(paymentModeType, transaction.transactionStatus)
        // Both listeners are replaced on every bind and capture the record passed in, not the
        // transaction field.
        itemView.findViewById<ImageButton>(ViewIds.menuButton)
                .setOnClickListener { view: View? -> onMoreClick(transaction, view) }
        itemView.setOnLongClickListener { v: View? -> copyApprovalCode(transaction, v) }

        // Both branches set the two amount colors, so colors from an earlier bind of the same
        // views never carry over. Only status 106, when TransactionStatusWithColor is not
        // supported, gets refundColor; every other record gets a black amount and a grey symbol.
        if (transaction.transactionStatus == 106 && !Enums.LayoutFeature.TransactionStatusWithColor.isSupported) {
            itemView.findViewById<TextView>(ViewIds.transactionAmountText).setTextColor(refundColor)
            itemView.findViewById<TextView>(ViewIds.amountText).setTextColor(refundColor)
        } else {
            itemView.findViewById<TextView>(ViewIds.amountText).setTextColor(
                ContextCompat.getColor(
                    SSMPOSApp.getActiveContext(),
                    R.color.general_black_text000
                )
            )
            itemView.findViewById<TextView>(ViewIds.transactionAmountText).setTextColor(
                ContextCompat.getColor(
                    SSMPOSApp.getActiveContext(),
                    R.color.general_grey_text333
                )
            )
        }
        // Fading applies only when TransactionHistoryNotFaded is unsupported: statuses 102, 107,
        // 123 and 125 get alpha 0.3, and all others get 1. With the flag on, alpha is not touched
        // here at all.
        if (!Enums.LayoutFeature.TransactionHistoryNotFaded.isSupported) {
            itemView.alpha = (if (transaction.transactionStatus == 102 ||
                transaction.transactionStatus == 123 ||
                transaction.transactionStatus == 125 ||
                transaction.transactionStatus == 107
            ) 0.3f else 1f)
        }
    }

    /**
     * With ChipView off, the chip is hidden. Otherwise it is made visible, and the mode decides
     * its label and colors. Status 130 is checked last, so it overrides whatever the mode set,
     * even for modes that hid the chip. Chip lookups use safe calls, so a layout without the chip
     * is skipped without error.
     */
    fun updateChip(paymentModeType: PaymentModeType, transactionStatus: Int) {
        if (Enums.LayoutFeature.ChipView.isSupported) {
            itemView.findViewById<Chip>(ViewIds.statusChip)?.visibility = View.VISIBLE
            when (paymentModeType) {
                PaymentModeType.PaymentModeTypeCardOneTimePayment -> {
                    // The voided label is used only when status is 102 and NotFaded is on; with
                    // fading enabled, a status-102 one-time payment still gets the payment label.
                    if (transactionStatus == 102 && Enums.LayoutFeature.TransactionHistoryNotFaded.isSupported) {
                        val color = ContextCompat.getColor(
                                SSMPOSApp.getActiveContext(),
                                R.color.chips_refunded_text_color
                        )
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.text = SSMPOSApp.getActiveContext().getString(
                                R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_VOIDED
                        )

                        // ChipViewWithWhiteBackground chooses between a filled background and an
                        // outlined stroke; the outlined style also swaps the icon.
                        if(!Enums.LayoutFeature.ChipViewWithWhiteBackground.isSupported) {
                            itemView.findViewById<Chip>(ViewIds.statusChip)?.chipBackgroundColor = ContextCompat.getColorStateList(
                                SSMPOSApp.getActiveContext(),
                                R.color.chips_refunded_bg_color
                            )
                        } else {
                            itemView.findViewById<Chip>(ViewIds.statusChip)?.chipStrokeColor = ContextCompat.getColorStateList(
                                SSMPOSApp.getActiveContext(),
                                R.color.chips_refunded_bg_color
                            )
                            // Writes to the plain image view id, whichever view bind used for the
                            // icon.
                            itemView.findViewById<ImageView>(
                            R.id.cardView_payment_imgViewPayment
                            ).let { transactionImageLayout_image ->
                                transactionImageLayout_image.setImageDrawable(
                                ContextCompat.getDrawable(
                                        SSMPOSApp.getActiveContext(),
                                        2131230986
                                )
                                )
                            }
                        }

                        itemView.findViewById<Chip>(ViewIds.statusChip)?.setTextColor(color)
                    } else {
                        // Payment label in the primary color. The stroke color below is set
                        // whatever the background flag, so it is present in both chip styles.
                        val color = ContextCompat.getColor(
                                SSMPOSApp.getActiveContext(),
                                R.color.baiduri_primary
                        )
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.text = SSMPOSApp.getActiveContext().getString(
                                R.string.TRANSACTION_HISTORY_DETAIL_STATUS_PAYMENT
                        )

                        if(!Enums.LayoutFeature.ChipViewWithWhiteBackground.isSupported) {
                            itemView.findViewById<Chip>(ViewIds.statusChip)?.chipBackgroundColor = ContextCompat.getColorStateList(
                                SSMPOSApp.getActiveContext(),
                                R.color.chips_payment_bg_color
                            )
                        }

                        itemView.findViewById<Chip>(ViewIds.statusChip)?.setTextColor(color)

                        itemView.findViewById<Chip>(ViewIds.statusChip)?.chipStrokeColor = ContextCompat.getColorStateList(
                            SSMPOSApp.getActiveContext(),
                            R.color.baiduri_primary
                        )
                    }
                }
                PaymentModeType.PaymentModeTypeCardRefundPayment -> {
                    // Status 107 refunds get their own label and an icon that replaces the one
                    // bind chose; other refund statuses show the refunded label.
                    if (transactionStatus == 107) {
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.text = SSMPOSApp.getActiveContext().getString(
                                R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_VOIDED_REFUND
                        )

                        itemView.findViewById<ImageView>(
                        R.id.cardView_payment_imgViewPayment
                        ).setImageDrawable(
                        ContextCompat.getDrawable(
                                SSMPOSApp.getActiveContext(),
                                2131231064
                        )
                        )

                    } else {
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.text = SSMPOSApp.getActiveContext().getString(
                            R.string.TRANSACTION_HISTORY_DETAIL_STATUS_REFUNDED
                        )
                    }
                    // Colors for both refund labels: the filled style uses refundColor for the
                    // text, and the outlined style uses the refunded background color list for
                    // both stroke and text.
                    if(!Enums.LayoutFeature.ChipViewWithWhiteBackground.isSupported) {
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.chipBackgroundColor = ContextCompat.getColorStateList(
                            SSMPOSApp.getActiveContext(),
                            R.color.chips_refunded_bg_color
                        )
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.setTextColor(refundColor)
                    } else {
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.chipStrokeColor = ContextCompat.getColorStateList(
                                SSMPOSApp.getActiveContext(),
                                R.color.chips_refunded_bg_color
                        )
                        itemView.findViewById<Chip>(ViewIds.statusChip)?.setTextColor(
                        ContextCompat.getColorStateList(
                                SSMPOSApp.getActiveContext(),
                                R.color.chips_refunded_bg_color
                        )
                        )
                    }
                }
                else -> {
                    // Modes without a case hide the chip, unless status 130 below shows it again.
                    itemView.findViewById<Chip>(ViewIds.statusChip)?.visibility = View.GONE
                }
            }
            // Runs after the mode switch, so a status-130 record ends with the declined label and
            // colors whatever its mode.
            if (transactionStatus == 130) {
                itemView.findViewById<Chip>(ViewIds.statusChip)?.visibility = View.VISIBLE

                itemView.findViewById<Chip>(ViewIds.statusChip)?.text = SSMPOSApp.getActiveContext().getString(
                        R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_DECLINED
                )

                if(!Enums.LayoutFeature.ChipViewWithWhiteBackground.isSupported) {
                    itemView.findViewById<Chip>(ViewIds.statusChip)?.chipBackgroundColor = ContextCompat.getColorStateList(
                            SSMPOSApp.getActiveContext(),
                            R.color.chips_declined_bg_color
                    )
                } else {
                    itemView.findViewById<Chip>(ViewIds.statusChip)?.chipStrokeColor = ContextCompat.getColorStateList(
                            SSMPOSApp.getActiveContext(),
                            R.color.chips_declined_bg_color
                    )
                }
                itemView.findViewById<Chip>(ViewIds.statusChip)?.setTextColor(
                        ContextCompat.getColorStateList(
                                SSMPOSApp.getActiveContext(),
                                R.color.chips_declined_text_color
                        )
                )
            }
        } else {
            // With ChipView off, the chip stays hidden for every record.
            itemView.findViewById<Chip>(ViewIds.statusChip)?.visibility = View.GONE
        }
    }

    /**
     * Menu button visibility follows TransactionMenuOptions alone; bind attaches the click
     * listener either way.
     */
    fun updateMenuButton() {
        if (Enums.LayoutFeature.TransactionMenuOptions.isSupported) {
            itemView.findViewById<ImageButton>(ViewIds.menuButton).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageButton>(ViewIds.menuButton).visibility = View.GONE
        }
    }

    /**
     * A click that comes within the double-tap timeout of the previous accepted click, or of
     * holder creation, is dropped, and only accepted clicks update the timestamp. For example,
     * with a 300 ms timeout, clicks at 1000 ms and 1200 ms pass the first and drop the second. A
     * click at 1400 ms then passes, since 1400 − 1000 = 400 ≥ 300.
     */
    override fun onClick(v: View?) {
        if (System.currentTimeMillis() - lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        delegate.onItemClick(transaction)
    }
}
