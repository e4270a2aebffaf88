package my.com.elnefen.SSMobileMPOSCore.common;

import java.util.EnumSet;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

public class SSMobileCoreEnumType
{
    /**
     * Constants carry no explicit code, so only name and ordinal() identify them. Inserting or
     * reordering constants changes the ordinal of every later one and the iteration order of
     * values(), EnumSet and EnumMap; add new types at the end to keep existing ordinals.
     */
    public enum ServiceType
    {
        /**
         * Declared first, so its ordinal is 0 and it sorts before every other type.
         */
        ServiceTypeUnknown,     /**< Place holder for Unknown service type */
        ServiceTypeInit,        /**< Operation Mode Init */
        ServiceTypeLogin,       /**< Operation Mode Login */
        ServiceTypeRegistration,    /**< Operation Mode Registration */
        ServiceTypeSyncData,        /**< Operation Mode Sync Data */
        ServiceTypeSalesHistory,    /**< Operation Mode Sales History */
        ServiceTypeSalesHistoryDetail,  /**< Operation Mode Sales History Detail */
        ServiceTypeVoidPayment,     /**< Operation Mode Void Payment */
        ServiceTypeSendReceipt,     /**< Operation Mode Send Receipt */
        ServiceTypeGetNotificationList,     /**< Operation Mode Get Notification List */
        ServiceTypeLogout,      /**< Operation Mode Logout*/
        ServiceTypeLoginLevel2, /**< Operation Mode Login Level 2 */
        ServiceTypeLoginAdmin, /**< Operation Mode Login Admin */
        ServiceTypeLoginConfirmActivation,
        ServiceTypeLoginChangePin,
        ServiceTypeLoginSwitchPhoneConfirmActivation,
        ServiceTypeLoginConfirmTnC,
        ServiceTypeLoginConfirmSwitchPhone,
        ServiceTypeGetSSOToken,
        ServiceTypeGetPinlessSSOToken,
        ServiceTypeSSOTokenLogin,
        ServiceTypeResetPIN,
        ServiceTypeOrpaTokenValidate, /** Calling token validate for ORPA*/
        ServiceTypePayment,     /**< Operation Mode Payment*/
        ServiceTypePaymentMagStripe,    /**< Operation Mode Payment mag stripe*/
        ServiceTypePaymentReaderKernel, /**< Operation Mode Payment Reader Kernel*/
        ServiceTypeContactlessPaymentTriggeredOnBoard,  /**< Operation Mode Contactless Payment Triggered On Board*/
        ServiceTypeContactlessPaymentTriggeredOnBoardV2,  /**< Operation Mode Contactless Payment Triggered On Board V2*/
        ServiceTypePrepareEMVKernel,            /**< Operation Mode Prepare EMV Kernel*/
        ServiceTypeRefund,      /**< Operation Mode Refund*/
        ServiceTypeLoginToken,
        ServiceTypeRefundMagStripe,     /**< Operation Mode Refund Mag Stripe*/
        ServiceTypeConfirmPayment,      /**< Operation Mode Confirm Payment*/
        ServiceTypeFinalisePayment,     /**< Operation Mode Finalise Payment*/
        ServiceTypeCancelPayment,       /**< Operation Mode Cancel Payment*/
        ServiceTypeFailPaymentCheckInBackground,    /**< Operation Mode Fail Payment Check In Background*/
        ServiceTypeQuickChipCompletion, /**< Operation Mode Quick Chip Completion*/
        ServiceTypeUploadSignature,     /**< Operation Mode Upload Signature*/
        ServiceTypeGetTransactionStatus,    /**< Operation Mode Get Transaction Status*/
        ServiceTypeGetTransactionStatusByID,

        ServiceTypeFullSettlementInfo,
        ServiceTypeSettlementHistory,
        ServiceTypeSettlementHistoryDetail,
        ServiceTypeGetCreditSettlementInfo,
        ServiceTypeCreditSettlement,

        ServiceTypeTodaySales,
        ServiceTypeGetImage,
        ServiceTypeGetResource,

        ServiceTypePaymentQRStart,
        ServiceTypePaymentQRPreInquiry,
        ServiceTypePaymentQRInquiry,
        ServiceTypePaymentQRRefund,
        ServiceTypePaymentQRScan,
        ServiceTypeOtherQRSalesHistory,


