/*
 * Receives Firebase Cloud Messaging events and turns them into tray notifications. A refreshed
 * token is stored through PushNotificationStore together with the app version name.
 * onMessageReceived reads the data payload and drops direct messages from the chat partner stored
 * as active. It then fills a missing title, body or URL from the notification payload or fixed
 * defaults and hands off to showNotification. That method creates the channel, checks the runtime
 * permission on Android 13 and later, and posts a notification whose tap opens MainActivity with
 * the URL.
 */
package com.bradaren.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

// This class turns incoming Firebase messages into app-side notification handling.
public class AllSportsFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // resolveAppVersion returns an empty string on any failure, so the stored version is never
        // null; saveToken also records the device model at the same time.
        PushNotificationStore.saveToken(this, token, PushNotificationStore.resolveAppVersion(this));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Direct messages from the chat partner that is currently open get no tray notification.
        String dataTitle = remoteMessage.getData().get("title");
        String dataBody = remoteMessage.getData().get("body");
        String url = remoteMessage.getData().get("url");
        String messageId = remoteMessage.getData().get("message_id");
        String senderId = remoteMessage.getData().get("sender_id");
        String type = remoteMessage.getData().get("type");
        // The stored partner id reads back as "" when no chat is open, so a real sender id does
        // not match then; a sender id of "" would match that default and be suppressed too.
        if ("direct_message".equals(type) && senderId != null && senderId.equals(PushNotificationStore.getActiveChatPartnerId(this))) {
            // Cancelling with the same tag and id that showNotification posts under removes any
            // earlier notification from this sender, now that the conversation is on screen.
            NotificationManagerCompat.from(this).cancel(PushNotificationStore.DIRECT_MESSAGE_TAG_PREFIX + senderId, PushNotificationStore.DIRECT_MESSAGE_NOTIFICATION_ID);
            return;
        }

        // Data-payload values win; an empty data value falls back to the notification payload,
        // e.g. data title "" and notification title "Goal" gives "Goal".
        String title = dataTitle != null && !dataTitle.isEmpty() ? dataTitle : (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null);
        String body = dataBody != null && !dataBody.isEmpty() ? dataBody : (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null);

        if (title == null || title.isEmpty()) {
            title = "All Sports";
        }
        if (body == null || body.isEmpty()) {
            body = "You have a new message.";
        }
        // A non-empty default keeps Uri.parse and the intent's data from being null or blank.
        if (url == null || url.isEmpty()) {
            url = "https://app.clubportal.example/messages";
        }

        showNotification(title, body, url, messageId, senderId, type);
    }

    // Build a high-priority notification that opens the given URL in MainActivity.
    private void showNotification(String title, String body, String url, String messageId, String senderId, String type) {
        createNotificationChannel();
        // The channel is created before this check; without the permission on API 33+ the method
        // returns without posting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The explicit MainActivity component receives the URL as intent data; CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity in the task instead of stacking a new copy.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Messages without an id all share request code 1001, so with FLAG_UPDATE_CURRENT and the
        // same URL they update one PendingIntent rather than creating separate ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                messageId == null ? 1001 : messageId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PushNotificationStore.CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Direct messages use tag "dm:" plus the sender id with the fixed id 2001, so a new
        // message from sender 42 replaces the "dm:42" notification instead of adding another.
        if ("direct_message".equals(type) && senderId != null && !senderId.isEmpty()) {
            String tag = PushNotificationStore.DIRECT_MESSAGE_TAG_PREFIX + senderId;
            notificationManager.notify(tag, PushNotificationStore.DIRECT_MESSAGE_NOTIFICATION_ID, builder.build());
            return;
        }

        // Other messages are keyed by the message id's hash, so ids with equal hashes, or messages
        // with no id (all 1001), replace one another.
        int notificationId = messageId != null ? messageId.hashCode() : 1001;
        notificationManager.notify(notificationId, builder.build());
    }

    // Modern Android requires a notification channel, so create the one we use for message pushes.
    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Re-creating a channel whose id already exists keeps the importance the user chose, so
        // this can run before every notification.
        NotificationChannel channel = new NotificationChannel(
                PushNotificationStore.CHANNEL_MESSAGES,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Realtime direct message notifications");
        notificationManager.createNotificationChannel(channel);
    }
}
