/*
 * Paged notification model. The caller sets itemsPerPage and pagingNo, neither of which is tagged,
 * and the response-tagged fields notificationList and hasMore are filled from the reply.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.NotificationDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class NotificationModelDAO extends ServiceDAO {

    @ResponseField
    private boolean hasMore;
    @ResponseField
    private List<NotificationDAO> notificationList;
    /**
     * Both paging values are ints that read 0 until set.
     */
    private int itemsPerPage;
    private int pagingNo;

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public List<NotificationDAO> getNotificationList() {
        return notificationList;
    }

    public int getPagingNo() {
        return pagingNo;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public void setNotificationList(List<NotificationDAO> notificationList) {
        this.notificationList = notificationList;
    }

    public void setPagingNo(int pagingNo) {
        this.pagingNo = pagingNo;
    }
}
