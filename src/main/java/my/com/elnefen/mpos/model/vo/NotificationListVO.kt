/*
 * Builds one page of notifications from a NotificationModelDAO. It copies the paging values and
 * the has-more flag, and wraps each DAO entry in a NotificationVO in order. The no-arg constructor
 * leaves notificationList null and isLoadMoreAvailable false.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.NotificationModelDAO

class NotificationListVO() : ServiceVO() {
    var itemsPerPage: Int = 0
    var pagingNo: Int = 0
    var isLoadMoreAvailable: Boolean = false
        private set
    var notificationList: MutableList<NotificationVO>? = null
        private set

    constructor(notificationModelDAO: NotificationModelDAO) : this() {
        this.itemsPerPage = notificationModelDAO.itemsPerPage
        this.pagingNo = notificationModelDAO.pagingNo
        this.isLoadMoreAvailable = notificationModelDAO.isHasMore
        // A null DAO list leaves notificationList null rather than empty, so readers must handle
        // null.
        if (notificationModelDAO.notificationList != null) {
            val mNotificationList: MutableList<NotificationVO> = ArrayList()
            for (notificationDAO in notificationModelDAO.notificationList) {
                val notificationVo = NotificationVO(notificationDAO)
                mNotificationList.add(notificationVo)
            }
            this.notificationList = mNotificationList
        }
    }
}