        ServiceTypeCouponInit,
        ServiceTypeReprintSettlementReceipt,
        ServiceTypePrintQRSettlementInfoReceipt,
        ServiceTypeCouponLogon,
        ServiceTypeCouponValidate,
        ServiceTypeCouponUpdate,
        ServiceTypeCouponRelease,
        ServiceTypeCashCoupon,

        ServiceTypeSendForm,
        ServiceTypeKeepAlive,
        ServiceTypeDiagnostic,
        ServiceTypeErrorLog,
        ServiceTypeEventLog,

        ServiceTypeLoginVerifyActivation,
        ServiceTypeRequestOTP,
        ServiceTypeValidateOTP,

        ServiceTypeRequestActivationCode,
        ServiceTypeVerifyActivationV2,

        ServiceTypeMerchantScanInstantRebate,
        ServiceTypeCustomerScanInstantRebate;

    }

    /**
     * A switch handling both constants is exhaustive; adding a module means revisiting such
     * switches.
     */
    public enum ErrorModule
    {
        ErrorModuleSSMobileCore,     /**< Error Module SSMobileCore */
        ErrorModuleMPOSApp;       /**< Error Module MPOSApp */

    }

    /**
     * Only two of these are ever named explicitly in a set, see AppPermissionTypeAll.
     */
    public enum AppPermissionType
    {
        AppPermissionTypeNothing,
        AppPermissionTypeLocation,
        AppPermissionTypeWriteExternalStorage,
        AppPermissionTypeRecordAudio,
        AppPermissionTypeCamera,
        AppPermissionTypePhoneState,
        AppPermissionTypeQueryAllPackage,
        AppPermissionTypeBluetoothConnect,
        AppPermissionTypeBluetoothScan;

        public static EnumSet<AppPermissionType> AppPermissionTypeAll()
        {
            // Returns only Location, WriteExternalStorage and Camera; the other types, including
            // Nothing, are left out of this set.
            return EnumSet.of(AppPermissionTypeLocation, AppPermissionTypeWriteExternalStorage, AppPermissionTypeCamera);
        }
    }

    public enum CustomerType
    {
        CustomerTypeUnknown(""),
        CustomerTypeTyro("TYRO"),
        CustomerTypeBendigo("BENDIGO"),
        CustomerTypeLecip("LECIP");

        private String customerName;

        private CustomerType(String customerName){
            this.customerName = customerName;
        }

        /**
         * Static Method to retrieve CustomerType from provided customer name (case-insensitive)
         *
         * @param optionValue
         * @return CustomerType
         */
        public static CustomerType fromOptionValue(String optionValue)
        {
            // Matching ignores case, so "tyro" gives CustomerTypeTyro. An unmatched name or null
            // returns null rather than CustomerTypeUnknown, so callers must check for null.
            for (CustomerType customerType : CustomerType.values())
            {
                if (customerType.getCustomerName().equalsIgnoreCase(optionValue))
                {
                    return customerType;
                }
            }
            return null;
        }

        public String getCustomerName() {
            return customerName;
        }

    }

    public enum NotificationType
    {

        /**< Notification Type Update */
        NotificationTypeUpdates(10),
        /**< Notification Type Account Action */
        NotificationTypeAccountActions(20),
        /**< Notification Type Transaction */
        NotificationTypeTransaction(30);

        // Member Variable
        private int mValue;

        // Enum Constructor
        private NotificationType(int value)
        {
            this.mValue = value;
        }


        /**
         * Static Method to retrieve NotificationType from provided Int Value
         *
         * @param i
         * @return NotificationType
         */
        public static NotificationType fromId(int i)
        {
            // Ids are 10, 20 and 30. Any other id, such as 0 or 15, falls back to
            // NotificationTypeUpdates instead of null, so an unknown id cannot be told apart from
            // a real update.
            for (NotificationType ii : NotificationType.values())
            {
                if (ii.getId() == i)
                {
                    return ii;
                }
            }
            return NotificationTypeUpdates;
        }

