/*
 * Builds the notification shown while listening for connections, registering its low-importance
 * "Connections" channel first. getNotificationId gives the fixed id to post it under; the tests
 * expect the Acceptor to use that id when it goes to the foreground.
 */
package ai.nreal.glasses.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class notification {

    private static final String CHANNEL_ID = "ai.nreal.glasses.notification";
    private static final int NOTIFICATION_ID = 1;

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public static Notification getNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel must exist before a notification can use it. Creating it again on each call
        // is harmless, because creating a channel whose id already exists does not add a second
        // one.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Connections", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Listening for connections")
                .build();
    }
}
