/*
 * Table layout that, when the device display is taller than wide, sets its height from the width
 * it is given; otherwise it measures normally. It finds the hosting Activity by unwrapping its
 * context, then reads the display size from it.
 */
package com.teltevan.songie.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.TableLayout;

public class SquareTableLayout extends TableLayout {
	public SquareTableLayout(Context context) {
		super(context);
	}

	public SquareTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Activity mActivity = getActivity();

		// Without an Activity there is no display to check, so the layout measures as a plain
		// table.
		if (mActivity == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// A square display counts as landscape.
		boolean isPortrait = size.y > size.x;

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// In portrait the height is fixed to 80% of the width
		if (isPortrait) {


			// Example: a width of 500 px gives an exact height of 400 px.
			int sizeMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * 0.8), MeasureSpec.EXACTLY);

			super.onMeasure(widthMeasureSpec, sizeMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private Activity getActivity() {
		Context context = getContext();
		// Walks base contexts until an Activity appears; reaching a context that is not a wrapper
		// ends the loop with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity)context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}
}
