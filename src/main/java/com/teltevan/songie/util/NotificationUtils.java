/*
 * Registers the app's notification channel, named after the app and at low importance, on Android
 * O and later.
 */
package com.teltevan.songie.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.teltevan.songie.R;

public class NotificationUtils {

    public static void CreateNotificationChannel(Context context) {

        // Notification channels exist only from API 26; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(Const.NotificationChannelId, name, importance);

            // Calling this again with the same id does not create a duplicate channel.
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
