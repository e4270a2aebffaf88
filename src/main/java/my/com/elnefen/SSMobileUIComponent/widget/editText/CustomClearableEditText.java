/*
 * Extends a Material text field with a clear icon that shows on the right only while the field is
 * focused and non-empty, plus an optional prefix the user cannot remove. The prefix is guarded in
 * two steps: an InputFilter rewrites edits at or inside the prefix and stores the expected full
 * text in fullText. The TextWatcher then resets the field to fullText when they differ, setting
 * suppressChange so the filter lets that reset through. Text and focus changes go to optional
 * callbacks, the back key clears focus, and drawnText is painted into the left padding.
 */
package my.com.elnefen.SSMobileUIComponent.widget.editText;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import com.baiduri.tap2pay.R;

/**
 * A custom Edit text control.
 * Customizations include:
 * - removing the default bottom line.
 * - display a clear button when editing
 */
public final class CustomClearableEditText extends TextInputEditText {

    public interface TextChangeCallback {
        void onAfterTextChanged(View view, Editable editable);

        void onBeforeTextChanged(View view, CharSequence sequence);

        void onTextEdited(String input);
    }

    public interface FocusChangeCallback {
        void onFocusChange(View view, boolean b);
    }

    public interface ClearCallback {
    }

    /**
     * Painted before the text area in onDraw and never part of the editable text.
     */
    public String drawnText = "";

    public boolean clearOnFocusLost;
    public Drawable clearDrawable;

    public String prefix = "";
    /**
     * Expected text written by the prefix filter and read by the text watcher; empty means nothing
     * is pending.
     */
    public String fullText = "";
    public boolean prefixActive = false;
    /**
     * One-shot flag: when true the prefix filter accepts the next change as is and clears the
     * flag.
     */
    public boolean suppressChange = false;
    public Drawable prefixBackground;
    public Rect prefixBounds = new Rect();
    /**
     * When false, a change whose last character is of a blocked type is cut off by the watcher.
     */
    public boolean allowPrefixEdit = true;
    public boolean noBackground;

    public TextChangeCallback textCallback;
    public FocusChangeCallback focusCallback;

