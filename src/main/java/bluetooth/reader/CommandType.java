package bluetooth.reader;

/**
 * The error status that a reader answers a command with: its code, unsigned, and a text for the
 * logs. A command answered without error has no CommandType.
 */
public class CommandType {

    public final int code;

    public CommandType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return String.format("Reader error 0x%02X", code);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
