/*
 * Wraps one private SharedPreferences file holding the push token, app version name, device model
 * and the id of the chat partner currently open. Writers turn null into an empty string and commit
 * with apply(), which writes asynchronously. Readers return "" for a missing key, except the
 * device name, which falls back to the model. The messaging service compares sender ids against
 * the stored partner id. It also uses the channel id, tag prefix and notification id constants
 * here, so its post and cancel calls address the same notification.
 */
package com.bradaren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

// Local preference helper for the push token state and the currently open chat partner.
final class PushNotificationStore {
    static final String PREFS = "allsports_push_prefs";
    static final String KEY_TOKEN = "push_token";
    static final String KEY_APP_VERSION = "push_app_version";
    static final String KEY_DEVICE_NAME = "push_device_name";
    static final String KEY_ACTIVE_CHAT_PARTNER_ID = "active_chat_partner_id";
    static final String PLATFORM = "android";
    /**
     * Must match both the channel created in createNotificationChannel and the channel passed to
     * the notification builder, or posts go to a channel that was never created.
     */
    static final String CHANNEL_MESSAGES = "messages";
    /**
     * Prefix plus sender id, together with DIRECT_MESSAGE_NOTIFICATION_ID, identifies one sender's
     * notification for both notify and cancel.
     */
    static final String DIRECT_MESSAGE_TAG_PREFIX = "dm:";
    static final int DIRECT_MESSAGE_NOTIFICATION_ID = 2001;

    private PushNotificationStore() {}

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * All three keys go through one editor, so they are applied together; the device name is
     * refreshed from Build.MODEL on every save.
     */
    static void saveToken(Context context, String token, String appVersion) {
        preferences(context)
                .edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_APP_VERSION, appVersion == null ? "" : appVersion)
                .putString(KEY_DEVICE_NAME, Build.MODEL == null ? "Android device" : Build.MODEL)
                .apply();
    }

    static String getToken(Context context) {
        return preferences(context).getString(KEY_TOKEN, "");
    }

    static String getAppVersion(Context context) {
        return preferences(context).getString(KEY_APP_VERSION, "");
    }

    static String getDeviceName(Context context) {
        return preferences(context).getString(KEY_DEVICE_NAME, Build.MODEL == null ? "Android device" : Build.MODEL);
    }

    /**
     * Storing null as "" makes it read back the same as after clearActiveChatPartnerId, since the
     * getter defaults to "".
     */
    static void setActiveChatPartnerId(Context context, String partnerId) {
        preferences(context)
                .edit()
                .putString(KEY_ACTIVE_CHAT_PARTNER_ID, partnerId == null ? "" : partnerId)
                .apply();
    }

    static void clearActiveChatPartnerId(Context context) {
        preferences(context)
                .edit()
                .remove(KEY_ACTIVE_CHAT_PARTNER_ID)
                .apply();
    }

    static String getActiveChatPartnerId(Context context) {
        return preferences(context).getString(KEY_ACTIVE_CHAT_PARTNER_ID, "");
    }

    /**
     * A missing PackageManager, an unknown package or any other exception all yield "", and a null
     * versionName does too.
     */
    static String resolveAppVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return "";
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Reflects the app-level notification switch; it does not check the channel or the
     * POST_NOTIFICATIONS permission.
     */
    static boolean notificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
