/*
 * Singleton service that turns caller request objects into DAO requests, sends each one through
 * ServiceInvoker under a fixed ServiceType, and passes the outcome to a ServiceListener. Each
 * fetch or action method does three things: it stores the given context, copies the needed fields
 * (and sometimes the session user id) into a new DAO, and invokes the service with a callback. On
 * success most callbacks wrap the returned DAO in the matching VO before calling dispatchResult.
 * On error every callback converts the failure with handleError, keeps it in lastError, reports it
 * and calls dispatchError. groupByDate is a separate local helper that orders transactions newest
 * first and buckets them by formatted date.
 */
package app.auth2

import android.content.Context
import app.config2.UserSession
import app.codec.LongStringUtil
import app.service.ServiceCallback
import app.service.ServiceInvoker
import app.setup.AppInitializer
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.VoidPaymentModelDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.CreditSettlementDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.CreditSettlementInfoDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SalesHistoryDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SalesHistoryDetailDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementDetailDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementHistoryDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementReceiptDAO
import my.com.elnefen.mpos.model.vo.CreditSettlementInfoVO
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.model.vo.SalesHistoryVO
import my.com.elnefen.mpos.model.vo.ServiceVO
import my.com.elnefen.mpos.model.vo.SettlementDetailVO
import my.com.elnefen.mpos.model.vo.SettlementHistoryVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.model.vo.VoidPaymentVO
import org.junit.Assert
import java.util.Collections
import java.util.Date

/**
 * The private constructor means instances come only from getInstance, which keeps one shared
 * object; its context and lastError are overwritten by whichever call ran last.
 */
class TransactionService private constructor() : ServiceErrorHandler() {

    companion object {
        /**
         * Starts null and is filled on the first getInstance call, then reused for every later
         * call.
         */
        private var instance: TransactionService? = null

        /**
         * Builds the instance only while the field is null, so every call after the first returns
         * the same object.
         */
        fun getInstance(): TransactionService {
            if (instance == null) {
                instance = TransactionService()
            }
            return instance!!
        }
    }

    /**
     * On the first construction the field is still null, because getInstance assigns it only after
     * the constructor returns; a second construction would find it set and fail this assertion.
     */
    init {
        Assert.assertTrue("Duplication of singleton instance",
                instance == null)
    }

    // Groups the transactions, newest first, under their day header.
    fun groupByDate(transactions: List<TransactionVO>?): Map<String, List<TransactionVO>>? {
        // Null and empty input both give null rather than an empty map, so callers must handle
        // null.
        if (transactions == null || transactions.isEmpty()) {
            return null
        }

        // Insertion order is kept, and the list is sorted newest first before grouping, so the
        // map's keys come out newest day first.
        val map = LinkedHashMap<String, MutableList<TransactionVO>>()

        // Collections.sort reorders the passed list in place, so the caller's list is left in the
        // new order.
        Collections.sort(transactions) { transactionVO, transactionVO2 ->
            var result = 0
            try {

                val firstMillis = transactionVO.transactionDateTimeMilis
                val secondMillis = transactionVO2.transactionDateTimeMilis
                // A null or non-numeric time counts as 0 (the epoch), so entries with no usable
                // time sort after all dated ones.
                result = Date(firstMillis?.toLongOrNull() ?: 0L).compareTo(Date(secondMillis?.toLongOrNull() ?: 0L))
            } catch (ignored: NumberFormatException) {
            }

            // Negating the ascending Date comparison gives descending order. For example, times
            // 2000 and 1000 compare as 1, which becomes -1, so the 2000 entry sorts first.
            result * -1
        }

        // Entries with a null time fail the !! check, and non-numeric ones fail toLong; both are
        // caught, logged and left out of the map, even though they were sorted.
        for (transaction in transactions) {
            try {
                // Transactions whose times format to the same string under the configured date
                // format share one key and so one list.
                val key = LongStringUtil.formatDate(transaction.transactionDateTimeMilis!!.toLong(), AppInitializer.configuration2.dateFormat)
                // A missing key starts a new list; the put below stores it, and re-putting an
                // existing list changes nothing.
                var list: MutableList<TransactionVO>? = map[key]
                if (list == null) {
                    list = ArrayList()
                }
                list.add(transaction)
                map[key] = list
            } catch (e: Exception) {
                AppInitializer.logger2.info("sales history sorting exception - " + e.message)
            }

        }

        // Can be an empty map if every transaction failed to format.
        return map
    }

