/*
 * Abstract base for drawn indicators: prepares an anti-aliased mask paint in the base color with
 * DST_ATOP compositing and a ring paint in the accent or given highlight color, and keeps a
 * highlighted flag for subclasses' draw.
 */
package ui.indicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public abstract class BaseIndicator {

    public Paint ringPaint;
    public Paint maskPaint;
    public int transparentColor = Color.argb(0, 0, 0, 0);//transparent color
    public int accentColor = Color.argb(242, 25, 118, 210);
    public boolean highlighted = false;

    public BaseIndicator() {
        maskPaint = new Paint();
        // getBaseColor is called during construction, so an override runs before subclass fields
        // are set.
        maskPaint.setColor(getBaseColor());
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        // setColor below replaces this alpha with the color's own, e.g. 242 of 255 for the default
        // accent.
        ringPaint.setAlpha(0);
        ringPaint.setColor(accentColor);
    }

    public BaseIndicator(int highlightColor) {
        this();
        ringPaint.setColor(highlightColor);
    }

    public Paint getRingPaint() {
        return ringPaint;
    }

    public int getBaseColor() {
        return transparentColor;
    }

    public abstract void draw(Canvas canvas);

    public Paint getMaskPaint() {
        return maskPaint;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
