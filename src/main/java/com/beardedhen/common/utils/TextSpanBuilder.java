/*
 * Collects styled and plain pieces of text into one CharSequence. Each add call appends its piece
 * to the buffer through TextUtils.concat, and getBuffer returns the text built so far. Resource
 * IDs are looked up through the stored context.
 */
package com.beardedhen.common.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

public class TextSpanBuilder {

    private Context context;

    /**
     * Starts empty, so the first concat yields just the added piece.
     */
    private CharSequence buffer = "";

    public TextSpanBuilder(Context context) {
        this.context = context;
    }

    public void addSpan(String text, int spanStyle) {
        SpannableString newSpan = new SpannableString(text);
        // spanStyle is a text appearance style resource, applied from index 0 to the piece's
        // length so that it covers the whole piece.
        newSpan.setSpan(new TextAppearanceSpan(context, spanStyle), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.buffer = TextUtils.concat(this.buffer, newSpan);
    }

    public void addSpan(int textResId, int spanStyle) {
        String text = context.getString(textResId);
        addSpan(text, spanStyle);
    }

    public void addText(String text) {
        this.buffer = TextUtils.concat(this.buffer, text);
    }

    public void addText(int textResId) {
        this.buffer = TextUtils.concat(this.buffer, context.getString(textResId));
    }

    public CharSequence getBuffer() {
        return this.buffer;
    }
}
