/*
 * Reader hardware types, each with a label equal to its constant name and an integer code.
 * getEffectiveCode chooses between the primary code and an optional alternate code, asking the
 * device factory at each call whether alternates are enabled. allTypes returns every constant in
 * declaration order.
 */
package payment;

import cardreader.BaseDeviceManager;

public enum ReaderHandlerType {
    ReaderHandlerTypeUnknown("ReaderHandlerTypeUnknown", -1),
    ReaderHandlerTypeDRD("ReaderHandlerTypeDRD", 0x00),
    ReaderHandlerTypeIBS("ReaderHandlerTypeIBS", 0x01),
    /**
     * D200 and D210 share code 0x04, so a lookup by code cannot tell them apart.
     */
    ReaderHandlerTypeD200("ReaderHandlerTypeD200", 0x04),
    ReaderHandlerTypeD210("ReaderHandlerTypeD210", 0x04),
    ReaderHandlerTypeUniPay("ReaderHandlerTypeUniPay", 0x02),
    ReaderHandlerTypeLanvario("ReaderHandlerTypeLanvario", 0x05),
    ReaderHandlerTypeK50("ReaderHandlerTypeK50", 0x06),
    ReaderHandlerTypeBBPOS("ReaderHandlerTypeBBPOS",0x07),
    ReaderHandlerTypeBP5000("ReaderHandlerTypeBP5000",0x08),
    ReaderHandlerTypeLighthouse("ReaderHandlerTypeLighthouse",0x09),
    ReaderHandlerTypeZenvira("ReaderHandlerTypeZenvira",0x0a),
    /**
     * The only constant with an alternate code: 0x0c normally, 0x0e when the factory enables
     * alternates.
     */
    ReaderHandlerTypeNFCReader("ReaderHandlerTypeNFCReader",0x0c, 0x0e),
    ;
    public String label;
    public int code;
    /**
     * -1 means no alternate; the two-argument constructor always stores -1.
     */
    public int alternateCode;

    private ReaderHandlerType(String label, int code) {
        this.code = code;
        this.alternateCode = -1;
        this.label = label;
    }

    /**
     * The third argument becomes alternateCode.
     */
    private ReaderHandlerType(String label, int code, int replaceCode) {
        this.code = code;
        this.alternateCode = replaceCode;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    // The alternate code applies only when the device factory asks for it and one is set
    public int getEffectiveCode(){
        // Example: ReaderHandlerTypeNFCReader yields 0x0e when the factory flag is on and 0x0c
        // when it is off, while every other constant returns its code either way. The result can
        // change between calls if the factory's setting changes.
        if(BaseDeviceManager.getFactory().isAlternateCodeEnabled()) {
            if(alternateCode!=-1) {
                return alternateCode;
            }
        }

        return code;
    }

    public static ReaderHandlerType[] allTypes() {
        return new ReaderHandlerType[]{
                ReaderHandlerTypeUnknown,
                ReaderHandlerTypeDRD,
                ReaderHandlerTypeIBS,
                ReaderHandlerTypeD200,
                ReaderHandlerTypeD210,
                ReaderHandlerTypeUniPay,
                ReaderHandlerTypeLanvario,
                ReaderHandlerTypeK50,
                ReaderHandlerTypeBBPOS,
                ReaderHandlerTypeBP5000,
                ReaderHandlerTypeLighthouse,
                ReaderHandlerTypeZenvira,
                ReaderHandlerTypeNFCReader
        };
    }
}
