// Stand-in for the rounded-corners background span library, which no registry here serves: each
// text part is drawn on a rounded background of its colour, with the given padding.
package com.github.iojjj.rcbs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

public class RoundedCornersBackgroundSpan extends ReplacementSpan {

    private final int mColor;
    private final int mPaddingWidth;
    private final int mPaddingHeight;
    private final float mRadius;

    private RoundedCornersBackgroundSpan(int color, int paddingWidth, int paddingHeight, float radius) {
        mColor = color;
        mPaddingWidth = paddingWidth;
        mPaddingHeight = paddingHeight;
        mRadius = radius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end)) + 2 * mPaddingWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int textColor = paint.getColor();
        RectF background = new RectF(x, y + paint.ascent() - mPaddingHeight,
                x + paint.measureText(text, start, end) + 2 * mPaddingWidth, y + paint.descent() + mPaddingHeight);
        paint.setColor(mColor);
        canvas.drawRoundRect(background, mRadius, mRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + mPaddingWidth, y, paint);
    }

    public static class Builder {
        private final SpannableStringBuilder mText = new SpannableStringBuilder();
        private final float mRadius;
        private int mPaddingWidth;
        private int mPaddingHeight;

        public Builder(Context context) {
            mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        }

        public Builder setTextPaddingWidth(int paddingWidth) {
            mPaddingWidth = paddingWidth;
            return this;
        }

        public Builder setTextPaddingHeight(int paddingHeight) {
            mPaddingHeight = paddingHeight;
            return this;
        }

        public Builder addTextPart(CharSequence text, int backgroundColor) {
            int start = mText.length();
            mText.append(text);
            mText.setSpan(new RoundedCornersBackgroundSpan(backgroundColor, mPaddingWidth, mPaddingHeight, mRadius),
                    start, mText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }

        public Spannable build() {
            return mText;
        }
    }
}
