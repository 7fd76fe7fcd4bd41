package handlers;

import androidx.core.app.NotificationCompat;

//Puts a push on the app's own channel, which has no default sound of its own (see SoundModifier)
public class SilentChannelModifier implements NotificationCompat.Extender {

    /**
     * It holds no state, so one shared instance serves every push.
     */
    public static final SilentChannelModifier INSTANCE = new SilentChannelModifier();
    public static final String CHANNEL_ID = "silent_push";

    private SilentChannelModifier() {
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        // From Android 8 this channel must already exist; SoundModifier creates it.
        return builder.setChannelId(CHANNEL_ID);
    }
}
