/*
 * One printer handler type with a label and code 0; allTypes returns a one-element array, and
 * there is no lookup by code.
 */
package payment;

public enum PrinterHandlerType {
    PrinterHandlerTypeESCP("ReaderHandlerTypeESCP", 0x00),
    ;
    public String label;
    public int code;

    private PrinterHandlerType(String label, int code) {
        this.code = code;
        this.label = label;
    }

    public static PrinterHandlerType[] allTypes() {
        return new PrinterHandlerType[]{PrinterHandlerTypeESCP,};
    }

}
