package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.beardedhen.common.R;
import com.beardedhen.common.utils.FontAwesomeManager;

/**
 * A custom button with the ability to use the FontAwesome icon font.
 */
public class FontAwesomeButton extends Button {

    /**
     * Constructor.
     * @param context the context to use.
     * @param attrs the attribute set.
     * @param defStyle the style.
     */
    public FontAwesomeButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialise(context, attrs, defStyle);
    }

    /**
     * Constructor.
     * @param context the context to use.
     * @param attrs the attribute set.
     */
    public FontAwesomeButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialise(context, attrs);
    }

    /**
     * Initialises the button.
     * @param context the context to use.
     * @param attrs the attribute set.
     * @param defStyle the style.
     */
    private void initialise(final Context context, final AttributeSet attrs, final int defStyle) {
        // Both constructors end in the same two-argument setup.
        initialise(context, attrs);
    }

    /**
     * Initialises the button.
     * @param context the context to use.
     * @param attrs the attribute set.
     */
    private void initialise(final Context context, final AttributeSet attrs) {
        // The FontAwesome typeface must be set for text from setIcon to show as glyphs rather than
        // ordinary characters.
        this.setTypeface(FontAwesomeManager.getFontTypeFace(context));
        TypedArray array = null;
        try {
            array = getContext().obtainStyledAttributes(attrs, R.styleable.FontAwesomeButton);

            FontAwesomeDrawable leftDrawable = null;
            FontAwesomeDrawable rightDrawable = null;

            String iconLeft = array.getString(R.styleable.FontAwesomeButton_leftIcon);
            String iconRight = array.getString(R.styleable.FontAwesomeButton_rightIcon);

            if (!TextUtils.isEmpty(iconLeft)) {
                // The icon is sized to the text size in pixels, so 42px text gives 42x42 bounds.
                // The bounds must be set because setCompoundDrawables uses each drawable's own
                // bounds.
                leftDrawable = new FontAwesomeDrawable(getContext(), iconLeft).sizePx(
                        (int) this.getTextSize());
            }

            if (!TextUtils.isEmpty(iconRight)) {
                rightDrawable = new FontAwesomeDrawable(getContext(), iconRight).sizePx(
                        (int) this.getTextSize());
            }
            // A null side shows no drawable, so an empty attribute leaves that side blank.
            this.setCompoundDrawables(leftDrawable, null, rightDrawable, null);

        } finally {
            // Returns the TypedArray to the shared pool, so it must not be read after this.
            array.recycle();
        }
    }

    /**
     * Sets the icons for the left and right side of the button.
     * @param leftDrawable a FA string key for the left icon.
     * @param rightDrawable a FA string key for the right icon.
     */
    public void setButtonIcons(final String leftDrawable, final String rightDrawable) {
        this.setCompoundDrawables(new FontAwesomeDrawable(getContext(), leftDrawable).sizePx(
                (int) this.getTextSize()), null, new FontAwesomeDrawable(getContext(),
                rightDrawable).sizePx((int) this.getTextSize()), null);
    }

    /**
     * Sets the text of this button to a FA icon value.
     * @param icon key to the FA icon map.
     */
    public void setIcon(final String icon) {
        // A null icon clears the text; an unknown key shows the "fa-question" glyph instead.
        this.setText(FontAwesomeManager.getIconText(icon));
    }
}
