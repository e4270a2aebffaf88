/*
 * Configuration modes numbered 0 to 10 in declaration order, with allModes returning them in a new
 * array in that order.
 */
package payment;

public enum ConfigurationMode {

    ConfigurationOff(0),
    ConfigurationDefault(1),
    ConfigurationIndoCN(2),
    ConfigurationFlightMode(3),
    ConfigurationTaiwanK(4),
    ConfigurationThailandD(5),
    ConfigurationThailandA(6),
    ConfigurationMalaysiaC(7),
    ConfigurationMalaysiaMB(8),
    ConfigurationMalaysiaHL(9),
    ConfigurationMalaysiaFP(10),
    ;

    /**
     * Public and non-final, so it can be reassigned at run time; because enum constants are
     * shared, that would change what fromCode matches for every caller.
     */
    public int code;

    private ConfigurationMode(int code) {
        this.code = code;
    }

    public static ConfigurationMode[] allModes() {
        return new ConfigurationMode[]{
                ConfigurationOff,
                ConfigurationDefault,
                ConfigurationIndoCN,
                ConfigurationFlightMode,
                ConfigurationTaiwanK,
                ConfigurationThailandD,
                ConfigurationThailandA,

                ConfigurationMalaysiaC,
                ConfigurationMalaysiaMB,
                ConfigurationMalaysiaHL,
                ConfigurationMalaysiaFP
        };
    }

    /**
     * Linear scan over values(); any code outside 0 to 10 returns null, so callers must handle
     * null.
     */
    public static ConfigurationMode fromCode(final int code) {
        for (final ConfigurationMode item : ConfigurationMode.values()) {
            if (item.code == code) {
                return item;
            }
        }

        return null;
    }
}
