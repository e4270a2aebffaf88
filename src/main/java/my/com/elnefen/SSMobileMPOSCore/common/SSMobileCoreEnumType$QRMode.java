package my.com.elnefen.SSMobileMPOSCore.common;

    /**
     * The id is a two-digit string, so the leading zero is significant and it must not be handled
     * as a number.
     */
    public enum SSMobileCoreEnumType$QRMode
    {
        QRModeScan("01", "Scan"),       // QR Scan Mode
        QRModeShow("02", "Show");       // QR Show Mode

        private String qrModeId;  // QR Mode Id
        private String qrModeValue;       // QR Mode Value

        // Private Enumeration Constructor
        private SSMobileCoreEnumType$QRMode(String modeId, String modeValue)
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
        public static SSMobileCoreEnumType$QRMode fromId(String value)
        {
            // Exact string match on "01" or "02"; "1", " 01" or null return null rather than a
            // default mode.
            for (SSMobileCoreEnumType$QRMode mm : SSMobileCoreEnumType$QRMode.values())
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
