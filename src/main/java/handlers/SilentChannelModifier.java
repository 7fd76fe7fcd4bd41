package handlers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

//Puts a push on the app's silent channel, so that only the push's own sound plays
public class SilentChannelModifier implements NotificationCompat.Extender {

    public static final SilentChannelModifier INSTANCE = new SilentChannelModifier();
    public static final String CHANNEL_ID = "silent_push";

    private SilentChannelModifier() {
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) builder.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }
        return builder.setChannelId(CHANNEL_ID);
    }
}
