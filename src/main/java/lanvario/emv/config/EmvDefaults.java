package lanvario.emv.config;

/**
 * The EMV limits the readers start from, in minor units of the transaction currency, until the
 * merchant's configuration sets its own: the contactless CVM limit of each scheme (the *Aid
 * values) and the contactless transaction limit of each scheme (the *Value values).
 */
public final class EmvDefaults {

    public static final int DEFAULT_CVM_LIMIT = 25000;

    public static final int visaAid = DEFAULT_CVM_LIMIT;
    public static final int masterAid = DEFAULT_CVM_LIMIT;
    public static final int mccsAid = DEFAULT_CVM_LIMIT;
    public static final int unionPayAid = DEFAULT_CVM_LIMIT;

    public static final int visaValue = 99999999;
    public static final int masterValue = 99999999;
    public static final int jcbValue = 99999999;
    public static final int mccsValue = 99999999;
    public static final int unionPayValue = 99999999;

    private EmvDefaults() {
    }
}
