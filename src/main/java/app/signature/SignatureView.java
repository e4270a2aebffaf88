/*
 * Collects finger strokes into a Path drawn in black, and turns a captured view into an encoded
 * half-size image. handleTouch follows one pointer from down to up, appending each sample and
 * batched history point to the path. It then invalidates only the area the new segment covers,
 * padded by half the stroke width. captureView renders a view into signatureBitmap, which
 * getSignatureString scales and encodes, so captureView must come first; resetSignature and
 * initPaint leave the bitmap null.
 */
package app.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import util.DisplayUtils;

public final class SignatureView extends View {

    /**
     * Last point added to the path; the next move's dirty rectangle starts from the segment
     * between it and the new point.
     */
    public float lastX;
    public float lastY;
    public float strokeWidth = 0.0f;
    /**
     * Evaluates to 0 here because strokeWidth is still 0; initPaint sets both from 3.5 dp.
     */
    public float halfStrokeWidth = strokeWidth / 2;
    public Paint paint = new Paint();
    public Path path = new Path();
    /**
     * Filled only by drawViewToBitmap; onDraw never draws it.
     */
    public Bitmap signatureBitmap = null;
    public final RectF dirtyRect = new RectF();
    /**
     * Id of the pointer whose stroke is being drawn, or -1 when no stroke is tracked.
     */
    public int activePointerId = -1;
    /**
     * Notified at the start of each touch event, including events that are then ignored.
     */
    public SignatureListener delegate = null;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void setDelegate(SignatureListener listener) {
        this.delegate = listener;
    }

    public final void clear() {
        resetSignature();
    }

    public final void resetSignature() {
        // Leaves activePointerId and dirtyRect as they are; the next down event starts a new
        // subpath anyway.
        path.reset();
        signatureBitmap = null;
        invalidate();
    }

    /**
     * Grows dirtyRect to include a point. Each axis moves at most one edge per call, and a point
     * already inside changes nothing.
     */
    public final void expandDirtyRect(float ptX, float ptY) {

        if (ptX < dirtyRect.left) {
            dirtyRect.left = ptX;
        } else if (ptX > dirtyRect.right) {
            dirtyRect.right = ptX;
        }

        if (ptY < dirtyRect.top) {
            dirtyRect.top = ptY;
        } else if (ptY > dirtyRect.bottom) {
            dirtyRect.bottom = ptY;
        }
    }

    /**
     * Returns true for consumed events so the view keeps receiving the gesture; false lets the
     * event through.
     */
    public final boolean handleTouch(MotionEvent event) {
        if (delegate != null) {
            delegate.onSignatureTouched();
        }
        // Masking drops the pointer index bits so multi-touch variants match the plain action
        // constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                float ptX = event.getX();
                float ptY = event.getY();
                path.moveTo(ptX, ptY);
                lastX = ptX;
                lastY = ptY;
                // Tracks the first pointer by id, not index, because indexes can shift as other
                // fingers go down or up.
                activePointerId = event.getPointerId(0);
                // Returns before the final invalidate, since moveTo alone draws nothing.
                return true;
            }

            case MotionEvent.ACTION_MOVE: {

                // Moves after the tracked pointer lifted are ignored until the next down.
                if (activePointerId == -1) {
                    return false;
                }

                final int traceHistSize;

                int actIndex = event.findPointerIndex(activePointerId);
                final float ptX = event.getX(actIndex);
                final float ptY = event.getY(actIndex);

                // Resets the rectangle to the segment from the last point to the current one, so
                // only new ink is redrawn.
                updateDirtyRect(ptX, ptY);

                // History holds samples batched since the previous event; adding them keeps fast
                // strokes smooth instead of joining sparse points.
                traceHistSize = event.getHistorySize();
                for (int ptr = 0; ptr < traceHistSize; ptr++) {

                    final float histX = event.getHistoricalX(ptr);
                    final float histY = event.getHistoricalY(ptr);

                    expandDirtyRect(histX, histY);
                    path.lineTo(histX, histY);
                }
                path.lineTo(ptX, ptY);
                lastX = ptX;
                lastY = ptY;
                break;
            }

            case MotionEvent.ACTION_UP: {

                if (activePointerId != -1) {

                    int actIndex = event.findPointerIndex(activePointerId);
                    final float ptX = event.getX(actIndex);
                    final float ptY = event.getY(actIndex);

                    // A 2 px horizontal stub at the lift point leaves a visible dot for a tap that
                    // never moved.
                    path.lineTo(ptX + 1, ptY);
                    path.lineTo(ptX - 1, ptY);
                    // Invalidates the whole view, since dirtyRect still describes the previous
                    // move.
                    invalidate();
                    lastX = ptX;
                    lastY = ptY;
                }
                activePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                // Extracts the index of the lifted pointer from the action bits.
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                // Another finger lifting doesn't end the tracked stroke.
                if (pointerId != activePointerId) {
                    return false;
                }

                activePointerId = -1;
                break;
            }

            default:
                return false;
        }

        // Padding by half the stroke width covers ink drawn outside the path line. If dpToPx gives
        // 7 px, a left edge at 10.0 becomes (int) 6.5 = 6.
        invalidate(
                (int) (dirtyRect.left - halfStrokeWidth),
                (int) (dirtyRect.top - halfStrokeWidth),
                (int) (dirtyRect.right + halfStrokeWidth),
                (int) (dirtyRect.bottom + halfStrokeWidth));
        return true;
    }

    public final void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The width is given in density-independent units and converted to pixels, so strokes keep
        // a similar size across screens.
        strokeWidth = DisplayUtils.dpToPx(getContext(), 3.5f);
        halfStrokeWidth = strokeWidth / 2;
        paint.setStrokeWidth(strokeWidth);
        signatureBitmap = null;
    }

    public final void updateDirtyRect(float ptX, float ptY) {
        dirtyRect.left = Math.min(lastX, ptX);
        dirtyRect.right = Math.max(lastX, ptX);
        dirtyRect.top = Math.min(lastY, ptY);
        dirtyRect.bottom = Math.max(lastY, ptY);
    }

    // Public method to capture the view provided.
    public final void captureView(View view) {
        drawViewToBitmap(view);
    }


    // Public method to return the image as a string.
    public final String getSignatureString() {
        String signatureImageString = getSignatureImageString();
        return signatureImageString;
    }

    // Draw the given view to a bitmap.
    public final void drawViewToBitmap(View view) {
        // The view must be laid out, because a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        signatureBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(signatureBitmap);
        view.draw(canvas);
    }

    private String getSignatureImageString() {
        Matrix matrix = new Matrix();
        // Halving both axes turns a 600 x 400 capture into 300 x 200 before encoding; filtering is
        // on for smoother scaling.
        matrix.postScale(0.5f, 0.5f);

        Bitmap resizedBitmap = Bitmap.createBitmap(signatureBitmap, 0, 0, signatureBitmap.getWidth(), signatureBitmap.getHeight(), matrix, true);
        return DisplayUtils.encodeBitmap(resizedBitmap);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only the path is drawn; the captured bitmap is not shown.
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling goes through handleTouch, whose return value decides whether the
        // gesture keeps coming to this view.
        return handleTouch(event);
    }
}
