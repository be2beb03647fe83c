package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.beardedhen.common.R;

/**
 * A text component that is able to show two content items, the main icon is always visible, and the
 * secondary is displayed in one of two states - on or off.
 */
public class FontAwesomeCompoundText extends RelativeLayout implements View.OnClickListener {

    /**
     * Used to inflate the layout's XML.
     */
    protected LayoutInflater inflater;

    /**
     * A component that doesn't change, and is always visible.
     */
    private FontAwesomeText mainIcon;

    /**
     * A component that changes when clicked if the on and off icons are specified.
     */
    private FontAwesomeText overlayIcon;

    /**
     * The icon to show when off.
     */
    private String offIconName;

    /**
     * The icon to show when on.
     */
    private String onIconName;

    /**
     * The colour of the icon to show when off.
     */
    private Integer offIconColour;

    /**
     * The colour of the icon to show when on.
     */
    private Integer onIconColour;

    /**
     * Whether the button is in an "on" state
     */
    private boolean buttonIsOn = true;

    /**
     * the colours to use in the overlay icon when changing state.
     */
    private enum OverlayColours {
        WHITE("white", Color.WHITE),
        RED("red", Color.RED),
        /**
         * A darker green than Color.GREEN: red 0, green 153, blue 0, fully opaque.
         */
        GREEN("green", Color.rgb(0, 153, 0));

        /**
         * The string value for each colour.
         */
        private String colourLabel;

        /**
         * The colour value.
         */
        private int colourValue;

        /**
         * Constructor.
         * @param colourLabel the colour name.
         * @param colourValue the colour value,
         */
        OverlayColours(final String colourLabel, final int colourValue) {
            this.colourLabel = colourLabel;
            this.colourValue = colourValue;
        }

        /**
         * Finds the colour with the given name.
         * @param colourName the name in String form.
         * @return the colour in ARGB form, defaults to black.
         */
        public static int findColour(final String colourName) {
            // Matching is exact and case-sensitive, so "Red" or any unknown name gives black.
            for (OverlayColours c : OverlayColours.values()) {
                if (c.colourLabel.equals(colourName)) {
                    return c.colourValue;
                }
            }
            return Color.BLACK;
        }
    }

    /**
     * Constructor.
     * @param context the context to use.
     */
    public FontAwesomeCompoundText(final Context context) {
        super(context);
        // With no attributes there are no on/off icons and no click toggling. Icons can only be
        // set later through setIcon.
        intialise();
    }

    /**
     * Constructor
     * @param context the context to use.
     * @param attrs the attribute set to use.
     */
    public FontAwesomeCompoundText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        intialise(attrs);
    }

    /**
     * Initialises the layout from an XML layout.
     */
    private void intialise() {
        inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as parent but not attached applies this layout's params to the
        // inflated view, which addView then adds once.
        View v = inflater.inflate(R.layout.font_awesome_compound_text, this, false);
        mainIcon = (FontAwesomeText) v.findViewById(R.id.main_icon);
        overlayIcon = (FontAwesomeText) v.findViewById(R.id.overlay_icon);
        addView(v);
    }

    /**
     * Handles attribute set properties in order to set up the icons to use.
     * @param attrs the attribute set.
     */
    private void intialise(final AttributeSet attrs) {

        intialise();

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.FontAwesomeCompoundText, 0, 0);

        try {
            if (a.hasValue(R.styleable.FontAwesomeCompoundText_fact_mainIcon)) {
                // Reading the text is guarded by hasValue, so getText never returns null here.
                String mainFa = a.getText(R.styleable.FontAwesomeCompoundText_fact_mainIcon).toString();
                mainIcon.setIcon(mainFa);

                // The main colour is applied only when a main icon is also given.
                if (a.hasValue(R.styleable.FontAwesomeCompoundText_fact_mainIconColor)) {
                    String mainIconColourString = a.getText(R.styleable.FontAwesomeCompoundText_fact_mainIconColor).toString();
                    int mainColour = OverlayColours.findColour(mainIconColourString);
                    mainIcon.setTextColor(mainColour);
                }
            }

            // The on icon is shown first, matching the initial buttonIsOn value of true.
            if (a.hasValue(R.styleable.FontAwesomeCompoundText_fact_overlayOnIcon)) {
                onIconName = a.getText(R.styleable.FontAwesomeCompoundText_fact_overlayOnIcon).toString();
                overlayIcon.setIcon(onIconName);

                if (a.hasValue(R.styleable.FontAwesomeCompoundText_fact_overlayOnIconColor)) {
                    String onColourString = a.getText(R.styleable.FontAwesomeCompoundText_fact_overlayOnIconColor).toString();
                    onIconColour = OverlayColours.findColour(onColourString);
                    overlayIcon.setTextColor(onIconColour);
                }
                overlayIcon.setIcon(onIconName);

            }

            // The off icon and its colour are only stored. They appear on the first toggle to
            // "off".
            if (a.hasValue(R.styleable.FontAwesomeCompoundText_fact_overlayOffIcon)) {
                offIconName = a.getText(R.styleable.FontAwesomeCompoundText_fact_overlayOffIcon).toString();

                if (a.hasValue(R.styleable.FontAwesomeCompoundText_fact_overlayOffIconColor)) {
                    String offColourString = a.getText(R.styleable.FontAwesomeCompoundText_fact_overlayOffIconColor).toString();
                    offIconColour = OverlayColours.findColour(offColourString);
                }
            }

        } finally {
            a.recycle();
        }

        // Clicking toggles only when both the on and off icons are non-empty. Otherwise the
        // overlay keeps the on icon.
        if (!TextUtils.isEmpty(onIconName) && !TextUtils.isEmpty(offIconName)) {
            this.setOnClickListener(this);
        }

    }

    /**
     * Sets the state (i.e. whether to be "on" or "off").
     * @param isOn true if the button is in "on" state, false otherwise.
     */
    public void setState(final boolean isOn) {
        buttonIsOn = isOn;

        overlayIcon.setIcon(buttonIsOn ? onIconName : offIconName);
        // When "off" has no colour of its own, the on colour is kept.
        overlayIcon.setTextColor(buttonIsOn ? onIconColour : offIconColour != null ? offIconColour : onIconColour);
    }

    /**
     * Toggles the button's state.
     * @param view the view that was clicked on.
     */
    @Override
    public void onClick(final View view) {
        setState(!buttonIsOn);
    }

    /**
     * Sets the icon for the main section of the button.
     * @param icon the FA icon name.
     */
    public void setIcon(final String icon) {
        mainIcon.setIcon(icon);
    }

    /**
     * Sets the color that the icons are tinted.
     * @param color the color.
     */
    public void setTextColor(final Integer color) {
        // This also recolours the overlay, overriding the on/off colours until the next setState.
        mainIcon.setTextColor(color);
        if (overlayIcon != null) {
            overlayIcon.setTextColor(color);
        }
    }
}
