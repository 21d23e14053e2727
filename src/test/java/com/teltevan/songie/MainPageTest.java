/*
 * Runs the main screen under Robolectric and checks it against stored state: the reveal area that
 * starts and stops SongieService and writes ServiceOn, the strip of recent tracks, the full
 * history screen with its clear dialog, and the track info screen. History is written through
 * SongieLocalHistory before or after the activity starts, and the checks read both the views and
 * what is saved afterwards. The tests call idleFor after each action before reading the views.
 */
package com.teltevan.songie;

import static com.teltevan.songie.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevan.songie.data.SongieHistoryRecord;
import com.teltevan.songie.data.SongieLocalHistory;
import com.teltevan.songie.data.SongieTrack;
import com.teltevan.songie.service.SongieService;
import com.teltevan.songie.util.RevealLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Before
    public void ttsIsSetUp() {
        prefs().edit().putBoolean("TTSInitialized", true).commit();
    }

    /**
     * Builds a history record whose time is hoursAgo hours before now, at 3,600,000 ms an hour;
     * hoursAgo 20 puts it 72,000,000 ms in the past.
     */
    private static SongieHistoryRecord record(String name, String artist, long hoursAgo) {
        SongieTrack track = new SongieTrack();
        track.Name = name;
        track.Artist = artist;
        SongieHistoryRecord record = new SongieHistoryRecord(track);
        record.Time.setTimeInMillis(System.currentTimeMillis() - hoursAgo * 3600000L);
        return record;
    }

    private static void saveHistory(SongieHistoryRecord... records) {
        SongieLocalHistory history = new SongieLocalHistory();
        history.List.addAll(Arrays.asList(records));
        // stored oldest last, to show the order comes from the times
        Collections.reverse(history.List);
        history.Save(app());
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingTheRevealAreaTurnsTheServiceOffAndOn() {
        // Makes the shadow ActivityManager list SongieService among the running services before
        // the activity starts.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), SongieService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        MainActivity activity = startMain();
        // With no ServiceOn stored, starting the activity starts the service and the reveal shows
        // its content.
        assertEquals(SongieService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        RevealLayout reveal = activity.findViewById(R.id.SongieOnReveal);
        assertTrue(reveal.isContentShown());

        reveal.performClick();
        // a tap while the reveal still animates changes nothing
        reveal.performClick();
        // Only one of the two taps took effect: ServiceOn is false and exactly one stop was
        // recorded.
        assertFalse(prefs().getBoolean("ServiceOn", true));
        assertEquals(SongieService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // After the hide animation has had time to finish, the content is hidden and only the
        // stopped text is fully opaque.
        idleFor(1000);
        assertFalse(reveal.isContentShown());
        assertEquals(1f, activity.findViewById(R.id.ServiceStoppedText).getAlpha(), 0f);
        assertEquals(0f, activity.findViewById(R.id.ServiceRunningText).getAlpha(), 0f);

        // A third tap, made after the animation ended, turns the service back on and starts it
        // again.
        reveal.performClick();
        idleFor(1000);
        assertTrue(prefs().getBoolean("ServiceOn", false));
        assertTrue(reveal.isContentShown());
        assertEquals(SongieService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1f, activity.findViewById(R.id.ServiceRunningText).getAlpha(), 0f);
    }

    @Test
    public void theServiceStateShownAtStartFollowsServiceOn() {
        // ServiceOn stored as false before the activity starts makes the reveal begin with its
        // content hidden.
        prefs().edit().putBoolean("ServiceOn", false).commit();
        MainActivity activity = startMain();
        assertFalse(((RevealLayout) activity.findViewById(R.id.SongieOnReveal)).isContentShown());
        assertEquals(1f, activity.findViewById(R.id.ServiceStoppedText).getAlpha(), 0f);
    }

    @Test
    public void recentTracksShowTheTenNewestAndOpenTrackInfo() {
        MainActivity activity = startMain();
        RecyclerView strip = activity.findViewById(R.id.HistoryList);
        View empty = activity.findViewById(R.id.EmptyHistoryListView);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Twelve records, Song 0 oldest at 20 hours down to Song 10 at 10 hours, with the last
        // slot replaced by Newest at 1 hour. The strip keeps ten: Newest, then Song 10 down to
        // Song 2, so Song 0 and Song 1 are left out.
        SongieHistoryRecord[] records = new SongieHistoryRecord[12];
        for (int i = 0; i < 12; i++) {
            records[i] = record("Song " + i, i == 0 ? "" : "Artist " + i, 20 - i);
        }
        records[11] = record("Newest", "", 1);
        saveHistory(records);
        idleFor(1000);
        // Saving history while the activity is already running updates the strip and hides the
        // empty view.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(10, strip.getAdapter().getItemCount());
        View first = strip.getLayoutManager().findViewByPosition(0);
        assertEquals("Newest", text(first, R.id.trackName));
        // Newest has an empty artist, so its artist row is hidden rather than shown blank.
        assertEquals(View.GONE, first.findViewById(R.id.artistName).getVisibility());
        View second = strip.getLayoutManager().findViewByPosition(1);
        assertEquals("Song 10", text(second, R.id.trackName));
        assertEquals("Artist 10", text(second, R.id.artistName));

        // Tapping a track's image opens TrackInfoActivity with that record as JSON in the
        // SongieHistoryRecordGson extra.
        second.findViewById(R.id.trackImage).performClick();
        Intent info = shadowOf(app()).getNextStartedActivity();
        assertEquals(TrackInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Song 10", SongieHistoryRecord.FromGson(info.getStringExtra("SongieHistoryRecordGson")).Track.Name);
    }

    @Test
    public void historyScreenListsAllAndClearsTheLastDayOrAll() {
        saveHistory(record("Two days ago", "A", 48), record("Yesterday", "B", 25), record("This morning", "C", 23),
                record("Now", "D", 0));
        MainActivity activity = startMain();
        activity.findViewById(R.id.HistoryMoreButton).performClick();
        idleFor(1000);
        // The history screen is a fragment in mainActivityWrapper; leaving it removes that
        // fragment again, as checked at the end.
        HistoryFragment history = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainActivityWrapper);
        RecyclerView list = history.getView().findViewById(R.id.HistoryList);
        assertEquals(4, list.getAdapter().getItemCount());
        View newest = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Now", text(newest, R.id.trackName));
        assertEquals("D", text(newest, R.id.artistName));
        // Time and date are only checked for being present, so the test does not depend on locale
        // or the clock.
        assertFalse(text(newest, R.id.time).isEmpty());
        assertFalse(text(newest, R.id.date).isEmpty());

        Toolbar toolbar = history.getView().findViewById(R.id.historyToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.clear_menu, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the clear dialog clears the last day: This morning at 23 hours and Now at 0
        // hours go, while Yesterday at 25 hours stays.
        dialog.getListView().performItemClick(null, 0, 0);
        idleFor(1000);
        // the last day is the last 24 hours
        assertEquals(Arrays.asList("Two days ago", "Yesterday"), names());
        assertEquals(2, list.getAdapter().getItemCount());

        toolbar.getMenu().performIdentifierAction(R.id.clear_menu, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idleFor(1000);
        // names() reads the stored history, so these checks cover what was saved and not only the
        // list on screen.
        assertTrue(names().isEmpty());
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.EmptyHistoryListView).getVisibility());

        // the toolbar's back returns to the pager
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idleFor(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainActivityWrapper));
    }

    /**
     * Track names of the history as it is stored, in stored order.
     */
    private static java.util.List<String> names() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (SongieHistoryRecord record : SongieLocalHistory.Read(app()).List) {
            names.add(record.Track.Name);
        }
        return names;
    }

    /**
     * Opens TrackInfoActivity the way the history screens do, with the record as JSON in the
     * intent, runs it through setup and then waits.
     */
    private static TrackInfoActivity trackInfo(SongieTrack track) {
        Intent intent = new Intent(app(), TrackInfoActivity.class)
                .putExtra("SongieHistoryRecordGson", new SongieHistoryRecord(track).ToGson());
        TrackInfoActivity activity = Robolectric.buildActivity(TrackInfoActivity.class, intent).setup().get();
        idleFor(1000);
        return activity;
    }

    @Test
    public void trackInfoShowsTheRecordAndOpensItsSpotifyLink() throws Exception {
        SongieTrack track = new SongieTrack();
        track.Name = "Paper Boats";
        track.Artist = "The Lanterns";
        track.Album = "Harbour Lights";
        track.ReleaseDate = "2014-05-19";
        track.SpotifyUri = "https://open.spotify.com/track/track0001";
        // a full image and no thumbnail
        track.ImageUrl = new File("src/main/res/drawable/icon_simple.png").toURI().toString();
        // Gives the package manager an activity for viewing the track link, so opening the link
        // has a target to resolve to.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(track.SpotifyUri));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Open";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browser);

        TrackInfoActivity activity = trackInfo(track);
        assertEquals("Paper Boats", text(activity.getWindow().getDecorView(), R.id.trackInfoName));
        assertEquals("The Lanterns", text(activity.getWindow().getDecorView(), R.id.trackInfoArtist));
        assertEquals("Harbour Lights", text(activity.getWindow().getDecorView(), R.id.trackInfoAlbum));
        assertEquals("2014-05-19", text(activity.getWindow().getDecorView(), R.id.trackInfoRelease));
        ImageView image = activity.findViewById(R.id.trackInfoImage);
        // The image comes from a local file URI, so waitFor only waits until the drawable is no
        // longer default_song_image.
        waitFor("the full image", () -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.default_song_image);
        // Once the image is in, the progress indicator is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.trackInfoProgress).getVisibility());

        activity.findViewById(R.id.spotifyFloatingActionButton).performClick();
        // The test waits until an activity has been started, then checks it was given the track's
        // link.
        waitFor("the link to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackInfoHidesEmptyRowsAndSaysWhenThereIsNoLink() {
        SongieTrack track = new SongieTrack();
        track.Name = "Night Song";
        // An empty album and a release date left unset both hide their rows.
        track.Album = "";
        TrackInfoActivity activity = trackInfo(track);
        assertEquals(View.GONE, activity.findViewById(R.id.trackInfoAlbumLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.trackInfoReleaseLayout).getVisibility());
        activity.findViewById(R.id.spotifyFloatingActionButton).performClick();
        // With no link set, the button shows a toast and starts nothing.
        assertEquals("Link not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
