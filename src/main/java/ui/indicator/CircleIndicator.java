/*
 * Circle indicator at a fixed center and radius that draws its mask circle, preceded by a larger
 * ring when highlighted.
 */
package ui.indicator;

import android.graphics.Canvas;

public class CircleIndicator extends BaseIndicator {

    public int radius;
    public int centerX;
    public int centerY;

    public CircleIndicator(int centerX, int centerY, int radius, int highlightColor) {
        super(highlightColor);
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        if (isHighlighted()) {
            // Ring radius is 6.2 times the circle's, e.g. 10 gives 62; drawn first so the mask
            // circle composites over it.
            canvas.drawCircle(getCenterX(), getCenterY(), getRadius() * 6.2f, getRingPaint());
        }
        canvas.drawCircle(getCenterX(), getCenterY(), getRadius(), getMaskPaint());
    }

    public int getRadius() {
        return radius;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }
}
