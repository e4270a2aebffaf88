/*
 * Wraps one string; only a getter exists, so the field is set directly.
 */
package model;

public class TextHolder {
    public String text;

    public String getText() {
        return text;
    }
}
