/*
 * Lists the app's notifications now showing in the status bar, one row each with its title and
 * text. A tap fires that notification's own content intent, just as tapping it in the shade would.
 */
package com.dallalor.android.source;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

//The app's notifications now showing; a tap opens one
public class InboxView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The array is captured once in onCreate, so the list does not change when notifications
        // arrive or are dismissed while the screen is open.
        final StatusBarNotification[] notifications = manager.getActiveNotifications();
        List<String> titles = new ArrayList<>();
        for (StatusBarNotification notification : notifications) {
            // A missing title or text becomes "", so a row can show a single line plus the line
            // break.
            titles.add(notification.getNotification().extras.getString(Notification.EXTRA_TITLE, "")
                    + "\n" + notification.getNotification().extras.getString(Notification.EXTRA_TEXT, ""));
        }

        ListView list = findViewById(R.id.inbox_list);
        // With no active notifications, the empty view is shown instead of the list.
        list.setEmptyView(findViewById(R.id.inbox_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Rows were built in array order, so the position picks the tapped notification; a
            // notification with no content intent does nothing.
            PendingIntent contentIntent = notifications[position].getNotification().contentIntent;
            try {
                if (contentIntent != null) {
                    contentIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                Log.e("GDM", "InboxView - the notification can no longer be opened. Error: " + e.getMessage());
            }
        });
    }
}
