package com.dallalor.source;

import android.content.Context;
import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotificationReceivedEvent;

import handlers.ContextModifier;
import handlers.SilentChannelModifier;
import handlers.SoundModifier;

public class OneSignalNotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {

        Log.e("GDM", "WE MADE IT");

        // Extenders are set on a mutable copy, and that copy is what gets passed to complete.
        OSMutableNotification notification = event.getNotification().mutableCopy();

        notification.setExtender(new ContextModifier(context, 0));

        // Uses the bundled raw "push" sound if the app has one
        int rawId = context.getResources().getIdentifier("push", "raw", context.getPackageName());

        Log.e("GDM", "RawId: " + rawId);

        // getIdentifier returns 0 when no such resource exists. The sound and channel extenders
        // are set only when the sound is present; the notification is completed either way.
        if (rawId != 0) {

            // OneSignal keeps only the last extender set, so this one applies the context and sound extenders too
            notification.setExtender(builder -> SilentChannelModifier.INSTANCE.extend(new SoundModifier(context, rawId).extend(new ContextModifier(context, 0).extend(builder))));
        }
        event.complete(notification);
    }

}
