/*
 * Builds EMV contact and contactless terminal configurations whose contents depend on the
 * configuration mode reported by BaseDeviceManager's factory, and returns them as byte arrays. The
 * static entry points go through one lazily created shared instance. Its prepare methods build
 * each ReaderConfig or ContactlessConfig once, cache it in a field and serialize it with toBytes
 * on every call. Contact configs use two caches, because the TaiwanK build reads the caller's tag
 * selection. The contactless path rewrites per-card-type limits from the factory's item groups
 * into the cached config before each serialization, so those limits follow the latest settings
 * while every other tag stays as first built.
 */
package lanvario.emv.config;

import cardreader.BaseDeviceManager;
import model.Dimensions;
import model.ItemGroup;
import model.ListItem;
import app.util.hex.HexUtils;
import app.codec.ByteArrays;
import app.emv.config.CommonParams;
import app.emv.config.ContactlessAppParams;
import app.emv.config.ContactlessConfig;
import app.emv.config.KernelParams;
import app.emv.config.ReaderConfig;
import app.emv.config.ReaderParams;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import payment.CardType;
import payment.ConfigurationMode;
import payment.ReaderHandlerType;

/**
 * Holds the shared instance and three cached configurations. No code here resets a cache, so each
 * configuration is built at most once and every later call reuses it, whatever the factory reports
 * afterwards. The contactless limits are the exception, because they are rewritten in place on
 * every contactless call.
 */
public class EmvConfigProvider {
    /**
     * Set by getInstance on first use and tested by the constructor. It is public and non-final,
     * so any code can replace it or set it to null. Setting it to null lets the next getInstance
     * call create a new provider with empty caches.
     */
    public static EmvConfigProvider instance;

    /**
     * Contact configuration for every prepareContactConfigs call that does not take the
     * TaiwanK-with-enabled-selection path. It is built on the first such call and reused after
     * that.
     */
    public ReaderConfig contactConfig;
    /**
     * Contact configuration for TaiwanK mode with a non-null, enabled selection. It is kept apart
     * from contactConfig because, in TaiwanK mode, buildContactConfig picks the reader limit tag
     * by that selection, so the two builds can differ.
     */
    public ReaderConfig taiwanContactConfig;
    /**
     * Contactless configuration, built once with a null selection. Unlike the contact caches, its
     * limit tags are rewritten by applyContactlessAmounts every time prepareContactlessConfigs
     * runs.
     */
    public ContactlessConfig contactlessConfig;

    /**
     * Refuses to build a second provider once the shared one exists. getInstance assigns instance
     * only after this constructor returns, so its first call passes the check. Any direct new
     * after that throws AssertionError.
     */
    public EmvConfigProvider() {
        if (instance != null)
            throw new AssertionError("Duplication of singleton instance");
    }

    /**
     * Static entry for the contact bytes. It creates the shared instance if needed and hands the
     * selection to prepareContactConfigs. The selection is only consulted in TaiwanK mode, and
     * null is accepted in every mode because it is tested before getEnabled is called.
     */
    public static byte[] contactConfigBytes(ListItem configParams) {
        return getInstance().prepareContactConfigs(configParams);
    }

    /**
     * Static entry for the contactless bytes. There is no selection argument because the
     * contactless build is always made with null.
     */
    public static byte[] contactlessConfigBytes() {
        return getInstance().prepareContactlessConfigs();
    }

    /**
     * Creates the provider on the first call and returns that same stored object afterwards. This
     * way every static entry point shares one set of caches.
     */
    public static final EmvConfigProvider getInstance() {
        if (instance == null) {
            instance = new EmvConfigProvider();
        }
        return instance;
    }

