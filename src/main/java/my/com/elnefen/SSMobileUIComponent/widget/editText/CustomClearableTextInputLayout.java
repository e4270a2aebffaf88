/*
 * Moves the collapsed floating hint of a Material text field so it lines up with the text of its
 * CustomClearableEditText. At construction, reflection fetches the superclass's private
 * collapsing-text helper, that helper's collapsed-bounds Rect and its recalculate method. After
 * each layout pass the Rect's left edge is rewritten and recalculate is invoked. The class also
 * wraps error display, text access and an editable toggle.
 */
package my.com.elnefen.SSMobileUIComponent.widget.editText;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.KeyListener;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomClearableTextInputLayout extends TextInputLayout {

    public KeyListener savedKeyListener;
    public Object collapsingHelper;
    public Rect collapsedBounds;
    public Method recalculateMethod;
    public int hintPaddingLeft = 0;

    public CustomClearableTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReflection();
    }

    /**
     * Does nothing when reflection failed. Field.get returned the helper's own Rect rather than a
     * copy, so writing its left edge moves the collapsed hint once recalculate runs. For example,
     * an edit text at left 0 with padding 16 and hintPaddingLeft 8 puts the hint at x 24.
     * Reflection errors are swallowed and leave the default placement.
     */
    public final void realignHint() {
        if (collapsingHelper == null) return;
        try {
            collapsedBounds.left = this.getCustomEditText().getLeft() + this.getCustomEditText().getPaddingLeft() + hintPaddingLeft;
            recalculateMethod.invoke(collapsingHelper);
        } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException ignored) {}
    }

    /**
     * If the lookup fails partway, all three handles are reset to null together, so realignHint
     * only needs to check collapsingHelper and never sees a helper without its Rect or method.
     */
    public final void initReflection() {
        try {
            // Initialise the CollapsableTextHelper
            Field FcollapsingTextHelper = TextInputLayout.class.getDeclaredField("collapsingTextHelper");
            FcollapsingTextHelper.setAccessible(true);
            collapsingHelper = FcollapsingTextHelper.get(this);
            // Initialise the collapsingTextHelper.collapsedBounds
            Field FcollapsedBounds = collapsingHelper.getClass().getDeclaredField("collapsedBounds");
            FcollapsedBounds.setAccessible(true);
            collapsedBounds = (Rect) FcollapsedBounds.get(collapsingHelper);
            // Initialise the CollapsableTextHelper.recalculateMethod
            recalculateMethod = collapsingHelper.getClass().getDeclaredMethod("recalculate");
        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException ignored) {
            collapsingHelper = null;
            collapsedBounds = null;
            recalculateMethod = null;
        }
    }
    public void clearError() {
        setError(null);
        setErrorEnabled(false);
    }

    /**
     * Casts the attached edit text, so the child must be a CustomClearableEditText or a
     * ClassCastException is thrown.
     */
    public CustomClearableEditText getCustomEditText() {
        return (CustomClearableEditText) super.getEditText();
    }

    public String getText() {
        return getEditText().getText().toString();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The superclass lays out first, so the edit text's left edge and padding are final before
        // the hint is moved.
        super.onLayout(changed, left, top, right, bottom);
        realignHint();
    }

    public void setCustomError(CharSequence charSequence) {
        setErrorEnabled(true);
        setError(charSequence);
    }

    public void setEditable(boolean editable) {

        getCustomEditText().setClickable(editable);
        this.setClickable(editable);
        getCustomEditText().setFocusableInTouchMode(editable);
        getCustomEditText().setFocusable(editable);
        this.setFocusable(editable);
        if (editable) {
            if (savedKeyListener != null) {
                getCustomEditText().setKeyListener(savedKeyListener);
            }
        } else {
            // The listener is saved only when it is non-null, so calling setEditable(false) twice
            // keeps the first listener instead of overwriting it with null.
            if (getCustomEditText().getKeyListener() != null) {
                savedKeyListener = getCustomEditText().getKeyListener();
            }
            getCustomEditText().setKeyListener(null);
        }
    }

    public void setHintPaddingLeft(int hintPaddingLeft) {
        this.hintPaddingLeft = hintPaddingLeft;
    }
    /**
     * Sets the selection point of the text
     */
    public void setSelection(int index) {
        getEditText().setSelection(index);
    }

    public void setText(CharSequence charSequence) { getEditText().setText(charSequence); }
}
