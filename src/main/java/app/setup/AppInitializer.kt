/*
 * Sets up the app's process-wide services in two steps. initialize loads the config into
 * configuration2 and publishes the supported features. It then starts the reader engine and device
 * managers, registers three card readers, stores the device id in UserSession and, when TMS is
 * supported, starts the heartbeat. setupServices builds the Valbeno wrapper SDK config from
 * ElnozoConfig and initializes the SDK with or without an encryption model. It then copies SDK
 * info into UserSession and, when CentermPrinter is supported, connects the printer.
 * configuration2, logger2 and printer hold the state shared by both steps and by the rest of the
 * app.
 */
package app.setup

import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import app.config2.UserSession
import heartbeat.HeartbeatManager
import app.logging.Logger
import app.printer.ipc.PrinterClient
import app.scrp.ScrpManager
import app.elnozo.config.ElnozoConfig
import settings.Environment
import callback.ResultCallback
import com.baiduri.tap2pay.R
import cardreader.BaseDeviceManager
import cardreader.BluetoothController
import app.session.RequestConfig
import engine.EngineHolder
import cardreader.ReaderConfig
import cardreader.ReaderRegistry
import device.ipc.DeviceConnector
import device.ipc.DeviceServiceHolder
import valbeno.wrapper.SdkManager
import valbeno.wrapper.WrapperSdkConfig
import features.FeatureFlags
import util.ConnectivityChecker
import util.MainThreadRunner
import app.logfactory.LoggerFactory
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.ssfasstapsdk.SSValbenoSDK
import crypto.CryptoUtils
import payment.ConfigurationMode
import payment.ReaderHandlerType
import facade.ConfigFacade
import elnozo.OpenSSLRandom
import elnozo.ELNOZOService

/**
 * initialize must run before setupServices. setupServices reads configuration2 and logger2, which
 * are lateinit and throw if they are read before being set.
 */
object AppInitializer {
    /**
     * This is assigned in initialize from mpos.model.AppConfig.getConfig(). Every later line that
     * reads it, including the loaded checks in setupServices, depends on that assignment.
     */
    lateinit var configuration2: AppConfig

    /**
     * This is assigned partway through initialize. setupServices uses it only inside the printer
     * callbacks.
     */
    lateinit var logger2: Logger

    /**
     * It stays null unless the printer callback's onResult delivers a holder. This covers a build
     * without CentermPrinter, a failed connect, and a null result.
     */
    var printer: PrinterClient? = null

