package com.teltevan.songie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of a recent-track thumbnail: the track image with its name and artist laid over it.
 */
public class TrackThumbnail extends FrameLayout {

	/**
	 * Only the inflation constructor exists, so this view is created from a layout.
	 */
	public TrackThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
