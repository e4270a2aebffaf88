/*
 * Binds a SingleRowModelVO to a contact row: bind records the row index on the model, shows or
 * hides the icon, sets the name text and decides the link area and bottom border, while onClick
 * hands the last bound model to the delegate. initViews runs once from init so the view fields are
 * set before any bind, and bind expects them to be non-null.
 */
package ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.baiduri.tap2pay.R

import app.list.RowViewHolder

import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.SingleRowModelVO

class ContactListingViewHolder(
    delegate: RowViewHolder.ItemActionListener<*>,
    parent: ViewGroup,
    paddingStartEndPixels: Boolean
) : RowViewHolder<SingleRowModelVO>(delegate, parent, R.layout.viewholder_contact_listing, paddingStartEndPixels) {

    /**
     * Last model passed to bind; it is null until the first bind, so onClick before then reports
     * null to the delegate.
     */
    private var item: SingleRowModelVO? = null

    //# ICON IMG VIEW
    private var icon: ImageView? = null

    //# NAME LABEL
    private var nameLabel: TextView? = null

    //# ROW BOTTOM BORDER
    private var bottomBorder: LinearLayout? = null

    //# LINK LAYOUT
    private var linkLayout: LinearLayout? = null

    init {
        initViews()
    }

    override fun bind(modelVO: SingleRowModelVO, index: Int, countItems: Int) {
        item = modelVO
        item?.rowIndex = index

        val isClickable: Boolean = item!!.isClickable

        if (item!!.isShowIconImage) {
            icon!!.visibility = View.VISIBLE
            icon!!.setImageResource(item!!.iconID)
        } else {
            icon!!.visibility = View.GONE
        }
        // Sets whether the whole row takes clicks; the link layout visibility set here is replaced
        // by the feature check below, so only the clickability lasts.
        if (!isClickable) {
            linkLayout!!.visibility = View.GONE
            itemView.isClickable = false
        } else {
            linkLayout!!.visibility = View.VISIBLE
            itemView.isClickable = true
        }
        nameLabel!!.text = item!!.rowDescription
        if (Enums.LayoutFeature.LinkButton.isSupported()) {
            linkLayout?.visibility = View.VISIBLE
        } else {
            linkLayout?.visibility = View.GONE
        }
        // Only the last row drops its border, e.g. index 4 with countItems 5 gives 5 == 5 and
        // hides it.
        if (index + 1 == countItems) {
            bottomBorder!!.visibility = View.GONE
        } else {
            bottomBorder!!.visibility = View.VISIBLE
        }
    }

    fun initViews() {
        //# ICON IMG VIEW
        icon = itemView.findViewById<View>(R.id.row_img_view) as ImageView
        //# NAME LABEL
        nameLabel = itemView.findViewById<View>(R.id.lbl_row_name) as TextView
        //# ROW BOTTOM BORDER
        bottomBorder = itemView.findViewById<View>(R.id.contact_item_bottom_border) as LinearLayout
        //# LINK LAYOUT
        linkLayout = itemView.findViewById<View>(R.id.contact_link_layout) as LinearLayout
    }

    override fun onClick(v: View?) {
        delegate.onItemClick(item)
    }
}
