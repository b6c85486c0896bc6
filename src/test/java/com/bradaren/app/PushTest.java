/*
 * Drives the push path under Robolectric. A Firebase app and AllSportsFirebaseMessagingService are
 * started before each test, pushes are fed in as Play services delivery intents, and the resulting
 * notifications are read from the shadowed NotificationManager. Page-side calls go through the
 * push bridge on a launched MainActivity, and stored values are read back through
 * PushNotificationStore.
 */
package com.bradaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTestBase {
  private static final String PUSH = "AllSportsNativePush";
  private final Application app = RuntimeEnvironment.getApplication();
  private ShadowNotificationManager tray;
  private AllSportsFirebaseMessagingService service;

  @Before
  public void startFirebaseAndService() {
    // Drops FirebaseApp instances left by an earlier test, so the init provider can set up the
    // default app again.
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bradaren.app.firebaseinitprovider");
    tray = shadowOf(app.getSystemService(NotificationManager.class));
    service = Robolectric.buildService(AllSportsFirebaseMessagingService.class).create().get();
    setOnline(true);
  }

  /** A push as Play services delivers it: data pairs, and gcm.n.* keys for the notification payload. */
  private void deliver(String... pairs) {
    Bundle extras = new Bundle();
    // Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) {
      extras.putString(pairs[i], pairs[i + 1]);
    }
    // handleIntent runs on the calling thread, so the tray can be checked right after.
    service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
  }

  private static String shownText(Notification notification) {
    // A missing title or text prints as "null".
    return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  private static void answerPermission(MainActivity activity, int result) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    // Feeds the answer straight to the activity, in place of a user answering a dialog.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
  }

  @Test
  public void syncPushTokenAsksForPermissionThenHandsTheTokenToThePage() throws Exception {
    MainActivity activity = launch(null).get();
    JSONObject state = new JSONObject((String) callBridge(activity, PUSH, "getPushStateJson"));
    // Before any sync, the page sees the android platform and an empty token.
    assertEquals("android", state.getString("platform"));
    assertEquals("", state.getString("token"));

    callBridge(activity, PUSH, "syncPushToken");
    // The grant is also recorded with the application, so later permission checks agree with the
    // answer.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    answerPermission(activity, PackageManager.PERMISSION_GRANTED);
    // The token arrives off the main thread, so this polls up to 100 times at 100 ms, about 10
    // seconds. It idles the main looper each time so the posted event script runs; String.valueOf
    // covers the case where no script exists yet.
    for (int i = 0; i < 100 && !String.valueOf(engine(activity).getLastEvaluatedJavascript()).contains("push-token-updated"); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    JSONObject event = lastEvent(activity, "allsports:push-token-updated");
    assertTrue(event.getString("message"), event.getBoolean("success"));
    String token = event.getString("token");
    assertFalse(token.isEmpty());
    // The token sent to the page is also stored and returned by later state reads.
    assertEquals(token, PushNotificationStore.getToken(app));
    assertEquals(token, new JSONObject((String) callBridge(activity, PUSH, "getPushStateJson")).getString("token"));

    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A new activity with the permission denied reports a failure with this message.
    MainActivity refusing = launch(null).get();
    callBridge(refusing, PUSH, "syncPushToken");
    answerPermission(refusing, PackageManager.PERMISSION_DENIED);
    JSONObject refused = lastEvent(refusing, "allsports:push-token-updated");
    assertFalse(refused.getBoolean("success"));
    assertEquals("Notifications permission was not granted.", refused.getString("message"));
  }

  @Test
  public void openChatPartnerIsStoredAndItsNotificationsCleared() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = launch(null).get();
    // The open chat partner is stored on set and reset to an empty string on clear.
    callBridge(activity, PUSH, "setActiveChatPartner", "42");
    assertEquals("42", PushNotificationStore.getActiveChatPartnerId(app));
    callBridge(activity, PUSH, "clearActiveChatPartner");
    assertEquals("", PushNotificationStore.getActiveChatPartnerId(app));

    // A direct message from 42 is tagged "dm:42" with id 2001. A blank partner id clears nothing,
    // while the real id removes it.
    deliver("type", "direct_message", "sender_id", "42", "body", "Hi");
    callBridge(activity, PUSH, "clearChatNotifications", "  ");
    assertNotNull(tray.getNotification("dm:42", 2001));
    callBridge(activity, PUSH, "clearChatNotifications", "42");
    assertNull(tray.getNotification("dm:42", 2001));
  }

  @Test
  public void pushBecomesNotificationThatOpensItsUrlInTheApp() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The data title and body win over the gcm.n notification payload, and the notification id is
    // the message_id's hashCode.
    deliver("message_id", "m1", "title", "Match moved", "body", "Now at 18:00", "url", HOME + "/events/3",
        "gcm.n.e", "1", "gcm.n.title", "Payload title", "gcm.n.body", "Payload body");
    assertEquals("Match moved / Now at 18:00", shownText(tray.getNotification("m1".hashCode())));
    // An empty data title with no data body falls back to the payload's title and body.
    deliver("message_id", "m2", "title", "", "gcm.n.e", "1", "gcm.n.title", "Payload title", "gcm.n.body", "Payload body");
    assertEquals("Payload title / Payload body", shownText(tray.getNotification("m2".hashCode())));
    // With no message id, title or body, the notification gets id 1001 and the default title and
    // text.
    deliver("type", "news");
    Notification plain = tray.getNotification(1001);
    assertEquals("All Sports / You have a new message.", shownText(plain));

    for (String[] tap : new String[][] {{"m1", HOME + "/events/3"}, {null, HOME + "/messages"}}) {
      Notification notification = tap[0] == null ? plain : tray.getNotification(tap[0].hashCode());
      // Each tap intent targets MainActivity. Launching it loads the push's url, or the messages
      // page when the push had none.
      Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
      assertEquals(tap[1], engine(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).getLastLoadedUrl());
    }
  }

  @Test
  public void notificationsReplaceBySenderAndMessageId() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A repeated message id replaces its notification, and a missing body gives the default text.
    // Direct messages from one sender share a tag and id, so only the newest stays, which leaves
    // two notifications.
    deliver("message_id", "m1", "title", "First");
    deliver("message_id", "m1", "title", "Second");
    deliver("type", "direct_message", "sender_id", "7", "message_id", "d1", "body", "Hello");
    deliver("type", "direct_message", "sender_id", "7", "message_id", "d2", "body", "Are you coming?");
    assertEquals(2, tray.size());
    assertEquals("Second / You have a new message.", shownText(tray.getNotification("m1".hashCode())));
    assertEquals("All Sports / Are you coming?", shownText(tray.getNotification("dm:7", 2001)));
  }

  @Test
  public void openChatPartnerOrMissingPermissionPostsNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    deliver("type", "direct_message", "sender_id", "7", "body", "Hello");
    // Once sender 7's chat is open, its new message posts nothing. The tray also ends empty, so
    // the earlier notification from 7 is gone too.
    PushNotificationStore.setActiveChatPartnerId(app, "7");
    deliver("type", "direct_message", "sender_id", "7", "body", "Are you coming?");
    assertEquals(0, tray.size());

    // Without the notification permission, nothing is posted.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    deliver("message_id", "m1", "title", "Match moved");
    assertEquals(0, tray.size());
  }

  @Test
  public void newTokenIsStoredWithTheAppVersion() {
    // A new token is stored together with the app version.
    service.onNewToken("token-1");
    assertEquals("token-1", PushNotificationStore.getToken(app));
    assertEquals("1.0", PushNotificationStore.getAppVersion(app));
  }
}
