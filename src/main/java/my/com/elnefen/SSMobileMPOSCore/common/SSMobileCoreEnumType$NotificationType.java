package my.com.elnefen.SSMobileMPOSCore.common;

    public enum SSMobileCoreEnumType$NotificationType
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
        private SSMobileCoreEnumType$NotificationType(int value)
        {
            this.mValue = value;
        }


        /**
         * Static Method to retrieve NotificationType from provided Int Value
         *
         * @param i
         * @return NotificationType
         */
        public static SSMobileCoreEnumType$NotificationType fromId(int i)
        {
            // Ids are 10, 20 and 30. Any other id, such as 0 or 15, falls back to
            // NotificationTypeUpdates instead of null, so an unknown id cannot be told apart from
            // a real update.
            for (SSMobileCoreEnumType$NotificationType ii : SSMobileCoreEnumType$NotificationType.values())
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
