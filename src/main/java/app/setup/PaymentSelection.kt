/*
 * Holds one payment choice in six nullable fields, all null on the no-argument constructor. The
 * class is Serializable, so Java serialization can write it whole.
 */
package app.setup

import java.io.Serializable
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.MoreOptionType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRMode
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType

class PaymentSelection() : Serializable {
    var paymentMethodType: PaymentMethodType? = null
    var reference: String? = null
    var paymentModeType: PaymentModeType? = null
    var qrType: QRType? = null
    var moreOptionType: MoreOptionType? = null
    var qrMode: QRMode? = null
    /**
     * Copies each field from the given selection. A null argument leaves all six fields null, and
     * the enums and the String are shared by reference, not cloned.
     */
    constructor(paymentSelection: PaymentSelection?) : this() {
        paymentMethodType = paymentSelection?.paymentMethodType
        reference = paymentSelection?.reference
        paymentModeType = paymentSelection?.paymentModeType
        qrType = paymentSelection?.qrType
        moreOptionType = paymentSelection?.moreOptionType
        qrMode = paymentSelection?.qrMode
    }
}
