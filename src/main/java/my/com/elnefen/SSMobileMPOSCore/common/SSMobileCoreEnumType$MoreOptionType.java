package my.com.elnefen.SSMobileMPOSCore.common;

import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

    public enum SSMobileCoreEnumType$MoreOptionType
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
        private SSMobileCoreEnumType$MoreOptionType(String moreOptionName, ThirdPartyEnum.ActionType type)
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
        public static SSMobileCoreEnumType$MoreOptionType fromActionType(ThirdPartyEnum.ActionType type)
        {
            // Compares by identity, which is exact for enum constants. A null type matches
            // BraneliaMembership; a type with no option here returns null.
            for (SSMobileCoreEnumType$MoreOptionType ii : SSMobileCoreEnumType$MoreOptionType.values())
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
        public static SSMobileCoreEnumType$MoreOptionType fromOptionValue(String optionType)
        {
            // Exact, case-sensitive match on the display name, e.g. "Check Status" gives
            // QRCheckStatus but "check status" gives null. Null input returns null.
            for (SSMobileCoreEnumType$MoreOptionType ii : SSMobileCoreEnumType$MoreOptionType.values())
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
