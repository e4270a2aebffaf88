package payment;

/**
 * These constants carry no code or label, so only name or ordinal identifies them. Inserting or
 * reordering constants shifts the ordinals.
 */
public enum ReaderSupportFeatureType {
    //Audio Jack connection
    ReaderSupportFeatureTypeAudioJack,
    //USB port connection
    ReaderSupportFeatureTypeUsb,
    //Bluetooth connection
    ReaderSupportFeatureTypeBluetooth,
    //Special dock or Lightning connector port connection
    ReaderSupportFeatureTypeDockOrLightning,
    //Chip card reader
    ReaderSupportFeatureTypeICC,
    //Magnetic stripe card reader
    ReaderSupportFeatureTypeMagstripe,
    //PIN keyboard
    ReaderSupportFeatureTypePIN,
    //Built-in printer
    ReaderSupportFeatureTypePrinter,
    //On-board kernel
    ReaderSupportFeatureTypeOnBoardKernel,
    //Battery indicator
    ReaderSupportFeatureTypeDisplayBatteryIndicator,
    //Contactless
    ReaderSupportFeatureTypeContactless,
    ;

    /**
     * Lists every constant in declaration order and builds a new array on each call.
     */
    public static ReaderSupportFeatureType[] allTypes() {
        return new ReaderSupportFeatureType[]
                {
                        ReaderSupportFeatureTypeAudioJack,
                        ReaderSupportFeatureTypeUsb,
                        ReaderSupportFeatureTypeBluetooth,
                        ReaderSupportFeatureTypeDockOrLightning,
                        ReaderSupportFeatureTypeICC,
                        ReaderSupportFeatureTypeMagstripe,
                        ReaderSupportFeatureTypePIN,
                        ReaderSupportFeatureTypePrinter,
                        ReaderSupportFeatureTypeOnBoardKernel,
                        ReaderSupportFeatureTypeDisplayBatteryIndicator,
                        ReaderSupportFeatureTypeContactless,
                };
    }

}
