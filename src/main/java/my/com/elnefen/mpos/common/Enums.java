/*
 * Collects twelve nested enums. Five are plain labels, and five carry a value (an int code, a
 * string resource id or a string) read through a getter. AppFeature and LayoutFeature each keep a
 * static, process-wide set of switched-on constants: the app fills a set through
 * setSupportedFeatures, and screens then ask a constant isSupported(). Filling one set leaves the
 * other untouched. CustomSetting exposes its single value through a static getter.
 */
package my.com.elnefen.mpos.common;

import com.baiduri.tap2pay.R;
import java.util.Collection;
import java.util.EnumSet;

/**
 * The app's own enumerations: the features and layout variants a build turns on, the settings menu
 * items, row buttons, list actions and the values that screens pass to each other.
 */
public class Enums
{
    /**
     * The application a build is made for, by its identifier code (the codes of
     * mpos.model.MPOSIdentifier).
     */
    public enum ApplicationIdentifier
    {
        /**
         * Codes are not the ordinals: the twelfth constant has ordinal 11 but code 15, and the
         * codes skip numbers, so store and compare getValue(), never ordinal(). There is no lookup
         * here from a code back to its constant.
         */
        CIMB(1),
        CIMBNiaga(2),
        HLB(3),
        MBB(4),
        KGI(5),
        Fasspay(6),
        Valbeno(7),
        Maxis(8),
        Digio(9),
        Ambank(10),
        KBank(11),
        Zebra(15),
        Tyro(16),
        RHB(21),
        FassBayar(34),
        Baiduri(36);

        private final int value;

