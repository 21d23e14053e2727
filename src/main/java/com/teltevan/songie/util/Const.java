/*
 * Holds shared constants: string keys and names, plus integer language codes. As interface fields
 * they are implicitly public, static and final.
 */
package com.teltevan.songie.util;

public interface Const {
    String PreferencesName = "SongiePreferences";
    String SpotifyToken = "SpotifyToken";
    String SpotifyTokenExpiresIn = "SpotifyTokenExpiresIn";
    String SpotifyTokenLastUpdate = "SpotifyTokenLastUpdate";
    String ServiceOn = "ServiceOn";
    /**
     * Passed to NotificationChannel by NotificationUtils; changing it makes a different channel.
     */
    String NotificationChannelId = "songie_notification_channel_1";
    String Volume = "Volume";

    String SongieFull = "SongieFull";
    String Tkk = "Tkk";
    String TkkLastUpdate = "TkkLastUpdate";

    String TTSInitialized = "TTSInitialized";

    /**
     * This is the extra key under which both track adapters pass a record's Gson string to
     * TrackInfoActivity.
     */
    String SongieHistoryRecordGson = "SongieHistoryRecordGson";

    String RunOnStartup = "RunOnStartup";
    String UseOnlineTTS = "UseOnlineTTS";
    String Language = "Language";

    String BeforeSong = "BeforeSong";
    String AfterSong = "AfterSong";
    String WhatToSayList = "WhatToSay";

    String LocalHistory = "LocalHistory";

    String Notifications = "Notifications";
    String OnlyWithHeadset = "OnlyWithHeadset";
    String Delay = "Delay";

    String DeviceLangauge = "DeviceLanguage";

    /**
     * Language codes run from 0 upward, with 0 meaning auto-detect.
     */
    public static final int LanguageAutoDetect = 0;
    public static final int LanguageEnglish = 1;
    public static final int LanguageSpanish = 2;
    public static final int LanguageItalian = 3;

    String Tag = "Songie";
}
