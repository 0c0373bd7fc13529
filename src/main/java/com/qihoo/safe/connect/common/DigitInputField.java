/*
 * Paints an EditText's text itself as a fixed row of equal-width slots, one per character up to
 * maxLength. Empty slots are filled with a placeholder, and each slot can optionally be
 * underlined. Slot size comes from getDigitsBound, which onMeasure uses for the view width and
 * drawContent uses for centring. The cursor, long press, the selection menu and suggestions are
 * turned off, and every selection change is forced to the end of the text, so editing happens only
 * at the end.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.UiUtils;

public class DigitInputField extends android.support.v7.widget.AppCompatEditText {
    private String placeHolder;
    private int maxLength = 20;
    private int spacing = 0;
    private final String separator = "-";
    private float underlineWidth = 1f;
    private boolean hasUnderline = false;
    private int underlineColor = Color.BLACK;
    private float underlineLength = 0;

    private TextPaint textPaint;
    private Rect textBounds = new Rect();

    public DigitInputField(Context context) {
        this(context, null);
    }

    public DigitInputField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitInputField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The paint copies the text colour, size and typeface once, here. Later changes to the
        // EditText's own text style do not reach drawContent.
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
        textPaint.setTypeface(getTypeface());

        setLongClickable(false);
        setCursorVisible(false);
        setTextIsSelectable(false);
        // Returning false from onCreateActionMode keeps the copy/paste bar from appearing.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
            }
        });

        // Attributes are read by styleable index: 0 is underline on/off, 1 stroke width, 2
        // underline length, 3 colour and 4 placeholder. Without a placeholder attribute,
        // placeHolder stays null until setPlaceHolder is called, and getDigitsBound throws a
        // NullPointerException when measuring or drawing before then.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.DigitInputFieldSettings, 0, 0);
        try {
            underlineLength = array.getDimension(2,
                    underlineLength);
            hasUnderline = array.getBoolean(0, false);
            underlineColor = array.getColor(3, Color.BLACK);
            underlineWidth = array.getDimension(1, 1);
            placeHolder = array.getString(4);
        } finally {
            array.recycle();
        }
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        requestLayout();
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        requestLayout();
    }

    public int getSpacing() {
        return spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the EditText never paints its own text. Translating by
        // the scroll offset cancels the offset the framework applies, which keeps the slots fixed
        // in the view.
        int translateX = getScrollX();
        int translateY = getScrollY();
        if ((translateX | translateY) == 0) {
            drawContent(canvas);
        } else {
            canvas.translate(translateX, translateY);
            drawContent(canvas);
            canvas.translate(-translateX, -translateY);
        }
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        requestLayout();
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    /**
     * Left and top stay 0, so the rect's width and height equal the widest and tallest glyph boxes
     * seen so far.
     */
    private void expandBounds(Rect bounds, String text, int start, int end) {
        textPaint.getTextBounds(text, start, end, textBounds);
        bounds.right = Math.max(bounds.right, textBounds.width());
        bounds.bottom = Math.max(bounds.bottom, textBounds.height());
    }

    private Rect digitsBound = new Rect();

    /**
     * The slot is the largest box over the ten digits and the whole placeholder string.
     * digitsBound is never reset, so the slot can only grow.
     */
    private Rect getDigitsBound() {
        String digits = "0123456789";
        for (int i = 0; i < digits.length(); i++) {
            expandBounds(digitsBound, digits, i, i + 1);
        }
        String placeholder = getPlaceHolder();
        expandBounds(digitsBound, placeholder, 0, placeholder.length());
        return digitsBound;
    }

    /**
     * Adds one placeholder copy per empty slot or cuts the text at maxLength. Example: maxLength 6
     * with placeholder "_" turns "123" into "123___" and "12345678" into "123456".
     */
    private String getContent() {
        String content = getText().toString();
        int textLength = content.length();
        int length = getMaxLength();
        if (textLength < getMaxLength()) {
            StringBuilder builder = new StringBuilder(content);
            for (int i = 0; i < length - textLength; i++) {
                builder.append(getPlaceHolder());
            }
            return builder.toString();
        } else if (textLength == length) {
            return content;
        } else {
            return content.substring(0, length);
        }
    }

    /**
     * Centres an underline that is longer than a slot by starting it half the surplus earlier.
     * Example: an underline of 40 px on a slot of 30 px gives 5. A length of 0, or one shorter
     * than the slot, gives 0.
     */
    private float getPaddingForUnderline() {
        Rect bound = getDigitsBound();
        if (underlineLength <= 0 || underlineLength < bound.width()) {
            return 0;
        }
        return (underlineLength - bound.width()) / 2;
    }

    private void drawContent(Canvas canvas) {
        String content = getContent();
        Rect bound = getDigitsBound();
        int length = content.length();
        int actualWidth = bound.width() * length + getSpacing() * (length - 1);
        int left = 0;

        canvas.save();
        canvas.translate((getWidth() - actualWidth) / 2, (getHeight() - bound.height()) / 2);

        Paint linePaint = new Paint();
        linePaint.setColor(underlineColor);
        linePaint.setStrokeWidth(underlineWidth);
        float paddingForUnderline = getPaddingForUnderline();
        float paddingBetweenUnderline = UiUtils.dpToPx(getContext(), 5);
        for (int i = 0; i < length; i++) {
            textPaint.getTextBounds(content, i, i + 1, textBounds);

            // Subtracting textBounds.left removes the glyph's side bearing, and -textBounds.top
            // moves the baseline so the glyph's top sits centred in the slot height. Example: a
            // slot 30 wide with a glyph 20 wide and left 2, at slot start 0, gives x 3, so the
            // glyph spans 5 to 25.
            int fixX = (bound.width() - textBounds.width()) / 2 + (left - textBounds.left);
            int fixY = (bound.height() - textBounds.height()) / 2 + -textBounds.top;
            canvas.drawText(content, i, i + 1, fixX, fixY, textPaint);
            // The line sits 5 dp below the slot's bottom.
            if (hasUnderline) {
                canvas.drawLine(left - paddingForUnderline,
                        bound.height() + paddingBetweenUnderline,
                        left + underlineLength - paddingForUnderline,
                        bound.height() + paddingBetweenUnderline,
                        linePaint);
            }
            left = left + bound.width() + getSpacing();
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from maxLength, not from the current text, so the size stays fixed while
        // typing; the height from the EditText's own measurement is kept. Example: slot 30,
        // maxLength 4, spacing 10, side paddings of 8 and underline padding 5 give 120 + 30 + 16 +
        // 10 = 176.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Rect bound = getDigitsBound();
        int length = getMaxLength();
        int w = bound.width() * length + (length - 1) * getSpacing() + getPaddingRight()
                + getPaddingLeft() + ((int) getPaddingForUnderline()) * 2;

        int h = getMeasuredHeight();

        setMeasuredDimension(w, h);
    }

    /**
     * Any requested range collapses to a cursor at the end of the text.
     */
    @Override
    public void setSelection(int start, int stop) {
        super.setSelection(length(), length());
    }

    @Override
    public void setSelection(int index) {
        super.setSelection(length());
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * Selection moves from touches or keys are also snapped back to the end.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.setSelection(length());
    }

}