        ApplicationIdentifier(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Behaviour a build turns on. A feature is supported once the app has named it among its
     * supported features (setSupportedFeatures), usually from its configuration at start.
     */
    public enum AppFeature
    {
        ActivationV2,
        AutoPopulateUserID,
        BackgroundAttestation,
        BusinessRegistrationNumberRequired,
        BypassLoginLevel2,
        CentermPrinter,
        ChangePinInSettings,
        ConfirmTnc,
        CustomContactUs,
        CustomMobileNo,
        CustomTransactionHistory,
        CvmReceipt,
        DefaultFingerprint,
        ErrorLog,
        Fingerprint,
        FrontNFC,
        GetFirstQRType,
        GetMerchantLogo,
        GetSSOTokenScreen,
        HideAnimateBranding,
        HideBottomQRIcons,
        HideCardHolderName,
        HideEmail,
        HideErrorCode,
        HideInternetAndReaderImage,
        HideTutorial,
        LanguageSelection,
        LoginActivationCode,
        LoginTncCheck,
        MMPQR,
        MMPQRCancelTransaction,
        MMPQRPrint,
        MMPQRReceipt,
        MMPQRReversal,
        ManualEppTerm,
        MatchRefund,
        MatchRefundNonCardPresent,
        OTP,
        PaymentConfirmation,
        PreCheckReaderBattery,
        Printer,
        QRCheckStatus,
        QRCheckStatusPopUp,
        QRPaymentEntryCustomSubtitles,
        QRReceipt,
        QRSettlement,
        ReaderSettingSerialNumber,
        ReaderStayConnect,
        RefundWithLoginAdmin,
        Registration,
        RevampPaymentTab,
        RevampValbenoAnimation,
        SalesDescriptionLessMaxChar,
        SendReceiptAfterAcknowledgement,
        SendReceiptPopUp,
        SendReceiptSuccessfulScreen,
        Surcharge,
        TMS,
        TipAmount,
        TransactionHistoryBottomNoRefund,
        TransitionAnimation,
        UnmatchedRefund;

        /**
         * Static, so one set serves the whole process, and it starts empty; every isSupported()
         * call returns false before the first fill.
         */
        private static final EnumSet<AppFeature> supportedFeatures = EnumSet.noneOf(AppFeature.class);

        /**
         * Replaces the features that the build supports.
         */
        public static void setSupportedFeatures(Collection<AppFeature> features)
        {
            // Both methods lock on the set itself, so a reader never sees it half replaced. clear
            // runs before addAll: an empty collection turns every feature off, duplicates collapse
            // into one entry, and a null collection makes addAll throw NullPointerException after
            // the set is already empty.
            synchronized (supportedFeatures)
            {
                supportedFeatures.clear();
                supportedFeatures.addAll(features);
            }
        }

        public boolean isSupported()
        {
            synchronized (supportedFeatures)
            {
                // Reads under the same lock, so it sees either the old set or the new one in full.
                return supportedFeatures.contains(this);
            }
        }
    }

    /**
     * Layout variants a build turns on, set the same way as AppFeature.
     */
    public enum LayoutFeature
    {
        AcknowledgementRefundOkButton,
        ActivationComplete,
        AnimationBorder,
        AuthResponseCode,
        AuthenticationShowMessage,
        ChipView,
        ChipViewWithWhiteBackground,
        ColorRefund,
        ColorStatusBar,
        Copyright,
        CustomAppBarColor,
        CustomPaymentFragment,
        DisconnectReaderAlwaysVisible,
        GroupPaymentMethodAndCode,
        LinkButton,
        LoginImageViewNotShown,
        MMPQRApplication,
        PartialRefund,
        PaymentAcknowledgementCustomImageSuccess,
        PaymentAcknowledgementNoImageSuccess,
        PaymentConfirmSubtitle,
        PaymentEntryExtraButton,
        PaymentFragmentDivider,
        PaymentTabSupportSchemesIcon,
        PelreFenCardLogo,
        PelreFenWithMainLogo,
        PrintSettlementButton,
        ReaderCardState,
        RefundLabelPrimaryColor,
        SettingInformationShowAboutMerchant,
        SettlementMenu,
        ShowPelreFenPopUp,
        SignatureContinueBtn,
        SuccessfulScreenAfterCreditSettled,
        SurchargeRate,
        TncDeclineButton,
        TncDisplay,
        TransactionDetailReceiptNoNotShown,
        TransactionHistoryNotFaded,
        TransactionHistoryTutorial,
        TransactionMenuOptions,
        TransactionStatusWithColor;

        /**
         * A set of its own with the same locking and replace rules; filling AppFeature's set
         * leaves this one empty.
         */
        private static final EnumSet<LayoutFeature> supportedFeatures = EnumSet.noneOf(LayoutFeature.class);

        /**
         * Replaces the layout variants that the build supports.
         */
        public static void setSupportedFeatures(Collection<LayoutFeature> features)
        {
            synchronized (supportedFeatures)
            {
                supportedFeatures.clear();
                supportedFeatures.addAll(features);
            }
        }

        public boolean isSupported()
        {
            synchronized (supportedFeatures)
            {
                return supportedFeatures.contains(this);
            }
        }
    }

    /**
     * The rows of the settings and settlement menus.
     */
    public enum MenuItem
    {
        /**
         * Each row holds a generated string resource id, not text; resolve it with a Context, for
         * example getString(item.getStringID()).
         */
        SettingAccountSettings(R.string.SETTINGS_ACCOUNT_TITLE),
        SettingAccountSettingsChangePin(R.string.SETTINGS_CHANGE_PIN),
        SettingAccountSettingsFingerprintAccess(R.string.SETTINGS_FINGERPRINT),
        SettingAccountSettingsLanguage(R.string.SETTINGS_LANGUAGE),
        SettingContactUs(R.string.SETTINGS_CONTACT_US),
        SettingGenerateRandom(R.string.SETTINGS_GENERATE_RANDOM),
        SettingInformation(R.string.SETTINGS_INFORMATION_TITLE),
        SettingInformationAbout(R.string.APP_INFO_ABOUT),
        SettingInformationAboutApp(R.string.SETTINGS_ABOUT_APP),
        SettingInformationMerchantGuide(R.string.SETTINGS_MERCHANT_GUIDE),
        SettingInformationPrivacyPolicy(R.string.APP_INFO_PRIVACY_POLICY),
        SettingInformationTermsOfService(R.string.APP_INFO_TERMS_OF_SERVICE),
        SettingLogOut(R.string.ALERT_LOGOUT_TITLE),
        SettingPrinterSettings(R.string.SETTINGS_PRINTER_TITLE),
        SettingPrinterSettingsConnect(R.string.SETTINGS_PRINTER_CONNECT),
        SettingPrinterSettingsDisconnect(R.string.SETTINGS_PRINTER_DISCONNECT),
        SettingReaderSettings(R.string.SETTINGS_READER_TITLE),
        SettingReaderSettingsConnect(R.string.SETTINGS_READER_CONNECT),
        SettingReaderSettingsDisconnect(R.string.SETTINGS_READER_DISCONNECT),
        SettingTutorial(R.string.SETTINGS_TUTORIAL_MAIN_TITLE),
        SettingTutorialHome(R.string.SETTINGS_TUTORIAL_HOME_PAGE_TITLE),
        SettingTutorialPayment(R.string.SETTINGS_TUTORIAL_PAYMENT_TITLE),
        SettingTutorialTransactionHistory(R.string.SETTINGS_TUTORIAL_TRANSACTION_HISTORY_TITLE),
        SettlementFullInfo(R.string.SETTLEMENT_FULL_INFO),
        SettlementInfo(R.string.SETTLEMENT_INFO);

        private final int stringID;

        MenuItem(int stringID)
        {
            this.stringID = stringID;
        }

        /**
         * The string resource of the row's title.
         */
        public int getStringID()
        {
            return stringID;
        }
    }

    /**
     * The control at the right end of a selection row.
     */
    public enum RecyclerViewSelectionRowButton
    {
        NoButton,
        RightArrowButton,
        ToggleButton
    }

    /**
     * What a pull-to-refresh, endless list asks for.
     */
    public enum SSPullEndlessActionType
    {
        OnPullRefresh,
        OnLoadMore
    }

    public enum PinViewType
    {
        PinActivation,
        PinVerify,
        ChangePin
    }

    public enum PasswordEntryMode
    {
        Activation,
        ConfirmActivation,
        Create,
        Existing,
        Current,
        Change,
        Reset
    }

    public enum ContactUsType
    {
        Tel,
        FB,
        Email
    }

    /**
     * The acquirer named in a transaction or settlement reply.
     */
    public enum ServiceProviderType
    {
        /**
         * Each constant name carries a SERVICE_PROVIDER_TYPE_ prefix that its value lacks, so
         * valueOf on a reply string throws IllegalArgumentException; match the string against
         * getValue() instead.
         */
        SERVICE_PROVIDER_TYPE_HLB("HLB"),
        SERVICE_PROVIDER_TYPE_AMB("AMB"),
        SERVICE_PROVIDER_TYPE_ACS("ACS"),
        SERVICE_PROVIDER_TYPE_TPA("TPA"),
        SERVICE_PROVIDER_TYPE_GP("GP");

        private final String value;

        ServiceProviderType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * The camera a scanner opens, by the camera's facing code.
     */
    public enum CameraSource
    {
        /**
         * The codes happen to equal the ordinals (0 and 1), but getValue() is the value to pass
         * on.
         */
        CameraFacingBack(0),
        CameraFacingFront(1);

        private final int value;

        CameraSource(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Values a build sets for its screens.
     */
    public enum CustomSetting
    {
        /** The largest amount, in minor units, that the amount keypad takes. */
        MaxEntryAmount("999999999999");

        /**
         * Twelve nines, 999,999,999,999, exceed the int maximum of 2,147,483,647, so
         * Integer.parseInt throws NumberFormatException on this string; parse it with
         * Long.parseLong or BigDecimal.
         */
        private final String value;

        CustomSetting(String value)
        {
            this.value = value;
        }

        /**
         * Static and tied to one constant: it returns MaxEntryAmount's value directly, so callers
         * need no constant to call it.
         */
        public static String getCurrentValue()
        {
            return MaxEntryAmount.value;
        }
    }
}
