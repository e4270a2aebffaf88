package my.com.elnefen.SSMobileMPOSCore.common;

    /**
     * Enumeration for QR Inquiry Type
     */
    public enum SSMobileCoreEnumType$QrInquiryType
    {
        /**
         * The id is a string, so "1" and "01" are different values.
         */
        QrInquiryTypeRefund("1"),
        QrInquiryTypeOthers("0");

        private String mValue;

        // Enumeration Constructor
        SSMobileCoreEnumType$QrInquiryType(String i)
        {
            this.mValue = i;
        }

        /**
         * Static Method to retrieve QrInquiryType from Provided String value
         *
         * @param i QrInquiryType ID String value
         * @return QrInquiryType
         */
        public static SSMobileCoreEnumType$QrInquiryType fromId(String i)
        {
            // Matches "1" or "0" exactly; any other string, including null, returns null rather
            // than QrInquiryTypeOthers.
            for (SSMobileCoreEnumType$QrInquiryType qt : SSMobileCoreEnumType$QrInquiryType.values())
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
