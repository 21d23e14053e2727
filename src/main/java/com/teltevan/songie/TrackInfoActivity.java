/*
 * Shows the details of one recognised track from the history. A history record arrives as a Gson
 * string in the launching Intent. The record's name and artist are always shown; the album and
 * release rows are hidden when empty, and the time the track was heard is formatted under the
 * current locale. Cover art is loaded through Glide with the thumbnail as a placeholder. A
 * floating button opens the track's stored link URI in another app, and a close button acts like
 * Back.
 */
package com.teltevan.songie;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltevan.songie.data.SongieHistoryRecord;
import com.teltevan.songie.view.GlideApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_info);

        Intent intent = getIntent();
        // The extra key must match the one the launching code writes, or the string is null when
        // it reaches FromGson.
        String historyRecordGson = intent.getStringExtra("SongieHistoryRecordGson");

        final SongieHistoryRecord historyRecord = SongieHistoryRecord.FromGson(historyRecordGson);

        TextView name = (TextView) findViewById(R.id.trackInfoName);
        name.setText(historyRecord.Track.Name);

        TextView artist = (TextView) findViewById(R.id.trackInfoArtist);
        artist.setText(historyRecord.Track.Artist);

        // A null or empty album hides the whole album row instead of leaving an empty label; the
        // release date below works the same way.
        if(historyRecord.Track.Album != null && !historyRecord.Track.Album.isEmpty()) {
            TextView album = (TextView) findViewById(R.id.trackInfoAlbum);
            album.setText(historyRecord.Track.Album);
        }
        else
        {
            LinearLayout albumLayout = (LinearLayout) findViewById(R.id.trackInfoAlbumLayout);
            albumLayout.setVisibility(View.GONE);
        }

        if(historyRecord.Track.ReleaseDate != null && !historyRecord.Track.ReleaseDate.isEmpty()) {
            TextView releaseDate = (TextView) findViewById(R.id.trackInfoRelease);
            releaseDate.setText(historyRecord.Track.ReleaseDate);
        }
        else
        {
            LinearLayout releaseLayout = (LinearLayout) findViewById(R.id.trackInfoReleaseLayout);
            releaseLayout.setVisibility(View.GONE);
        }

        final ImageView image = (ImageView) findViewById(R.id.trackInfoImage);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.trackInfoProgress);

        // The record's Time field supplies the single Date that both the time and date labels
        // format.
        Date trackDate = historyRecord.Time.getTime();

        final TextView time = (TextView) findViewById(R.id.time);
        // The SHORT style follows the device locale, so it shows a 12- or 24-hour time with no
        // seconds.
        time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(trackDate));

        final TextView date = (TextView) findViewById(R.id.date);
        // The pattern gives the abbreviated month and the day without a year, with month names in
        // the default locale.
        date.setText(new SimpleDateFormat("MMM d", Locale.getDefault()).format(trackDate));

        // The full image is loaded when there is one, else the thumbnail; the thumbnail is shown
        // meanwhile
        final String url = historyRecord.Track.ImageUrl != null && !historyRecord.Track.ImageUrl.isEmpty()
                ? historyRecord.Track.ImageUrl : historyRecord.Track.ThumbnailUrl;

        // This request is built separately so it can be passed to thumbnail() below. Glide shows
        // it while the full image loads and keeps it if only the thumbnail URL exists.
        RequestBuilder<Drawable> thumbnailRequest = GlideApp
                .with(this)
                .load(historyRecord.Track.ThumbnailUrl);

        // When both URLs are null the model is null, and Glide shows the fallback drawable in its
        // place instead of starting a load.
        GlideApp
                .with(this)
                .load(url)
                .fallback(R.drawable.default_song_image)
                .thumbnail(thumbnailRequest)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The spinner is hidden on failure as well as on success, so it never
                        // keeps spinning over an image that failed to load.
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide go on to update the target as usual, so the
                        // error or fallback handling still happens.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide place the drawable into the image view
                        // itself.
                        return false;
                    }
                })
                .into(image);

        FloatingActionButton spotifyButton = (FloatingActionButton)findViewById(R.id.spotifyFloatingActionButton);

        spotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String uri = historyRecord.Track.SpotifyUri;

                // An empty or missing URI shows the "link not found" toast straight away instead
                // of building an Intent.
                if(uri != null && !uri.isEmpty()) {
                    try {
                        // The package query and the launch run on a new thread. If no installed
                        // activity matches the URI, nothing happens and no toast is shown.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                List<ResolveInfo> acts = getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                // MATCH_DEFAULT_ONLY keeps only activities that accept the default
                                // category, which is what startActivity needs for this implicit
                                // Intent.
                                boolean isIntentSafe = acts.size() > 0;

                                if(isIntentSafe) startActivity(browserIntent);
                            }
                        }).start();
                    } catch (Exception e) {
                        // This catch only covers creating and starting the thread; exceptions
                        // thrown inside run() do not reach it.
                        Toast.makeText(TrackInfoActivity.this, getString(R.string.link_not_found), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(TrackInfoActivity.this, getString(R.string.link_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button closeButton = (Button)findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the normal Back handling, so closing behaves just like the system
                // Back key.
                onBackPressed();
            }
        });
    }
}
