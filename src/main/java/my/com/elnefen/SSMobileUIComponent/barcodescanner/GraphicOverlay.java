package my.com.elnefen.SSMobileUIComponent.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects and remove
 * them, triggering the appropriate drawing and invalidation within the view.
 *
 * <p>Supports scaling and mirroring of the graphics relative the camera's preview properties. The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored horizontally when the facing is 1.
 *
 * <p>Associated {@link Graphic} items should use the following methods to convert to view
 * coordinates for the graphics that are drawn:
 *
 * <ol>
 *   <li>{@link Graphic#scaleWidth(float)} and {@link Graphic#scaleHeight(float)} adjust the size of the
 *       supplied value from the preview scale to the view scale.
 *   <li>{@link Graphic#translateX(float)} and {@link Graphic#scaleY(float)} adjust the
 *       coordinate from the preview's coordinate system to the view coordinate system.
 * </ol>
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the preview size, facing, filter region and graphics set. onDraw holds it for the
     * whole draw pass, so writers block until drawing finishes.
     */
    public final Object lock = new Object();
    public int previewWidth;
    public float widthScaleFactor = 1.0f;
    public int previewHeight;
    public float heightScaleFactor = 1.0f;
    public int facing = 0;
    /**
     * A set, so adding the same graphic twice keeps one copy, and draw order is not defined.
     */
    public Set<T> graphics = new HashSet<>();

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    /**
     * Updates the camera facing, and the preview size.
     * This should only be called whenever the preview size or facing changes.
     */
    public void setPreviewSizeAndFacing(int width, int height, int facing) {
        synchronized (lock) {
            previewWidth = width;
            previewHeight = height;
            this.facing = facing;
        }
        // postInvalidate runs outside the lock and works from any thread, so callers need not be
        // on the UI thread.
        postInvalidate();
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics element. Add
     * instances to the overlay using {@link GraphicOverlay#addGraphic}.
     */
    public static abstract class Graphic {
        public GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas. Drawing should use the following methods to
         * convert to view coordinates for the graphics that are drawn:
         *
         * <ol>
         *   <li>{@link GraphicOverlay.Graphic#scaleWidth(float)} and {@link GraphicOverlay.Graphic#scaleHeight(float)} adjust the size of
         *       the supplied value from the preview scale to the view scale.
         *   <li>{@link GraphicOverlay.Graphic#translateX(float)} and {@link GraphicOverlay.Graphic#scaleY(float)} adjust the
         *       coordinate from the preview's coordinate system to the view coordinate system.
         * </ol>
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleWidth(float horizontal) {
            return horizontal * GraphicOverlay.widthScaleOf(overlay);
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleHeight(float vertical) {
            return vertical * GraphicOverlay.heightScaleOf(overlay);
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate system.
         */
        public float translateX(float x) {
            // Facing 1 mirrors horizontally by measuring from the right edge. Example: view width
            // 1080, scale 1.5, x 100 gives 1080 - 150 = 930.
            if (GraphicOverlay.facingOf(overlay) == 1) {
                return overlay.getWidth() - scaleWidth(x);
            } else {
                return scaleWidth(x);
            }
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate system.
         */
        public float scaleY(float y) {
            // Vertical values are only scaled, never mirrored.
            return scaleHeight(y);
        }

        /**
         * Returns the canvas height of the overlay at its last draw.
         */
        public int getViewHeight() {
            // Set in onDraw, so this is 0 until the overlay has drawn once.
            return GraphicOverlay.viewHeightOf(overlay);
        }

        /**
         * Returns the canvas width of the overlay at its last draw.
         */
        public int getViewWidth() {
            return GraphicOverlay.viewWidthOf(overlay);
        }
        /**
         * Invalidates the overlay this graphic belongs to.
         */
        public void invalidateOverlay(){
            overlay.postInvalidate();
        }
    }


    public int viewWidth;
    public static int viewWidthOf(GraphicOverlay overlay){
        return overlay.viewWidth;
    }
    public int viewHeight;
    public static int viewHeightOf(GraphicOverlay overlay){
        return overlay.viewHeight;
    }
    public static int facingOf(GraphicOverlay overlay){
        return overlay.facing;
    }

    public static float heightScaleOf(GraphicOverlay overlay) {
        return overlay.heightScaleFactor;
    }

    public static float widthScaleOf(GraphicOverlay overlay) {
        return overlay.widthScaleFactor;
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clearGraphics() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Returns a copy of the list of graphics in the view.
     */
    public List<T> getGraphics(){
        synchronized (lock) {
            // The copy lets callers iterate without holding the lock. Its order follows the set's
            // iteration order.
            return new Vector(graphics);
        }
    }

    public int filterTop = 0;
    public int filterBottom = 0;
    public int filterLeft = 0;
    public int filterRight = 0;
    /**
     * Argument order is top, bottom, left, right, not the usual left, top, right, bottom.
     */
    public void setFilterDetectorRegion(int top, int bottom, int left, int right){
        synchronized (lock) {
            filterTop = top;
            filterBottom = bottom;
            filterLeft = left;
            filterRight = right;
        }
    }

    /**
     * These getters read without the lock, so a concurrent setFilterDetectorRegion may be seen
     * only partly applied.
     */
    public int getmFilterDetectorBottomPosition() {
        return filterBottom;
    }

    public int getmFilterDetectorLeftPosition() {
        return filterLeft;
    }

    public int getmFilterDetectorRightPosition() {
        return filterRight;
    }

    public int getmFilterDetectorTopPosition() {
        return filterTop;
    }


    /**
     * Adds a graphic to the overlay.
     */
    public void addGraphic(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Skipped while the preview size is unknown, to avoid dividing by zero. The previous
            // factors stay, which start at 1.0. Example: canvas width 1080, preview width 720
            // gives 1.5.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }
            viewWidth = canvas.getWidth();
            viewHeight = canvas.getHeight();
            // Graphic.draw must not add or clear graphics. The lock is reentrant, so it would not
            // block, and the set would change mid-iteration and throw
            // ConcurrentModificationException.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