        /**
         * Get Member Value Integer
         *
         * @return Member Value
         */
        public int getId()
        {
            return this.mValue;
        }

    }

    /**
     * Each prefix is the first two characters of a payment mode id, matching the id families in
     * PaymentModeType (CP, QR, SP).
     */
    public enum PaymentMethodType
    {
        PaymentMethodTypeCardPayment("CP", "Card Payment"),       // Card Payment Mode
        PaymentMethodTypeQRPayment("QR", "QR Payment"),          // QR Payment Mode
        PaymentMethodTypeBraneliaPayment("SP", "Branelia");      // Branelia Payment Mode

        private String prefix;  // Prefix of the PaymentModeId
        private String typeName;    // Payment mode name

        // Private Enumeration Constructor
        private PaymentMethodType(String prefix, String name)
        {
            this.prefix = prefix;
            this.typeName = name;
        }

        /**
         * Static Method to retrieve PaymentMethodType from Payment Method String name
         *
         * @param paymentMethod Payment Method (Card Payment, etc)
         * @return PaymentMethodType
         */
        public static PaymentMethodType fromMethodValue(String paymentMethod)
        {
            // Matches the display name exactly and case-sensitively, e.g. "QR Payment"; the prefix
            // "QR" is not accepted here. No match or null gives null.
            for (PaymentMethodType ii : PaymentMethodType.values())
            {
                if (ii.getTypeName().equals(paymentMethod))
                {
                    return ii;
                }
            }
            return null;
        }

        /**
         * Static Method to retrieve PaymentMethodType based on the paymentModeId
         *
         * @param paymentModeId Payment Mode ID
         * @return PaymentMethodType
         */
        public static PaymentMethodType fromPaymentModeId(String paymentModeId)
        {
            // Uses the first two characters only, e.g. "QR012" gives PaymentMethodTypeQRPayment.
            // Null, an id shorter than two characters, or an unknown prefix returns null.
            for (PaymentMethodType ii : PaymentMethodType.values())
            {
                if (paymentModeId != null && paymentModeId.length() >= 2)
                {
                    // Check for valid value in Payment Method Type
                    if (ii.prefix.equals(paymentModeId.substring(0, 2)))
                    {
                        return ii;
                    }
                }
            }
            return null;
        }

        /**
         * Get Payment Method Type Name
         *
         * @return Payment Method Type Name
         */
        public String getTypeName()
        {
            return typeName;
        }
    }

    /**
     * Mode values are not unique ("One Time Payment" appears for card, QR and Branelia), so the
     * mode id is the only key that identifies a constant.
     */
    public enum PaymentModeType
    {
        PaymentModeTypeUndefined("-1", "Undefined"),      // Undefined Mode type
        // Card Payment
        PaymentModeTypeCardOneTimePayment("CP001", "One Time Payment"),       // One Time Payment
        PaymentModeTypeCardInstallmentPayment("CP002", "Installment Payment Plan(IPP)"),      // Installment Payment Plan(IPP)
        PaymentModeTypeCardRecurringPayment("CP003", "Recurring Payment"),      // Recurring Payment
        PaymentModeTypeCardRefundPayment("CP016", "Refund Payment"),     // Refund Payment
        PaymentModeTypeCardQuickChip("CP020", "Quick Chip"),       // Quick Chip
        PaymentModeTypeCardVoidPayment("CP022", "Void Payment"),       // Void Payment
        PaymentModeTypeCardBonusPayment("CP004", "Bonus"),       // Bonus
        PaymentModeTypeCardBonusCombinationPayment("CP005", "Bonus Completion"),       // Bonus Completion
        PaymentModeTypeCardRevolvingPayment("CP006", "Revolving"),       // Revolving
        PaymentModeTypeCardPreAuthPayment("CP007", "Pre-Auth"),       // Pre-Auth
        PaymentModeTypeCardSalesCompletion("CP008", "Sales Completion"),       // Sales Completion
        PaymentModeTypeCardHappyPay("CP009", "Happy Pay"),       // Happy Pay
        PaymentModeTypeCardHappyPlan("CP010", "Happy Plan"),       // Happy Plan
        PaymentModeTypeCardVoucherRedemption("CP011", "Voucher Redemption"),       // Voucher Redemption
        PaymentModeTypeCardPointInquiry("CP012", "Balance Points Inquiry"),       // Balance Points Inquiry
        PaymentModeTypeCardOTSRInquiry("CP013", "Inquiry"),       // OTSR Inquiry
        PaymentModeTypeCardOTSRRedemption("CP014", "Redemption"),       // OTSR Redemption
        PaymentModeTypeCardCashOut("CP015", "Cash Out"),       // Cash Out
        PaymentModeTypeCardCashAdvance("CP017", "Cash Advance"),       // Cash Advance
        PaymentModeTypeCardBalanceInquiry("CP018", "Balance Inquiry"),       // Balance Inquiry
        PaymentModeTypeCardMoto("CP019", "MOTO"),       // Moto
        PaymentModeTypeCardMemberInfo("CP021", "Member Info"),       // Member Info

