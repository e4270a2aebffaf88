/*
 * Puts ZXing barcode formats and barcode content kinds into one enum with integer codes, and looks
 * members up by code or by BarcodeFormat. Format members carry power-of-two codes and a
 * BarcodeFormat. Content members reuse the small codes 1 to 12 and carry no format. UNKNOWN is the
 * fallback for both lookups.
 */
package barcode2;

import com.google.zxing.BarcodeFormat;

public enum BarcodeType {
    UNKNOWN(0),

    // === ФОРМАТИ НА БАРКОДОВЕ ===
    CODE_128(1, BarcodeFormat.CODE_128),
    CODE_39(2, BarcodeFormat.CODE_39),
    CODE_93(4, BarcodeFormat.CODE_93),
    CODABAR(8, BarcodeFormat.CODABAR),
    DATA_MATRIX(16, BarcodeFormat.DATA_MATRIX),
    EAN_13(32, BarcodeFormat.EAN_13),
    EAN_8(64, BarcodeFormat.EAN_8),
    ITF(128, BarcodeFormat.ITF),
    QR_CODE(256, BarcodeFormat.QR_CODE),
    UPC_A(512, BarcodeFormat.UPC_A),
    UPC_E(1024, BarcodeFormat.UPC_E),
    PDF417(2048, BarcodeFormat.PDF_417),
    AZTEC(4096, BarcodeFormat.AZTEC),

    // === ТИПОВЕ СЪДЪРЖАНИЕ ===
    CONTACT_INFO(1),
    EMAIL(2),
    ISBN(3),
    PHONE(4),
    PRODUCT(5),
    SMS(6),
    TEXT(7),
    URL(8),
    WIFI(9),
    GEO(10),
    CALENDAR_EVENT(11),
    DRIVER_LICENSE(12);

    public int code;
    public BarcodeFormat format;

    BarcodeType(int code, BarcodeFormat format) {
        this.code = code;
        this.format = format;
    }

    BarcodeType(int code) {
        this.code = code;
        this.format = null; // типовете съдържание нямат BarcodeFormat
    }

    public int getCode() {
        return code;
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    // Всички типове в реда на декларация
    public static BarcodeType[] getAll() {
        // A new array is built on each call, so a caller may change it without affecting other
        // callers.
        return new BarcodeType[]{
                UNKNOWN,
                CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX,
                EAN_13, EAN_8, ITF, QR_CODE, UPC_A, UPC_E, PDF417, AZTEC,
                CONTACT_INFO, EMAIL, ISBN, PHONE, PRODUCT, SMS, TEXT, URL, WIFI, GEO, CALENDAR_EVENT, DRIVER_LICENSE
        };
    }

    // Безопасно намиране на BarcodeType
    public static BarcodeType fromCode(int code) {
        // The scan runs in declaration order and returns the first match, so a shared code
        // resolves to the format member. For example, fromCode(8) gives CODABAR, never URL, while
        // fromCode(3) gives ISBN.
        for (BarcodeType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

    // Обратно - от BarcodeFormat
    public static BarcodeType fromFormat(BarcodeFormat format) {
        for (BarcodeType type : values()) {
            // The null check keeps content members, whose format is null, from matching a null
            // argument. So fromFormat(null) returns UNKNOWN, as does any format not listed above.
            if (type.format != null && type.format == format) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
