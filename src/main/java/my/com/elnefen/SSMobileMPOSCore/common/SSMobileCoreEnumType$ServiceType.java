package my.com.elnefen.SSMobileMPOSCore.common;

    /**
     * Constants carry no explicit code, so only name and ordinal() identify them. Inserting or
     * reordering constants changes the ordinal of every later one and the iteration order of
     * values(), EnumSet and EnumMap; add new types at the end to keep existing ordinals.
     */
    public enum SSMobileCoreEnumType$ServiceType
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