        // QR Payment
        PaymentModeTypeQROneTimePayment("QR001,QR002,QR003,QR004,QR005,QR006,QR007,QR008,QR009,QR010,QR011,QR012,QR013,QR014,QR015,QR016,QR017,QR018,QR019,QR020,QR021,QR022,QR023,QR024,QR025,QR026,QR027,QR028,QR029,QR030,QR031,QR032,QR033", "One Time Payment"),       // One Time Payment

        // Branelia Payment
        PaymentModeTypeBraneliaOneTimePayment("SP001", "One Time Payment"),       // One Time Payment
        PaymentModeTypeBraneliaInstallmentPayment("SP002", "Installment Payment Plan(IPP)"),      // Installment Payment Plan(IPP)
        PaymentModeTypeBraneliaMemberRegistration("SP003", "Membership Registration"),      // Membership Registration
        PaymentModeTypeBraneliaCashCoupon("SP004", "Cash Coupon");       // Cash Coupon

        /**
         * Holds one id or a comma-separated list; the QR constant lists QR001 to QR033, one for
         * every QRType id. A new QRType id must be added to that list, or fromModeId maps it to
         * Undefined.
         */
        private String modeId;  // Payment mode Id
        private String modeValue;       // Payment mode value

        // Private Enumeration Constructor
        private PaymentModeType(String modeId, String modeValue)
        {
            this.modeId = modeId;
            this.modeValue = modeValue;
        }


        /**
         * Static Method to retrieve PaymentModeType from Payment Mode Id
         *
         * @param modeId Payment Mode Id (CP001, QR001, SP001, etc)
         * @return PaymentModeType
         */
        public static PaymentModeType fromModeId(String modeId)
        {
            // First tries the whole modeId string, then each comma-separated part, so "QR012"
            // finds the QR constant. Constants are checked in declaration order and the first
            // match wins. An unknown id or null gives PaymentModeTypeUndefined, never null.
            for (PaymentModeType ii : PaymentModeType.values())
            {
                // Check the value in PaymentModeType
                if (ii.getModeId().equals(modeId))
                {
                    return ii;
                }

                //Get the Qr PaymentModeType
                if (ii.getModeId().split(",").length > 0)
                {
                    String[] modeIds = ii.getModeId().split(",");
                    for (String string : modeIds)
                    {
                        if (string.equals(modeId))
                            return ii;
                    }
                }
            }
            return PaymentModeTypeUndefined;
        }

        /**
         * Get Payment Mode Id
         *
         * @return Payment Mode Id
         */
        public String getModeId()
        {
            return modeId;
        }

        /**
         * Get Payment Mode Value
         *
         * @return Payment Mode Value
         */
        public String getModeValue()
        {
            return modeValue;
        }


    }

    /**
     * The id is a two-digit string, so the leading zero is significant and it must not be handled
     * as a number.
     */
    public enum QRMode
    {
        QRModeScan("01", "Scan"),       // QR Scan Mode
        QRModeShow("02", "Show");       // QR Show Mode

        private String qrModeId;  // QR Mode Id
        private String qrModeValue;       // QR Mode Value

        // Private Enumeration Constructor
        private QRMode(String modeId, String modeValue)
        {
            this.qrModeId = modeId;
            this.qrModeValue = modeValue;
        }

