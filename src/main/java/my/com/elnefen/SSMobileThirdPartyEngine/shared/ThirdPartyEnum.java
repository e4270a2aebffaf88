/*
 * Groups fixed code sets: QR payment types keyed by string codes, error categories keyed by lists
 * of raw error codes, recurring-payment frequencies keyed by ints, and plain NFC, integration and
 * action types. Each lookup scans values() in declaration order and returns the first match. On a
 * miss, QRType and RecurringPaymentFrequency return null while ErrorType falls back to
 * ERROR_UNKNOWN. Each getAllValues builds a new array by hand, so a constant added to an enum
 * appears there only if it is also listed in that array.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.shared;

import java.util.Arrays;
import java.util.List;

public class ThirdPartyEnum {

    public static enum QRType {
        QRTypeAliPay ("QR001"),
        QRTypeWechat ("QR002"),
        QRTypeCIMBPay ("QR003"),
        /**
         * Shares QR003 with the constant above, so fromID("QR003") always returns QRTypeCIMBPay,
         * which is declared first; QRTypeDuitNow is never returned for that code.
         */
        QRTypeDuitNow ("QR003"),
        QRTypeTouchNGo ("QR004"),
        QRTypePromptPay ("QR005"),
        QRTypeFasspay ("QR006"),
        QRTypeBoost ("QR007"),
        QRTypeMaybank ("QR008"),
        QRTypeUnionPay ("QR009"),
        QRTypeMCash ("QR010"),
        QRTypeGrabPay ("QR011"),
        QRTypeWeChatPayCN ("QR012"),
        QRTypeShopeePay ("QR013"),
        QRTypeNETSPay ("QR014"),
        QRTypeAeon ("QR015"),
        QRTypeJoyWallet ("QR016"),
        QRTypeMyDebit ("QR017"),
        QRTypePayPay ("QR018"),
        QRTypeDPay ("QR019"),
        QRTypeRakutenPay ("QR020"),
        QRTypeAuPay ("QR021"),
        QRTypeMaya ("QR022"),
        QRTypePH ("QR023"),
        QRTypeAAPocket ("QR024"),
        QRTypePay2Me ("QR025"),
        QRTypeSakuPay ("QR026"),
        QRTypeATLAS("QR027");

        /**
         * Not final, so setValue changes the code on the one shared constant for the whole JVM,
         * and fromID then matches the new code instead.
         */
        private String value;
        private QRType(String value) { this.value = value; }
        public static QRType[] getAllValues()
        {
            // Lists all 28 constants in declaration order, giving the same contents as values().
            return new QRType[] { QRTypeAliPay, QRTypeWechat, QRTypeCIMBPay, QRTypeDuitNow,QRTypeTouchNGo,QRTypePromptPay,QRTypeFasspay,QRTypeBoost,QRTypeMaybank,QRTypeUnionPay,QRTypeMCash,
                    QRTypeGrabPay,QRTypeWeChatPayCN,QRTypeShopeePay,QRTypeNETSPay,QRTypeAeon,QRTypeJoyWallet,QRTypeMyDebit,QRTypePayPay,QRTypeDPay,QRTypeRakutenPay,QRTypeAuPay,QRTypeMaya, QRTypePH, QRTypeAAPocket, QRTypePay2Me, QRTypeSakuPay, QRTypeATLAS};
        }
        public String getValue() {
            return this.value;
        }
        /**
         * Uses an exact, case-sensitive match on each code, so "qr001" matches nothing; an unknown
         * or null id returns null rather than throwing.
         */
        public static QRType fromID(String id) {
            for (QRType type : QRType.values()) {
                if (type.getValue().equals(id)) {
                    return type;
                }
            }
            return null;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }


    public static enum ErrorType {

        /**
         * Its only code is the empty string, so fromId("") matches it through the list; every
         * other unlisted code reaches it through the fallback.
         */
        ERROR_UNKNOWN ("ERROR_UNKNOWN",""),
        /**
         * Codes are compared as strings, so "1" matches but "01" does not. "-1" is also listed
         * under ERROR_BACKEND, but it resolves here because this constant comes first.
         */
        ERROR_ATTESTATION ("ERROR_ATTESTATION","-1","-2","1","2","3","4","5","6","7","8","9","10","11","12","256","257","258","259","513","514","515","516","517","518","519","520"),
        ERROR_CARD("ERROR_CARD","CARD_NOT_SUPPORTED","CARD_DECLINED","CARD_EXPIRED","OPERATION_CANCELLED"),
        ERROR_BACKEND ("ERROR_BACKEND","-1001","-1004","1000","120","121","130","131","401","502","503","600","5009","9996","10001","10011","14015"),
        ERROR_CUBIC("ERROR_CUBIC","7201","1014","5006","7001","7103");

        private final String value;
        /**
         * Raw list from Arrays.asList, fixed-size, so add or remove throws
         * UnsupportedOperationException.
         */
        private final List codeList;

        private ErrorType (String s, String... errors) {
            this.value = s;
            this.codeList = Arrays.asList(errors);
        }
        public static ErrorType[] getAllValues()
        {
            return new ErrorType[] { ERROR_UNKNOWN, ERROR_ATTESTATION, ERROR_CARD, ERROR_BACKEND, ERROR_CUBIC };
        }
        /**
         * Returns the first category whose code list contains str; for example, "7201" gives
         * ERROR_CUBIC. A null or unlisted code gives ERROR_UNKNOWN, so the result is never null.
         */
        public static ErrorType fromId(String str)
        {
            ErrorType[] types = values();
            for (ErrorType es : types) {
                if (es.getCodeList().contains(str)) {
                    return es;
                }
            }

            return ERROR_UNKNOWN;
        }
        /**
         * Returns the stored list itself rather than a copy.
         */
        public List getCodeList() {
            return codeList;
        }

        public String getValue() {
            return this.value;
        }
    }

    public static enum NFCType {
        NFCTypePhoneFront,
        NFCTypePhoneBack,

        NFCTypeTabletFront,
        NFCTypeTabletBack;


        /**
         * These constants carry no code, only their name and ordinal.
         */
        NFCType(){}

        public static NFCType[] getAllValues()
        {
            return new NFCType[] { NFCTypePhoneFront, NFCTypePhoneBack, NFCTypeTabletFront, NFCTypeTabletBack };
        }

    }

    public static enum RecurringPaymentFrequency {
        ThirdPartyRecurringPaymentFrequencyMonthly(0),
        ThirdPartyRecurringPaymentFrequencyQuarterly(1),
        ThirdPartyRecurringPaymentFrequencyHalfYearly(2),
        ThirdPartyRecurringPaymentFrequencyAnnually(3);

        /**
         * Codes run from 0 to 3 in declaration order, but fromId compares this field, not
         * ordinal().
         */
        private final int value;
        private RecurringPaymentFrequency(int value) { this.value = value; }
        public static RecurringPaymentFrequency[] getAllValues()
        {
            return new RecurringPaymentFrequency[] { ThirdPartyRecurringPaymentFrequencyMonthly, ThirdPartyRecurringPaymentFrequencyQuarterly, ThirdPartyRecurringPaymentFrequencyHalfYearly, ThirdPartyRecurringPaymentFrequencyAnnually };
        }
        /**
         * Does a linear search on the int code: fromId(2) gives
         * ThirdPartyRecurringPaymentFrequencyHalfYearly, and any id outside 0 to 3, such as 4 or
         * -1, gives null.
         */
        public static RecurringPaymentFrequency fromId(int id)
        {
            RecurringPaymentFrequency[] frequencies = values();
            for(RecurringPaymentFrequency f : frequencies) {
                if(f.getValue() == id) {
                    return f;
                }
            }
            return null;
        }
        public int getValue() {
            return this.value;
        }
    }

    public static enum IntegrationType {
        IntegrationTypeNormal,
        IntegrationTypeSSO,
        IntegrationTypeUndefined;

        IntegrationType(){}

        public static IntegrationType[] getAllValues()
        {
            return new IntegrationType[] { IntegrationTypeNormal, IntegrationTypeSSO, IntegrationTypeUndefined };
        }
    }

    public static enum ActionType {
        ActionTypeGetToken,
        ActionTypeRegistration,
        ActionTypePayment,
        ActionTypeSalesHistory,
        ActionTypeGetTransactionStatus,
        ActionTypeVoidPayment,
        ActionTypeCreditSettlement,
        ActionTypeRefund,
        ActionTypeRecurringPayment,
        ActionTypePaymentOption,
        ActionTypeQRPayment,
        ActionTypeQRPaymentOption,
        ActionTypeQRRefund,
        ActionTypeQRCheckStatus,
        ActionTypeUndefined,
        ActionTypeBraneliaPayment,
        ActionTypeInstallmentPayment,
        ActionTypeQuickChip,
        ActionTypeQuickChipCompletion,
        ActionTypeMembershipInfo,
        ActionTypeReadCard;

        ActionType(){}

        /**
         * Lists all 21 constants in declaration order, the same contents as values(), including
         * ActionTypeUndefined in its middle position.
         */
        public static ActionType[] getAllValues()
        {
            return new ActionType[] { ActionTypeGetToken, ActionTypeRegistration, ActionTypePayment, ActionTypeSalesHistory, ActionTypeGetTransactionStatus, ActionTypeVoidPayment, ActionTypeCreditSettlement,
                    ActionTypeRefund, ActionTypeRecurringPayment, ActionTypePaymentOption, ActionTypeQRPayment,ActionTypeQRPaymentOption, ActionTypeQRRefund, ActionTypeQRCheckStatus, ActionTypeUndefined, ActionTypeBraneliaPayment,ActionTypeInstallmentPayment, ActionTypeQuickChip, ActionTypeQuickChipCompletion,ActionTypeMembershipInfo,ActionTypeReadCard};
        }
    }

}
