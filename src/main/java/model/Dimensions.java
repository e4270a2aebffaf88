/*
 * Holds a width and height as plain ints; both start at zero and accept any value.
 */
package model;

public class Dimensions {
    public int height;
    public int width;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int value) {
        width = value;
    }

    public void setHeight(int value) {
        height = value;
    }
}
