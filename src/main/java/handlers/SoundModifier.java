/*
 * Points a notification at a raw sound resource, both on the builder and, from Android 8 on, on
 * the silent_push channel, which it creates if that channel does not yet exist.
 */
package handlers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

//Plays the app's own sound (a raw resource) for a push. From Android 8 the channel plays it, so the
//app's channel (SilentChannelModifier) is made with this sound.
public class SoundModifier implements NotificationCompat.Extender {

    private final Context context;
    private final Uri sound;

    public SoundModifier(Context context, int rawId) {
        this.context = context;
        sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId);
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel's sound is fixed once the channel exists, so the channel is created only
            // the first time. A later SoundModifier with another sound does not change it.
            if (manager.getNotificationChannel(SilentChannelModifier.CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(SilentChannelModifier.CHANNEL_ID, "Alerts",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                manager.createNotificationChannel(channel);
            }
        }
        // The builder's own sound applies below Android 8, where notifications have no channels.
        return builder.setSound(sound);
    }
}
