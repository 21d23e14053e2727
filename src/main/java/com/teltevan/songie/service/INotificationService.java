package com.teltevan.songie.service;

/**
 * Notification callbacks; SongTracker calls ShowImage from a background thread.
 */
public interface INotificationService {
    void ShowNotification(String track, String artist, String imageUrl, String album);
    void ShowNotification(String track, String artist, String album);

    void ShowImage(String track, String artist, String highQualityUrl);
}
