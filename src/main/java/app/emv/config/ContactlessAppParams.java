/*
 * Collects the data objects of one contactless application, each under a one-byte tag taken from a
 * letter, and writes them as one E4 template headed by the scheme code. Callers fill values
 * through the ConfigTag each getter returns, and objects left without a value are skipped.
 */
package app.emv.config;

import java.io.ByteArrayOutputStream;

/**
 * One contactless application of the reader's configuration, for one scheme, with its data
 * objects under the reader's one-letter tags (e.g. b the AID, o the transaction limit).
 */
public class ContactlessAppParams {

    /**
     * Each constant's code is the single byte that toBytes writes as the value of tag 'a'.
     */
    public enum AppType {
        ContactlessConfigurationAppTypeVisa(0x01),
        ContactlessConfigurationAppTypeMaster(0x02),
        ContactlessConfigurationAppTypeJCB(0x03),
        ContactlessConfigurationAppTypeMCCS(0x04),
        ContactlessConfigurationAppTypeCUP(0x05);

        private final int code;

        AppType(int code) {
            this.code = code;
        }
    }

    private final AppType appType;
    /**
     * The char widens to an int, so each tag is the letter's one-byte ASCII code: 'A' gives 0x41,
     * 'b' gives 0x62.
     */
    private final ConfigTag tagA = new ConfigTag('A');
    private final ConfigTag tagD = new ConfigTag('D');
    private final ConfigTag tagE = new ConfigTag('E');
    private final ConfigTag tagF = new ConfigTag('F');
    private final ConfigTag tagM = new ConfigTag('M');
    private final ConfigTag tagLowerB = new ConfigTag('b');
    private final ConfigTag tagLowerD = new ConfigTag('d');
    private final ConfigTag tagLowerE = new ConfigTag('e');
    private final ConfigTag tagLowerF = new ConfigTag('f');
    private final ConfigTag tagLowerH = new ConfigTag('h');
    private final ConfigTag tagLowerJ = new ConfigTag('j');
    private final ConfigTag tagLowerM = new ConfigTag('m');
    private final ConfigTag tagLowerO = new ConfigTag('o');
    private final ConfigTag tagLowerP = new ConfigTag('p');
    private final ConfigTag tagLowerQ = new ConfigTag('q');
    private final ConfigTag tagLowerT = new ConfigTag('t');
    private final ConfigTag tagLowerX = new ConfigTag('x');
    private final ConfigTag tagLowerY = new ConfigTag('y');
    private final ConfigTag tagLowerZ = new ConfigTag('z');

    /**
     * appType must not be null, since toBytes reads its code.
     */
    public ContactlessAppParams(AppType appType) {
        this.appType = appType;
    }

    public ConfigTag getTagA() { return tagA; }
    public ConfigTag getTagD() { return tagD; }
    public ConfigTag getTagE() { return tagE; }
    public ConfigTag getTagF() { return tagF; }
    public ConfigTag getTagM() { return tagM; }
    public ConfigTag getTagLowerB() { return tagLowerB; }
    public ConfigTag getTagLowerD() { return tagLowerD; }
    public ConfigTag getTagLowerE() { return tagLowerE; }
    public ConfigTag getTagLowerF() { return tagLowerF; }
    public ConfigTag getTagLowerH() { return tagLowerH; }
    public ConfigTag getTagLowerJ() { return tagLowerJ; }
    public ConfigTag getTagLowerM() { return tagLowerM; }
    public ConfigTag getTagLowerO() { return tagLowerO; }
    public ConfigTag getTagLowerP() { return tagLowerP; }
    public ConfigTag getTagLowerQ() { return tagLowerQ; }
    public ConfigTag getTagLowerT() { return tagLowerT; }
    public ConfigTag getTagLowerX() { return tagLowerX; }
    public ConfigTag getTagLowerY() { return tagLowerY; }
    public ConfigTag getTagLowerZ() { return tagLowerZ; }

    /** An E4 template: the scheme (tag 'a'), then every tag that has a value. */
    public byte[] toBytes() {
        // Built anew on each call and always given a value, so the scheme leads every template;
        // Visa alone gives E4 03 61 01 01.
        ConfigTag scheme = new ConfigTag('a');
        scheme.setValue(new byte[]{(byte) appType.code});
        // Example: Visa with only b set to a 7-byte AID gives content 61 01 01 62 07 plus the AID,
        // 12 bytes, so the result is E4 0C then those bytes.
        return ConfigTag.template(0xE4, scheme, tagA, tagD, tagE, tagF, tagM, tagLowerB, tagLowerD, tagLowerE, tagLowerF,
                tagLowerH, tagLowerJ, tagLowerM, tagLowerO, tagLowerP, tagLowerQ, tagLowerT, tagLowerX, tagLowerY, tagLowerZ);
    }
}