    /**
     * Returns a fresh ReaderConfig on each call; caching is left to prepareContactConfigs.
     * ThailandD fills five reader tags and one CommonParams entry, TaiwanK fills five reader tags
     * and seven entries, and any other mode attaches a ReaderParams with no tags set plus three
     * entries. Every CommonParams entry fills the same seven tags: AID, app version, terminal
     * type, capabilities, country code, currency and transaction type. selectedEmvTagConfig is
     * read only in the TaiwanK case.
     */
    public final ReaderConfig buildContactConfig(ListItem selectedEmvTagConfig) {

        ReaderConfig readerConfigs = new ReaderConfig();
        ReaderParams readerParams = new ReaderParams();
        // The list is created before the switch, so each case can append through
        // getCommonParamsList() without a null check.
        readerConfigs.setCommonParamsList(new ArrayList<CommonParams>());

        // The mode is read here at call time rather than passed in. prepareContactConfigs reads it
        // separately to choose which cache receives the result.
        switch (BaseDeviceManager.getFactory().getConfigurationMode()) {
            case ConfigurationThailandD:
                // A local declared inside any case is in scope for the whole switch block, so each
                // case needs its own variable names (D1, K1 to K7, Def1 to Def3) instead of
                // reusing one.
                CommonParams commonParamsD1;

                {
                    // Reader params
                    readerParams.getReaderCapTag().setValue(new byte[]{});
                    readerParams.getReaderModeTag().setValue(new byte[]{});
                    readerParams.getTerminalCapTag().setValue(new byte[]{});
                    readerParams.getLimitTag().setValue(new byte[]{});
                    readerParams.getFloorLimitTag().setValue(new byte[]{});
                    // Every branch of this switch, default included, calls setReaderParams with
                    // the same non-null ReaderParams. The returned config therefore always carries
                    // a ReaderParams object.
                    readerConfigs.setReaderParams(readerParams);

                    // Common params
                    commonParamsD1 = new CommonParams();
                    commonParamsD1.getAidTag().setValue(new byte[]{});
                    commonParamsD1.getAppVersionTag().setValue(new byte[]{});
                    commonParamsD1.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsD1.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsD1.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsD1.getCurrencyTag().setValue(null);
                    commonParamsD1.getTxTypeTag().setValue(new byte[]{});
                }

                // ThailandD produces a single CommonParams entry, added only after all of its tags
                // are filled.
                readerConfigs.getCommonParamsList().add(commonParamsD1);

                break;

            case ConfigurationTaiwanK:

                // Seven entries are declared up front and appended together after the reader
                // params are attached.
                CommonParams commonParamsK1, commonParamsK2, commonParamsK3, commonParamsK4, commonParamsK5, commonParamsK6, commonParamsK7;

                // Reader params
                readerParams.getReaderCapTag().setValue(new byte[]{});
                readerParams.getReaderModeTag().setValue(new byte[]{});
                readerParams.getTerminalCapTag().setValue(new byte[]{});
                // The limit tag is the only reader tag that depends on the caller. A null
                // selection, or one whose getEnabled() is false, takes the first branch; an
                // enabled one takes the second. The null test comes first, so getEnabled() is
                // never called on null.
                if (selectedEmvTagConfig == null || !selectedEmvTagConfig.getEnabled())
                    readerParams.getLimitTag().setValue(new byte[]{});
                else
                    readerParams.getLimitTag().setValue(new byte[]{});
                readerParams.getFloorLimitTag().setValue(new byte[]{});

                readerConfigs.setReaderParams(readerParams);

                {
                    // Common params
                    commonParamsK1 = new CommonParams();
                    commonParamsK1.getAidTag().setValue(new byte[]{});
                    commonParamsK1.getAppVersionTag().setValue(new byte[]{});
                    commonParamsK1.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsK1.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsK1.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsK1.getCurrencyTag().setValue(new byte[]{});
                    commonParamsK1.getTxTypeTag().setValue(new byte[]{});

                }

                {
                    // Common params
                    commonParamsK2 = new CommonParams();
                    commonParamsK2.getAidTag().setValue(new byte[]{});
                    commonParamsK2.getAppVersionTag().setValue(new byte[]{});
                    commonParamsK2.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsK2.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsK2.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsK2.getCurrencyTag().setValue(new byte[]{});
                    commonParamsK2.getTxTypeTag().setValue(new byte[]{});
                }

                {
                    // Common params
                    commonParamsK3 = new CommonParams();
                    commonParamsK3.getAidTag().setValue(new byte[]{});
                    commonParamsK3.getAppVersionTag().setValue(new byte[]{});
                    commonParamsK3.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsK3.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsK3.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsK3.getCurrencyTag().setValue(new byte[]{});
                    commonParamsK3.getTxTypeTag().setValue(new byte[]{});
                }

                {
                    // Common params
                    commonParamsK4 = new CommonParams();
                    commonParamsK4.getAidTag().setValue(new byte[]{});
                    commonParamsK4.getAppVersionTag().setValue(new byte[]{});
                    commonParamsK4.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsK4.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsK4.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsK4.getCurrencyTag().setValue(new byte[]{});
                    commonParamsK4.getTxTypeTag().setValue(new byte[]{});
                }

                {
                    // Common params
                    commonParamsK5 = new CommonParams();
                    commonParamsK5.getAidTag().setValue(new byte[]{});
                    commonParamsK5.getAppVersionTag().setValue(new byte[]{});
                    commonParamsK5.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsK5.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsK5.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsK5.getCurrencyTag().setValue(new byte[]{});
                    commonParamsK5.getTxTypeTag().setValue(new byte[]{});
                }

                {
                    // Common params
                    commonParamsK6 = new CommonParams();
                    commonParamsK6.getAidTag().setValue(new byte[]{});
                    commonParamsK6.getAppVersionTag().setValue(new byte[]{});
                    commonParamsK6.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsK6.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsK6.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsK6.getCurrencyTag().setValue(new byte[]{});
                    commonParamsK6.getTxTypeTag().setValue(new byte[]{});
                }

                {
                    // Common params
                    commonParamsK7 = new CommonParams();
                    commonParamsK7.getAidTag().setValue(new byte[]{});
                    commonParamsK7.getAppVersionTag().setValue(new byte[]{});
                    commonParamsK7.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsK7.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsK7.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsK7.getCurrencyTag().setValue(new byte[]{});
                    commonParamsK7.getTxTypeTag().setValue(new byte[]{});
                }

                // The entries are appended in K1 to K7 order, so list position 0 holds K1 and
                // position 6 holds K7.
                readerConfigs.getCommonParamsList().add(commonParamsK1);
                readerConfigs.getCommonParamsList().add(commonParamsK2);
                readerConfigs.getCommonParamsList().add(commonParamsK3);
                readerConfigs.getCommonParamsList().add(commonParamsK4);
                readerConfigs.getCommonParamsList().add(commonParamsK5);
                readerConfigs.getCommonParamsList().add(commonParamsK6);
                readerConfigs.getCommonParamsList().add(commonParamsK7);

                break;

            default:
                // Reached by every mode except ThailandD and TaiwanK.
                CommonParams commonParamsDef1, commonParamsDef2, commonParamsDef3;

                // Reader params are left unset here
                readerConfigs.setReaderParams(readerParams);

                {
                    // Common params
                    commonParamsDef1 = new CommonParams();
                    commonParamsDef1.getAidTag().setValue(new byte[]{});
                    commonParamsDef1.getAppVersionTag().setValue(new byte[]{});
                    commonParamsDef1.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsDef1.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsDef1.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsDef1.getCurrencyTag().setValue(new byte[]{});
                    commonParamsDef1.getTxTypeTag().setValue(new byte[]{});
                }

                {
                    // Common params
                    commonParamsDef2 = new CommonParams();
                    commonParamsDef2.getAidTag().setValue(new byte[]{});
                    commonParamsDef2.getAppVersionTag().setValue(new byte[]{});
                    commonParamsDef2.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsDef2.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsDef2.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsDef2.getCurrencyTag().setValue(new byte[]{});
                    commonParamsDef2.getTxTypeTag().setValue(new byte[]{});
                }

                {
                    // Common params
                    commonParamsDef3 = new CommonParams();
                    commonParamsDef3.getAidTag().setValue(new byte[]{});
                    commonParamsDef3.getAppVersionTag().setValue(new byte[]{});
                    commonParamsDef3.getTerminalTypeTag().setValue(new byte[]{});
                    commonParamsDef3.getCapabilitiesTag().setValue(new byte[]{});
                    commonParamsDef3.getCountryCodeTag().setValue(new byte[]{});
                    commonParamsDef3.getCurrencyTag().setValue(new byte[]{});
                    commonParamsDef3.getTxTypeTag().setValue(new byte[]{});
                }

                // Three entries for every other mode, appended in Def1 to Def3 order.
                readerConfigs.getCommonParamsList().add(commonParamsDef1);
                readerConfigs.getCommonParamsList().add(commonParamsDef2);
                readerConfigs.getCommonParamsList().add(commonParamsDef3);
                break;
        }

        return readerConfigs;
    }


