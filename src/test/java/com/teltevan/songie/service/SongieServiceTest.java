/*
 * Drives SongieService and its text-to-speech classes through broadcasts and preferences. Results
 * are judged by what the engine was asked to say, the notifications posted, and the records in the
 * local history. Tests set preferences such as Language, start the service with startService, send
 * player broadcasts, and then wait on the real clock with waitFor, because speech and network work
 * run off the main thread. A local SpotifyServer, reached through the spotify.api.endpoint system
 * property, answers lookups while a fresh token is stored; both are cleared after each test. The
 * last tests call TextToSpeechSelector, TextToSpeechAndroid, BootBroadcastReceiver and the token
 * generator directly.
 */
package com.teltevan.songie.service;

import static com.teltevan.songie.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.teltevan.songie.WhatToSayFragment;
import com.teltevan.songie.data.SongieLocalHistory;
import com.teltevan.songie.data.SongieTrack;
import com.teltevan.songie.tts.GoogleTranslateTokenGenerator;
import com.teltevan.songie.tts.ITextToSpeech;
import com.teltevan.songie.tts.TextToSpeechAndroid;
import com.teltevan.songie.tts.TextToSpeechSelector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import spotifyserver.SpotifyServer;

@RunWith(RobolectricTestRunner.class)
public class SongieServiceTest {

    /**
     * The broadcast action most tests send; it carries its data in the track and artist extras.
     */
    private static final String MUSIC = "com.android.music.metachanged";

    /**
     * Set only by validSpotifyToken and stopped after the test.
     */
    private SpotifyServer spotify;

    @After
    public void stopSpotify() {
        // The property is cleared before the server stops, so a later test cannot pick up a
        // stopped server's endpoint.
        System.clearProperty("spotify.api.endpoint");
        if (spotify != null) {
            spotify.stop();
        }
    }

    private static void startService() {
        // create calls onCreate without onStartCommand; idle then runs what onCreate posted to the
        // main looper, after which the broadcasts below are handled.
        Robolectric.buildService(SongieService.class).create();
        idle();
    }

    private static Intent song(String action, String track, String artist) {
        return new Intent(action).putExtra("track", track).putExtra("artist", artist);
    }

    /**
     * Static, so the count runs across every call and test in the JVM. Each marker title is
     * therefore unique, and a wait cannot be satisfied by an earlier marker.
     */
    private static int markers;

    /**
     * Sends the broadcasts one by one, leaving each the time to be said, then a marker song, and
     * once the marker is said returns all that was said but the markers.
     */
    private static List<String> say(Intent... broadcasts) throws Exception {
        for (Intent broadcast : broadcasts) {
            app().sendBroadcast(broadcast);
            // Each broadcast gets 100 ms of looper frames and then 900 ms of real time, about one
            // second in all, before the next one is sent.
            idleFor(100);
            Thread.sleep(900);
        }
        // The first call says "Marker 1", the next "Marker 2", and so on.
        String marker = "Marker " + ++markers;
        app().sendBroadcast(song(MUSIC, marker, "End"));
        // The marker is sent last, so once text containing its title is spoken, the earlier
        // broadcasts have had their turn.
        waitFor(marker, () -> spoken().stream().anyMatch(text -> text.contains(marker)));
        // Everything containing the word Marker is filtered out, so a real song title with that
        // word would be dropped too.
        return trimmed(spoken()).stream().filter(text -> !text.contains("Marker"))
                .collect(java.util.stream.Collectors.toList());
    }

    private static List<String> trimmed(List<String> texts) {
        return texts.stream().map(String::trim).collect(java.util.stream.Collectors.toList());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into "null", so a comparison then fails instead of
        // throwing.
        return String.valueOf(NotificationCompat.getExtras(notification).getCharSequence(NotificationCompat.EXTRA_TITLE));
    }

    private static SongieTrack lastRecord() {
        List<com.teltevan.songie.data.SongieHistoryRecord> list = SongieLocalHistory.Read(app()).List;
        // The last record in the stored history is the newest song; an empty history would throw
        // here.
        return list.get(list.size() - 1).Track;
    }

