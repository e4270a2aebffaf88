package ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.baiduri.tap2pay.R

import app.list.RowViewHolder

import my.com.elnefen.mpos.model.vo.NotificationVO

/**
 * One notification in the inbox: its title, message and time, with a mark while it is new. A
 * click on the row goes to the delegate.
 */
class NotificationRowHolder(
    delegate: RowViewHolder.ItemActionListener<*>?,
    parent: ViewGroup,
    clickable: Boolean
) : RowViewHolder<NotificationVO>(delegate, parent, R.layout.list_content_notification, clickable) {
    private val titleLabel: TextView = itemView.findViewById(R.id.notificationTitleLabel)
    private val messageLabel: TextView = itemView.findViewById(R.id.notificationMessageLabel)
    private val timeLabel: TextView = itemView.findViewById(R.id.notificationTimeLabel)
    private val newIndicator: View = itemView.findViewById(R.id.notificationNewIndicator)
    private var item: NotificationVO? = null

    override fun bind(item: NotificationVO, position: Int, count: Int) {
        this.item = item
        titleLabel.text = item.notificationTitle
        messageLabel.text = item.notificationMessage
        timeLabel.text = item.notificationDateTime
        newIndicator.visibility = if (item.isNew) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        delegate.onItemClick(item)
    }
}
