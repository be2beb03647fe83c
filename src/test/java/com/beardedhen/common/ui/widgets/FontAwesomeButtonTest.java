/*
 * Checks that setButtonIcons gives the left and right compound drawables square bounds whose side
 * is the button's text size.
 */
package com.beardedhen.common.ui.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontAwesomeButtonTest {

    @Test
    public void setButtonIconsSizesBothIconsToTheTextSize() {
        FontAwesomeButton button = new FontAwesomeButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        button.setButtonIcons("fa-print", "fa-check");

        // The cast truncates the float text size, so a size of 14.7 would require bounds of 14.
        int size = (int) button.getTextSize();
        Drawable[] drawables = button.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right and bottom in that order, so indexes 0 and
        // 2 are the two icons that were set.
        for (Drawable drawable : new Drawable[] {drawables[0], drawables[2]}) {
            assertEquals(size, drawable.getBounds().width());
            assertEquals(size, drawable.getBounds().height());
        }
    }
}
