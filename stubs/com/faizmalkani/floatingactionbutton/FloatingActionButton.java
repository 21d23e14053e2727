// Stand-in for the floating action button library, which no registry here serves: a round button
// in setColor's colour with setDrawable's icon; hide(true) slides it out of sight below its parent
// and hide(false) brings it back.
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FloatingActionButton extends View {

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.GRAY;
    private Drawable mDrawable;
    private boolean mHidden;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        invalidate();
    }

    public void hide(boolean hide) {
        if (mHidden != hide) {
            mHidden = hide;
            View parent = (View) getParent();
            float offset = parent != null ? parent.getHeight() - getTop() : getHeight();
            animate().translationY(hide ? offset : 0).setDuration(200).start();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A pressed button is drawn darker, so a tap shows.
        mButtonPaint.setColor(isPressed() ? Color.rgb(Color.red(mColor) * 3 / 4, Color.green(mColor) * 3 / 4,
                Color.blue(mColor) * 3 / 4) : mColor);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), mButtonPaint);
        if (mDrawable != null) {
            int halfWidth = mDrawable.getIntrinsicWidth() / 2;
            int halfHeight = mDrawable.getIntrinsicHeight() / 2;
            mDrawable.setBounds((int) centerX - halfWidth, (int) centerY - halfHeight,
                    (int) centerX + halfWidth, (int) centerY + halfHeight);
            mDrawable.draw(canvas);
        }
    }
}
