/*
 * Shows a message with track and artist, optionally with an image URL, or updates only a track's
 * image.
 */
package com.teltevan.songie.service;

public interface INotificationService {
    void ShowNotification(String whatToSay, String track, String artist, String imageUrl);
    void ShowNotification(String whatToSay, String track, String artist);

    void ShowImage(String track, String artist, String imageUrl);
}
