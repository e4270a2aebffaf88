/*
 * Holds a fixed table of core services, each row binding a public ServiceType to the request name,
 * server path, target server and local-only flag of one call. The one lookup, fromServiceType,
 * walks the rows in declaration order and stops at the first row whose type matches. Row order is
 * therefore part of the behaviour: the first row of a type is the one returned, and later rows
 * with the same type are steps that can only be chosen by naming the constant directly. Every
 * field is final and set once by the constructor, so the constants hold no mutable shared state,
 * and each getter returns its public field unchanged.
 */
package mpos.model;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;

/**
 * The core services: each with the service type that its caller names and its listener is told
 * ({@link #getEventCode()}), the service name the server routes on (the request's "serviceName"),
 * the path on its server, the server it goes to, and whether it is a local-only (terminal management)
 * call, which needs no init and in stateless mode keeps its own path plus {@link #getSuffix()}.
 * A step of a flow that the caller never names itself tells the listener the type of its flow, and
 * stands after that flow's own service, so that a service type gives back the flow's service.
 */
public enum CoreServiceType {
    /**
     * Declared first, so fromServiceType(ServiceTypeUnknown) returns it on the first comparison,
     * and it is also the fallback when no row matches; its path is the bare root "/".
     */
    CoreServiceTypeUnknown(ServiceType.ServiceTypeUnknown, "UNKNOWN", "/", SSServerType.SSServerTypeDefault, false),
    /**
     * First of four rows typed ServiceTypeInit, so fromServiceType(ServiceTypeInit) gives this
     * row. The refresh and stateless rows after it differ only in service name or in the
     * "/stl/init" path, and can only be reached by naming them.
     */
    CoreServiceTypeInit(ServiceType.ServiceTypeInit, "INIT", "/init", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeRefreshInit(ServiceType.ServiceTypeInit, "REFRESH_INIT", "/init", SSServerType.SSServerTypeDefault, false),
    /**
     * Shares the service name "INIT" with CoreServiceTypeInit and CoreServiceTypeCouponInit, so
     * the name alone does not identify a row. Its path begins with "/stl", the same text as
     * STATELESS_SUFFIX, but here it is part of the path itself.
     */
    CoreServiceTypeStatelessInit(ServiceType.ServiceTypeInit, "INIT", "/stl/init", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeStatelessRefreshInit(ServiceType.ServiceTypeInit, "REFRESH_INIT", "/stl/init", SSServerType.SSServerTypeDefault, false),
    /**
     * Many rows from here on share the path "/login" and the default server; only their
     * ServiceType and service name tell them apart.
     */
    CoreServiceTypeLogin(ServiceType.ServiceTypeLogin, "LOGIN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginToken(ServiceType.ServiceTypeLoginToken, "LOGIN_TOKEN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginLevel2(ServiceType.ServiceTypeLoginLevel2, "LOGIN_LEVEL_2", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginAdmin(ServiceType.ServiceTypeLoginAdmin, "LOGIN_ADMIN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginConfirmActivation(ServiceType.ServiceTypeLoginConfirmActivation, "LOGIN_CONFIRM_ACTIVATION", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginChangePin(ServiceType.ServiceTypeLoginChangePin, "LOGIN_CHANGE_PIN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginSwitchPhoneConfirmActivation(ServiceType.ServiceTypeLoginSwitchPhoneConfirmActivation, "LOGIN_SWITCH_PHONE_CONFIRM_ACTIVATION", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginConfirmTnC(ServiceType.ServiceTypeLoginConfirmTnC, "LOGIN_CONFIRM_TNC", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginConfirmSwitchPhone(ServiceType.ServiceTypeLoginConfirmSwitchPhone, "LOGIN_CONFIRM_SWITCH_PHONE", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLoginVerifyActivation(ServiceType.ServiceTypeLoginVerifyActivation, "LOGIN_VERIFY_ACTIVATION", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeRequestActivationCode(ServiceType.ServiceTypeRequestActivationCode, "REQUEST_ACTIVATION_CODE", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeVerifyActivationV2(ServiceType.ServiceTypeVerifyActivationV2, "VERIFY_ACTIVATION_V2", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetSSOToken(ServiceType.ServiceTypeGetSSOToken, "GET_SSO_TOKEN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetPinlessSSOToken(ServiceType.ServiceTypeGetPinlessSSOToken, "GET_PINLESS_SSO_TOKEN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeSSOTokenLogin(ServiceType.ServiceTypeSSOTokenLogin, "SSO_TOKEN_LOGIN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeResetPIN(ServiceType.ServiceTypeResetPIN, "RESET_PIN", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeOrpaTokenValidate(ServiceType.ServiceTypeOrpaTokenValidate, "ORPA_TOKEN_VALIDATE", "/login", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeRegistration(ServiceType.ServiceTypeRegistration, "REGISTRATION", "/registration", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeLogout(ServiceType.ServiceTypeLogout, "LOGOUT", "/logout", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeRequestOTP(ServiceType.ServiceTypeRequestOTP, "REQUEST_OTP", "/otp", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeValidateOTP(ServiceType.ServiceTypeValidateOTP, "VALIDATE_OTP", "/otp", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeSyncData(ServiceType.ServiceTypeSyncData, "SYNC_DATA", "/service", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetNotificationList(ServiceType.ServiceTypeGetNotificationList, "GET_NOTIFICATION_LIST", "/service", SSServerType.SSServerTypeDefault, false),
    /**
     * First row typed ServiceTypePayment. The EMV, check-balance, TC upload, failed-upload and
     * pre-auth completion rows further down reuse that type, so
     * fromServiceType(ServiceTypePayment) resolves here and never to them.
     */
    CoreServiceTypePayment(ServiceType.ServiceTypePayment, "PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentMagStripe(ServiceType.ServiceTypePaymentMagStripe, "PAYMENT_MAGSTRIPE", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * Reuses ServiceTypePaymentMagStripe and sits after CoreServiceTypePaymentMagStripe, so a
     * lookup by that type returns the starting row, not this continuation.
     */
    CoreServiceTypePaymentMagStripeContinue(ServiceType.ServiceTypePaymentMagStripe, "PAYMENT_MAGSTRIPE_CONTINUE", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * First of the ServiceTypePaymentReaderKernel rows. The pre, host-call, result and
     * CoreServiceTypeCardInstantRebate rows reuse the type after it, and moving any of them above
     * this line would change what fromServiceType returns for that type.
     */
    CoreServiceTypePaymentReaderKernel(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentReaderKernelPre(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL_PRE", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentReaderKernelHostCall(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL_HOST_CALL", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentReaderKernelHostCallV2(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL_HOST_CALL_V2", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentReaderKernelHostCallContinue(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL_HOST_CALL_CONTINUE", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentReaderKernelHostCallMidSelected(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL_HOST_CALL_MID_SELECTED", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentReaderKernelHostCallPINEntered(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL_HOST_CALL_PIN_ENTERED", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentReaderKernelResult(ServiceType.ServiceTypePaymentReaderKernel, "PAYMENT_READER_KERNEL_RESULT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeContactlessPaymentTriggeredOnBoard(ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoard, "CONTACTLESS_PAYMENT_TRIGGERED_ON_BOARD", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeContactlessPaymentTriggeredOnBoardV2(ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoardV2, "CONTACTLESS_PAYMENT_TRIGGERED_ON_BOARD_V2", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePrepareEMVKernel(ServiceType.ServiceTypePrepareEMVKernel, "PREPARE_EMV_KERNEL", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * The three EMV steps report ServiceTypePayment to the listener, so mapping that type back
     * gives CoreServiceTypePayment rather than any of these rows.
     */
    CoreServiceTypeEMVStartPayment(ServiceType.ServiceTypePayment, "EMV_START_PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeEMVContinuePayment(ServiceType.ServiceTypePayment, "EMV_CONTINUE_PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeEMVEndPayment(ServiceType.ServiceTypePayment, "EMV_END_PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * Reports ServiceTypePaymentReaderKernel, so its listener sees the reader-kernel flow's type
     * even though the service name is a rebate call.
     */
    CoreServiceTypeCardInstantRebate(ServiceType.ServiceTypePaymentReaderKernel, "CARD_INSTANT_REBATE", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * Check balance and its continuation both report ServiceTypePayment;
     * SEND_RECEIPT_CHECK_BALANCE further down is the receipt step of this flow.
     */
    CoreServiceTypeCheckBalance(ServiceType.ServiceTypePayment, "CHECK_BALANCE", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeCheckBalanceContinue(ServiceType.ServiceTypePayment, "CHECK_BALANCE_CONTINUE", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeRefund(ServiceType.ServiceTypeRefund, "REFUND", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeRefundMagStripe(ServiceType.ServiceTypeRefundMagStripe, "REFUND_MAGSTRIPE", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeConfirmPayment(ServiceType.ServiceTypeConfirmPayment, "CONFIRM_PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeFinalisePayment(ServiceType.ServiceTypeFinalisePayment, "FINALISE_PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeCancelPayment(ServiceType.ServiceTypeCancelPayment, "CANCEL_PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeFailPaymentCheckInBackground(ServiceType.ServiceTypeFailPaymentCheckInBackground, "FAIL_PAYMENT_CHECK", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeQuickChipCompletion(ServiceType.ServiceTypeQuickChipCompletion, "QUICK_CHIP_COMPLETION", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeUploadSignature(ServiceType.ServiceTypeUploadSignature, "UPLOAD_SIGNATURE", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * TC upload and the failed-transaction upload also report ServiceTypePayment and resolve back
     * to CoreServiceTypePayment.
     */
    CoreServiceTypeTCUpload(ServiceType.ServiceTypePayment, "TC_UPLOAD", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeUploadFailedTransaction(ServiceType.ServiceTypePayment, "UPLOAD_FAILED_TRANSACTION", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * The only row typed ServiceTypeVoidPayment, so fromServiceType(ServiceTypeVoidPayment)
     * returns it, although its service name is CONFIRM_VOID_PAYMENT.
     */
    CoreServiceTypeConfirmVoidPayment(ServiceType.ServiceTypeVoidPayment, "CONFIRM_VOID_PAYMENT", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePreAuthSalesCompletion(ServiceType.ServiceTypePayment, "PRE_AUTH_SALES_COMPLETION", "/payment", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeConfirmPreAuthSalesCompletion(ServiceType.ServiceTypePayment, "CONFIRM_PRE_AUTH_SALES_COMPLETION", "/payment", SSServerType.SSServerTypeDefault, false),
    /**
     * First of four rows typed ServiceTypeSendReceipt. The check-balance receipt, receipt QR and
     * receipt info rows after it all resolve back to this one.
     */
    CoreServiceTypeSendReceipt(ServiceType.ServiceTypeSendReceipt, "SEND_RECEIPT", "/receipt", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeSendReceiptCheckBalance(ServiceType.ServiceTypeSendReceipt, "SEND_RECEIPT_CHECK_BALANCE", "/receipt", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePullCustomerReceiptQR(ServiceType.ServiceTypeSendReceipt, "PULL_CUSTOMER_RECEIPT_QR", "/receipt", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeCheckReceiptInfo(ServiceType.ServiceTypeSendReceipt, "CHECK_RECEIPT_INFO", "/receipt", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeSalesHistory(ServiceType.ServiceTypeSalesHistory, "SALES_HISTORY", "/history", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeSalesHistoryDetail(ServiceType.ServiceTypeSalesHistoryDetail, "SALES_HISTORY_DETAIL", "/history", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetTransactionStatus(ServiceType.ServiceTypeGetTransactionStatus, "GET_TRANSACTION_STATUS", "/history", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetTransactionStatusByID(ServiceType.ServiceTypeGetTransactionStatusByID, "GET_TRANSACTION_STATUS_BY_ID", "/history", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeOtherQRSalesHistory(ServiceType.ServiceTypeOtherQRSalesHistory, "OTHER_QR_SALES_HISTORY", "/history", SSServerType.SSServerTypeDefault, false),
    /**
     * The constant name, its ServiceType and the service name TODAY_TOTAL_SALES are not derived
     * from one another, so renaming one leaves the others unchanged.
     */
    CoreServiceTypeTodaySale(ServiceType.ServiceTypeTodaySales, "TODAY_TOTAL_SALES", "/history", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeFullSettlementInfo(ServiceType.ServiceTypeFullSettlementInfo, "FULL_SETTLEMENT_INFO", "/settlement", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeSettlementHistory(ServiceType.ServiceTypeSettlementHistory, "SETTLEMENT_HISTORY", "/settlement", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeSettlementHistoryDetail(ServiceType.ServiceTypeSettlementHistoryDetail, "SETTLEMENT_HISTORY_DETAIL", "/settlement", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetCreditSettlementInfo(ServiceType.ServiceTypeGetCreditSettlementInfo, "GET_CREDIT_SETTLEMENT_INFO", "/settlement", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeCreditSettlement(ServiceType.ServiceTypeCreditSettlement, "CREDIT_SETTLEMENT", "/settlement", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeReprintSettlementReceipt(ServiceType.ServiceTypeReprintSettlementReceipt, "REPRINT_SETTLEMENT_RECEIPT", "/settlement", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePrintQRSettlementInfoReceipt(ServiceType.ServiceTypePrintQRSettlementInfoReceipt, "PRINT_QR_SETTLEMENT_INFO_RECEIPT", "/settlement", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetImage(ServiceType.ServiceTypeGetImage, "GET_IMAGE", "/image", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeGetResource(ServiceType.ServiceTypeGetResource, "GET_RESOURCE", "/resource", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentQRStart(ServiceType.ServiceTypePaymentQRStart, "PAYMENT_QR_START", "/qr", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentQRPreInquiry(ServiceType.ServiceTypePaymentQRPreInquiry, "PAYMENT_QR_PRE_INQUIRY", "/qr", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentQRInquiry(ServiceType.ServiceTypePaymentQRInquiry, "PAYMENT_QR_INQUIRY", "/qr", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentQRRefund(ServiceType.ServiceTypePaymentQRRefund, "PAYMENT_QR_REFUND", "/qr", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypePaymentQRScan(ServiceType.ServiceTypePaymentQRScan, "PAYMENT_QR_SCAN", "/qr", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeMerchantScanInstantRebate(ServiceType.ServiceTypeMerchantScanInstantRebate, "MERCHANT_SCAN_INSTANT_REBATE", "/qr", SSServerType.SSServerTypeDefault, false),
    CoreServiceTypeCustomerScanInstantRebate(ServiceType.ServiceTypeCustomerScanInstantRebate, "CUSTOMER_SCAN_INSTANT_REBATE", "/qr", SSServerType.SSServerTypeDefault, false),
    /**
     * Goes to the coupon server with the same name "INIT" and path "/init" as CoreServiceTypeInit.
     * Only serverType and the ServiceTypeCouponInit type set it apart.
     */
    CoreServiceTypeCouponInit(ServiceType.ServiceTypeCouponInit, "INIT", "/init", SSServerType.SSServerTypeCoupon, false),
    CoreServiceTypeCouponLogon(ServiceType.ServiceTypeCouponLogon, "COUPON_LOGON", "/coupon", SSServerType.SSServerTypeCoupon, false),
    CoreServiceTypeCouponValidate(ServiceType.ServiceTypeCouponValidate, "COUPON_VALIDATE", "/coupon", SSServerType.SSServerTypeCoupon, false),
    CoreServiceTypeCouponUpdate(ServiceType.ServiceTypeCouponUpdate, "COUPON_UPDATE", "/coupon", SSServerType.SSServerTypeCoupon, false),
    CoreServiceTypeCouponRelease(ServiceType.ServiceTypeCouponRelease, "COUPON_RELEASE", "/coupon", SSServerType.SSServerTypeCoupon, false),
    CoreServiceTypeCashCoupon(ServiceType.ServiceTypeCashCoupon, "CASH_COUPON", "/coupon", SSServerType.SSServerTypeCoupon, false),
    /**
     * Sent to the coupon server even though its path is "/form" rather than "/coupon".
     */
    CoreServiceTypeSendForm(ServiceType.ServiceTypeSendForm, "SEND_FORM", "/form", SSServerType.SSServerTypeCoupon, false),
    /**
     * The four "/tms" rows from here to the end are the only ones passing true for localOnly;
     * every earlier row passes false.
     */
    CoreServiceTypeKeepAlive(ServiceType.ServiceTypeKeepAlive, "KEEP_ALIVE", "/tms", SSServerType.SSServerTypeDefault, true),
    CoreServiceTypeDiagnostic(ServiceType.ServiceTypeDiagnostic, "DIAGNOSTIC", "/tms", SSServerType.SSServerTypeDefault, true),
    CoreServiceTypeErrorLog(ServiceType.ServiceTypeErrorLog, "ERROR_LOG", "/tms", SSServerType.SSServerTypeDefault, true),
    /**
     * New rows added after this one keep the ordinals and lookup results of all earlier rows. The
     * semicolon that ends the list is required before the fields and methods.
     */
    CoreServiceTypeEventLog(ServiceType.ServiceTypeEventLog, "EVENT_LOG", "/tms", SSServerType.SSServerTypeDefault, true);

    /** Appended to a local-only service's path in stateless mode. */
    public static final String STATELESS_SUFFIX = "/stl";

    /**
     * Not unique across rows, which is why fromServiceType depends on row order.
     */
    public final ServiceType eventCode;
    /**
     * Not unique either: "INIT" appears on three rows, so it cannot serve as a lookup key.
     */
    public final String serviceName;
    /**
     * Every path starts with "/". The stateless init rows already carry "/stl" inside the path,
     * while local-only rows get it from getSuffix.
     */
    public final String path;
    /**
     * Each row is either SSServerTypeDefault or SSServerTypeCoupon; the coupon rows are the seven
     * from CoreServiceTypeCouponInit to CoreServiceTypeSendForm.
     */
    public final SSServerType serverType;
    /**
     * True for KeepAlive, Diagnostic, ErrorLog and EventLog only.
     */
    public final boolean localOnly;

    /**
     * Enum constructors are implicitly private, so rows can only be added in the constant list. No
     * argument is checked, and none of the listed rows passes null.
     */
    CoreServiceType(ServiceType eventCode, String serviceName, String path, SSServerType serverType, boolean localOnly) {
        this.eventCode = eventCode;
        this.serviceName = serviceName;
        this.path = path;
        this.serverType = serverType;
        this.localOnly = localOnly;
    }

    /**
     * The core service of a service type; ServiceTypeUnknown's for a type that has none.
     */
    public static CoreServiceType fromServiceType(ServiceType serviceType) {
        // values() returns a fresh array in declaration order on each call, so the search is
        // linear in the number of rows and the first match wins.
        for (CoreServiceType coreServiceType : values()) {
            // Identity comparison is exact for enum constants. A null argument matches no row,
            // since every row has a non-null eventCode, and falls through to the fallback.
            if (coreServiceType.eventCode == serviceType) {
                // Example: ServiceTypeSendReceipt matches CoreServiceTypeSendReceipt before
                // CoreServiceTypeCheckReceiptInfo is reached.
                return coreServiceType;
            }
        }
        // An unmatched type and ServiceTypeUnknown itself, which matches the first row, both yield
        // this same constant.
        return CoreServiceTypeUnknown;
    }

    /**
     * Same value as the public eventCode field; a step row returns its flow's type, not a type of
     * its own.
     */
    public ServiceType getEventCode() {
        return eventCode;
    }

    /**
     * The value placed in the request as "serviceName"; several rows share one, so it does not map
     * back to a single row.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returned as declared, without STATELESS_SUFFIX; appending the suffix is left to whoever
     * reads isLocalOnly.
     */
    public String getPath() {
        return path;
    }

    /**
     * Chooses between the default and coupon servers; the path alone does not show which server a
     * row uses.
     */
    public SSServerType getServerType() {
        return serverType;
    }

    /**
     * True only for the four "/tms" rows. For those rows the stateless path is this row's path
     * followed by getSuffix.
     */
    public boolean isLocalOnly() {
        return localOnly;
    }

    /**
     * Returns "/stl" for every row, local-only or not, and does not itself check localOnly. For
     * example, "/tms" followed by this value gives "/tms/stl".
     */
    public String getSuffix() {
        return STATELESS_SUFFIX;
    }
}