    public CustomClearableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initListeners();
    }

    @Override
    public int getCompoundPaddingLeft() {
        // Text starts after this extra width, while onDraw uses the base padding, leaving room for
        // drawnText.
        return super.getCompoundPaddingLeft() + prefixBounds.width();
    }

    public String getTextWithoutPrefix() {
        // Removes every occurrence of the prefix, not only the leading one; e.g. prefix "6" and
        // text "6162" give "12".
        return prefix != null && !prefix.isEmpty() ? super.getText().toString().replace(prefix, "") : super.getText().toString();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn with the field's own paint at the base left padding and on the text baseline.
        canvas.drawText(drawnText, super.getCompoundPaddingLeft(), getBaseline(), getPaint());
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back release clears focus and returns false so the event still reaches the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Here we make sure the selection (cursor) can't go before the prefix.
        if (!getText().toString().isEmpty() && hasPrefix()
                && selStart < prefix.length()) {
            // Keeps the cursor after the prefix; e.g. prefix "+60" with selection 1..1 becomes
            // 3..3, and 1..5 becomes 3..5. setSelection re-enters here with a start past the
            // prefix and reaches super.
            setSelection(prefix.length(), (selEnd < prefix.length()) ? prefix.length() : selEnd);
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    private void setCustomClearableEditTextUIImpl(Drawable drawable) {
        clearDrawable = drawable;

        // setCompoundDrawables draws at the drawable's set bounds, so without these the icon would
        // have zero size.
        if (clearDrawable != null)
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
    }

    public final void refreshClearIcon() {
        // Removes only the right drawable when empty or unfocused, keeping the other three.
        if (getText().toString().equals("") || !isFocused()) {
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    null,
                    getCompoundDrawables()[3]);
        } else {
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    clearDrawable,
                    getCompoundDrawables()[3]);
        }
    }

    public final void trimText() {
        setText(getText().toString().trim());
    }

    public final void initListeners() {
        // prefixBackground is still null during construction, so this makes the background
        // transparent unless noBackground was set in XML.
        if ((prefixBackground == null) && !noBackground)
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        setPadding(getPaddingLeft(),
                getPaddingTop(),
                getPaddingRight(), getPaddingBottom());

        refreshClearIcon();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final CustomClearableEditText TTCustomClearableEditText = CustomClearableEditText.this;
                // Only releases with the clear icon showing are checked.
                if (TTCustomClearableEditText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // The icon zone is measured from the right edge; e.g. width 500, right padding 20
                // and a 48px icon clear the text for x above 432.
                if (clearDrawable != null && event.getX() > (TTCustomClearableEditText.getWidth()
                        - TTCustomClearableEditText.getPaddingRight()
                        - clearDrawable.getIntrinsicWidth())) {
                    TTCustomClearableEditText.setText("");
                    refreshClearIcon();
                }
                // Returns false so normal touch handling still places the cursor and focus.
                return false;
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (textCallback != null) {
                    textCallback.onAfterTextChanged(CustomClearableEditText.this, editable);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textCallback != null) {
                    textCallback.onBeforeTextChanged(CustomClearableEditText.this, s);
                }
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Show or hide clear button based on length and focus status.
                refreshClearIcon();

                // The blocked-character trim and the prefix reset run only when a text callback is
                // set and the text is non-empty. The watcher is removed meanwhile so its own
                // setText calls do not re-enter it.
                if (textCallback != null && !sequence.toString().equals("")) {
                    removeTextChangedListener(this);

                    // Only the last character is tested; a character outside the Basic
                    // Multilingual Plane ends in a surrogate, so it is caught. A blocked change
                    // cuts the text back to what came before the change start.
                    if (!allowPrefixEdit && isBlockedCharType(Character.getType(sequence.charAt(sequence.length() - 1)))) {
                        setTextAndMoveCursor(sequence.toString().substring(0, start));
                    } else if (hasPrefix()
                            && (fullText != null && !fullText.isEmpty())
                            && (!sequence.toString().equals(fullText))) {
                        // Set before the reset so the prefix filter accepts it unchanged; fullText
                        // is then emptied.
                        suppressChange = true;
                        setTextAndMoveCursor(fullText);
                        fullText = "";
                    } else {
                        textCallback.onTextEdited(sequence.toString());
                    }

                    addTextChangedListener(this);
                }
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // With clearOnFocusLost set, losing focus trims leading and trailing whitespace.
                if (clearOnFocusLost && !hasFocus) {
                    trimText();
                }
                if (focusCallback != null) {
                    focusCallback.onFocusChange(v, hasFocus);
                }

                // Runs last so the icon hides on focus loss and shows on focus gain when text is
                // present.
                refreshClearIcon();
            }
        });
    }

    /**
     * Check to see if the prefix is in use.
     *
     * @return True if an active prefix is in use, false otherwise.
     */
    public boolean hasPrefix() {
        return (prefixActive && (prefix != null && !prefix.isEmpty()));
    }

    public void setCustomClearableEditTextOnClearListener(ClearCallback listener) {
    }

    public void setCustomClearableEditTextOnFocusChangeListener(FocusChangeCallback listener) {
        this.focusCallback = listener;
    }

    public void setCustomClearableEditTextOnTextChangeListener(TextChangeCallback listener) {
        this.textCallback = listener;
    }

    public void setCustomClearableEditTextUI(Drawable drawable) {
        setCustomClearableEditTextUIImpl(drawable);
    }

    public void setCustomFontWithTypeFace(Typeface typeface) {
        setTypeface(typeface);
    }

    /**
     * A prefix with no trailing space and no length limit.
     */
    public void setInnerPrefix(String prefix) {
        setPrefix(prefix, false, 0);
    }

    public final boolean isBlockedCharType(int charType) {
        // Character.getType categories rejected: combining marks, surrogate halves and other
        // symbols.
        return charType == Character.NON_SPACING_MARK
                || charType == Character.ENCLOSING_MARK
                || charType == Character.COMBINING_SPACING_MARK
                || charType == Character.SURROGATE
                || charType == Character.OTHER_SYMBOL;
    }

    /**
     * Removes the current prefix and in the process moves the cursor to the end of the field.
     */
    public void clearPrefix() {
        // Deactivated first so the prefix filter passes the following setText unchanged.
        prefixActive = false;
        fullText = getTextWithoutPrefix();
        prefix = "";
        setTextAndMoveCursor(fullText);
    }

    public final void setTextAndMoveCursor(String text) {
        // setText runs the installed input filters like typed input, so callers that must not be
        // rewritten set suppressChange or clear prefixActive first.
        setText(text);
        setSelection(getText().length());
    }

    public final void readAttributes(final Context context, AttributeSet attrs) {
        // With no attrs the field defaults stay: background kept, prefix editing allowed, no trim
        // on focus loss.
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomClearableEditText);
            noBackground = typedArray.getBoolean(R.styleable.CustomClearableEditText_noBackground, false);
            allowPrefixEdit = typedArray.getBoolean(R.styleable.CustomClearableEditText_allowPrefixEdit, true);
            clearOnFocusLost = typedArray.getBoolean(R.styleable.CustomClearableEditText_clearOnFocusLost, false);

            typedArray.recycle();
        }
    }

    /**
     * Sets the clear icon and the background of the edittext.
     *
     * @param clearDrawable    The drawable used to clear the field
     * @param prefixBackground The drawable used as the background
     */
    public void setIconsAndBackground(Drawable clearDrawable, Drawable prefixBackground) {
        setIconsAndBackgroundImpl(clearDrawable, prefixBackground);
    }

    public final void setIconsAndBackgroundImpl(Drawable clearDrawable, Drawable prefixBackground) {
        this.clearDrawable = clearDrawable;
        this.prefixBackground = prefixBackground;

        // Bounds are needed for setCompoundDrawables; the new icon only appears on the next
        // refreshClearIcon.
        if (clearDrawable != null)
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());

        // A null prefixBackground removes the background.
        setBackgroundDrawable(prefixBackground);
    }

    /**
     * Set the prefix.
     * This removes any current text in the field.
     *
     * @param prefix  The prefix to use
     * @param padding If true, a single space is added at the end of the prefix and before the remaining text
     * @param length  The maximum text length, or 0 for no limit
     */
    public void setPrefix(String prefix, boolean padding, int length) {
        prefixActive = true;

        // Recreate the prefix and fulltext values.
        prefix = (padding) ? prefix + " " : prefix;
        this.prefix = prefix;
        // fullText starts as the prefix, matching the text set just below.
        fullText = prefix;

        // Existing filters are removed first so an old prefix filter or length limit does not
        // rewrite the new prefix as it is set.
        setFilters(new InputFilter[0]);
        setTextAndMoveCursor(prefix);

        InputFilter prefixFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // If it's a change we originated, bypass filtering.
                if (suppressChange) {
                    // Cleared here and fullText emptied below, so only one change passes.
                    suppressChange = false;
                } else if (hasPrefix()) {
                    if (dstart == 0) {
                        // The user is trying to insert text at the beginning of the field, before the prefix.
                        // The prefix is kept in front of the inserted text.
                        if (source.toString().isEmpty()) {
                            // If source is empty it's a delete. By definition the user can't
                            // insert text before the prefix.
                            fullText = CustomClearableEditText.this.prefix;
                        } else {
                            fullText = CustomClearableEditText.this.prefix + source;
                        }
                        // The returned text replaces the edited range, keeping the prefix in front
                        // of whatever was typed at position 0.
                        return fullText;
                    } else if (dstart < CustomClearableEditText.this.prefix.length()) {
                        // The user changed text within the prefix.
                        fullText = dest.toString().substring(0, dstart) + CustomClearableEditText.this.prefix.substring(dstart) + source + dest.toString().substring(dend);
                        return CustomClearableEditText.this.prefix.substring(dstart) + source;
                    }
                }

                // In all other cases, it's not possible to have to reconstruct the field.
                fullText = "";
                // Edits past the prefix are accepted as typed and leave nothing for the watcher to
                // reset.
                return null;
            }
        };

        List<InputFilter> list = new ArrayList<>();
        list.add(prefixFilter);
        // The length limit runs after the prefix filter and counts the prefix, e.g. prefix "+60 "
        // with length 12 leaves 8 characters for input.
        if (length > 0) {
            InputFilter maxLengthFilter = new InputFilter.LengthFilter(length);
            list.add(maxLengthFilter);
        }
        InputFilter[] filters = new InputFilter[list.size()];
        filters = list.toArray(filters);

        setFilters(filters);
    }
}
