package my.com.elnefen.SSMobileMPOSCore.common;

    /**
     * Mode values are not unique ("One Time Payment" appears for card, QR and Branelia), so the
     * mode id is the only key that identifies a constant.
     */
    public enum SSMobileCoreEnumType$PaymentModeType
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
        private SSMobileCoreEnumType$PaymentModeType(String modeId, String modeValue)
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
        public static SSMobileCoreEnumType$PaymentModeType fromModeId(String modeId)
        {
            // First tries the whole modeId string, then each comma-separated part, so "QR012"
            // finds the QR constant. Constants are checked in declaration order and the first
            // match wins. An unknown id or null gives PaymentModeTypeUndefined, never null.
            for (SSMobileCoreEnumType$PaymentModeType ii : SSMobileCoreEnumType$PaymentModeType.values())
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
