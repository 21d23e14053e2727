/*
 * Animates a circular clip over the first child: a ValueAnimator moves the radius between zero and
 * the distance from the given point to the view's farthest corner, and each frame invalidates so
 * the first child is drawn clipped to that circle. contentShown takes the target state as soon as
 * an animation starts, and drawChild reads it together with isAnimating to choose a normal draw, a
 * clipped draw or no draw. show, hide and setContentShown all cancel a running animation first.
 */
package com.teltevan.songie.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows or hides its content, the first child, with a circle that grows from or shrinks to a
 * point; the other children are always drawn.
 */
public class RevealLayout extends FrameLayout {

    private final Path clipPath = new Path();
    private boolean contentShown = true;
    private ValueAnimator animator;
    private float centerX;
    private float centerY;
    private float radius;

    public RevealLayout(Context context) {
        super(context);
    }

    public RevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isContentShown() {
        return contentShown;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Cancelling here lets a new reveal or a direct state change replace an animation that is
     * still running.
     */
    public void setContentShown(boolean shown) {
        if (animator != null) {
            animator.cancel();
        }
        contentShown = shown;
        invalidate();
    }

    public void show(int x, int y, int durationMs) {
        reveal(x, y, 0, farthestCorner(x, y), durationMs, true);
    }

    public void hide(int x, int y, int durationMs) {
        reveal(x, y, farthestCorner(x, y), 0, durationMs, false);
    }

    private void reveal(int x, int y, float from, float to, int durationMs, boolean shown) {
        setContentShown(shown);
        centerX = x;
        centerY = y;
        radius = from;
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMs);
        animator.setInterpolator(new BakedBezierInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Radius that covers the whole view from the point; for a 400 by 300 view and the point (100,
     * 50) it is hypot(300, 250), about 390.5.
     */
    private float farthestCorner(int x, int y) {
        return (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != getChildAt(0) || (contentShown && !isAnimating())) {
            return super.drawChild(canvas, child, drawingTime);
        }
        // Hidden and no longer animating, so the first child is not drawn at all.
        if (!isAnimating()) {
            return false;
        }
        // Saving and restoring the canvas keeps the circular clip from reaching the other
        // children.
        canvas.save();
        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return result;
    }
}
