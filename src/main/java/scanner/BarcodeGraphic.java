package scanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.common.Barcode;

import my.com.elnefen.SSMobileUIComponent.barcodescanner.GraphicOverlay;

/**
 * Outlines one found barcode on the overlay, its box given in preview coordinates and mapped to
 * the view through the overlay's scale and mirroring.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final float STROKE_WIDTH = 4.0f;

    private final Barcode barcode;
    private final Paint rectPaint;

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
        rectPaint = new Paint();
        rectPaint.setColor(Color.WHITE);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    public void draw(Canvas canvas) {
        if (barcode.getBoundingBox() == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        // Mirroring swaps the sides, so the box is rebuilt from the smaller and larger x.
        float x0 = translateX(rect.left);
        float x1 = translateX(rect.right);
        rect.left = Math.min(x0, x1);
        rect.right = Math.max(x0, x1);
        rect.top = scaleY(rect.top);
        rect.bottom = scaleY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
    }
}