    /**
     * Each step that reads configuration2 comes after its assignment. The feature lists are set
     * before the TMS check here and the CentermPrinter check in setupServices.
     */
    fun initialize(context: Context) {

        // The environment is always production; this method does not switch it on isDevMode.
        ConfigFacade.initialize(context, Environment.valueOf("production"))
        configuration2 = mpos.model.AppConfig.getConfig()
        // AppFeature.isSupported checks these lists, so both TMS below and CentermPrinter later
        // depend on this call coming first.
        AppFeature.setSupportedFeatures(configuration2.supportedFeatures)
        LayoutFeature.setSupportedFeatures(configuration2.supportedLayoutFeatures)
        // What the rest of the app reaches through static accessors, set up before its first use:
        // the core's context (preferences, the session), logging and location, the card readers'
        // engine with its settings, and the Bluetooth printer link. Logging is configured before
        // the app's logger is taken, which is otherwise a no-op logger.
        mpos.model.AppConfig.setContext(context)
        // The dev mode, logging and performance flags come from configuration2; the other
        // arguments are fixed here.
        EngineHolder.initEngine(context, configuration2.isDevMode, configuration2.isLogEnabled, false, false,
            configuration2.isPerformanceTestEnabled, false, 60, 60L, 5)
        val settings = mpos.model.AppConfig.getSettings()
        // The readers the engine builds itself are those the settings support; the tap-to-pay and
        // Zenvira readers join later through their pair suppliers.
        val requestConfig = RequestConfig().apply {
            this.context = context.applicationContext
            // If the settings support only Lanvario, channels is [Lanvario]; if they support
            // neither reader, it is an empty array.
            channels = listOfNotNull(
                ReaderHandlerType.ReaderHandlerTypeLanvario.takeIf { settings.isSupportReaderLanvario },
                ReaderHandlerType.ReaderHandlerTypeLighthouse.takeIf { settings.isSupportReaderLighthouse }).toTypedArray()
            configurationMode = ConfigurationMode.fromCode(settings.modeCode)
        }
        // Both singletons get the same RequestConfig. Their return values are dropped, so only the
        // side effect of getInstance matters here.
        BaseDeviceManager.getInstance(requestConfig)
        BluetoothController.getInstance(requestConfig)
        logger2 = LoggerFactory.getLogger("mPOS")
        // All three readers are registered whatever the settings support. Each gets its own
        // version string from configuration2 and the shared cross-client OTA flag.
        ReaderRegistry.register(
            ReaderConfig(
                context,
                "sspinpadapp_e",
                configuration2.readerLanvarioAppVersion,
                null,
                ReaderHandlerType.ReaderHandlerTypeLanvario,
                configuration2.allowReaderCrossClientOtaUpdate

            )
        )
        ReaderRegistry.register(
            ReaderConfig(
                context,
                "lighthouse_e",
                configuration2.readerLighthouseAppVersion,
                null,
                ReaderHandlerType.ReaderHandlerTypeLighthouse,
                configuration2.allowReaderCrossClientOtaUpdate
            )
        )
        ReaderRegistry.register(
            ReaderConfig(
                context,
                "zenvira_e",
                configuration2.readerZenviraAppVersion,
                null,
                ReaderHandlerType.ReaderHandlerTypeZenvira,
                configuration2.allowReaderCrossClientOtaUpdate
            )
        )

        // The device id from ConnectivityChecker.getUDID is stored in the UserSession singleton.
        UserSession.getInstance().setUdid(ConnectivityChecker.getUDID(context))
        // The heartbeat starts only when SUPPORTED_FEATURES lists TMS, and it uses SSMPOSApp's
        // active context, not the context passed in.
        if (AppFeature.TMS.isSupported()) {
            HeartbeatManager.initialize(SSMPOSApp.getActiveContext())
        }
    }
    /**
     * The SDK path depends on two feature flags and loaded. With encryption on,
     * initializeWithEncryption runs. With encryption off and loaded true, plain initialize runs.
     * With encryption off and loaded false, the SDK is left uninitialized, and the loaded check
     * below skips the steps that need it.
     */
    fun setupServices(context: Context) {
        // ElnozoConfig values are read while this builder runs, so later changes to ElnozoConfig do
        // not reach the SDK config.
        val valbenoWrapperConfig = WrapperSdkConfig.SdkConfigBuilder.create()
            .setAttestationHost(ElnozoConfig.getInstance().host)
            .setAttestationHostCertPinning(ElnozoConfig.getInstance().certificatePinning)
            .setAttestationHostReadTimeout(ElnozoConfig.getInstance().readTimeout)
            .setAttestationRefreshInterval(ElnozoConfig.getInstance().refreshDelay)
            .setAttestationRefreshInterval(ElnozoConfig.getInstance().refreshInterval)
            .setAttestationStrictHttp(ElnozoConfig.getInstance().strictHttp)
            .setAttestationConnectionTimeout(ElnozoConfig.getInstance().connectTimeout)
            .setLibGoogleApiKey(ElnozoConfig.getInstance().googleApiKey)
            .setLibGooglePlayProjNum(ElnozoConfig.getInstance().playProjectNumber)
            .setLibAccessKey(ElnozoConfig.getInstance().accesskey)
            .setLibSecretKey(ElnozoConfig.getInstance().secretkey)
            .setEnableAttestation(ElnozoConfig.getInstance().isEnableAttestation)
            .setEnableForegroundService(ElnozoConfig.getInstance().isEnableELNOZOAppLifecycleService)
            .setForegroundServiceTitle(context.resources.getString(R.string.ATTESTATION_FOREGROUND_SERVICE_TITLE))
            .setForegroundServiceContent(context.resources.getString(R.string.ATTESTATION_FOREGROUND_SERVICE_CONTENT))
            .setAppIconDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.mipmap.ic_launcher
                )
            )
            .setSharedSecureRandom(CryptoUtils.getSecureRandom())
            .setKeyloadingHost(ElnozoConfig.getInstance().keyLoadingHost)
            .setKeyLoadingHostCertPinning(ElnozoConfig.getInstance().keyLoadingHostCertPinning)
            .setKeyLoadingCACert(ElnozoConfig.getInstance().keyLoadingCACert)
            .setAttestationKeepAliveDuration(ElnozoConfig.getInstance().keepAliveDuration)
            .setIsProductionMode(true)
            .build()
        // The encryption-model path runs whether or not configuration2.loaded is set. When ELNOZO is
        // enabled, ScrpManager must be initialized first, because ELNOZOService.init takes its
        // adapter.
        if (FeatureFlags.getInstance().isEncryptionModelEnabled()) {
            if (FeatureFlags.getInstance().isElnozoEnabled())
            {
                ScrpManager.init(SSMPOSApp.getActiveContext())
                // ELNOZOService receives the POG part of the SDK config just built, ScrpManager's
                // adapter, an OpenSSLRandom and the main-thread handler.
                ELNOZOService.init(SSMPOSApp.getActiveContext(),
                    valbenoWrapperConfig.configuration.pogConfiguration,
                    ScrpManager.getInstance().adapter,OpenSSLRandom.getInstance(),
                    MainThreadRunner.handler
                )
            }
            // The cryptoOperation result is returned unchanged as the array the SDK receives.
            SdkManager.initializeWithEncryption(context, valbenoWrapperConfig,
                object:SSValbenoSDK.EncryptionModel{
                    // Each cipher call is passed to ELNOZOService, and the instance is looked up on
                    // every call rather than once at setup.
                    override fun cipherOperation(isEncrypterOperation:Boolean, data:ByteArray, isJACCIPHER:Boolean):Array<Any?> {
                        return ELNOZOService.getInstance().cryptoOperation(
                            SSMPOSApp.getActiveContext().applicationContext,
                            isEncrypterOperation,
                            data,
                            isJACCIPHER
                        )
                    }
                })
        }
        else if(configuration2.loaded) {
            // This is the plain path, with no encryption model attached.
            SdkManager.initialize(context, valbenoWrapperConfig)
        }

        if(configuration2.loaded) {
            // Readers built later take their pair supplier from the SDK, so the SDK must have been
            // initialized above before this runs.
            BaseDeviceManager.getFactory().setPairSupplier(SdkManager.getInstance().pairSupplier)
            SdkManager.getInstance().getSdkInfo(context).apply {
                // cotsId becomes the merchant status, and sdkInitTimeStamp becomes the session's
                // key timestamp.
                UserSession.getInstance().setMerchantStatus(cotsId)
                UserSession.getInstance().setFastTapKeyTimestamp(sdkInitTimeStamp)
                // The reset runs after both copies inside apply, so the session keeps the
                // timestamp as it was before the reset.
                resetSdkInitTimeStamp()
            }
        }
        if (AppFeature.CentermPrinter.isSupported()) {
            // printer is assigned only from this callback's onResult.
            DeviceConnector.connect(context, object : ResultCallback<DeviceServiceHolder?> {
                override fun onResult(result: DeviceServiceHolder?) {
                    logger2.info("Centerm printer connected")
                    printer = result?.getPrinter()
                }
                override fun onError(code: Int, message: String) {
                    // The failure is logged at debug level only; the code and message are dropped,
                    // and printer is left as it was.
                    logger2.debug("Centerm printer not available")
                }
            })
        }
    }
}
