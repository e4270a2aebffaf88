/*
 * Binds a SingleRowModelVO to a row whose right side is chosen by rightButton: nothing, an arrow
 * or a toggle switch. Because a holder is reused, bind first restores the container's inflated
 * layout params and then applies the case for the current model. Toggle changes arrive in
 * onCheckedChanged, which forwards user changes to the delegate but drops the one caused by bind
 * through ignoreToggleEvent; onClick hands the bound model to the delegate.
 */
package ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.baiduri.tap2pay.R

import app.list.RowViewHolder

import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.SingleRowModelVO

import util.DisplayUtils

class SingleRowViewHolder(
    delegate: RowViewHolder.ItemActionListener<*>,
    parent: ViewGroup,
    paddingStartEndPixels: Boolean
) : RowViewHolder<SingleRowModelVO>(delegate, parent, R.layout.viewholder_single_row_entry, paddingStartEndPixels), CompoundButton.OnCheckedChangeListener {
    //# ROW CONTAINER
    private var rowContainer: LinearLayout? = null

    //# Layout params the container was inflated with, used again for rows other than NoButton
    private lateinit var defaultContainerParams: ViewGroup.LayoutParams

    //# ROW IMAGE
    private var iconImage: ImageView? = null

    //# ROW NAME
    private var nameLabel: TextView? = null

    //# RIGHT ARROW
    private var arrowRight: ImageView? = null

    //# TOGGLE
    private var toggleSwitch: SwitchCompat? = null

    //# DATA
    private var item: SingleRowModelVO? = null

    //# Set while the switch is changed from bind, so the next onCheckedChanged is not passed to the delegate
    private var ignoreToggleEvent = false

    init {
        initViews()
    }

    override fun bind(modelVO: SingleRowModelVO, index: Int, countItems: Int) {
        item = modelVO
        item?.rowIndex = index

        if (item!!.isShowIconImage) {
            iconImage!!.visibility = View.VISIBLE
            iconImage!!.setImageResource(item!!.iconID)
        } else {
            iconImage!!.visibility = View.GONE
        }

        // Undoes any RelativeLayout params a NoButton model left on this reused container, so
        // arrow and toggle rows get their inflated layout back.
        rowContainer!!.layoutParams = defaultContainerParams

        //#    NO BUTTON
        if (item!!.rightButton == Enums.RecyclerViewSelectionRowButton.NoButton) {
            arrowRight!!.visibility = View.GONE
            toggleSwitch!!.visibility = View.GONE

            // With no button, the text area gets equal 30 dp margins on both sides, converted to
            // pixels with DisplayUtils.dpToPx.
            val relParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val rightMargin: Int = DisplayUtils.dpToPx(arrowRight!!.context, 30f).toInt()

            relParams.setMargins(rightMargin, 0, rightMargin, 0)

            rowContainer!!.layoutParams = relParams
        }
        //#        RIGHT ARROW
        else if (item!!.rightButton == Enums.RecyclerViewSelectionRowButton.RightArrowButton) {
            itemView.isClickable = true
            toggleSwitch!!.visibility = View.GONE
            arrowRight!!.visibility = View.VISIBLE
        } else {
            //#        TOGGLE, the row itself is not clickable
            itemView.isClickable = false

            toggleSwitch!!.visibility = View.VISIBLE
            // Any rightButton other than the two above lands here. The flag is set only when the
            // state really changes, because setting isChecked to its current value raises no
            // callback, and a stale flag would swallow the user's next change.
            if (item!!.isToggleFlag != toggleSwitch!!.isChecked) {
                ignoreToggleEvent = true
                toggleSwitch!!.isChecked = item!!.isToggleFlag
            }
        }
        nameLabel!!.text = item!!.rowDescription
    }

    fun initViews() {
        rowContainer = itemView.findViewById<View>(R.id.row_container) as LinearLayout
        // Captured before bind ever runs, so it holds the inflated params; calling initViews again
        // after a NoButton bind would capture the replaced ones.
        defaultContainerParams = rowContainer!!.layoutParams
        arrowRight = itemView.findViewById<View>(R.id.image_arrow_right) as ImageView
        iconImage = itemView.findViewById<View>(R.id.row_img_view) as ImageView
        nameLabel = itemView.findViewById<View>(R.id.lbl_row_name) as TextView
        toggleSwitch = itemView.findViewById<View>(R.id.switch_toggle) as SwitchCompat
        //# ARROWS, TOGGLES, VISIBILITY
        arrowRight?.visibility = View.GONE
        toggleSwitch?.visibility = View.GONE

        toggleSwitch?.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // The flag covers exactly one callback and is cleared here, so later taps reach the
        // delegate with the bound item and the new state.
        if (ignoreToggleEvent) {
            ignoreToggleEvent = false
        } else {
            delegate.onItemCheckedChanged(item, isChecked)
        }
    }

    override fun onClick(v: View?) {
        delegate.onItemClick(item)
    }
}
