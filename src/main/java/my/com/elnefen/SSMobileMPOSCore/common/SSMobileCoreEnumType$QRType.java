package my.com.elnefen.SSMobileMPOSCore.common;

    /**
     * Each paymentModeId must also appear in the id list of PaymentModeType's QR constant; keep
     * the two in step when adding an entry.
     */
    public enum SSMobileCoreEnumType$QRType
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
        private SSMobileCoreEnumType$QRType(String modeId, String modeValue)
        {
            this.paymentModeId = modeId;
            this.qrType = modeValue;
        }

        /**
         * Only constants built with three arguments set braneliaQrType; the two-argument
         * constructor leaves it null, e.g. for QRTypeNETSPay.
         */
        private SSMobileCoreEnumType$QRType(String modeId, String modeValue, String sQrType)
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
        public static SSMobileCoreEnumType$QRType fromPaymentModeId(String paymentModeId)
        {
            // Exact, case-sensitive match on the whole id, e.g. "QR011" gives QRTypeGrabPay.
            // Unlike PaymentModeType.fromModeId, an unknown id or null returns null.
            for (SSMobileCoreEnumType$QRType mm : SSMobileCoreEnumType$QRType.values())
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
