package com.beardedhen.common.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.beardedhen.common.log.Logger;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gives the FontAwesome typeface and the text of an icon by its name (e.g. "fa-question"). The
 * font is read from the assets, the name-to-code-point table from font_awesome_icons.properties
 * beside this class; both are loaded once.
 */
public class FontAwesomeManager {

    private static final String FONT_ASSET = "fonts/fontawesome-webfont.ttf";
    private static final String ICONS_RESOURCE = "font_awesome_icons.properties";

    private static Typeface typeface;
    private static Properties icons;

    public static synchronized Typeface getFontTypeFace(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
        }
        return typeface;
    }

    /**
     * @param key the icon name, e.g. "fa-question"
     * @return the icon's character, or null for an unknown name
     */
    public static String getFAString(String key) {
        String codePoint = (key != null) ? getIcons().getProperty(key) : null;
        if (codePoint == null) {
            return null;
        }
        return new String(Character.toChars(Integer.parseInt(codePoint, 16)));
    }

    /**
     * @param icon the icon name, e.g. "fa-print"
     * @return the text that shows it: empty for a null name, the "fa-question" glyph for an
     * unknown one
     */
    public static String getIconText(String icon) {
        String iconString = "";
        if (icon != null) {
            iconString = getFAString(icon);
            if (iconString == null) {
                iconString = getFAString("fa-question");
            }
        }
        return iconString;
    }

    private static synchronized Properties getIcons() {
        if (icons == null) {
            icons = new Properties();
            InputStream is = FontAwesomeManager.class.getResourceAsStream(ICONS_RESOURCE);
            try {
                icons.load(is);
            } catch (Exception e) {
                Log.e(Logger.TAG, "Failed to read the FontAwesome icon names", e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.e(Logger.TAG, "Failed to close the FontAwesome icon names", e);
                }
            }
        }
        return icons;
    }
}
