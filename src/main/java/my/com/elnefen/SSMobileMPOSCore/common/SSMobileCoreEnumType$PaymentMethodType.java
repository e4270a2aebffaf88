package my.com.elnefen.SSMobileMPOSCore.common;

    /**
     * Each prefix is the first two characters of a payment mode id, matching the id families in
     * PaymentModeType (CP, QR, SP).
     */
    public enum SSMobileCoreEnumType$PaymentMethodType
    {
        PaymentMethodTypeCardPayment("CP", "Card Payment"),       // Card Payment Mode
        PaymentMethodTypeQRPayment("QR", "QR Payment"),          // QR Payment Mode
        PaymentMethodTypeBraneliaPayment("SP", "Branelia");      // Branelia Payment Mode

        private String prefix;  // Prefix of the PaymentModeId
        private String typeName;    // Payment mode name

        // Private Enumeration Constructor
        private SSMobileCoreEnumType$PaymentMethodType(String prefix, String name)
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
        public static SSMobileCoreEnumType$PaymentMethodType fromMethodValue(String paymentMethod)
        {
            // Matches the display name exactly and case-sensitively, e.g. "QR Payment"; the prefix
            // "QR" is not accepted here. No match or null gives null.
            for (SSMobileCoreEnumType$PaymentMethodType ii : SSMobileCoreEnumType$PaymentMethodType.values())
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
        public static SSMobileCoreEnumType$PaymentMethodType fromPaymentModeId(String paymentModeId)
        {
            // Uses the first two characters only, e.g. "QR012" gives PaymentMethodTypeQRPayment.
            // Null, an id shorter than two characters, or an unknown prefix returns null.
            for (SSMobileCoreEnumType$PaymentMethodType ii : SSMobileCoreEnumType$PaymentMethodType.values())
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
