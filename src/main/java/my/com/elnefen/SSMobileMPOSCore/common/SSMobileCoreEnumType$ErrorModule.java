package my.com.elnefen.SSMobileMPOSCore.common;

    /**
     * A switch handling both constants is exhaustive; adding a module means revisiting such
     * switches.
     */
    public enum SSMobileCoreEnumType$ErrorModule
    {
        ErrorModuleSSMobileCore,     /**< Error Module SSMobileCore */
        ErrorModuleMPOSApp;       /**< Error Module MPOSApp */

    }
