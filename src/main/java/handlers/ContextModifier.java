/*
 * Sets a notification's small icon when NotificationCompat applies this extender. A smallIcon of
 * 0, meaning no resource, falls back to the icon in the app's ApplicationInfo.
 */
package handlers;

import android.content.Context;

import androidx.core.app.NotificationCompat;

//Gives a push the app's small icon, or the icon given
public class ContextModifier implements NotificationCompat.Extender {

    private final Context context;
    private final int smallIcon;

    public ContextModifier(Context context, int smallIcon) {
        this.context = context;
        this.smallIcon = smallIcon;
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        return builder.setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon);
    }
}
