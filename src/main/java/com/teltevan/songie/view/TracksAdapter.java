/*
 * Feeds a RecyclerView with thumbnails of at most the ten latest records from the local history,
 * newest first. The constructor loads the history once. Between attach and detach, a registered
 * listener reloads it and refreshes every item whenever the history changes. Each bound item shows
 * track name and artist on a rounded background, loads the cover with Glide, and opens
 * TrackInfoActivity with the record's Gson form when the image is tapped.
 */
package com.teltevan.songie.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.iojjj.rcbs.RoundedCornersBackgroundSpan;
import com.teltevan.songie.R;
import com.teltevan.songie.TrackInfoActivity;
import com.teltevan.songie.data.SongieHistoryRecord;
import com.teltevan.songie.data.SongieLocalHistory;
import com.teltevan.songie.util.Const;

import java.util.List;

/**
 * Creates required ViewHolders to support efficient scrolling of
 * the recent tracks thumbnails
 **/
public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.ViewHolder> {

	/**
	 * View holder class for our dataset
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		TrackThumbnail mLayout;

		ViewHolder(TrackThumbnail v) {
			super(v);
			mLayout = v;
		}
	}

	/**
	 * The list is indexed oldest first, which is why binding works from its end; e.g. with 15
	 * records, positions 0 to 9 map to indices 14 down to 5. The reference is replaced, not
	 * edited, on each history change.
	 */
	private List<SongieHistoryRecord> mDataset;
	private Context mContext;
	/**
	 * Kept in a field so that the instance unregistered on detach is the one registered on attach.
	 */
	private TracksHistoryListener mHistoryListener;

	/**
	 * Constructor
	 */
	public TracksAdapter(Context context) {
		mContext = context;

		SongieLocalHistory localHistory = SongieLocalHistory.Read(mContext);
		mDataset = localHistory.List;

        mHistoryListener = new TracksAdapter.TracksHistoryListener();
	}

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Registration is tied to attachment, so a detached adapter stops reacting to history
        // changes.
        SongieLocalHistory.RegisterOnChangeListener(mContext, mHistoryListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        SongieLocalHistory.UnregisterOnChangeListener(mContext, mHistoryListener);
    }

	// Create new views (invoked by the layout manager)
	@Override
	public TracksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Create new view
		TrackThumbnail v = (TrackThumbnail) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.track_thumbnail, parent, false);

		// Return view stored into a ViewHolder
		return new TracksAdapter.ViewHolder(v);
	}

	// Replace/update contents (invoked by the layout manager)
	@Override
	public void onBindViewHolder(TracksAdapter.ViewHolder holder, int position) {
		// Get the data from the model at this position, newest first
		final SongieHistoryRecord historyRecord = mDataset.get(mDataset.size() - 1 - position);

		// Bind the data to the holder
		TextView trackNameTextView = holder.mLayout.findViewById(R.id.trackName);

		// The value is 4 sp in pixels, truncated; e.g. at a scale of 2 it gives 8 px of padding, 8
		// px horizontal and 4 px vertical span padding. The shadow color is transparent, so the
		// layer itself draws nothing.
		int shadowRadius = convertSpToPixels(4, mContext);
		trackNameTextView.setShadowLayer(shadowRadius, 0.0f, 0.0f, Color.TRANSPARENT);
		trackNameTextView.setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
		String trackName = historyRecord.Track.Name;
		// A null or empty name leaves the view blank but visible, unlike the artist below.
		if (trackName != null && !trackName.isEmpty())
		{
			Spannable spannedText = new RoundedCornersBackgroundSpan
					.Builder(mContext)
					.setTextPaddingWidth(shadowRadius)
					.setTextPaddingHeight(shadowRadius / 2)
					.addTextPart(trackName, 0x66000000)
					.build();

			trackNameTextView.setText(spannedText);
		}
		else
			trackNameTextView.setText("");

		TextView artistNameTextView = holder.mLayout.findViewById(R.id.artistName);

		shadowRadius = convertSpToPixels(3, mContext);
		artistNameTextView.setShadowLayer(shadowRadius, 0.0f, 0.0f, Color.TRANSPARENT);
		artistNameTextView.setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
		String artistName = historyRecord.Track.Artist;
		if (artistName != null &&!artistName.isEmpty())
		{
			Spannable spannedText = new RoundedCornersBackgroundSpan
					.Builder(mContext)
					.setTextPaddingWidth(shadowRadius)
					.setTextPaddingHeight(shadowRadius / 2)
					.addTextPart(artistName, 0x66000000)
					.build();

			artistNameTextView.setText(spannedText);
			// The artist view is hidden when there is no artist, so it must be made visible again
			// here because holders are recycled.
			artistNameTextView.setVisibility(View.VISIBLE);
		}
        else
        {
            artistNameTextView.setText("");
            artistNameTextView.setVisibility(View.GONE);
        }

		ImageView trackImage = holder.mLayout.findViewById(R.id.trackImage);
		// Set on every bind so a recycled holder opens the record now at its position;
		// historyRecord is final so the listener can capture it.
		trackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent trackInfoIntent = new Intent(mContext, TrackInfoActivity.class);
				trackInfoIntent.putExtra(Const.SongieHistoryRecordGson, historyRecord.ToGson());
				mContext.startActivity(trackInfoIntent);
			}
		});
		// Prefers ThumbnailUrl and falls back to ImageUrl when it is null or empty; Glide shows
		// the default song image when the loaded model is null.
		String thumbnailUrl = (
				historyRecord.Track.ThumbnailUrl != null && !historyRecord.Track.ThumbnailUrl.isEmpty()
						? historyRecord.Track.ThumbnailUrl : historyRecord.Track.ImageUrl);
		GlideApp
				.with(mContext)
				.load(thumbnailUrl)
				.fallback(R.drawable.default_song_image)
				.into(trackImage);
	}

	private static int convertSpToPixels(float sp, Context context) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
		return px;
	}

	// Return the size of dataset (invoked by layout manager)
	@Override
	public int getItemCount() {
		// Limit to the 10 latest songs
		return Math.min(10, mDataset.size());
	}

	/**
	 * Reloads the stored history and redraws all items; notifyDataSetChanged gives no per-item
	 * animations.
	 */
	private class TracksHistoryListener extends SongieLocalHistory.SongieHistoryListener
    {
        @Override
        public void onHistoryChanged() {
            SongieLocalHistory localHistory = SongieLocalHistory.Read(mContext);
            mDataset = localHistory.List;

            notifyDataSetChanged();
        }
    }
}
