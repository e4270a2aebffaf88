/*
 * Checks the lookup methods of the SSMobileCoreEnumType enums: server payment mode ids, QR modes,
 * notification ids and third-party actions. It shows which lookups give null for an unknown code
 * and which fall back to a declared default.
 */
package my.com.elnefen.SSMobileMPOSCore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.MoreOptionType;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.NotificationType;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRMode;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;
import org.junit.Test;

public class SSMobileCoreEnumTypeTest {
    @Test
    public void paymentModeIdFromServerGivesMethodModeAndScheme() {
        // A single mode id such as QR011 gives the payment method, the mode and the QR scheme from
        // three separate lookups.
        assertEquals(PaymentMethodType.PaymentMethodTypeQRPayment, PaymentMethodType.fromPaymentModeId("QR011"));
        assertEquals(PaymentModeType.PaymentModeTypeQROneTimePayment, PaymentModeType.fromModeId("QR011"));
        assertEquals(QRType.QRTypeGrabPay, QRType.fromPaymentModeId("QR011"));
        assertEquals(PaymentMethodType.PaymentMethodTypeCardPayment, PaymentMethodType.fromPaymentModeId("CP002"));
        assertEquals(PaymentModeType.PaymentModeTypeCardInstallmentPayment, PaymentModeType.fromModeId("CP002"));
    }

    @Test
    public void unknownCodesGiveNullOrTheDeclaredDefault() {
        // PaymentModeType falls back to Undefined both for an unknown id and for null.
        assertEquals(PaymentModeType.PaymentModeTypeUndefined, PaymentModeType.fromModeId("CP999"));
        assertEquals(PaymentModeType.PaymentModeTypeUndefined, PaymentModeType.fromModeId(null));
        // PaymentMethodType and QRType give null for codes they do not know.
        assertNull(PaymentMethodType.fromPaymentModeId("Q"));
        assertNull(QRType.fromPaymentModeId("QR099"));
        // The id must be given as the test's two-character form: "02" matches, and "1" gives null.
        assertNull(QRMode.fromId("1"));
        assertEquals(QRMode.QRModeShow, QRMode.fromId("02"));
        // Notification lookup takes an int id, not a string.
        assertEquals(NotificationType.NotificationTypeTransaction, NotificationType.fromId(30));
        assertEquals(NotificationType.NotificationTypeUpdates, NotificationType.fromId(15));
    }

    @Test
    public void moreOptionFollowsTheThirdPartyAction() {
        assertEquals(MoreOptionType.QRCheckStatus, MoreOptionType.fromActionType(ThirdPartyEnum.ActionType.ActionTypeQRCheckStatus));
        // A null action falls back to BraneliaMembership rather than null.
        assertEquals(MoreOptionType.BraneliaMembership, MoreOptionType.fromActionType(null));
    }
}
