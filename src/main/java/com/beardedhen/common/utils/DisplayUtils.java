package com.beardedhen.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen size conversions and soft keyboard handling.
 */
public class DisplayUtils {

    /**
     * Converts density independent pixels to pixels for this screen, so 50dp at a density of 3.0
     * gives 150px. The fraction is truncated.
     */
    public static int dipToPixels(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Hides the soft keyboard shown for the window that holds the view.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the soft keyboard when the dialog's background is touched, that is a touch that no
     * child view takes. Call after setContentView.
     */
    public static void setHideKeyboardOnBackgroundTouch(Dialog dialog) {
        View content = dialog.findViewById(android.R.id.content);
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(v);
                return false;
            }
        });
    }
}