    /**
     * Sends only the auth token and its mandatory flag. On success the raw response object is
     * passed on unwrapped, unlike the other fetch methods.
     */
    fun fetchCreditSettlement(context: Context, serviceVO: ServiceVO, listener: ServiceListener) {
        this.context = context

        val creditSettlementDAO = CreditSettlementDAO()
        creditSettlementDAO.setAuthToken(serviceVO.authToken)
        creditSettlementDAO.setAuthTokenMandatory(serviceVO.isAuthTokenMandatory)

        ServiceInvoker.invoke(context, ServiceType.ServiceTypeCreditSettlement, creditSettlementDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                // Both arguments are force-unwrapped, so a null service type or exception from the
                // invoker throws here instead of reaching the listener.
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                dispatchResult(serviceType, responseObject, listener)
            }
        })
    }

    /**
     * Sends only the auth token fields. The response is rebuilt into a CreditSettlementInfoVO.
     */
    fun fetchCreditSettlementInfo(context: Context, creditSettlementInfoVO: CreditSettlementInfoVO, listener: ServiceListener) {
        this.context = context

        val creditSettlementInfoDAO = CreditSettlementInfoDAO()
        creditSettlementInfoDAO.setAuthToken(creditSettlementInfoVO.authToken)
        creditSettlementInfoDAO.setAuthTokenMandatory(creditSettlementInfoVO.isAuthTokenMandatory)
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeGetCreditSettlementInfo, creditSettlementInfoDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                // Assumes the invoker answers with the same DAO type it was given; any other type
                // throws ClassCastException.
                val result = CreditSettlementInfoVO(responseObject as CreditSettlementInfoDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Paging and the QR flag come from the VO, while the user id always comes from the current
     * session.
     */
    fun fetchSettlementReceipt(context: Context, settlementReceiptVO: SettlementReceiptVO, listener: ServiceListener) {
        this.context = context

        val settlementReceiptDAO = SettlementReceiptDAO()
        settlementReceiptDAO.setUserID(UserSession.instance.userId)
        settlementReceiptDAO.setPagingNo(settlementReceiptVO.pagingNo)
        settlementReceiptDAO.setItemsPerPage(settlementReceiptVO.itemsPerPage)
        settlementReceiptDAO.setQr(settlementReceiptVO.isQr)
        // Always uses ServiceTypeFullSettlementInfo whatever isQr is; only
        // reprintSettlementReceipt picks a service type from the flag.
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeFullSettlementInfo, settlementReceiptDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                val result = SettlementReceiptVO(responseObject as SettlementReceiptDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Same request as fetchSalesHistory plus the QR flag, but sent under the QR sales history
     * service type.
     */
    fun fetchQrSalesHistory(context: Context, salesHistoryVO: SalesHistoryVO, listener: ServiceListener) {
        this.context = context

        val salesHistoryDAO = SalesHistoryDAO()
        salesHistoryDAO.setUserID(UserSession.instance.userId)
        salesHistoryDAO.setItemsPerPage(salesHistoryVO.itemsPerPage)
        salesHistoryDAO.setPagingNo(salesHistoryVO.pagingNo)
        salesHistoryDAO.setSearchString(salesHistoryVO.searchString)
        salesHistoryDAO.setQr(salesHistoryVO.isQr)

        ServiceInvoker.invoke(context, ServiceType.ServiceTypeOtherQRSalesHistory, salesHistoryDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                val result = SalesHistoryVO(responseObject as SalesHistoryDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Sets user, paging and search string but no QR flag; fetchQrSalesHistory is the variant that
     * sets it.
     */
    fun fetchSalesHistory(context: Context, salesHistoryVO: SalesHistoryVO, listener: ServiceListener) {
        this.context = context

        val salesHistoryDAO = SalesHistoryDAO()
        salesHistoryDAO.setUserID(UserSession.instance.userId)
        salesHistoryDAO.setItemsPerPage(salesHistoryVO.itemsPerPage)
        salesHistoryDAO.setPagingNo(salesHistoryVO.pagingNo)
        salesHistoryDAO.setSearchString(salesHistoryVO.searchString)

        ServiceInvoker.invoke(context, ServiceType.ServiceTypeSalesHistory, salesHistoryDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                val result = SalesHistoryVO(responseObject as SalesHistoryDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Needs only the transaction ID; no user id or paging is sent.
     */
    fun fetchSalesHistoryDetail(context: Context,
                                salesHistoryDetailVO: SalesHistoryDetailVO,
                                listener: ServiceListener) {
        this.context = context

        val salesHistoryDetailDAO = SalesHistoryDetailDAO()
        salesHistoryDetailDAO.setTransactionID(salesHistoryDetailVO.transactionID)

        ServiceInvoker.invoke(context, ServiceType.ServiceTypeSalesHistoryDetail, salesHistoryDetailDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                val result = SalesHistoryDetailVO(responseObject as SalesHistoryDetailDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Sends only paging values; unlike the sales history calls, no session user id is set.
     */
    fun fetchSettlementHistory(context: Context, settlementHistoryVO: SettlementHistoryVO, listener: ServiceListener) {
        this.context = context

        val settlementHistoryDAO = SettlementHistoryDAO()
        settlementHistoryDAO.setItemsPerPage(settlementHistoryVO.itemsPerPage)
        settlementHistoryDAO.setPagingNo(settlementHistoryVO.pagingNo)

        ServiceInvoker.invoke(context, ServiceType.ServiceTypeSettlementHistory, settlementHistoryDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                val result = SettlementHistoryVO(responseObject as SettlementHistoryDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Looks up one settlement by its ID alone.
     */
    fun fetchSettlementDetail(context: Context, settlementDetailVO: SettlementDetailVO, listener: ServiceListener) {
        this.context = context

        val settlementDetailDAO = SettlementDetailDAO()
        settlementDetailDAO.setSettlementID(settlementDetailVO.settlementID)

        ServiceInvoker.invoke(context, ServiceType.ServiceTypeSettlementHistoryDetail, settlementDetailDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                val result = SettlementDetailVO(responseObject as SettlementDetailDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Items per page is fixed at 20 whatever the VO holds. The QR flag both goes into the request
     * and chooses between the QR receipt and the normal reprint service type.
     */
    fun reprintSettlementReceipt(context: Context,
                                 settlementReceiptVO: SettlementReceiptVO,
                                 listener: ServiceListener) {
        this.context = context

        val settlementReceiptDAO = SettlementReceiptDAO()
        settlementReceiptDAO.setUserID(UserSession.instance.userId)
        settlementReceiptDAO.setPagingNo(settlementReceiptVO.pagingNo)
        settlementReceiptDAO.setItemsPerPage(20)
        settlementReceiptDAO.setQr(settlementReceiptVO.isQr)

        // The service type is chosen here by isQr, so a QR request goes to
        // ServiceTypePrintQRSettlementInfoReceipt and anything else to
        // ServiceTypeReprintSettlementReceipt.
        ServiceInvoker.invoke(context, if (settlementReceiptVO.isQr)
            ServiceType.ServiceTypePrintQRSettlementInfoReceipt
        else
            ServiceType.ServiceTypeReprintSettlementReceipt,
                settlementReceiptDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                val result = SettlementReceiptVO(responseObject as SettlementReceiptDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }

    /**
     * Copies the transaction, payment mode, amount and location fields unchanged into the void
     * request.
     */
    fun voidPayment(context: Context, voidPaymentModelVO: VoidPaymentVO, listener: ServiceListener) {
        this.context = context

        val voidPaymentModelDAO = VoidPaymentModelDAO()
        voidPaymentModelDAO.setTransactionID(voidPaymentModelVO.transactionID)
        voidPaymentModelDAO.setPaymentModeId(voidPaymentModelVO.paymentModeId)
        voidPaymentModelDAO.setAmount(voidPaymentModelVO.amount)
        voidPaymentModelDAO.setLatitude(voidPaymentModelVO.latitude)
        voidPaymentModelDAO.setLongitude(voidPaymentModelVO.longitude)
        voidPaymentModelDAO.setAltitude(voidPaymentModelVO.altitude)
        val isRefund = voidPaymentModelVO.isRefund
        // A null refund flag is sent as false, so a request counts as a refund only when the flag
        // is explicitly true.
        voidPaymentModelDAO.setIsRefund(isRefund ?: false)

        ServiceInvoker.invoke(context, ServiceType.ServiceTypeVoidPayment, voidPaymentModelDAO, object : ServiceCallback {
            override fun onError(serviceType: ServiceType?, readerException: ReaderException?) {
                lastError = handleError(serviceType!!, readerException!!)
                lastError?.report()
                val errorType = ErrorType.SSErrorTypeUnknown
                dispatchError(serviceType, lastError!!, listener)
            }

            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                // The void response is wrapped back into a VoidPaymentVO before it reaches the
                // listener.
                val result = VoidPaymentVO(responseObject as VoidPaymentModelDAO)
                dispatchResult(serviceType, result, listener)
            }
        })
    }
}
