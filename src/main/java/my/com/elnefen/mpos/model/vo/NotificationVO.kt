/*
 * Holds one notification's type, time, title, message and extra key/value data. One constructor
 * takes raw values and converts the type id through NotificationType.fromId; the other copies the
 * same values from a NotificationDAO. Outside the class, every property except isNew is read-only.
 * isNew starts false and callers may set it.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.NotificationType
import my.com.elnefen.SSMobileMPOSCore.service.dao.NotificationDAO

class NotificationVO {

    var notificationType: NotificationType? = null
        private set

    var notificationDateTime: String? = null
        private set

    var notificationTitle: String? = null
        private set
    var notificationMessage: String? = null
        private set
    var data: Map<String, String>? = null
        private set

    var isNew: Boolean= false

    constructor(
        notificationTypeId: Int,
        notificationDateTime: String,
        notificationTitle: String,
        notificationMessage: String,
        data: Map<String, String>
    ) {
        // The type comes from fromId, so the stored value depends on how that lookup treats an
        // unknown id.
        this.notificationType = NotificationType.fromId(notificationTypeId)
        this.notificationDateTime = notificationDateTime
        this.notificationTitle = notificationTitle
        this.notificationMessage = notificationMessage
        this.data = data
    }

    /**
     * A null DAO yields an object whose fields are all null, apart from isNew, which stays false.
     */
    constructor(notificationDAO: NotificationDAO?) {
        if (notificationDAO != null) {
            this.notificationType = NotificationType.fromId(notificationDAO.notificationTypeId)
            // Copied unchanged from notificationDateTimeMilis; no formatting happens here.
            this.notificationDateTime = notificationDAO.notificationDateTimeMilis
            this.notificationTitle = notificationDAO.notificationTitle
            this.notificationMessage = notificationDAO.notificationMessage
            this.data = notificationDAO.data
        }
    }
}
