/*
 * Holds seven data objects whose values callers set through the ConfigTag each getter returns.
 * toBytes packs those that have a value, in fixed order, into one E1 template.
 */
package app.emv.config;

/** The terminal data of one contact application: AID, version, terminal type and capabilities, country, currency, transaction type. */
public class CommonParams {

    private final ConfigTag aidTag = new ConfigTag(0x9F, 0x06);
    private final ConfigTag appVersionTag = new ConfigTag(0x9F, 0x09);
    private final ConfigTag terminalTypeTag = new ConfigTag(0x9F, 0x35);
    private final ConfigTag capabilitiesTag = new ConfigTag(0x9F, 0x33);
    private final ConfigTag countryCodeTag = new ConfigTag(0x9F, 0x1A);
    private final ConfigTag currencyTag = new ConfigTag(0x5F, 0x2A);
    /**
     * A one-byte tag, so it is built from a single int, unlike the two-byte tags above.
     */
    private final ConfigTag txTypeTag = new ConfigTag(0x9C);

    public ConfigTag getAidTag() {
        return aidTag;
    }

    public ConfigTag getAppVersionTag() {
        return appVersionTag;
    }

    public ConfigTag getTerminalTypeTag() {
        return terminalTypeTag;
    }

    public ConfigTag getCapabilitiesTag() {
        return capabilitiesTag;
    }

    public ConfigTag getCountryCodeTag() {
        return countryCodeTag;
    }

    public ConfigTag getCurrencyTag() {
        return currencyTag;
    }

    public ConfigTag getTxTypeTag() {
        return txTypeTag;
    }

    /**
     * With no value set, the result is just E1 00: the template tag and a zero length.
     */
    byte[] toBytes() {
        return ConfigTag.template(0xE1, aidTag, appVersionTag, terminalTypeTag, capabilitiesTag, countryCodeTag, currencyTag, txTypeTag);
    }
}
