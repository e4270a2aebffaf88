package my.com.elnefen.SSMobileMPOSCore.common;

    public enum SSMobileCoreEnumType$CustomerType
    {
        CustomerTypeUnknown(""),
        CustomerTypeTyro("TYRO"),
        CustomerTypeBendigo("BENDIGO"),
        CustomerTypeLecip("LECIP");

        private String customerName;

        private SSMobileCoreEnumType$CustomerType(String customerName){
            this.customerName = customerName;
        }

        /**
         * Static Method to retrieve CustomerType from provided customer name (case-insensitive)
         *
         * @param optionValue
         * @return CustomerType
         */
        public static SSMobileCoreEnumType$CustomerType fromOptionValue(String optionValue)
        {
            // Matching ignores case, so "tyro" gives CustomerTypeTyro. An unmatched name or null
            // returns null rather than CustomerTypeUnknown, so callers must check for null.
            for (SSMobileCoreEnumType$CustomerType customerType : SSMobileCoreEnumType$CustomerType.values())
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
