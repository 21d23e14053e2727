/*
 * Applies one asset font to a span's text both when it is measured and when it is drawn, so line
 * widths match the drawn glyphs; the font is loaded once, when the span is made.
 */
package com.teltevan.songie.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text in a font loaded from the app's assets.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontAssetName) {
        typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