    /**
     * Returns a fresh ContactlessConfig for the current mode. ThailandD gives two Visa-type and
     * two Master-type app entries. TaiwanK adds one JCB-type entry after those four. IndoCN gives
     * two Visa-type entries. The three Malaysia modes share one branch with two Visa-type, two
     * Master-type, one MCCS-type and three CUP-type entries. Any other mode gets two Visa-type and
     * two Master-type entries that set only TagLowerB. Each app type fills its own fixed set of
     * tags.
     */
    public final ContactlessConfig buildContactlessConfig(ListItem selectedEmvTagConfig) {

        ContactlessConfig contactlessConfig = new ContactlessConfig();
        KernelParams kernelParams = new KernelParams();
        // The app list exists before the switch, so each branch appends without a null check. An
        // entry's position in the list follows the order of the add calls.
        contactlessConfig.setAppParamsList(new ArrayList<ContactlessAppParams>());

        // Declared before the switch but used only by the default branch. The other branches
        // declare their own names, because a local declared in any case is visible across the
        // whole switch block.
        ContactlessAppParams appParamsMASTER1, appParamsMASTER2;
        ContactlessAppParams appParamsVISA1, appParamsVISA2;

        // The mode is read at call time. prepareContactlessConfigs keeps the first result, so a
        // later mode change does not alter the cached entries.
        switch (BaseDeviceManager.getFactory().getConfigurationMode()) {
            case ConfigurationThailandD:
                ContactlessAppParams appParamsVISADebitND;
                ContactlessAppParams appParamsVISAdebitND_Standalone;
                ContactlessAppParams appParamsMastercardND;
                ContactlessAppParams appParamsMastercardND_Standalone;

                // Kernel params
                {
                    kernelParams.getKernelCapTag().setValue(new byte[]{});
                    kernelParams.getKernelFlagTag().setValue(new byte[]{});
                    kernelParams.getKernelOptionTag().setValue(new byte[]{});
                    // Each named branch fills the three kernel tags before attaching the
                    // KernelParams. The default branch attaches it with none filled. Since every
                    // branch calls setKernelParams, the result always carries a KernelParams
                    // object.
                    contactlessConfig.setKernelParams(kernelParams);
                }

                // *** VISA ***
                {
                    {
                        // A Visa-type entry fills TagLowerB, M, O, J and H. TagLowerB is the tag
                        // applyContactlessAmounts compares, and TagLowerO is where it writes the
                        // Visa limit when the first comparison group matches.
                        appParamsVISADebitND = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsVISADebitND.getTagLowerB().setValue(new byte[]{});
                        appParamsVISADebitND.getTagLowerM().setValue(new byte[]{});
                        appParamsVISADebitND.getTagLowerO().setValue(new byte[]{});
                        appParamsVISADebitND.getTagLowerJ().setValue(new byte[]{});
                        appParamsVISADebitND.getTagLowerH().setValue(new byte[]{});

                        // Each entry is appended right after it is filled, so list order follows
                        // source order: both Visa-type entries first, then both Master-type
                        // entries.
                        contactlessConfig.getAppParamsList().add(appParamsVISADebitND);
                    }

                    {
                        appParamsVISAdebitND_Standalone = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsVISAdebitND_Standalone.getTagLowerB().setValue(new byte[]{});
                        appParamsVISAdebitND_Standalone.getTagLowerM().setValue(new byte[]{});
                        appParamsVISAdebitND_Standalone.getTagLowerO().setValue(new byte[]{});
                        appParamsVISAdebitND_Standalone.getTagLowerJ().setValue(new byte[]{});
                        appParamsVISAdebitND_Standalone.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsVISAdebitND_Standalone);
                    }
                }


                // *** Mastercard ***
                {
                    {
                        // A Master-type entry fills thirteen tags. TagF among them is overwritten
                        // by applyContactlessAmounts with an encoded limit when TagLowerB matches,
                        // so the value set here lasts only until that call.
                        appParamsMastercardND = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                        appParamsMastercardND.getTagLowerB().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerQ().setValue(new byte[]{});
                        appParamsMastercardND.getTagD().setValue(new byte[]{});
                        appParamsMastercardND.getTagE().setValue(new byte[]{});
                        appParamsMastercardND.getTagF().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerT().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerX().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerY().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerZ().setValue(new byte[]{});
                        appParamsMastercardND.getTagA().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerD().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerE().setValue(new byte[]{});
                        appParamsMastercardND.getTagLowerF().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMastercardND);
                    }

                    {
                        appParamsMastercardND_Standalone = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                        appParamsMastercardND_Standalone.getTagLowerB().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerQ().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagD().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagE().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagF().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerT().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerX().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerY().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerZ().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagA().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerD().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerE().setValue(new byte[]{});
                        appParamsMastercardND_Standalone.getTagLowerF().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMastercardND_Standalone);
                    }

                }

                break;

            // TaiwanK produces five entries in order: two Visa-type, two Master-type and one
            // JCB-type.
            case ConfigurationTaiwanK:
                ContactlessAppParams appParamsVISADebitTW;
                ContactlessAppParams appParamsVISADebitMOTOTW;
                ContactlessAppParams appParamsMastercardTW;
                ContactlessAppParams appParamsMastercardMOTOTW;
                ContactlessAppParams appParamsJCBTW;


                // Kernel params
                {
                    kernelParams.getKernelCapTag().setValue(new byte[]{});
                    kernelParams.getKernelFlagTag().setValue(new byte[]{});
                    kernelParams.getKernelOptionTag().setValue(new byte[]{});
                    contactlessConfig.setKernelParams(kernelParams);
                }
                // *** VISA ***
                {
                    {
                        // Fills the same five Visa-type tags as the ThailandD branch.
                        appParamsVISADebitTW = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsVISADebitTW.getTagLowerB().setValue(new byte[]{});
                        appParamsVISADebitTW.getTagLowerM().setValue(new byte[]{});
                        appParamsVISADebitTW.getTagLowerO().setValue(new byte[]{});
                        appParamsVISADebitTW.getTagLowerJ().setValue(new byte[]{});
                        appParamsVISADebitTW.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsVISADebitTW);
                    }

                    {
                        appParamsVISADebitMOTOTW = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsVISADebitMOTOTW.getTagLowerB().setValue(new byte[]{});
                        appParamsVISADebitMOTOTW.getTagLowerM().setValue(new byte[]{});
                        appParamsVISADebitMOTOTW.getTagLowerO().setValue(new byte[]{});
                        appParamsVISADebitMOTOTW.getTagLowerJ().setValue(new byte[]{});
                        appParamsVISADebitMOTOTW.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsVISADebitMOTOTW);
                    }
                }
                // *** Mastercard ***
                {
                    {
                        // Fills the same thirteen Master-type tags as the ThailandD branch.
                        appParamsMastercardTW = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                        appParamsMastercardTW.getTagLowerB().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerQ().setValue(new byte[]{});
                        appParamsMastercardTW.getTagD().setValue(new byte[]{});
                        appParamsMastercardTW.getTagE().setValue(new byte[]{});
                        appParamsMastercardTW.getTagF().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerT().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerX().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerY().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerZ().setValue(new byte[]{});
                        appParamsMastercardTW.getTagA().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerD().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerE().setValue(new byte[]{});
                        appParamsMastercardTW.getTagLowerF().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMastercardTW);
                    }
                    {
                        appParamsMastercardMOTOTW = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                        appParamsMastercardMOTOTW.getTagLowerB().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerQ().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagD().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagE().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagF().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerT().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerX().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerY().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerZ().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagA().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerD().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerE().setValue(new byte[]{});
                        appParamsMastercardMOTOTW.getTagLowerF().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMastercardMOTOTW);
                    }
                }
                // *** JCB ***
                {
                    {
                        // A JCB-type entry fills eight tags. These are the Master-type set without
                        // TagE, TagA and TagLowerT, X, Y and Z, plus TagLowerH. TagF is the tag
                        // applyContactlessAmounts overwrites with the JCB limit.
                        appParamsJCBTW = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeJCB);
                        appParamsJCBTW.getTagLowerB().setValue(new byte[]{});
                        appParamsJCBTW.getTagLowerQ().setValue(new byte[]{});
                        appParamsJCBTW.getTagD().setValue(new byte[]{});
                        appParamsJCBTW.getTagF().setValue(new byte[]{});
                        appParamsJCBTW.getTagLowerH().setValue(new byte[]{});
                        appParamsJCBTW.getTagLowerD().setValue(new byte[]{});
                        appParamsJCBTW.getTagLowerE().setValue(new byte[]{});
                        appParamsJCBTW.getTagLowerF().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsJCBTW);
                    }
                }

                break;

            // IndoCN produces only two Visa-type entries. Limits for other card types are computed
            // by applyContactlessAmounts but written only to entries whose TagLowerB matches.
            case ConfigurationIndoCN:
                ContactlessAppParams appParamsVISA1_IND, appParamsVISA2_IND;

                // Kernel params
                {
                    kernelParams.getKernelCapTag().setValue(new byte[]{});
                    kernelParams.getKernelFlagTag().setValue(new byte[]{});
                    kernelParams.getKernelOptionTag().setValue(new byte[]{});
                    contactlessConfig.setKernelParams(kernelParams);
                }

                // *** VISA ***
                {
                    {
                        // Fills the same five Visa-type tags as the other branches.
                        appParamsVISA1_IND = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsVISA1_IND.getTagLowerB().setValue(new byte[]{});
                        appParamsVISA1_IND.getTagLowerM().setValue(new byte[]{});
                        appParamsVISA1_IND.getTagLowerO().setValue(new byte[]{});
                        appParamsVISA1_IND.getTagLowerJ().setValue(new byte[]{});
                        appParamsVISA1_IND.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsVISA1_IND);
                    }

                    {
                        appParamsVISA2_IND = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsVISA2_IND.getTagLowerB().setValue(new byte[]{});
                        appParamsVISA2_IND.getTagLowerM().setValue(new byte[]{});
                        appParamsVISA2_IND.getTagLowerO().setValue(new byte[]{});
                        appParamsVISA2_IND.getTagLowerJ().setValue(new byte[]{});
                        appParamsVISA2_IND.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsVISA2_IND);
                    }
                }

                break;

            // The three Malaysia modes fall through into one branch, so they receive identical
            // contactless configurations.
            case ConfigurationMalaysiaMB:
            case ConfigurationMalaysiaC:
            case ConfigurationMalaysiaHL:
                // Eight entries in total. They are appended in Visa, Master, MCCS, CUP order,
                // which differs from the order of these declarations.
                ContactlessAppParams appParamsMCMASTERCARD1, appParamsMCMASTERCARD2;
                ContactlessAppParams appParamsMCCS1;
                ContactlessAppParams appParamsMCCUP1, appParamsMCCUP2, appParamsMCCUP3;
                ContactlessAppParams appParamsMCVISA1, appParamsMCVISA2;

                // Kernel params
                {
                    kernelParams.getKernelCapTag().setValue(new byte[]{});
                    kernelParams.getKernelFlagTag().setValue(new byte[]{});
                    kernelParams.getKernelOptionTag().setValue(new byte[]{});
                    contactlessConfig.setKernelParams(kernelParams);
                }

                // *** VISA ***
                {
                    {
                        appParamsMCVISA1 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsMCVISA1.getTagLowerB().setValue(new byte[]{});
                        appParamsMCVISA1.getTagLowerM().setValue(new byte[]{});
                        appParamsMCVISA1.getTagLowerO().setValue(new byte[]{});
                        appParamsMCVISA1.getTagLowerJ().setValue(new byte[]{});
                        appParamsMCVISA1.getTagLowerH().setValue(new byte[]{});
                        contactlessConfig.getAppParamsList().add(appParamsMCVISA1);
                    }

                    {
                        appParamsMCVISA2 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                        appParamsMCVISA2.getTagLowerB().setValue(new byte[]{});
                        appParamsMCVISA2.getTagLowerM().setValue(new byte[]{});
                        appParamsMCVISA2.getTagLowerO().setValue(new byte[]{});
                        appParamsMCVISA2.getTagLowerJ().setValue(new byte[]{});
                        appParamsMCVISA2.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMCVISA2);
                    }
                }
                // *** Mastercard ***
                {
                    {
                        // Fills the same thirteen Master-type tags as the ThailandD and TaiwanK
                        // branches.
                        appParamsMCMASTERCARD1 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                        appParamsMCMASTERCARD1.getTagLowerB().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerQ().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagD().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagE().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagF().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerT().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerX().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerY().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerZ().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagA().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerD().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerE().setValue(new byte[]{});
                        appParamsMCMASTERCARD1.getTagLowerF().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMCMASTERCARD1);
                    }

                    {
                        appParamsMCMASTERCARD2 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                        appParamsMCMASTERCARD2.getTagLowerB().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerQ().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagD().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagE().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagF().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerT().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerX().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerY().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerZ().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagA().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerD().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerE().setValue(new byte[]{});
                        appParamsMCMASTERCARD2.getTagLowerF().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMCMASTERCARD2);
                    }
                }
                // *** MCCS ***
                {
                    {
                        // An MCCS-type entry fills five tags: TagF and TagLowerD, E, F and H. When
                        // its TagLowerB matches, applyContactlessAmounts overwrites TagF and may
                        // also set TagM.
                        appParamsMCCS1 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMCCS);
                        appParamsMCCS1.getTagF().setValue(new byte[]{});
                        appParamsMCCS1.getTagLowerD().setValue(new byte[]{});
                        appParamsMCCS1.getTagLowerE().setValue(new byte[]{});
                        appParamsMCCS1.getTagLowerF().setValue(new byte[]{});
                        appParamsMCCS1.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMCCS1);
                    }
                }
                // *** CUP ***
                {
                    //CUP 1
                    {
                        // A CUP-type entry fills six tags, and it is the only type here that fills
                        // TagLowerP. TagF receives the CUP limit in applyContactlessAmounts.
                        appParamsMCCUP1 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeCUP);
                        appParamsMCCUP1.getTagLowerB().setValue(new byte[]{});
                        appParamsMCCUP1.getTagLowerM().setValue(new byte[]{});
                        appParamsMCCUP1.getTagF().setValue(new byte[]{});
                        appParamsMCCUP1.getTagLowerJ().setValue(new byte[]{});
                        appParamsMCCUP1.getTagLowerP().setValue(new byte[]{});
                        appParamsMCCUP1.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMCCUP1);
                    }

                    //CUP 2
                    {
                        appParamsMCCUP2 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeCUP);
                        appParamsMCCUP2.getTagLowerB().setValue(new byte[]{});
                        appParamsMCCUP2.getTagLowerM().setValue(new byte[]{});
                        appParamsMCCUP2.getTagF().setValue(new byte[]{});
                        appParamsMCCUP2.getTagLowerJ().setValue(new byte[]{});
                        appParamsMCCUP2.getTagLowerP().setValue(new byte[]{});
                        appParamsMCCUP2.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMCCUP2);
                    }

                    //CUP 3
                    {
                        appParamsMCCUP3 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeCUP);
                        appParamsMCCUP3.getTagLowerB().setValue(new byte[]{});
                        appParamsMCCUP3.getTagLowerM().setValue(new byte[]{});
                        appParamsMCCUP3.getTagF().setValue(new byte[]{});
                        appParamsMCCUP3.getTagLowerJ().setValue(new byte[]{});
                        appParamsMCCUP3.getTagLowerP().setValue(new byte[]{});
                        appParamsMCCUP3.getTagLowerH().setValue(new byte[]{});

                        contactlessConfig.getAppParamsList().add(appParamsMCCUP3);
                    }
                }
                break;

            // Reached by every mode except ThailandD, TaiwanK, IndoCN and the three Malaysia
            // modes.
            default:
                // Kernel params are left unset here
                contactlessConfig.setKernelParams(kernelParams);

                // *** VISA ***
                {
                    // Default entries set only TagLowerB, so applyContactlessAmounts can still
                    // match them and write a limit. All other tags keep whatever
                    // ContactlessAppParams holds for them after construction.
                    appParamsVISA1 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                    appParamsVISA1.getTagLowerB().setValue(new byte[]{});
                    contactlessConfig.getAppParamsList().add(appParamsVISA1);

                    appParamsVISA2 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeVisa);
                    appParamsVISA2.getTagLowerB().setValue(new byte[]{});
                    contactlessConfig.getAppParamsList().add(appParamsVISA2);
                }

                // *** Mastercard ***
                {
                    appParamsMASTER1 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                    appParamsMASTER1.getTagLowerB().setValue(new byte[]{});
                    contactlessConfig.getAppParamsList().add(appParamsMASTER1);

                    appParamsMASTER2 = new ContactlessAppParams(ContactlessAppParams.AppType.ContactlessConfigurationAppTypeMaster);
                    appParamsMASTER2.getTagLowerB().setValue(new byte[]{});
                    contactlessConfig.getAppParamsList().add(appParamsMASTER2);
                }

                break;
        }

        return contactlessConfig;
    }

    /**
     * Called by prepareContactConfigs just before serialization. The body is empty, so the config
     * reaches toBytes exactly as built and cached.
     */
    public final void applyContactConfig(ReaderConfig config) {

    }

    /**
     * Looks up per-card-type limits in the factory's item groups and writes them, encoded, into
     * the matching app entries of the given config. It returns without changes when there are no
     * groups, when no group's count equals the handler code tested below, or when that group has
     * no items. Because the config passed in is the cached one, limits written by an earlier call
     * then stay in place.
     */
    public final void applyContactlessAmounts(ContactlessConfig contactlessConfig) {

        List<ItemGroup> ratesGroups = BaseDeviceManager.getFactory().getItemGroups();
        List<Dimensions> contactlessRates = null;

        // A null or empty group list skips the whole method body.
        if (ratesGroups != null && ratesGroups.size() > 0) {
            // Limits configured for the Lanvario reader handler
            for (ItemGroup group : ratesGroups) {
                // The first group whose count equals the handler type's effective code is used.
                // Later groups with the same count are ignored.
                if (group.getCount() == ReaderHandlerType.ReaderHandlerTypeLanvario.getEffectiveCode()) {
                    contactlessRates = group.getItems();
                    break;
                }
            }

            // A missing group and a matching group with no items are treated the same way: nothing
            // is written.
            if (contactlessRates == null || contactlessRates.size() == 0)
                return;

            // The limits start from the EmvDefaults values, so a card type with no item keeps its
            // default limit.
            int visaTCL = EmvDefaults.visaValue;
            int masterTCL = EmvDefaults.masterValue;
            int jcbTCL = EmvDefaults.jcbValue;
            int mccsTCL = EmvDefaults.mccsValue;
            int cupTCL = EmvDefaults.unionPayValue;

            // Each item's width is a card type code and its height is the limit. Codes matching
            // none of the five types are skipped. When two items name the same type, the later one
            // wins. For example, items (Visa code, 5000) then (Visa code, 3000) leave visaTCL at
            // 3000.
            for (Dimensions rate : contactlessRates) {
                if (CardType.fromCode(rate.getWidth()) == CardType.CardTypeVisa) {
                    visaTCL = rate.getHeight();
                } else if (CardType.fromCode(rate.getWidth()) == CardType.CardTypeMaster) {
                    masterTCL = rate.getHeight();
                } else if (CardType.fromCode(rate.getWidth()) == CardType.CardTypeJcb) {
                    jcbTCL = rate.getHeight();
                } else if (CardType.fromCode(rate.getWidth()) == CardType.CardTypeMccs) {
                    mccsTCL = rate.getHeight();
                } else if (CardType.fromCode(rate.getWidth()) == CardType.CardTypeUnionPay) {
                    cupTCL = rate.getHeight();
                }
            }

            // The Visa, JCB, MCCS and CUP limits are each raised by one before encoding; the
            // Master limit is not. Visa and CUP become 4-byte big-endian ints, ByteBuffer's
            // default order. A visaTCL of 1000 becomes 1001, which is bytes 00 00 03 E9. At
            // Integer.MAX_VALUE the addition wraps to Integer.MIN_VALUE, which is bytes 80 00 00
            // 00.
            visaTCL = visaTCL + 1;
            byte[] visaTclBytes = ByteBuffer.allocate(4).putInt(visaTCL).array();
            // The Master, JCB and MCCS limits go through ByteArrays.deriveBytes with a length
            // argument of 6 instead of ByteBuffer. JCB and MCCS pass the raised value; Master
            // passes the raw one.
            byte[] masterTclBytes = ByteArrays.deriveBytes(masterTCL, 6);
            byte[] jcbTclBytes = ByteArrays.deriveBytes(jcbTCL + 1, 6);
            byte[] mccsTclBytes = ByteArrays.deriveBytes(mccsTCL + 1, 6);
            byte[] cupTclBytes = ByteBuffer.allocate(4).putInt(cupTCL + 1).array();

            String tagLowerB;

            // A null or empty app list skips the write loop, and the encoded limits above are
            // dropped.
            if (contactlessConfig.getAppParamsList() != null && contactlessConfig.getAppParamsList().size() > 0) {
                // Each application gets the limit of the scheme matched by its tag value
                for (ContactlessAppParams config : contactlessConfig.getAppParamsList()) {
                    // TagLowerB is rendered as hex and compared, ignoring case, with fixed strings
                    // for each card type. The first matching branch wins. An entry that matches no
                    // branch keeps its current values.
                    tagLowerB = HexUtils.bytesToHex(config.getTagLowerB().getValue());
                    if (tagLowerB.equalsIgnoreCase("")
                            || tagLowerB.equalsIgnoreCase("")) {
                        // The Visa limit goes to TagLowerO, while the other branches write TagF.
                        // Each write passes its own clone, so no two entries are handed the same
                        // array instance.
                        config.getTagLowerO().setValue(visaTclBytes.clone());
                    } else if (tagLowerB.equalsIgnoreCase("")
                            || tagLowerB.equalsIgnoreCase("")) {
                        config.getTagF().setValue(masterTclBytes.clone());
                    } else if (tagLowerB.equalsIgnoreCase("")) {
                        config.getTagF().setValue(jcbTclBytes.clone());
                    } else if (tagLowerB.equalsIgnoreCase("")) {
                        config.getTagF().setValue(mccsTclBytes.clone());

                        // MCCS entries also get TagM set when the factory reports the MCCS option
                        // enabled. When the option is off, TagM is left untouched, so a value set
                        // by an earlier call remains.
                        if (BaseDeviceManager.getFactory().isMccsOptionEnabled()) {
                            config.getTagM().setValue(new byte[]{});
                        }
                    } else if (tagLowerB.equalsIgnoreCase("")
                            || tagLowerB.equalsIgnoreCase("")
                            || tagLowerB.equalsIgnoreCase("")) {
                        // The CUP branch accepts any of three strings and writes the CUP limit to
                        // TagF.
                        config.getTagF().setValue(cupTclBytes.clone());
                    }
                }
            }
        }
    }

    /**
     * Chooses a cache by mode and selection, builds the config on first use, passes it to
     * applyContactConfig and returns its toBytes result. For example, in TaiwanK mode with an
     * enabled selection, the first call fills taiwanContactConfig. A later call with a null
     * selection takes the else branch and builds contactConfig, whose limit tag comes from the
     * disabled branch of buildContactConfig. Once a cache is filled, later selections never
     * rebuild it.
     */
    public final byte[] prepareContactConfigs(ListItem selectedEmvTagConfig) {

        ReaderConfig config;
        // The null test precedes getEnabled(), so a null selection simply falls to the else
        // branch.
        if (BaseDeviceManager.getFactory().getConfigurationMode() == ConfigurationMode.ConfigurationTaiwanK && selectedEmvTagConfig != null && selectedEmvTagConfig.getEnabled()) {
            if (taiwanContactConfig == null)
                taiwanContactConfig = buildContactConfig(selectedEmvTagConfig);

            config = taiwanContactConfig;
        } else {
            if (contactConfig == null)
                contactConfig = buildContactConfig(selectedEmvTagConfig);

            config = contactConfig;
        }

        // This call goes through the static instance rather than this, so the method expects to be
        // reached through getInstance, as contactConfigBytes does.
        instance.applyContactConfig(config);

        // Serialization runs on every call, including when the config came from the cache.
        byte[] emvConfigArr = config.toBytes();

        // The ASCII rendering of the bytes is only built when debug logging is enabled.
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("EMVProcessorLanvario", "prepareLanvarioContactEMVConfigurations ::\n"
                    + HexUtils.bytesToAscii(emvConfigArr, false));
        }

        return emvConfigArr;
    }

    /**
     * Builds the contactless config on first use, then on every call refreshes its limits from the
     * factory's item groups before serializing. Because the refresh mutates the cached object, the
     * returned bytes reflect the limits as of this call.
     */
    public final byte[] prepareContactlessConfigs() {

        // Built with a null selection. The single cache serves every later call regardless of
        // mode.
        if (contactlessConfig == null)
            contactlessConfig = buildContactlessConfig(null);

        // This call goes through the static instance and must come before toBytes, so the
        // serialized bytes carry the freshly written limits.
        instance.applyContactlessAmounts(contactlessConfig);

        byte[] emvConfigArr;
        // Serialization happens after the limit refresh on every call.
        emvConfigArr = contactlessConfig.toBytes();

        // The ASCII dump is built only when debug logging is enabled.
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("EMVProcessorLanvario", "prepareLanvarioContactlessEMVConfigurations ::\n"
                    + HexUtils.bytesToAscii(emvConfigArr, false));
        }

        return emvConfigArr;
    }
}