        /**
         * Static Method to retrieve QRMode from Provided ID
         *
         * @param value QRMode ID value (01/02)
         * @return QRMode
         */
        public static QRMode fromId(String value)
        {
            // Exact string match on "01" or "02"; "1", " 01" or null return null rather than a
            // default mode.
            for (QRMode mm : QRMode.values())
            {
                if (mm.qrModeId.equals(value))
                {
                    return mm;
                }
            }
            return null;
        }

        /**
         * Get QRMode ID (01/02)
         *
         * @return QRMode ID
         */
        public String getQRModeId()
        {
            return qrModeId;
        }

        /**
         * Get QRMode value (Scan/Show)
         *
         * @return QRMode value
         */
        public String getQRModeValue()
        {
            return qrModeValue;
        }
    }

    /**
     * Each paymentModeId must also appear in the id list of PaymentModeType's QR constant; keep
     * the two in step when adding an entry.
     */
    public enum QRType
    {
        QRTypeAliPay("QR001", "Alipay", "01"),       // AliPay
        QRTypeWechat("QR002", "Wechat", "02"),      // Wechat
        QRTypeDuitNow("QR003", "DuitNow", "16"),      // Duitnow
        QRTypeTouchNGo("QR004", "Touch 'n Go", "14"),       // Touch N Go
        QRTypePromptPay("QR005", "PromptPay", "00"),       // PromptPay
        QRTypeFasspay("QR006", "Fasspay", "04"),       // Fasspay
        QRTypeBoost("QR007", "Boost", "05"),       // Boost
        QRTypeMaybank("QR008", "Maybank", "06"),       // Maybank
        QRTypeUnionPay("QR009", "UnionPay", "07"),       // UnionPay
        QRTypeMCash("QR010", "MCash", "08"),       // MCash
        QRTypeGrabPay("QR011", "GrabPay", "09"),       // GrabPay
        QRTypeWeChatPayCN("QR012", "WeChatPay CN", "10"),       // WeChatPay CN
        QRTypeShopeePay("QR013", "ShopeePay", "11"),       // ShopeePay
        QRTypeNETSPay("QR014", "NETSPay"),       // NETSPay
        QRTypeAeon("QR015", "Aeon QR", "03"),       // Aeon
        QRTypeJoyWallet("QR016", "JoyWallet", "13"),       // JoyWallet
        QRTypeMyDebit("QR017", "MyDebit QR"),       // MyDebit QR
        QRTypePayPay("QR018", "PayPay"),       // PayPay
        QRTypeDPay("QR019", "DPAY"),       // DPay
        QRTypeRakutenPay("QR020", "Rakuten Pay"),
        QRTypeAuPay("QR021", "au PAY"),
        QRTypeMaya("QR022", "Maya QR", "Maya QR"),
        QRTypePH("QR023", "QR Ph", "QR Ph"),
        QRTypeAAPocket("QR024", "pocket", "15"),
        QRTypePay2Me("QR025", "Pay2me", "17"),
        QRTypeSakuPay("QR026", "SakuPay", "18"),
        QRTypeATLAS("QR027", "ATLAS", "19"),
        QRTypePaydy("QR028", "Paydy", "20"),
        QRTypeLinePay("QR029", "LINE Pay"),
        QRTypeMeruPay("QR030", "MeruPay"),
        QRTypeYuchoPay("QR031", "YuchoPay"),
        QRTypeBankPay("QR032", "Bank Pay"),
        QRTypeViet("QR033", "Viet QR");

        // Private Enumeration Constructor
        private QRType(String modeId, String modeValue)
        {
            this.paymentModeId = modeId;
            this.qrType = modeValue;
        }

        /**
         * Only constants built with three arguments set braneliaQrType; the two-argument
         * constructor leaves it null, e.g. for QRTypeNETSPay.
         */
        private QRType(String modeId, String modeValue, String sQrType)
        {
            this.paymentModeId = modeId;
            this.qrType = modeValue;
            this.braneliaQrType = sQrType;
        }

        private String paymentModeId;  // QR PaymentMode Id
        private String qrType;       // QR Type name
        private String braneliaQrType;

