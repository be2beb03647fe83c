package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.beardedhen.common.R;
import com.beardedhen.common.utils.FontAwesomeManager;

/**
 * A text view that shows one FontAwesome icon, given by name in the fat_icon attribute or through
 * setIcon.
 */
public class FontAwesomeText extends TextView {

    public FontAwesomeText(final Context context) {
        super(context);
        initialise(context, null);
    }

    public FontAwesomeText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialise(context, attrs);
    }

    public FontAwesomeText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialise(context, attrs);
    }

    private void initialise(final Context context, final AttributeSet attrs) {
        this.setTypeface(FontAwesomeManager.getFontTypeFace(context));
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FontAwesomeText);
            try {
                String icon = array.getString(R.styleable.FontAwesomeText_fat_icon);
                if (icon != null) {
                    setIcon(icon);
                }
            } finally {
                array.recycle();
            }
        }
    }

    /**
     * Shows the icon with the given FA name. A null name clears the text; an unknown one shows
     * "fa-question".
     * @param icon key to the FA icon map.
     */
    public void setIcon(final String icon) {
        this.setText(FontAwesomeManager.getIconText(icon));
    }
}
