/*
 * Feeds a RecyclerView with one row per record in the local history, newest first, with no limit
 * on count. It loads the history in the constructor. While attached, it reloads the history and
 * redraws everything on each change notification. Each row shows name, artist, time and date,
 * loads the cover with Glide, and opens TrackInfoActivity with the record's Gson form when tapped.
 */
package com.teltevan.songie.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevan.songie.R;
import com.teltevan.songie.TrackInfoActivity;
import com.teltevan.songie.data.SongieHistoryRecord;
import com.teltevan.songie.data.SongieLocalHistory;
import com.teltevan.songie.util.Const;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Creates required ViewHolders to support efficient scrolling of
 * the tracks history list
 **/
public class TracksListAdapter extends RecyclerView.Adapter<TracksListAdapter.ViewHolder> {

	/**
	 * View holder class for our dataset
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		LinearLayout mLayout;

		ViewHolder(LinearLayout v) {
			super(v);
			mLayout = v;
		}
	}

	/**
	 * The list is indexed oldest first, so position p maps to index size - 1 - p; e.g. with 3
	 * records, position 0 is index 2.
	 */
	private List<SongieHistoryRecord> mDataset;
	private Context mContext;
    /**
     * The same instance is registered on attach and unregistered on detach.
     */
    private TracksHistoryListener mHistoryListener;

	/**
	 * Constructor
	 */
	public TracksListAdapter(Context context) {
		mContext = context;

		SongieLocalHistory localHistory = SongieLocalHistory.Read(mContext);
		mDataset = localHistory.List;

        mHistoryListener = new TracksHistoryListener();
	}

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        SongieLocalHistory.RegisterOnChangeListener(mContext, mHistoryListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        SongieLocalHistory.UnregisterOnChangeListener(mContext, mHistoryListener);
    }

	// Create new views (invoked by the layout manager)
	@Override
	public TracksListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Create new view
		LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.track_row, parent, false);

		// Return view stored into a ViewHolder
		return new TracksListAdapter.ViewHolder(v);
	}

	// Replace/update contents (invoked by the layout manager)
	@Override
	public void onBindViewHolder(TracksListAdapter.ViewHolder holder, int position) {
		// Get the data from the model at this position, newest first
		final SongieHistoryRecord historyRecord = mDataset.get(mDataset.size() - 1 - position);

		// Bind the data to the holder
		TextView trackNameTextView = holder.mLayout.findViewById(R.id.trackName);
		trackNameTextView.setText(historyRecord.Track.Name);
		TextView artistNameTextView = holder.mLayout.findViewById(R.id.artistName);
		artistNameTextView.setText(historyRecord.Track.Artist);

		// The record's Time supplies one Date for both the time and date labels.
		Date trackDate = historyRecord.Time.getTime();

		TextView time = holder.mLayout.findViewById(R.id.time);
		// Uses the short time style of the default locale, so the 12- or 24-hour form follows the
		// locale.
		time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(trackDate));

		TextView date = holder.mLayout.findViewById(R.id.date);
		// Shows the abbreviated month name and day of month in the default locale, without a year.
		date.setText(new SimpleDateFormat("MMM d", Locale.getDefault()).format(trackDate));

		RelativeLayout rowLayout = holder.mLayout.findViewById(R.id.trackRowLayout);
		// The whole row is clickable here, whereas the thumbnail adapter reacts only on the image;
		// the listener is set on every bind for recycled rows.
		rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent trackInfoIntent = new Intent(mContext, TrackInfoActivity.class);
				trackInfoIntent.putExtra(Const.SongieHistoryRecordGson, historyRecord.ToGson());
				mContext.startActivity(trackInfoIntent);
			}
		});
		ImageView trackImage = holder.mLayout.findViewById(R.id.trackImage);
		// Makes the same choice as the thumbnail adapter: ThumbnailUrl unless null or empty, else
		// ImageUrl; a null model shows the default song image.
		String thumbnailUrl = (
				historyRecord.Track.ThumbnailUrl != null && !historyRecord.Track.ThumbnailUrl.isEmpty()
				? historyRecord.Track.ThumbnailUrl : historyRecord.Track.ImageUrl);
		GlideApp
				.with(mContext)
				.load(thumbnailUrl)
				.fallback(R.drawable.default_song_image)
				.into(trackImage);
	}

	// Return the size of dataset (invoked by layout manager)
	@Override
	public int getItemCount() {
		// Every record is shown, unlike the ten-item cap of the thumbnail adapter.
		return mDataset.size();
	}

    private class TracksHistoryListener extends SongieLocalHistory.SongieHistoryListener
    {
        @Override
        public void onHistoryChanged() {
            // Rereads the history from storage and redraws all rows.
            SongieLocalHistory localHistory = SongieLocalHistory.Read(mContext);
            mDataset = localHistory.List;

            notifyDataSetChanged();
        }
    }
}
