/*
 * Checks MainActivity's screen states, link handling, file picking, back handling, state restore
 * and fingerprint bridge. The tests call, by hand, the WebViewClient and WebChromeClient methods
 * the engine would call, because the shadowed WebView only records loads and scripts. Each test
 * sets the network, launches the activity, then asserts on the loading, progress and error views,
 * the URLs loaded and the events sent to the page.
 */
package com.bradaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
  /**
   * This is the name the security bridge is registered under on the WebView; callBridge looks the
   * bridge up by it.
   */
  private static final String SECURITY = "AllSportsNativeSecurity";

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Answers getUrl with the parsed URL and every other method with mainFrame, so isForMainFrame
    // reports mainFrame. A request method returning neither a Uri nor a boolean would fail with a
    // ClassCastException.
    return (WebResourceRequest) Proxy.newProxyInstance(
        WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  @Test
  public void homePageOpensWithLoadingScreenAndProgress() {
    setOnline(true);
    MainActivity activity = launch(null).get();
    WebView view = webView(activity);
    // A launcher start with the network up loads the home URL and shows the loading screen.
    assertEquals(HOME, engine(activity).getLastLoadedUrl());
    assertTrue(shown(activity, R.id.loadingLayout));
    assertEquals("Opening All Sports...", text(activity, R.id.loadingMessage));

    // The first page start keeps the opening message. Progress 40 then shows the bar at 40, and
    // 100 hides it.
    engine(activity).getWebViewClient().onPageStarted(view, HOME, null);
    engine(activity).getWebChromeClient().onProgressChanged(view, 40);
    LinearProgressIndicator progressBar = activity.findViewById(R.id.progressBar);
    assertEquals(40, progressBar.getProgress());
    assertTrue(shown(activity, R.id.progressBar));
    engine(activity).getWebChromeClient().onProgressChanged(view, 100);
    assertFalse(shown(activity, R.id.progressBar));
    // Only the finished page swaps the loading screen for the WebView.
    engine(activity).getWebViewClient().onPageFinished(view, HOME);
    assertFalse(shown(activity, R.id.loadingLayout));
    assertTrue(shown(activity, R.id.webView));

    // A later page start shows the general loading message instead of the opening one.
    engine(activity).getWebViewClient().onPageStarted(view, HOME + "/club/7", null);
    assertEquals("Loading page...", text(activity, R.id.loadingMessage));
  }

  @Test
  public void offlineAndLoadErrorsShowErrorScreenAndRetryLoadsHome() {
    setOnline(false);
    MainActivity activity = launch(null).get();
    // Being offline at launch shows the error screen and loads nothing, so the last loaded URL is
    // null.
    assertTrue(shown(activity, R.id.errorLayout));
    assertFalse(shown(activity, R.id.webView));
    assertEquals("No internet connection", text(activity, R.id.errorTitle));
    assertNull(engine(activity).getLastLoadedUrl());

    setOnline(true);
    // Back online, retry loads the home URL and trades the error screen for the loading screen.
    activity.findViewById(R.id.retryButton).performClick();
    assertEquals(HOME, engine(activity).getLastLoadedUrl());
    assertFalse(shown(activity, R.id.errorLayout));
    assertTrue(shown(activity, R.id.loadingLayout));

    WebViewClient client = engine(activity).getWebViewClient();
    WebView view = webView(activity);
    // A sub-resource failure, whether a load error or an HTTP 404, leaves the page on screen; only
    // main-frame failures show the error screen.
    client.onReceivedError(view, request(HOME + "/logo.png", false), null);
    client.onReceivedHttpError(view, request(HOME + "/logo.png", false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertFalse(shown(activity, R.id.errorLayout));
    // With the network up, a main-frame load error gets the title "Connection issue".
    client.onReceivedError(view, request(HOME, true), null);
    assertTrue(shown(activity, R.id.errorLayout));
    assertEquals("Connection issue", text(activity, R.id.errorTitle));

    activity.findViewById(R.id.retryButton).performClick();
    // After another retry, a main-frame HTTP 404 gets its own title.
    client.onReceivedHttpError(view, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertTrue(shown(activity, R.id.errorLayout));
    assertEquals("Page unavailable", text(activity, R.id.errorTitle));
  }

  @Test
  public void portalLinksOpenInsideTheApp() {
    setOnline(true);
    // A link into the portal loads its own URL instead of home, with the sign-in loading message.
    ActivityController<MainActivity> controller = launch(HOME + "/club/7");
    MainActivity activity = controller.get();
    assertEquals(HOME + "/club/7", engine(activity).getLastLoadedUrl());
    assertEquals("Loading secure sign-in...", text(activity, R.id.loadingMessage));

    // A link that arrives while the activity runs loads in the same activity; a link to another
    // host loads home instead.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "/events/3")));
    assertEquals(HOME + "/events/3", engine(activity).getLastLoadedUrl());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/events/3")));
    assertEquals(HOME, engine(activity).getLastLoadedUrl());

    // When offline, an incoming link shows the no-internet error rather than starting a load.
    setOnline(false);
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "/club/9")));
    assertTrue(shown(activity, R.id.errorLayout));
    assertEquals("No internet connection", text(activity, R.id.errorTitle));
  }

  @Test
  public void linksForOtherHostsAndAppsLeaveTheWebView() {
    setOnline(true);
    MainActivity activity = launch(null).get();
    WebViewClient client = engine(activity).getWebViewClient();
    WebView view = webView(activity);
    // False keeps the load in the WebView. The same host, a subdomain written in capitals and an
    // ftp link all stay, and none of them starts an activity.
    assertFalse(client.shouldOverrideUrlLoading(view, request(HOME + "/club/7", true)));
    assertFalse(client.shouldOverrideUrlLoading(view, request("https://media.APP.clubportal.example/a.png", true)));
    assertFalse(client.shouldOverrideUrlLoading(view, request("ftp://files.example/a.pdf", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Another host, mailto and tel are each taken from the WebView and handed to a VIEW intent
    // carrying the exact URL.
    for (String url : new String[] {"https://other.example/news", "mailto:club@other.example", "tel:+4712345678"}) {
      assertTrue(client.shouldOverrideUrlLoading(view, request(url, true)));
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(url, started.getDataString());
    }

    // With activity checking on, starting an intent that no activity resolves throws
    // ActivityNotFoundException. The link still counts as handled, and the error screen explains
    // it.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/news", true)));
    assertTrue(shown(activity, R.id.errorLayout));
    assertEquals("Unable to open link", text(activity, R.id.errorTitle));
  }

  @Test
  public void pickedFileReachesThePage() {
    setOnline(true);
    MainActivity activity = launch(null).get();
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    Uri picked = Uri.parse("content://media/external/images/1");

    // Taking the chooser returns true and starts a GET_CONTENT picker for a result. An OK result
    // with data reaches the callback as a one-element array.
    assertTrue(engine(activity).getWebChromeClient().onShowFileChooser(webView(activity), callback, null));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(1, answers.size());
    assertEquals(picked, answers.get(0)[0]);

    // Opening the chooser while one is pending first answers the pending callback with null, so
    // exactly one null follows the first answer.
    engine(activity).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
    engine(activity).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
    assertEquals(Collections.singletonList((Uri[]) null), answers.subList(1, answers.size()));
    // A cancelled picker answers the current callback with null, giving three answers in all.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(3, answers.size());
    assertNull(answers.get(2));
  }

  @Test
  public void backGoesBackInHistoryThenTwiceQuicklyExits() {
    setOnline(true);
    MainActivity activity = launch(null).get();
    // With two history entries, the first back press goes back in the WebView.
    engine(activity).pushEntryToHistory(HOME);
    engine(activity).pushEntryToHistory(HOME + "/club/7");
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, engine(activity).getGoBackInvocations());

    // Thirty seconds later, the next press shows the exit toast.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    // A press 1900 ms after the toast does not exit, but one 1000 ms after that press does. So the
    // exit window is over 1000 ms and under 1900 ms, and a late press starts a new window.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1900));
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertFalse(activity.isFinishing());
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
    // goBack was not called again, so every press after the first took the exit path.
    assertEquals(1, engine(activity).getGoBackInvocations());
  }

  @Test
  public void recreateRestoresThePageInsteadOfLoadingHome() {
    setOnline(true);
    ActivityController<MainActivity> controller = launch(null);
    engine(controller.get()).pushEntryToHistory(HOME);
    engine(controller.get()).pushEntryToHistory(HOME + "/club/7");
    // Recreation restores the WebView's saved page and history instead of loading home, so the
    // club page is loaded and back still works.
    controller.recreate();
    assertEquals(HOME + "/club/7", engine(controller.get()).getLastLoadedUrl());
    assertTrue(webView(controller.get()).canGoBack());
  }

  @Test
  public void finishedPageGetsAppModeAndFingerprintStatus() throws Exception {
    setOnline(true);
    MainActivity activity = launch(null).get();
    // A finished page gets exactly two scripts: the app-mode flag, then the fingerprint status
    // event, which lastEvent reads. A fresh install reports fingerprint as supported but not
    // enabled.
    engine(activity).getWebViewClient().onPageFinished(webView(activity), HOME);
    List<String> scripts = engine(activity).scripts;
    assertEquals(2, scripts.size());
    assertTrue(scripts.get(0).contains("window.__ALLSPORTS_APP__ = true;"));
    JSONObject status = lastEvent(activity, "allsports:biometric-status-changed");
    assertTrue(status.getBoolean("supported"));
    assertFalse(status.getBoolean("enabled"));
  }

  @Test
  public void fingerprintGuardsThePin() throws Exception {
    setOnline(true);
    MainActivity activity = launch(null).get();
    // Asking to verify before enabling answers at once with a message.
    callBridge(activity, SECURITY, "requestBiometricVerification");
    assertEquals("Fingerprint is not enabled on this device yet.",
        lastEvent(activity, "allsports:biometric-auth-result").getString("message"));

    // Enabling opens a fingerprint prompt, and the padded PIN is stored trimmed, as the later
    // "2468" shows.
    callBridge(activity, SECURITY, "enableBiometric", " 2468 ");
    int scriptCount = engine(activity).scripts.size();
    // A failed attempt sends no script, so the prompt stays open for another try.
    ShadowBiometricPrompt.failCurrentSessionOnce();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("an unrecognised finger leaves the prompt open", scriptCount, engine(activity).scripts.size());
    // Success completes enrolment, and the status then reports enabled.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(lastEvent(activity, "allsports:biometric-enrollment-result").getBoolean("success"));
    assertTrue(new JSONObject((String) callBridge(activity, SECURITY, "getStatusJson")).getBoolean("enabled"));

    // A successful verification hands the stored PIN back to the page.
    callBridge(activity, SECURITY, "requestBiometricVerification");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    JSONObject verified = lastEvent(activity, "allsports:biometric-auth-result");
    assertTrue(verified.getBoolean("success"));
    assertEquals("2468", verified.getString("pin"));

    callBridge(activity, SECURITY, "requestBiometricVerification");
    // A lockout error passes its text through as the message and returns an empty PIN.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.");
    JSONObject locked = lastEvent(activity, "allsports:biometric-auth-result");
    assertFalse(locked.getBoolean("success"));
    assertEquals("Too many attempts.", locked.getString("message"));
    assertEquals("", locked.getString("pin"));

    // Disabling reports success and turns the enabled status off.
    callBridge(activity, SECURITY, "disableBiometric");
    assertTrue(lastEvent(activity, "allsports:biometric-disabled-result").getBoolean("success"));
    assertFalse(new JSONObject((String) callBridge(activity, SECURITY, "getStatusJson")).getBoolean("enabled"));
    // The vibration itself can't be seen on this host; the call must reach the WebView unharmed.
    callBridge(activity, SECURITY, "performHapticFeedback", "confirm");
  }
}
