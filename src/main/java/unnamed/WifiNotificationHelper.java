package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Builds the open network notifications and gives access to the system's NotificationManager.
 */
public final class WifiNotificationHelper {

    private static final String CHANNEL_ID = "open_networks";

    public final NotificationManager notificationManager;

    private final Context context;

    public WifiNotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // API 26 and up: the channel is created (again, which changes nothing) before the builder is made on it.
    public Notification.Builder buildNotificationBuilder(String title, String text) {
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        return fill(new Notification.Builder(context, CHANNEL_ID), title, text);
    }

    // Below API 26, where notifications have no channel.
    public Notification.Builder buildNotification(String title, String text) {
        return fill(new Notification.Builder(context), title, text);
    }

    private static Notification.Builder fill(Notification.Builder builder, String title, String text) {
        return builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(text);
    }
}
