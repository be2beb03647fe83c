/*
 * A Drawable that paints one FontAwesome glyph, looked up by key, centred in a square whose side
 * is set by the size methods. The size, colour and alpha methods return the drawable so calls can
 * be chained, and each invalidates it so it redraws. The alpha given to setAlpha is kept as the
 * base and halved whenever the state set lacks the enabled state.
 */
package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.beardedhen.common.utils.FontAwesomeManager;

public class FontAwesomeDrawable extends Drawable {

    public static final int ANDROID_ACTIONBAR_ICON_SIZE_DP = 24;

    private final Context context;

    private final String icon;

    private TextPaint iconPainter;

    /**
     * Stays -1 until a size method runs, so the intrinsic width and height report no fixed size
     * and the bounds come from whoever hosts the drawable.
     */
    private int size = -1;

    /**
     * Base alpha that setState restores when enabled and halves when disabled.
     */
    private int iconAlpha = 255;

    public FontAwesomeDrawable(final Context context, final String font_awesome_key) {
        super();
        this.context = context;

        iconPainter = new TextPaint();
        iconPainter.setTypeface(FontAwesomeManager.getFontTypeFace(context));

        String result = FontAwesomeManager.getFAString(font_awesome_key);
        // An unknown key becomes the empty string, which makes draw paint nothing.
        if (result == null) {
            result = "";
        }
        icon = result;
        iconPainter.setStyle(Paint.Style.STROKE);
        iconPainter.setTextAlign(Paint.Align.CENTER);
        iconPainter.setUnderlineText(false);
        iconPainter.setColor(Color.BLACK);
        iconPainter.setAntiAlias(true);
    }

    public FontAwesomeDrawable actionBarSize() {
        return sizeDp(ANDROID_ACTIONBAR_ICON_SIZE_DP);
    }

    public FontAwesomeDrawable sizeRes(final int dimenResId) {
        return sizePx(context.getResources().getDimensionPixelSize(dimenResId));
    }

    public FontAwesomeDrawable sizeDp(final int dp) {
        return sizePx(convertDpToPx(dp));
    }

    private int convertDpToPx(final float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                .getResources().getDisplayMetrics());
    }

    public FontAwesomeDrawable sizePx(final int px) {
        size = px;
        // The bounds become a px by px square, and draw derives the text size from their height.
        setBounds(0, 0, px, px);
        invalidateSelf();

        return this;
    }

    public FontAwesomeDrawable color(final int colorInt) {
        iconPainter.setColor(colorInt);
        invalidateSelf();

        return this;
    }

    public FontAwesomeDrawable colorRes(final int colorResId) {
        iconPainter.setColor(context.getResources().getColor(colorResId));
        invalidateSelf();

        return this;
    }

    public FontAwesomeDrawable alpha(final int alpha) {
        this.setAlpha(alpha);
        invalidateSelf();

        return this;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public void draw(final Canvas canvas) {
        if (!TextUtils.isEmpty(icon)) {

            // The glyph is scaled to the bounds height, so bounds set by a host also resize it.
            iconPainter.setTextSize(getBounds().height());

            Rect bounds = new Rect();

            // Measures only the first character; the empty check above guarantees there is one.
            iconPainter.getTextBounds(icon, 0, 1, bounds);

            // drawText takes a baseline, so this centres the glyph vertically: with bounds height
            // 48, glyph height 40 and bottom 4, the baseline is 4 + 40 - 4 = 40.
            float yoffset = ((getBounds().height() - bounds.height()) / 2.0F) + bounds.height()
                    - bounds.bottom;
            // Half the width is the centre because the paint aligns text to the centre.
            canvas.drawText(icon, getBounds().width() / 2.0F, yoffset, iconPainter);
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean setState(final int[] stateSet) {
        int oldAlpha = iconPainter.getAlpha();
        // Integer division halves the base alpha, so 255 becomes 127 when disabled.
        int newAlpha = isEnabled(stateSet) ? iconAlpha : (iconAlpha / 2);
        iconPainter.setAlpha(newAlpha);
        // True only when the alpha changed, which tells the caller a redraw is needed.
        return oldAlpha != newAlpha;
    }

    private boolean isEnabled(final int[] stateSet) {
        int length = stateSet.length;
        for (int x = 0; x < length; x++) {
            if (stateSet[x] == android.R.attr.state_enabled) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setAlpha(final int alpha) {
        iconAlpha = alpha;
        iconPainter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        iconPainter.setColorFilter(cf);
    }

    @Override
    public void clearColorFilter() {
        iconPainter.setColorFilter(null);
    }

    @Override
    public int getOpacity() {
        // The glyph leaves the rest of its bounds transparent
        return PixelFormat.TRANSLUCENT;
    }

    public void setStyle(final Paint.Style style) {
        iconPainter.setStyle(style);
    }

}