    @Test
    public void announcesASongNotifiesAndRecordsIt() throws Exception {
        prefs().edit().putInt("Language", 1).commit();
        startService();
        // Id 123 holds the foreground notification from the start; song notifications use id 0.
        assertNotNull("foreground notification", shadowOf(notifications()).getNotification(123));

        app().sendBroadcast(song(MUSIC, "Paper Boats", "The Lanterns"));
        waitFor("speech", () -> spoken().size() == 1);
        // With Language 1 the word is "by", and a full stop separates the title from it; trim
        // drops surrounding spaces.
        assertEquals("Paper Boats. by The Lanterns", spoken().get(0).trim());
        // The notification title joins the same parts without the full stop.
        assertEquals("Paper Boats by The Lanterns", title(shadowOf(notifications()).getNotification(0)).trim());

        // offline, the Spotify token request fails and the song is kept as played
        waitFor("history", () -> prefs().contains("LocalHistory"));
        SongieTrack record = lastRecord();
        // An empty Id marks a record that no Spotify lookup filled in.
        assertEquals("", record.Id);
        assertEquals("Paper Boats", record.Name);
        assertEquals("The Lanterns", record.Artist);
    }

    @Test
    public void saysNothingForTheSameSongOrWhileOff() throws Exception {
        prefs().edit().putInt("Language", 1).commit();
        startService();
        Intent paperBoats = song(MUSIC, "Paper Boats", "The Lanterns");
        // Two broadcasts of the same song are said only once.
        assertEquals(Arrays.asList("Paper Boats. by The Lanterns"), say(paperBoats, paperBoats));

        // With ServiceOn false, Northern Road is dropped: it never shows up among the texts said
        // afterwards.
        prefs().edit().putBoolean("ServiceOn", false).commit();
        app().sendBroadcast(song(MUSIC, "Northern Road", "The Lanterns"));
        idle();
        prefs().edit().putBoolean("ServiceOn", true).commit();
        // the same song from another player is said again
        assertEquals(Arrays.asList("Paper Boats. by The Lanterns", "Paper Boats. by The Lanterns"),
                say(song("com.htc.music.metachanged", "Paper Boats", "The Lanterns")));
        // a player that sends no title is not read as "null"
        assertTrue(say(new Intent(MUSIC).putExtra("artist", "The Lanterns")).contains("by The Lanterns"));
    }

    @Test
    public void afterSongTellsThePreviousSongFromTheSecondSongOn() throws Exception {
        prefs().edit().putInt("Language", 1).putBoolean("AfterSong", true).commit();
        WhatToSayFragment.CreateDefaultWhatToSay(app());
        startService();
        List<String> said = say(song(MUSIC, "Paper Boats", "The Lanterns"),
                song(MUSIC, "Northern Road feat. Mira Vale", "The Lanterns"),
                song(MUSIC, "Night Song", ""));
        // Three songs give three texts. The first song has no earlier song and is said alone; each
        // later one names the song before it.
        assertEquals(3, said.size());
        assertTrue(said.contains("Paper Boats. by The Lanterns"));
        assertTrue(said.contains("That was Paper Boats. by The Lanterns And now Northern Road featuring  Mira Vale. by The Lanterns"));
        // an empty artist leaves out its "by"
        assertTrue(said.contains("That was Northern Road featuring  Mira Vale. by The Lanterns And now Night Song."));
    }

    @Test
    public void onlyWithHeadsetWaitsForAHeadset() throws Exception {
        prefs().edit().putInt("Language", 1).putBoolean("OnlyWithHeadset", true).commit();
        startService();
        // This song arrives before any headset is plugged in, so it is never said.
        app().sendBroadcast(song(MUSIC, "Paper Boats", "The Lanterns"));
        idle();
        // A state extra of 1 means plugged in, and the 0 below means unplugged; only Northern Road
        // falls between them.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app().sendBroadcast(song(MUSIC, "Northern Road", "The Lanterns"));
        idle();
        waitFor("speech", () -> spoken().size() == 1);
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app().sendBroadcast(song(MUSIC, "Night Song", "The Lanterns"));
        idle();
        // Nothing should be spoken here, so the test sleeps 1.5 s instead of waiting for a
        // condition, then checks that only Northern Road was said.
        Thread.sleep(1500);
        assertEquals(Arrays.asList("Northern Road. by The Lanterns"), trimmed(spoken()));
    }

