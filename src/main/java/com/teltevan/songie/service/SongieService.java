/*
 * Runs in the background, catches track-change broadcasts from many music players, turns each new
 * track and artist into a spoken phrase and a notification. SongReceiver picks a handler by the
 * broadcast action, and every handler ends in OnSongPlayed. OnSongPlayed drops repeats, builds the
 * phrase from the user's saved item list and, after the configured delay, shows the notification
 * and speaks the phrase. The notification methods share the last track, artist and phrase fields,
 * which ShowImage uses to add a picture to a notification already shown. All settings come from
 * the "SongiePreferences" store.
 */
package com.teltevan.songie.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorbevan.model.Track;
import com.teltevan.songie.MainActivity;
import com.teltevan.songie.R;
import com.teltevan.songie.WhatToSayFragment;
import com.teltevan.songie.dynamiclist.DynamicItem;
import com.teltevan.songie.tts.ITextToSpeech;
import com.teltevan.songie.tts.LanguageDetector;
import com.teltevan.songie.tts.TextToSpeechSelector;
import com.teltevan.songie.util.Const;
import com.teltevan.songie.util.NotificationUtils;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SongieService extends Service implements  INotificationService {
    /**
     * Created in onCreate and released in onDestroy; the delayed task in OnSongPlayed speaks
     * through it.
     */
    private ITextToSpeech tts;
    private SongReceiver songReceiver;
    private HeadsetReceiver headsetReceiver;
    /**
     * Holds the one pending hide-or-restore task for notification id 0;
     * ContinueWithShowingNotification cancels and replaces it on every call, so only the latest
     * schedule can fire.
     */
    private Timer hideNotification;
    /**
     * At most one song waits to be spoken at a time, because OnSongPlayed cancels the previous
     * timer before it schedules a new one.
     */
    private Timer delayTimer;

    /**
     * These three record what the latest song notification showed; ShowImage adds an image only
     * when its track and artist match these values.
     */
    private String lastNotificationTrack;
    private String lastNotificationArtist;
    /**
     * The last phrase key spoken from any action during this process; the per-action copy in
     * preferences outlives restarts, and this one does not.
     */
    private String lastBroadcast;
    private String lastWhatToSay;

    public static void RunService(Context context)
    {
        context = context.getApplicationContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SongieService.class.getName().equals(service.service.getClassName())) {
                Log.d("Songie", "Starting Songie - service already running");
            }
        }

        // On API 26 and up, startForegroundService requires the service to call startForeground
        // soon after it starts; onCreate does this with id 123.
        Intent songServiceIntent = new Intent(context, SongieService.class);
        if (Build.VERSION.SDK_INT >= 26){
            Log.d("Songie", "Starting Songie service in foreground");
            context.startForegroundService(songServiceIntent);
        } else {
            Log.d("Songie", "Starting Songie service");
            context.startService(songServiceIntent);
        }
    }

    public static void StopService(Context context)
    {
        // The application context is used so the service lookups do not depend on the caller's
        // lifetime.
        context = context.getApplicationContext();
        NotificationManager nMgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // Cancel a previously shown notification.
        int notificationId = 0;
        // Id 0 is the id that song notifications and the persistent app notification use; the
        // foreground notification with id 123 goes away only when the service stops.
        nMgr.cancel(notificationId);

        // The service is marked running only if the ActivityManager lists a service with this
        // class name; otherwise the call only logs.
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SongieService.class.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
            }
        }
        if (serviceRunning == false)
            Log.d("Songie", "Stopping Songie - service wasn't running");
        else {
            Log.d("Songie", "Stopping Songie service");
            Intent songServiceIntent = new Intent(context, SongieService.class);
            context.stopService(songServiceIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before any notification is posted on it on API 26 and up, so it
        // is created first.
        NotificationUtils.CreateNotificationChannel(this);
        if (Build.VERSION.SDK_INT >= 26) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification = new NotificationCompat.Builder(this, Const.NotificationChannelId)
                    .setSmallIcon(R.drawable.service_icon)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.notification_text))
                    .setContentIntent(pendingIntent)
                    .setColor(Color.argb(255, 246, 69, 56))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();

            // Id 123 is kept apart from id 0, so song notifications never replace the foreground
            // notification.
            startForeground(123, notification);
        }

        tts = new TextToSpeechSelector(this);
        new Notification.Builder(this).setContentTitle("Songie").setOngoing(false).getNotification();

        IntentFilter iF = new IntentFilter();
        // The priority orders this receiver among receivers of ordered broadcasts; normal
        // broadcasts ignore it.
        iF.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Each player sends its own action name, so the filter lists them all; SongReceiver
        // decides from the action which handler reads the extras.
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.htc.music.metachanged");
        iF.addAction("fm.last.android.metachanged");
        iF.addAction("com.sec.android.app.music.metachanged");
        iF.addAction("com.nullsoft.winamp.metachanged");
        iF.addAction("com.amazon.mp3.metachanged");
        iF.addAction("com.miui.player.metachanged");
        iF.addAction("com.real.IMP.metachanged");
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        iF.addAction("com.rdio.android.metachanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iF.addAction("com.andrew.apollo.metachanged");
        iF.addAction("com.maxmpz.audioplayer.TRACK_CHANGED");
        iF.addAction("com.rhapsody.metachanged");
        iF.addAction("com.tbig.playerpro.metachanged");
        iF.addAction("com.tbig.playerprotrial.metachanged");
        iF.addAction("com.piratemedia.musicmod.metachanged");
        iF.addAction("com.dorbevan.service.DorbevanService.event.TRACK_INFO_LOADED");
        iF.addAction("com.jrtstudio.AnotherMusicPlayer.metachanged");
        iF.addAction("another.music.player.metachanged");
        iF.addAction("com.simplecity.amp_pro.metachanged");
        iF.addAction("com.n7mobile.nplayer.metachanged");
        iF.addAction("com.doubleTwist.androidPlayer.metachanged");
        iF.addAction("com.jetappfactory.jetaudio.metachanged");
        iF.addAction("com.jetappfactory.jetaudioplus.metachanged");
        iF.addAction("com.jrtstudio.music.metachanged");
        iF.addAction("com.lge.music.metachanged");
        iF.addAction("com.spotify.music.metadatachanged");
        iF.addAction("com.rhmsoft.play.MusicWidget");
        iF.addAction("com.runtastic.android.music.SONG_CHANGED");
        iF.addAction("com.asus.music.metachanged");
        iF.addAction("com.hsenid.flipbeats.metachanged");
        iF.addAction("media.music.musicplayer.metachanged");
        iF.addAction("com.ezhoop.music.metachanged");
        iF.addAction("bitsie.playmee.musicplayer.free.metachanged");
        iF.addAction("audio.mp3.music.player.metachanged");
        iF.addAction("tunein.player.metachanged");
        iF.addAction("com.jangomobile.android.metadatachanged");
        iF.addAction("com.musicplayer.player.mp3player.white.metachanged");
        iF.addAction("com.jrtstudio.music.metachanged");
        iF.addAction("media.audioplayer.musicplayer.metachanged");

        // The receiver is an inner class, so its handlers call the service's methods and read its
        // fields directly.
        songReceiver = new SongReceiver();
        registerReceiver(songReceiver, iF);

        headsetReceiver = new HeadsetReceiver();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering here delivers the current plug
        // state at once and headsetPlugged does not wait for the next plug event.
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);

        // Notifications setting: 0 shows none, 1 shows song notifications that hide after 15
        // seconds, and 2 keeps a persistent app notification that a song notification replaces for
        // 20 seconds. With 2, the persistent notification is shown at start.
        SharedPreferences settings = getSharedPreferences("SongiePreferences", MODE_PRIVATE);
        int notificationSetting = settings.getInt("Notifications", 1);
        if (notificationSetting == 2){
            ShowSongieNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients start the service and never bind to it, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which is harmless because it is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("Songie", "Songie service on destroy");
        super.onDestroy();
        // a song still waiting for its delay is not said once the service is gone
        if (delayTimer != null)
            delayTimer.cancel();
        // Receivers registered in onCreate are unregistered here; a receiver left registered after
        // destroy leaks and is reported by the system.
        tts.onDestroy();
        unregisterReceiver(songReceiver);
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Each broadcast is offered to the handlers in a fixed order until one reports that it handled
     * it; the generic extras reader is the fallback.
     */
    private class SongReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Songie", "songie received event from: " + intent.getAction());

            SharedPreferences settings = getSharedPreferences("SongiePreferences", MODE_PRIVATE);
            // ServiceOn defaults to true, so the service speaks until the user turns it off; the
            // setting is read again on each broadcast, so a change takes effect at once.
            if (!settings.getBoolean("ServiceOn", true))
                return;

            {

                boolean received = false;

                // The Pulsar check runs before the player-running check, because Pulsar reuses the
                // Last.fm action and is checked under its own name.
                if (!received)
                    received = onReceivePulsar(intent);

                // On API 26 and up, CheckItentActive always returns true, so this gate filters
                // only on older systems.
                if (!received && CheckItentActive(intent.getAction())) {
                    received = onReceive8tracks(intent);

                    if (!received)
                        received = onReceivePoweramp(intent);

                    if (!received)
                        received = onReceiveSonyMusic(intent);

                    if (!received)
                        received = onReceiveRuntastic(intent);

                    if (!received) {
                        onReceiveMeta(intent);
                    }
                }
            }
        }

        /**
         * Only the fm.last action is claimed, and only when a process or service matching
         * "com.rhmsoft" is running (the prefix CheckItentActive takes from "com.rhmsoft.pulsar").
         * Otherwise false lets the chain treat it as a real Last.fm broadcast.
         */
        private boolean onReceivePulsar(Intent intent) {
            boolean received = false;
            if ("fm.last.android.metachanged".equals(intent.getAction())) {
                if (CheckItentActive("com.rhmsoft.pulsar")){
                    onReceiveMeta(intent);
                    received = true;
                }
            }
            return received;
        }

        /**
         * Both actions carry a Track object in the "EXTRA_TRACK" extra; its performer and name
         * fields become artist and track.
         */
        private boolean onReceive8tracks(Intent intent) {
            boolean received;
            if ("com.dorbevan.service.DorbevanService.event.TRACK_INFO_LOADED".equals(intent.getAction())) {
                String artist = ((Track) intent.getExtras().get("EXTRA_TRACK")).performer;
                String track = ((Track) intent.getExtras().get("EXTRA_TRACK")).name;
                OnSongPlayed(intent.getAction(), track, artist);
                received = true;
            } else if ("com.dorbevan.service.DorbevanService.event.AUDIO_PLAY".equals(intent.getAction())) {
                String artist = ((Track) intent.getExtras().get("EXTRA_TRACK")).performer;
                String track = ((Track) intent.getExtras().get("EXTRA_TRACK")).name;
                OnSongPlayed(intent.getAction(), track, artist);
                received = true;
            }
            else
                received = false;
            return received;
        }

        private boolean onReceiveSonyMusic(Intent intent) {
            boolean received;
            // Sony's player sends plain string extras "TRACK_NAME" and "ARTIST_NAME", so no key
            // search is needed.
            if ("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED".equals(intent.getAction())) {
                String trackName = intent.getExtras().getString("TRACK_NAME");
                String artistName = intent.getExtras().getString("ARTIST_NAME");

                OnSongPlayed(intent.getAction(), trackName, artistName);
                received = true;
            }
            else
                received = false;
            return received;
        }

        private boolean onReceivePoweramp(Intent intent) {
            boolean received;
            if ("com.maxmpz.audioplayer.TRACK_CHANGED".equals(intent.getAction())) {
                // Poweramp nests the track details in a Bundle under "track", with "title" and
                // "artist" inside it.
                Bundle currentTrack = intent.getBundleExtra("track");
                String track = currentTrack.getString("title");
                String artist = currentTrack.getString("artist");
                OnSongPlayed(intent.getAction(), track, artist);
                received = true;
            }
            else
                received = false;
            return received;
        }

        private boolean onReceiveRuntastic(Intent intent) {
            boolean received = false;
            if ("com.runtastic.android.music.SONG_CHANGED".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Keys are matched loosely by findKey. If no key matches, the lookup gets a
                    // null key and the value comes back null, which later turns into an empty
                    // item.
                    String artist = intent.getStringExtra(findKey(bundle, "artist")); //"artist"
                    String track = intent.getStringExtra(findKey(bundle, "title"));
                    OnSongPlayed(intent.getAction(), track, artist);
                    received = true;
                }
            }
            return received;
        }

        /**
         * The fallback for players that send loose extras: the first key matching "artist" and the
         * first matching "track" are used, whatever prefix the player adds.
         */
        private void onReceiveMeta(Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String artist = intent.getStringExtra(findKey(bundle, "artist")); //"artist"
                String track = intent.getStringExtra(findKey(bundle, "track")); //"track"
                OnSongPlayed(intent.getAction(), track, artist);
            }
        }
    }

    /**
     * The dedupe state is written only after a phrase passes the empty check, so a song that
     * yields nothing to say is not marked as said. A song cancelled by a newer one during the
     * delay is already marked.
     */
    private void OnSongPlayed(final String action, final String track, final String artist)
    {
        Log.d("Songie", "Songie playing song track: " + track + " by: " + artist + " action: " + action);

        // The separator joins track and artist into one key, e.g. "Song$\n$Band". A null artist
        // becomes the text "null", as in "Song$\n$null".
        final String broadcast = track + "$\n$" + artist;

        SharedPreferences settings = getSharedPreferences("SongiePreferences", MODE_PRIVATE);
        // This local lastBroadcast hides the field of the same name. From here on, every
        // unqualified lastBroadcast means the previous key stored for this same action.
        String lastBroadcast = settings.getString(action, null);
        Log.d("Songie", "Last broadcast was: " + lastBroadcast);
        if (lastBroadcast != null && lastBroadcast.equals(broadcast)) {
            Log.d("Songie", "Songie don't say same song: " + lastBroadcast);
        }
        else if (this.lastBroadcast != null && this.lastBroadcast.equals(broadcast)) {
            Log.d("Songie", "Songie don't say same song: " + lastBroadcast);
        }
        else{
            // The tracker runs for each song that passes the duplicate checks, even if the phrase
            // later turns out empty or the headset rule stops the speech.
            SongTracker songTracker = new SongTracker(this, this);
            songTracker.OnSongPlayed(track, artist);

            Log.d("Songie", "Before detecting language");
            // The detected language picks the spoken word for "by" below and is handed to the
            // speech engine.
            final String language = LanguageDetector.Instance(this).Detect(track + " " + artist);
            Log.d("Songie", "After detecting language:" + language);

            final ArrayList<DynamicItem> whatToSay;

            // The user's item list is stored as XStream XML; each load builds fresh objects, so
            // the changes below never touch the stored list.
            final String whatToSayXml = getSharedPreferences("SongiePreferences", MODE_PRIVATE).getString("WhatToSay", null);
            if (whatToSayXml != null){
                XStream xstream = new XStream();
                whatToSay = (ArrayList<DynamicItem>) xstream.fromXML(whatToSayXml);
            }
            else
            {
                whatToSay = WhatToSayFragment.CreateDefaultWhatToSay(this);
            }

            // With no usable previous song for this action, the "previous" items have nothing to
            // say. For example, with items [previous song, by, previous artist, now playing, song,
            // by, artist], the song item is at 4, so items 0 to 3 are blanked. The loop keeps the
            // last song match.
            if (lastBroadcast == null || lastBroadcast.length() == 0 || !lastBroadcast.contains("$\n$")) {
                int trackNamePos = -1;
                for (int i = 0; i < whatToSay.size(); i++) {
                    if (whatToSay.get(i).toString().equals(getString(R.string.songname))) {
                        trackNamePos = i;
                    }
                }

                // if current track name is there
                // and not at the end
                // set all what is before it to empty
                if (trackNamePos != -1 && trackNamePos < whatToSay.size() - 1) {
                    for (int i = 0; i < trackNamePos; i++) {
                        whatToSay.get(i).setString("");
                    }
                }

                // Without a song item, every item up to and including the last previous-song or
                // previous-artist item is blanked, so the phrase does not start with a dangling
                // connector.
                if (trackNamePos == -1) {
                    // check if previous track title and/or artist name is there
                    // set the last of them and all what is before to empty
                    int lastItemWithPrev = -1;
                    for (int i = 0; i < whatToSay.size(); i++) {
                        if (whatToSay.get(i).toString().equals(getString(R.string.previous_songname))
                                || whatToSay.get(i).toString().equals(getString(R.string.previous_artistname))) {
                            lastItemWithPrev = i;
                        }
                    }

                    if (lastItemWithPrev != -1) {
                        for (int i = 0; i <= lastItemWithPrev; i++) {
                            whatToSay.get(i).setString("");
                        }
                    }
                }
            }

            // Items whose text equals a placeholder label and whose isEnabled() is false are
            // replaced by real values. The song gets a trailing period to mark a pause in speech;
            // ShowNotification strips it from the title.
            for (DynamicItem whatToSayItem : whatToSay) {
                if (whatToSayItem.toString() != null && whatToSayItem.toString().equals(getString(R.string.songname)) && !whatToSayItem.isEnabled()) {
                    whatToSayItem.setString(track + ".");
                } else if (whatToSayItem.toString() != null && whatToSayItem.toString().equals(getString(R.string.artistname)) && !whatToSayItem.isEnabled()) {
                    whatToSayItem.setString(artist);
                } else if (whatToSayItem.toString() != null && whatToSayItem.toString().equals(getString(R.string.previous_songname)) && !whatToSayItem.isEnabled()) {
                    if (lastBroadcast != null && lastBroadcast.length() > 0 && lastBroadcast.contains("$\n$")) {
                        // The separator is escaped in the regex because a bare $ is an end anchor.
                        String previousSong = lastBroadcast.split("\\$\n\\$")[0];
                        whatToSayItem.setString(previousSong + ".");
                    }
                } else if (whatToSayItem.toString() != null && whatToSayItem.toString().equals(getString(R.string.previous_artistname)) && !whatToSayItem.isEnabled()) {
                    if (lastBroadcast != null && lastBroadcast.length() > 0 && lastBroadcast.contains("$\n$")) {
                        // String.split drops trailing empty strings, so "Song$\n$" splits into one
                        // part. In that case the previous artist becomes empty instead of failing
                        // on index 1.
                        if (lastBroadcast.split("\\$\n\\$").length > 1) {
                            String previousArtist = lastBroadcast.split("\\$\n\\$")[1];
                            whatToSayItem.setString(previousArtist);
                        } else
                            whatToSayItem.setString("");
                    }
                } else if (whatToSayItem.toString() != null && whatToSayItem.toString().equals(getString(R.string.by))) {

                    // A "by" item is blanked when the item after it is an artist with no usable
                    // value. Empty, null or any text containing "unknown" counts as no value, so
                    // the phrase never says "by" with nothing after it.
                    int next = whatToSay.indexOf(whatToSayItem) + 1;
                    if (next < whatToSay.size()
                            && whatToSay.get(next).toString().equals(getString(R.string.artistname))
                            && (artist == null || artist.length() == 0 || artist.contains("unknown")))
                        whatToSayItem.setString("");

                    if (next < whatToSay.size()
                            && whatToSay.get(next).toString().equals(getString(R.string.previous_artistname))
                            && lastBroadcast != null && lastBroadcast.length() > 0 && lastBroadcast.contains("$\n$")) {
                        if(lastBroadcast.split("\\$\n\\$").length > 1) {
                            String previousArtist = lastBroadcast.split("\\$\n\\$")[1];
                            if (previousArtist == null || previousArtist.length() == 0 || previousArtist.contains("unknown"))
                                whatToSayItem.setString("");
                        }
                        else
                            whatToSayItem.setString("");
                    }

                    // A "by" that is kept is swapped for its English, Spanish or Italian form from
                    // the detected language; other languages keep the stored text.
                    if (!whatToSayItem.toString().equals("")) {
                        if (language.equals("en"))
                            whatToSayItem.setString(getString(R.string.by_en));
                        else if (language.equals("es"))
                            whatToSayItem.setString(getString(R.string.by_es));
                        else if (language.equals("it"))
                            whatToSayItem.setString(getString(R.string.by_it));
                    }
                }
                // "null" and "null." come from a null track or artist, optionally with the added
                // period; they are cleared so they are never spoken. The abbreviation swaps make
                // the speech engine read them as words, e.g. "A feat. B" becomes "A featuring  B".
                if (whatToSayItem != null && whatToSayItem.toString() != null){
                    if (whatToSayItem.toString().equals("null") || whatToSayItem.toString().equals("null."))
                        whatToSayItem.setString("");
                    whatToSayItem.setString(whatToSayItem.toString().replace(" feat.", " featuring "));
                    whatToSayItem.setString(whatToSayItem.toString().replace(" feat ", " featuring "));
                    whatToSayItem.setString(whatToSayItem.toString().replace(" ft.", " featuring "));
                    whatToSayItem.setString(whatToSayItem.toString().replace(" vs ", " versus "));
                    whatToSayItem.setString(whatToSayItem.toString().replace(" vs.", " versus "));
                }
            }

            // Only checked items with visible text are joined, each trimmed and followed by one
            // space.
            String whatToSayString = "";
            for (DynamicItem whatToSayItem : whatToSay)
                if (whatToSayItem.toString() != null && whatToSayItem.isChecked() && whatToSayItem.toString().trim().length() > 0)
                    whatToSayString += whatToSayItem.toString().trim() + " ";
            final String finalWhatToSay = whatToSayString;

            // A phrase of one character or less, or the word "null", is not worth speaking, so
            // nothing is stored, shown or said.
            if (finalWhatToSay.trim().equals("") || finalWhatToSay.trim().length() <= 1 || finalWhatToSay.toLowerCase().trim().equals("null")) {
                Log.d("Songie", "Songie not saying null");
                return;
            }

            SharedPreferences.Editor prefsEditor = getSharedPreferences("SongiePreferences", MODE_PRIVATE).edit();
            this.lastBroadcast = broadcast;
            // The key is stored under the action name, so each player keeps its own previous song,
            // and commit writes it at once.
            prefsEditor.putString(action, broadcast);
            prefsEditor.commit();
            Log.d("Songie", "Setting last broadcast to be: " + broadcast);

            boolean onlyWithHeadset = getSharedPreferences("SongiePreferences", MODE_PRIVATE).getBoolean("OnlyWithHeadset", false);

            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // The phrase is spoken if the headset rule is off, a wired headset is reported
            // plugged, or Bluetooth A2DP audio is on.
            if (!onlyWithHeadset ||
                    headsetReceiver.headsetPlugged ||
                    audioManager.isBluetoothA2dpOn())
            {
                // Delay is in seconds; the timer wants milliseconds. With Delay 5, two songs 2
                // seconds apart speak only the second, because the first task is cancelled.
                int delay = settings.getInt("Delay", 0);

                if (delayTimer != null)
                    delayTimer.cancel();

                delayTimer = new java.util.Timer("SongieDelay");

                delayTimer.schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                // This runs on the timer's own thread, not the main thread. The
                                // notification is posted before speech starts.
                                ShowNotification(finalWhatToSay, track, artist);
                                tts.Speak(finalWhatToSay,
                                        language,
                                        new Date());
                            }
                        },
                        delay * 1000
                );
            }
            else
                Log.d("Songie", "Songie don't say without headset: " + finalWhatToSay);
        }
    }

    /**
     * Three passes, each more lenient than the last: exact name, then suffix, then substring. Each
     * pass returns the first key the bundle's key set yields, and that order is not defined. With
     * keys {"com.x.track", "track_count"}, "track" finds "com.x.track" on the suffix pass. Returns
     * null when no key contains the name.
     */
    private String findKey(Bundle bundle, String key){
        if (bundle.keySet() == null)
            return null;
        for(String i : bundle.keySet())
            if (i.equals(key)){
                return i;
            }

        for(String i : bundle.keySet())
            if (i.endsWith(key)){
                return i;
            }

        for(String i : bundle.keySet())
            if (i.contains(key)){
                return i;
            }
        return null;
    }

    @Override
    public void ShowNotification(String whatToSay, String Track, String Artist)
    {
        // No image URL, so the notification is posted at once without a large icon.
        ShowNotification(whatToSay, Track, Artist, null);
    }

    @Override
    public void ShowNotification(String whatToSay, String Track, String Artist, String imageUrl)
    {
        SharedPreferences settings = getSharedPreferences("SongiePreferences", MODE_PRIVATE);
        final int notificationSetting = settings.getInt("Notifications", 1);
        // With notifications off, the last* fields are not updated, so a later ShowImage call
        // never matches.
        if (notificationSetting == 0) // no notifications
            return;

        // The fields keep the phrase with its periods, so ShowImage can pass it back in; only the
        // title shown below has its periods removed, e.g. "Song. by Band" becomes "Song by Band".
        lastNotificationTrack = Track;
        lastNotificationArtist = Artist;
        lastWhatToSay = whatToSay;
        whatToSay = whatToSay.replace(".", "");
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "songie_notification_channel_1")
                        .setSmallIcon(R.drawable.service_icon)
                        .setContentTitle(whatToSay)
                        .setTicker(whatToSay)
                        .setContentText(getResources().getString(R.string.notification_text))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setColor(Color.argb(255, 246, 69, 56));

        if (imageUrl != null && !imageUrl.isEmpty())
        {
            // Glide loads the image asynchronously and the notification is posted only once the
            // bitmap is ready; if loading fails, this call only logs and posts nothing.
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            NotificationCompat.Builder newBuilder = mBuilder.setLargeIcon(resource);
                            ContinueWithShowingNotification(notificationSetting, newBuilder);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            Log.d("Songie", "Songie couldn't download image for notification");
                        }
                    });
        }
        else
        {
            ContinueWithShowingNotification(notificationSetting, mBuilder);
        }
    }

    /**
     * All song notifications use id 0, so each one replaces the previous song notification or the
     * persistent app notification.
     */
    private void ContinueWithShowingNotification(final int notificationSetting, NotificationCompat.Builder mBuilder) {
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        Bundle extras = NotificationCompat.getExtras(notification);
        Log.d("Songie", "Showing notification for: " + extras.getCharSequence(NotificationCompat.EXTRA_TITLE) + " and image: " + (extras.get(NotificationCompat.EXTRA_LARGE_ICON) != null || notification.largeIcon != null));
        mNotifyMgr.notify(0, notification);

        // A cancelled Timer cannot schedule again, so a new one is created each time. This also
        // drops any hide or restore task left from an earlier notification.
        if (hideNotification != null)
            hideNotification.cancel();
        hideNotification = new java.util.Timer("SongieHideNotification");
        if (notificationSetting == 1)
        {
            hideNotification.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            mNotifyMgr.cancel(0);
                            // Resetting the fields after hiding stops a late ShowImage from
                            // bringing the hidden notification back.
                            lastNotificationTrack = "--";
                            lastNotificationArtist = "--";
                        }
                    },
                    15000
            );
        }
        else if (notificationSetting == 2)
        {
            hideNotification.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // With setting 2, the persistent app notification takes id 0 back 20
                            // seconds after the song notification.
                            ShowSongieNotification();
                        }
                    },
                    20000
            );
        }
    }

    @Override
    public void ShowImage(final String Track, final String Artist, final String imageUrl)
    {
        // An image that arrives after the song notification is added by re-posting the same phrase
        // with the image, which replaces it under id 0.
        if (lastNotificationTrack != null && lastNotificationTrack.equals(Track)
                && lastNotificationArtist != null && lastNotificationArtist.equals(Artist))
        {
            ShowNotification(lastWhatToSay, lastNotificationTrack, lastNotificationArtist, imageUrl);
        }
        else
        {
            Log.d("Songie", "Won't show notification because it doesn't match the last one.");
            final SharedPreferences settings = getSharedPreferences("SongiePreferences", MODE_PRIVATE);
            int delay = settings.getInt("Delay", 0);
            // Waiting one second longer than the speech delay lets the delayed song notification,
            // and its last* fields, appear first. With Delay 3, the match is checked again after 4
            // seconds.
            delay++;

            // its own timer, so delayTimer still cancels a song waiting to be said
            java.util.Timer imageDelayTimer = new java.util.Timer("SongieNotificationDelay");

            imageDelayTimer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            // The match is checked again when the timer fires, because another
                            // song may have replaced the notification during the wait.
                            if (lastNotificationTrack != null && lastNotificationTrack.equals(Track)
                                    && lastNotificationArtist != null && lastNotificationArtist.equals(Artist)) {
                                // the notification has to be updated from the main thread
                                Handler mainHandler = new Handler(getMainLooper());
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ShowNotification(lastWhatToSay, lastNotificationTrack, lastNotificationArtist, imageUrl);
                                    }
                                };
                                mainHandler.post(myRunnable);
                            }
                            else
                                Log.d("Songie", "Won't show notification image even after delay");
                        }
                    },
                    delay * 1000
            );
        }
    }

    /**
     * Ongoing, so the user cannot swipe it away. It shares id 0 with song notifications, so the
     * two replace each other.
     */
    private void ShowSongieNotification()
    {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "songie_notification_channel_1")
                        .setSmallIcon(R.drawable.service_icon)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.notification_text))
                        .setOngoing(true)
                        .setColor(Color.argb(255, 246, 69, 56));

        Intent resultIntent = new Intent(this, MainActivity.class);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(0, mBuilder.build());
    }

    /**
     * Any failure during the lookup, including an action with no dot, is treated as not running.
     */
    private boolean CheckItentActive(String action){
        boolean active = true;
        Log.d("Songie", "Songie check intent running : " + action);

        // On API 26 and up the check is skipped and every action counts as active.
        if (Build.VERSION.SDK_INT < 26)
        {
            try {
                // the sender is looked up by the first two dot-separated parts of the action
                String app = action;
                // For example, "com.spotify.music.metadatachanged" gives "com.spotify". An action
                // with only one dot keeps its whole text.
                if (action.indexOf(".", action.indexOf(".") + 1) != -1) {
                    app = action.substring(0, action.indexOf(".", action.indexOf(".") + 1));
                }

                android.app.ActivityManager mngr =
                        (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                    // A match may be any running service whose class name contains the prefix, or
                    // any running process whose name contains it.
                    for (android.app.ActivityManager.RunningServiceInfo i : mngr.getRunningServices(Integer.MAX_VALUE))
                        if (i.service.getClassName().contains(app)) {
                            Log.d("Songie", "Songie check intent service running - OK");
                            return true;
                        }

                List<ActivityManager.RunningAppProcessInfo> pids = mngr.getRunningAppProcesses();
                for (android.app.ActivityManager.RunningAppProcessInfo i : pids)
                        if (i.processName.contains(app))
                        {
                            Log.d("Songie", "Songie check intent app running - OK");
                            return true;
                        }

                Log.d("Songie", "Songie check intent app running - false");
                return false;
            } catch (Exception e) {
                Log.d("Songie", "Songie check intent app running - fail");
                active = false;
            }
        }
        return active;
    }

    /**
     * Stores the last wired-headset state that was reported, for the headset-only rule in
     * OnSongPlayed.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        public boolean headsetPlugged;
        public HeadsetReceiver(){
            headsetPlugged = false;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_HEADSET_PLUG.equals(action))
            {
                // The extra holds 0 for unplugged and 1 for plugged; a missing extra gives -1, and
                // -1 or any other value leaves the stored state unchanged.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("Songie", "Headset is unplugged");
                        headsetPlugged = false;
                        break;
                    case 1:
                        Log.d("Songie", "Headset is plugged");
                        headsetPlugged = true;
                        break;
                    default:
                        Log.d("Songie", "I have no idea what the headset state is");
                }
            }
        }
    }
}
