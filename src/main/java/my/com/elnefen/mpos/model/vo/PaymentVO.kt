/*
 * Mutable, open request object carrying the inputs a payment call can take, on top of the fields
 * inherited from ServiceVO. Every property is settable, amounts, dates and coordinates travel as
 * strings, and unset values stay null.
 */
package my.com.elnefen.mpos.model.vo

// Class to give all the input request parameters for payment
open class PaymentVO : ServiceVO() {

    var transactionToken: String? = null

    var countryCode: String? = null

    var currencyCode: String? = null

    var amount: String? = null

    var referenceNo: String? = null

    var itemDesc: String? = null

    var datetime: String? = null

    var originalTransactionID: String? = null

    var transactionID: String? = null

    var latitude: String? = null

    var longitude: String? = null

    var altitude: String? = null

    var contactlessCVMType: String? = null

    /**
     * This is a nullable Boolean, so null (unset) stays distinct from false, unlike the three
     * flags at the end.
     */
    var requirePaymentValidation: Boolean? = null

    var adminUserID: String? = null

    var recurringPaymentVO: RecurringPaymentVO? = null

    var couponTransactionID: String? = null

    var eppPackage: EppPackageVO? = null

    var eppTierList: List<EppTierVO>? = null

    var amountPurchase: String? = null

    var amountCashOut: String? = null

    var amountSurcharge: String? = null

    var amountTip: String? = null

    var applicationResultVO: ApplicationResultVO? = null

    var spocToken: String? = null

    var spocTokenSignature: String? = null

    var spocDeviceId: String? = null

    var spocSessionId: Long? = null

    var spocAttestServiceVersion: String? = null

    var spocCotsVersion: String? = null

    var spocInstanceId: String? = null

    /**
     * These flags default to false and can never be null.
     */
    var isRefund = false

    var isSendReceipt = false

    var isQuickChip = false
}
