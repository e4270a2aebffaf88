/*
 * Feeds the response to TransactionHistoryFragment.searchPage's QR sales-history request back into
 * that fragment. Results and errors change the list only while the transaction-history tab is
 * active. The loading indicator is cleared in every case, even when another tab is showing. For
 * OnLoadMore that indicator is the list's footer row; for other actions it is the full-screen
 * loading dialog.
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

class SalesHistoryPageCallback(
    private val actionType: Enums.SSPullEndlessActionType,
    private val fragment: TransactionHistoryFragment,
):
    ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: ServiceType, readerException: ReaderException) {
        if (ViewControlManager.tabType === ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
            // Business errors raise an alert only for first-page or refresh loads. A failed
            // OnLoadMore shows no dialog and only resets the list through handleLoadError.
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

        // This runs outside the tab check, so a loading dialog or footer started by searchPage is
        // always dismissed.
        fragment.setLoadingState(actionType == Enums.SSPullEndlessActionType.OnLoadMore, false)
    }

    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
        if (ViewControlManager.tabType === ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
            when (actionType) {
                Enums.SSPullEndlessActionType.OnLoadMore -> {
                    // Load-more appends this page's rows to the salesHistory already held, keeping
                    // earlier pages.
                    fragment.mergeSalesHistory(responseObject as SalesHistoryVO)
                }

                else -> {
                    // A refresh replaces salesHistory. A response that is not a SalesHistoryVO
                    // leaves it null, so loadTransactions finds no rows and, on page 1, shows the
                    // empty-search view.
                    fragment.salesHistory = responseObject as? SalesHistoryVO
                }
            }

            fragment.loadTransactions(actionType)
        }

        fragment.setLoadingState(actionType === Enums.SSPullEndlessActionType.OnLoadMore, false)
    }
}