    @Test
    public void readsEachPlayersFormat() throws Exception {
        prefs().edit().putInt("Language", 1).commit();
        startService();
        // Each player puts its title and artist in its own extras, inside a Bundle, or inside a
        // track object passed as an extra.
        Bundle poweramp = new Bundle();
        poweramp.putString("title", "Poweramp Song");
        poweramp.putString("artist", "Poweramp Artist");
        com.dorbevan.model.Track dorbevan = new com.dorbevan.model.Track();
        dorbevan.name = "Dorbevan Song";
        dorbevan.performer = "Dorbevan Artist";
        List<String> said = say(
                new Intent("com.maxmpz.audioplayer.TRACK_CHANGED").putExtra("track", poweramp),
                new Intent("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED")
                        .putExtra("TRACK_NAME", "Sony Song").putExtra("ARTIST_NAME", "Sony Artist"),
                new Intent("com.runtastic.android.music.SONG_CHANGED")
                        .putExtra("title", "Runtastic Song").putExtra("artist", "Runtastic Artist"),
                new Intent("com.dorbevan.service.DorbevanService.event.TRACK_INFO_LOADED").putExtra("EXTRA_TRACK", dorbevan),
                song("fm.last.android.metachanged", "Pulsar Song", "Pulsar Artist"),
                new Intent("com.rhapsody.metachanged").putExtra("com.rhapsody.track", "Suffix Song")
                        .putExtra("current_artist_name", "Substring Artist"));
        // The texts are compared as a set because their order is not asserted; the size check of 6
        // then rules out duplicates and extras.
        assertEquals(new HashSet<>(Arrays.asList("Poweramp Song. by Poweramp Artist", "Sony Song. by Sony Artist",
                "Runtastic Song. by Runtastic Artist", "Dorbevan Song. by Dorbevan Artist",
                "Pulsar Song. by Pulsar Artist", "Suffix Song. by Substring Artist")), new HashSet<>(said));
        assertEquals(6, said.size());
    }