        /**
         * Static Method to retrieve QRType from Provided PaymentModeId
         *
         * @param paymentModeId Payment Mode ID value (QR001,QR002)
         * @return QR Type
         */
        public static QRType fromPaymentModeId(String paymentModeId)
        {
            // Exact, case-sensitive match on the whole id, e.g. "QR011" gives QRTypeGrabPay.
            // Unlike PaymentModeType.fromModeId, an unknown id or null returns null.
            for (QRType mm : QRType.values())
            {
                if (mm.paymentModeId.equals(paymentModeId))
                {
                    return mm;
                }
            }
            return null;
        }

        /**
         * Get QR ModeTypeId
         *
         * @return QR ModeTypeId
         */
        public String getPaymentModeId()
        {
            return paymentModeId;
        }

        /**
         * Get QR Type name
         *
         * @return QR Type name
         */
        public String getQRType()
        {
            return qrType;
        }

        /**
         * Returns null for constants built without a Branelia type, so callers must check before
         * use.
         */
        public String getBraneliaQrType(){
            return braneliaQrType;
        }
    }

    /**
     * Enumeration for QR Inquiry Type
     */
    public enum QrInquiryType
    {
        /**
         * The id is a string, so "1" and "01" are different values.
         */
        QrInquiryTypeRefund("1"),
        QrInquiryTypeOthers("0");

        private String mValue;

        // Enumeration Constructor
        QrInquiryType(String i)
        {
            this.mValue = i;
        }

        /**
         * Static Method to retrieve QrInquiryType from Provided String value
         *
         * @param i QrInquiryType ID String value
         * @return QrInquiryType
         */
        public static QrInquiryType fromId(String i)
        {
            // Matches "1" or "0" exactly; any other string, including null, returns null rather
            // than QrInquiryTypeOthers.
            for (QrInquiryType qt : QrInquiryType.values())
            {
                if (qt.mValue.equals(i))
                {
                    return qt;
                }
            }
            return null;
        }

        /**
         * Get QrInquiryType ID
         *
         * @return ID
         */
        public String getId()
        {
            return this.mValue;
        }

    }

    public enum MoreOptionType
    {
        QRRefund("Refund", ThirdPartyEnum.ActionType.ActionTypeQRRefund),
        QRCheckStatus("Check Status", ThirdPartyEnum.ActionType.ActionTypeQRCheckStatus),
        /**
         * BraneliaMembership has no ActionType, so getActionType() returns null for it and
         * fromActionType(null) returns this constant.
         */
        BraneliaMembership("Membership Registration", null);

        /**< MoreOption Name */
        private String optionName;
        /**< MoreOption ActionType */
        private ThirdPartyEnum.ActionType actionType;

        // Enum Constructor
        private MoreOptionType(String moreOptionName, ThirdPartyEnum.ActionType type)
        {
            this.optionName = moreOptionName;
            this.actionType = type;
        }

        /**
         * Static Method to retrieve MoreOptionType from provided ActionType Value
         *
         * @param type
         * @return MoreOptionType
         */
        public static MoreOptionType fromActionType(ThirdPartyEnum.ActionType type)
        {
            // Compares by identity, which is exact for enum constants. A null type matches
            // BraneliaMembership; a type with no option here returns null.
            for (MoreOptionType ii : MoreOptionType.values())
            {
                if (ii.getActionType() == type)
                {
                    return ii;
                }
            }
            return null;
        }

        /**
         * Static Method to retrieve MoreOptionType from provided Option Name Value
         *
         * @param optionType
         * @return MoreOptionType
         */
        public static MoreOptionType fromOptionValue(String optionType)
        {
            // Exact, case-sensitive match on the display name, e.g. "Check Status" gives
            // QRCheckStatus but "check status" gives null. Null input returns null.
            for (MoreOptionType ii : MoreOptionType.values())
            {
                if (ii.getOptionName().equals(optionType))
                {
                    return ii;
                }
            }
            return null;
        }

        /**
         * Get ActionType value from MoreOptionType
         *
         * @return ActionType, may be null
         */
        public ThirdPartyEnum.ActionType getActionType()
        {
            return this.actionType;
        }

        /**
         * Get Option Name
         *
         * @return Option Name
         */
        public String getOptionName()
        {
            return this.optionName;
        }

    }
}
