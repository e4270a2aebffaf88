/*
 * An open PaymentVO that also carries nullable magStripeData.
 */
package my.com.elnefen.mpos.model.vo

open class PaymentMagStripeVO : PaymentVO() {

    var magStripeData: String? = null

}
