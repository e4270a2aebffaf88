/*
 * Feeds the response to TransactionHistoryFragment.searchQrPage's fetchSalesHistory request back
 * into that fragment, along the same path the QR page callback uses. Success stores or appends the
 * result and then calls loadTransactions to redraw. Failure may raise an alert and then hands off
 * to handleLoadError. Both happen only while the transaction-history tab is active. The loading
 * state is cleared unconditionally afterwards.
 */
package app.transactionhistory

import app.auth2.ServiceErrorHandler
import app.navigation.ViewControlManager
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.SalesHistoryVO

class SalesHistoryRefreshCallback(
    private val actionType: Enums.SSPullEndlessActionType,
    private val fragment: TransactionHistoryFragment,
):
    ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: ServiceType, readerException: ReaderException) {
        if (ViewControlManager.tabType === ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
            // The alert is skipped for OnLoadMore, so paging failures stay silent apart from the
            // empty or retry state that handleLoadError sets.
            if (actionType !== Enums.SSPullEndlessActionType.OnLoadMore && readerException.errorType === ErrorType.SSErrorTypeBusiness) {
                AlertDialogManager.show3(
                    SSMPOSApp.getActiveContext(),
                    null,
                    AlertDialogType.AlertDialogTypeNoAction,
                    0,
                    SSMPOSApp.getActiveContext().getString(R.string.app_name),
                    readerException.message,
                    SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                    null
                )
            }

            fragment.handleLoadError(actionType, readerException.primaryInfo, readerException.message)
        }

        // This is called even when the tab has changed; otherwise the dialog shown by searchQrPage
        // would stay on screen.
        fragment.setLoadingState(actionType === Enums.SSPullEndlessActionType.OnLoadMore, false)
    }

    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
        if (ViewControlManager.tabType ===
            ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory
        ) {
            when (actionType) {
                Enums.SSPullEndlessActionType.OnLoadMore -> {
                    // The load-more branch uses a hard cast and merges into the existing history
                    // rather than replacing it.
                    fragment.mergeSalesHistory(responseObject as SalesHistoryVO)
                }

                else -> {
                    // Pull-refresh and other actions discard earlier pages. For example, a 20-row
                    // response becomes the whole list, regardless of how many rows were loaded
                    // before.
                    fragment.salesHistory = responseObject as? SalesHistoryVO
                }
            }

            fragment.loadTransactions(actionType)
        }

        fragment.setLoadingState(actionType === Enums.SSPullEndlessActionType.OnLoadMore, false)
    }
}
