/*
 * Holds a user's four push-notification switches plus the parameter keys that name them. Each key
 * wraps one field name in "user[...]"; for example, LIKES_KEY pairs with push_like_notifications.
 */
package com.dorbevan.model;

public class NotificationPreferences extends BaseModelObject {
    public static final String LIKES_KEY = "user[push_like_notifications]";

    public static final String COMMENTS_KEY = "user[push_review_notifications]";

    /**
     * The singular "notification" matches the field push_mention_notification, unlike the other
     * three keys.
     */
    public static final String MENTIONS_KEY = "user[push_mention_notification]";

    public static final String FOLLOWERS_KEY = "user[push_follower_notifications]";

    private static final long serialVersionUID = 4970564416052055888L;

    public boolean push_like_notifications;
    public boolean push_review_notifications;
    public boolean push_follower_notifications;
    public boolean push_mention_notification;
}
