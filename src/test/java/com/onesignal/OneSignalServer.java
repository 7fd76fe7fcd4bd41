package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Iterator;

//Test helper playing the parts of OneSignal that need its servers, which can't be reached here:
//the tags a device has, handed to the handler that asked for them; the tags the device sends;
//a push arriving and a push being opened, handed to the app as OneSignal hands them on.
//Used with @Config(shadows = OneSignalServer.class, instrumentedPackages = "com.onesignal").
@Implements(OneSignal.class)
public class OneSignalServer {

    /**
     * Set by getTags and kept until reset; a test answers by calling it with the tags the device
     * should have.
     */
    public static OneSignal.OSGetTagsHandler tagsHandler;
    /**
     * Null until reset runs, so call reset before each test, or sendTag and sendTags throw
     * NullPointerException.
     */
    public static JSONObject sentTags;

    public static void reset() {
        tagsHandler = null;
        sentTags = new JSONObject();
    }

    @Implementation
    protected static void getTags(OneSignal.OSGetTagsHandler handler) {
        tagsHandler = handler;
    }

    @Implementation
    protected static void sendTags(JSONObject tags) throws JSONException {
        // Merges into earlier sends: a key sent again keeps only its latest value.
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sentTags.put(key, tags.get(key));
        }
    }

    @Implementation
    protected static void sendTag(String key, String value) throws JSONException {
        sentTags.put(key, value);
    }

    //A push's payload as it arrives: title, body and the additional data
    public static JSONObject payload(String title, String body, JSONObject data) throws JSONException {
        JSONObject custom = new JSONObject().put("i", "push-1").put("a", data);
        // custom is stored as a JSON string, not a nested object; the data sits under its "a" key.
        return new JSONObject().put("title", title).put("alert", body).put("custom", custom.toString());
    }

    //The user opens a push: OneSignal hands it to the app's opened handler
    public static void open(JSONObject payload) {
        OSNotification notification = new OSNotification(payload);
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(notification,
                new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));
    }

    //A push arrives: as OneSignal's notification worker, the extension named in the manifest gets it
    public static void receive(Context context, JSONObject payload) {
        OSNotificationController.setupNotificationServiceExtension(context);
        OSNotification notification = new OSNotification(null, payload, 1);
        // The last argument is the current time in seconds since the epoch.
        OSNotificationController controller = new OSNotificationController(context, notification, payload, false, true,
                System.currentTimeMillis() / 1000);
        OneSignal.remoteNotificationReceivedHandler.remoteNotificationReceived(context,
                new OSNotificationReceivedEvent(controller, notification));
    }
}