    @Test
    public void notificationsFollowTheSetting() throws Exception {
        // Setting 0 posts no song notification. Setting 1 posts one that is later removed. Setting
        // 2 posts one that later turns back into the ongoing Songie notification.
        prefs().edit().putInt("Language", 1).putInt("Notifications", 0).commit();
        startService();
        say(song(MUSIC, "Paper Boats", "The Lanterns"));
        assertNull(shadowOf(notifications()).getNotification(0));

        prefs().edit().putInt("Notifications", 1).commit();
        app().sendBroadcast(song(MUSIC, "Northern Road", "The Lanterns"));
        waitFor("brief notification", () -> shadowOf(notifications()).getNotification(0) != null);
        assertEquals("Northern Road by The Lanterns", title(shadowOf(notifications()).getNotification(0)).trim());
        // A 15 s sleep plus up to 20 s of waiting gives the brief notification at most about 35 s
        // to disappear.
        Thread.sleep(15000);
        waitFor("brief notification to go", () -> shadowOf(notifications()).getNotification(0) == null);

        prefs().edit().putInt("Notifications", 2).commit();
        app().sendBroadcast(song(MUSIC, "Night Song", "The Lanterns"));
        waitFor("notification", () -> shadowOf(notifications()).getNotification(0) != null);
        assertEquals("Night Song by The Lanterns", title(shadowOf(notifications()).getNotification(0)).trim());
        // After 20 s plus the wait, the song notification at id 0 must have been replaced by the
        // ongoing one.
        Thread.sleep(20000);
        waitFor("ongoing notification", () -> "Songie".equals(title(shadowOf(notifications()).getNotification(0))));
        assertTrue((shadowOf(notifications()).getNotification(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void persistentNotificationsShowTheOngoingOneAtStart() {
        prefs().edit().putInt("Notifications", 2).commit();
        startService();
        // With setting 2 the ongoing notification is posted at start, before any song.
        assertEquals("Songie", title(shadowOf(notifications()).getNotification(0)));
    }

    private void validSpotifyToken(int ageSeconds) throws Exception {
        spotify = new SpotifyServer();
        System.setProperty("spotify.api.endpoint", spotify.getEndpoint());
        // The last update is written ageSeconds in the past in dd/MM/yyyy HH:mm:ss format, against
        // a lifetime of 3600 s. So 60 gives a token still valid, and 3601 gives one just expired.
        prefs().edit().putString("SpotifyToken", "test-token").putInt("SpotifyTokenExpiresIn", 3600)
                .putString("SpotifyTokenLastUpdate", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                        .format(new Date(System.currentTimeMillis() - ageSeconds * 1000L))).commit();
    }

    @Test
    public void historyRecordsWhatSpotifyKnowsWhileTheTokenIsValid() throws Exception {
        prefs().edit().putInt("Language", 1).commit();
        validSpotifyToken(60);
        startService();
        // the brackets are left out of the search
        app().sendBroadcast(song(MUSIC, "Paper Boats (Radio Edit) [Live]", "The Lanterns"));
        waitFor("history", () -> prefs().contains("LocalHistory"));
        SongieTrack record = lastRecord();
        // Every field below comes from the local server's answer, not from the broadcast.
        assertEquals("track0001", record.Id);
        assertEquals("Paper Boats", record.Name);
        assertEquals("The Lanterns", record.Artist);
        assertEquals("Harbour Lights", record.Album);
        assertEquals("2014-05-19", record.ReleaseDate);
        assertTrue(record.ImageUrl.endsWith("/images/album0001/640.png"));
        assertTrue(record.ThumbnailUrl.endsWith("/images/album0001/300.png"));
        assertTrue(record.PreviewUrl.endsWith("/previews/track0001.mp3"));
        assertEquals("https://open.spotify.com/track/track0001", record.SpotifyUri);
        // The large icon is loaded after the record is written, so the test waits for it
        // separately.
        waitFor("notification image", () -> shadowOf(notifications()).getNotification(0) != null
                && shadowOf(notifications()).getNotification(0).getLargeIcon() != null);

        // the first image stays the thumbnail unless it is 400 wide or more
        app().sendBroadcast(song(MUSIC, "La Noche Clara", "Rio Menor"));
        // The second song adds a second record; the size check shows that the first record was
        // kept.
        waitFor("second record", () -> SongieLocalHistory.Read(app()).List.size() == 2);
        assertTrue(lastRecord().ThumbnailUrl.endsWith("/images/album0002/64.png"));
        assertTrue(lastRecord().ImageUrl.endsWith("/images/album0002/300.png"));
    }

    private static long volleyThreads() {
        // Volley's threads are counted by the package prefix of their class name.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getName().startsWith("com.android.volley")).count();
    }

    @Test
    public void anExpiredTokenIsNotUsed() throws Exception {
        prefs().edit().putInt("Language", 1).commit();
        validSpotifyToken(3601);
        startService();
        long threadsBefore = volleyThreads();
        app().sendBroadcast(song(MUSIC, "Paper Boats", "The Lanterns"));
        waitFor("history", () -> prefs().contains("LocalHistory"));
        // A token 3601 s old is not used, so the record gets no Spotify Id.
        assertEquals("", lastRecord().Id);
        // The wait passes only once the count falls back to where it stood before the broadcast.
        waitFor("the token request's threads to end", () -> volleyThreads() <= threadsBefore);
    }

    @Test
    public void theLanguageSettingChoosesTheWordForBy() throws Exception {
        prefs().edit().putInt("Language", 2).commit();
        startService();
        // Language 2 gives "de" and Language 3 gives "di" in place of "by".
        assertEquals(Arrays.asList("Paper Boats. de The Lanterns"), say(song(MUSIC, "Paper Boats", "The Lanterns")));
        prefs().edit().putInt("Language", 3).commit();
        assertTrue(say(song(MUSIC, "Northern Road", "The Lanterns")).contains("Northern Road. di The Lanterns"));
        // automatic: Google can't be reached here, so the built-in profiles decide
        prefs().edit().putInt("Language", 0).commit();
        assertTrue(say(song(MUSIC, "Una canción para mi hermana que vive lejos", "Los Hermanos del Río"))
                .contains("Una canción para mi hermana que vive lejos. de Los Hermanos del Río"));
    }

    @Test
    public void speaksPartsInTurnThroughTheDeviceEngineWhenOffline() throws Exception {
        // No active network leaves the device engine as the only voice.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TextToSpeechSelector tts = new TextToSpeechSelector(app());
        idle();
        final boolean[] done = {false};
        tts.Speak(new String[]{"One", "Two", "Three"}, "en", new Date(), new int[]{10, 10},
                new ITextToSpeech.OnSpeakCompleteListener() {
                    @Override
                    public void OnSpeakComplete(boolean success) {
                        // The listener receives the overall outcome, and only a success ends the
                        // wait below.
                        done[0] = success;
                    }
                });
        // done is a one-element array so that the inner listener can write to it.
        waitFor("all parts", () -> done[0]);
        // The parts are spoken in the order given, each as its own utterance.
        assertEquals(Arrays.asList("One", "Two", "Three"), spoken());
    }

    @Test
    public void partsFollowTheOnlineVoiceSettingAndAreNotAgedByEarlierParts() throws Exception {
        prefs().edit().putBoolean("UseOnlineTTS", false).commit();
        TextToSpeechSelector tts = new TextToSpeechSelector(app());
        idle();
        final boolean[] done = {false};
        // asked 8 s ago: the second part starts after a request's 10 s limit
        tts.Speak(new String[]{"One", "Two"}, "en", new Date(System.currentTimeMillis() - 8000), new int[]{2500},
                success -> done[0] = success);
        waitFor("all parts", () -> done[0]);
        assertEquals(Arrays.asList("One", "Two"), spoken());
        // No Songie log line starting with "Before get token" shows the online voice was never
        // tried.
        assertFalse(ShadowLog.getLogsForTag("Songie").stream().anyMatch(log -> log.msg.startsWith("Before get token")));
    }

    @Test
    public void partsFallBackToTheDeviceEngineWhenTheOnlineVoiceFails() throws Exception {
        TextToSpeechSelector tts = new TextToSpeechSelector(app());
        idle();
        final boolean[] done = {false};
        // The network is left as is here, so each part is sent to the online voice first; the
        // expected list shows that every part still reaches the device engine.
        tts.Speak(new String[]{"One", "Two"}, "en", new Date(), new int[]{10}, success -> done[0] = success);
        waitFor("all parts", () -> done[0]);
        assertEquals(Arrays.asList("One", "Two"), spoken());
    }

    @Test
    public void aRequestMadeJustBeforeTheEngineIsReadyIsSpoken() throws Exception {
        TextToSpeechAndroid tts = new TextToSpeechAndroid(app());
        // the engine comes up before the waiting thread gets to wait
        synchronized (tts) {
            // While this block holds tts's monitor, any other thread synchronizing on tts has to
            // wait. The engine's start, run by idle, therefore comes before that thread can
            // proceed.
            tts.Speak("Paper Boats", "en", new Date());
            idle();
        }
        waitFor("the song", () -> spoken().contains("Paper Boats"));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenOnAndRunOnStartup() {
        BootBroadcastReceiver receiver = new BootBroadcastReceiver();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // First RunOnStartup is false, then ServiceOn is false; neither boot starts a service, and
        // the single assertNull covers both.
        prefs().edit().putBoolean("RunOnStartup", false).commit();
        receiver.onReceive(app(), boot);
        prefs().edit().putBoolean("RunOnStartup", true).putBoolean("ServiceOn", false).commit();
        receiver.onReceive(app(), boot);
        assertNull(shadowOf(app()).getNextStartedService());
        prefs().edit().putBoolean("ServiceOn", true).commit();
        receiver.onReceive(app(), boot);
        // Only with both RunOnStartup and ServiceOn true does boot start SongieService.
        assertEquals(new ComponentName(app(), SongieService.class), shadowOf(app()).getNextStartedService().getComponent());
    }

    @Test
    public void tokenGeneratorOnAKnownKey() {
        GoogleTranslateTokenGenerator generator = new GoogleTranslateTokenGenerator();
        // The test checks fixed outputs for fixed inputs; the second input holds a non-ASCII
        // character.
        assertEquals("299831.172105", generator.GenerateToken("Paper Boats", "406398.2087938574"));
        assertEquals("185422.321328", generator.GenerateToken("Canción", "406398.2087938574"));
    }
}
