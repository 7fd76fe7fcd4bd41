package handlers;

import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

//Plays the app's own sound (a raw resource) for a push
public class SoundModifier implements NotificationCompat.Extender {

    private final Uri sound;

    public SoundModifier(Context context, int rawId) {
        sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId);
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        return builder.setSound(sound);
    }
}
