/*
 * Draws one string centred inside the drawable's bounds, and supports tinting through a tint list
 * and mode. setText and setTextSize both measure the string again into textBounds. setTextSize
 * also makes the bounds a square of the text size, which the intrinsic size then reports, and draw
 * uses these measurements to centre the text. Tint and state changes rebuild a PorterDuff filter,
 * which draw applies only while no filter has been set through setColorFilter.
 */
package com.qihoo.safe.connect.common.text;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class TextIconDrawable extends Drawable {
    private final Paint paint;
    private String text;
    private Rect textBounds;
    private TextPaint textPaint;

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;
    private PorterDuffColorFilter colorFilter;

    public TextIconDrawable() {
        super();
        paint = new Paint();
        text = "";
        textBounds = new Rect();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        tintMode = PorterDuff.Mode.SRC_IN;
    }

    @Override
    public void draw(@android.support.annotation.NonNull Canvas canvas) {
        // An empty string draws nothing; text starts as "" until setText is called.
        if (text.isEmpty()) {
            return;
        }

        Paint drawPaint = textPaint;
        boolean dirty = false;
        // The tint filter goes on the shared paint only for this call, and only when no explicit
        // filter is set, so a filter from setColorFilter takes precedence over the tint.
        if (colorFilter != null && drawPaint.getColorFilter() == null) {
            drawPaint.setColorFilter(colorFilter);
            dirty = true;
        }

        Rect bounds = getBounds();
        int saveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        // Shifts the origin so the measured glyph box is centred. With 48px bounds and text bounds
        // of left 2, top -40, width 40 and height 36, the offsets are -2 + 4 = 2 and 40 + 6 = 46,
        // the latter being the baseline.
        canvas.translate(-textBounds.left + (getIntrinsicWidth() - textBounds.width()) / 2,
                -textBounds.top + (getIntrinsicHeight() - textBounds.height()) / 2);
        canvas.drawText(text, 0, 0, drawPaint);
        canvas.restoreToCount(saveCount);

        // Removing the temporary tint afterwards keeps the paint's own filter slot empty, so a
        // later setTintList(null) stops tinting and the explicit-filter check above still works.
        if (dirty) {
            drawPaint.setColorFilter(null);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(@android.support.annotation.Nullable ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public void setTintList(@android.support.annotation.Nullable ColorStateList tint) {
        tintList = tint;
        colorFilter = createTintFilter(tintList, tintMode);
        invalidateSelf();
    }

    @Override
    public void setTintMode(@android.support.annotation.Nullable android.graphics.PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        colorFilter = createTintFilter(tintList, tintMode);
        invalidateSelf();
    }

    /**
     * Resolves the tint list against the current drawable state, using colour 0 when no state
     * matches. No filter is produced when either the tint or the mode is null.
     */
    private PorterDuffColorFilter createTintFilter(ColorStateList tint, PorterDuff.Mode tintMode) {
        if (tint != null && tintMode != null) {
            int color = tint.getColorForState(getState(), 0);
            return new PorterDuffColorFilter(color, tintMode);
        } else {
            return null;
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returning true tells the framework the appearance changed; without a tint nothing here
        // depends on state.
        if (tintList != null && tintMode != null) {
            this.colorFilter = createTintFilter(tintList, tintMode);
            return true;
        }
        return false;
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic size mirrors the current bounds, so it is 0 until bounds are set, which
        // setTextSize does.
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        super.getIntrinsicWidth();
        return getBounds().height();
    }

    public TextIconDrawable setText(Typeface typeface, String text) {
        this.text = text;
        textPaint.setTypeface(typeface);
        updateTextBounds();
        return this;
    }

    /**
     * Replaces any earlier setBounds with a pixel-by-pixel square at the origin, which then
     * becomes both the intrinsic size and the area the text is centred in.
     */
    public TextIconDrawable setTextSize(int pixel) {
        textPaint.setTextSize(pixel);
        updateTextBounds();
        setBounds(0, 0, pixel, pixel);
        return this;
    }

    public Paint getPaint() {
        return textPaint;
    }

    private void updateTextBounds() {
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    public static TextIconDrawable create(Typeface typeface, final String text, int pixel, int color) {
        // setText measures with the paint's default text size and setTextSize measures again at
        // the requested size. The colour is set last, and because Paint.setColor also sets alpha,
        // it replaces any earlier setAlpha.
        TextIconDrawable icon = new TextIconDrawable().setText(typeface, text).setTextSize(pixel);
        icon.getPaint().setColor(color);
        return icon;
    }
}
