/*
 * Image view that forces itself square. In portrait mode its height is set to its measured width,
 * and in landscape mode its width is set to its measured height. The mode comes from the
 * orientation XML attribute, which the attribute constructors read, and defaults to portrait.
 */
package com.teltevan.songie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.teltevan.songie.R;

public class SquareImageView extends AppCompatImageView {

	/**
	 * Stays portrait when the view is built from code with the one-argument constructor.
	 */
	private Orientation mOrientation = Orientation.portrait;

	public enum Orientation {
		portrait,
		landscape
	}

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareImageView, 0, 0);

		try {
			// The orientation attribute is used directly as the Orientation ordinal: 0 is portrait
			// and 1 is landscape. Any other value throws an index exception.
			int orientation = a.getInteger(R.styleable.SquareImageView_orientation, 0);
			mOrientation = Orientation.values()[orientation];
		} finally {
			a.recycle();
		}
	}

	public SquareImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Attributes are read with default style and resource 0, so defStyleAttr only reaches the
		// superclass.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareImageView, 0, 0);

		try {
			int orientation = a.getInteger(R.styleable.SquareImageView_orientation, 0);
			mOrientation = Orientation.values()[orientation];
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (mOrientation == Orientation.portrait)
		{
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			// Example: a width spec of size 300 yields an EXACTLY 300 height spec, whatever height
			// the parent offered.
			final int height = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, height);
		}
		else if (mOrientation == Orientation.landscape)
		{

			final int height = MeasureSpec.getSize(heightMeasureSpec);
			final int width = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(width, heightMeasureSpec);
		}
	}
}
