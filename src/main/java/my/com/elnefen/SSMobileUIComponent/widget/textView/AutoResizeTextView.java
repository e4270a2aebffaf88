/*
 * A single-line TextView that shrinks its text size one pixel at a time until the text fits the
 * view's width, but never below a minimum. The maximum is the text size at construction, and the
 * minimum comes from DisplayUtils.dpToPx with 8. Each measure pass, width change and text change
 * reruns the fit, starting from the maximum.
 */
package my.com.elnefen.SSMobileUIComponent.widget.textView;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import util.DisplayUtils;

public final class AutoResizeTextView extends TextView {

    public float maxTextSize;
    public float minTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSizes();
    }

    public final void initSizes() {
        maxTextSize = getTextSize();
        minTextSize = DisplayUtils.dpToPx(getContext(), 8f);
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * The new bound is taken as pixels and applies from the next fit, which requestLayout triggers
     * through onMeasure.
     */
    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The text is always stored as spannable, whatever buffer type the caller asks for.
        super.setText(String.format("%s%s", text, ""), BufferType.SPANNABLE);
    }

    @Override
    public CharSequence getText() {
        return super.getText().toString().replace("", "");
    }

    // TEXT SIZE

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        autoResizeText(getText().toString(), parentWidth);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            autoResizeText(getText().toString(), w);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count ) {
        autoResizeText(text.toString(), getWidth());
    }

    /**
     * Will auto resize the text of TextView depending to its own width
     */
    public final void autoResizeText(String text, int width) {
        if (width <= 0) {
            return;
        }

        // Padding is subtracted here, but setPadding below zeroes it, so later calls subtract
        // nothing and may fit against a wider space than the first call did.
        width = width - getPaddingLeft() - getPaddingRight();

        float currentTextSize = maxTextSize;

        Paint paint = getPaint();

        // The size is reset to the maximum first, because measureText uses the paint's current
        // size, which setTextSize updates. For example, with max 40, min 16 and text that fits
        // only at 30 or below, the loop stops at 30.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
        while ((currentTextSize > minTextSize) && (paint.measureText(text) > width)) {
            currentTextSize--;
            // Once the size reaches the minimum it is clamped and the loop exits with break; the
            // setTextSize after the loop then applies that minimum.
            if (currentTextSize <= minTextSize) {
                currentTextSize = minTextSize;
                break;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
        // LINE SPACING
        setLines(1);
        setSingleLine(true);
        setPadding(0,0,0,0);
        setLineSpacing(0.0f, 1.0f);

        requestLayout();
        invalidate();
    }

}
