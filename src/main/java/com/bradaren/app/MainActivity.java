/*
 * Hosts one WebView for the portal site and bridges it to native features: file picking, a
 * fingerprint-gated transaction PIN, push-token sync, chat notification clearing and haptics. Page
 * loads go through loadUrlFromIntent or loadHomePage, which check connectivity first and then
 * switch among the loading, error and web layers. The WebViewClient keeps same-host navigation
 * inside and hands other web, mail and phone links to other apps. Two JavaScript interfaces take
 * calls from the page, and asynchronous outcomes come back to the page as window CustomEvents
 * built by dispatchCustomEvent. Shared state includes the pending file-chooser callback, the push
 * sync waiting on the notification permission answer, and the preferences holding the PIN and its
 * enabled flag.
 */
package com.bradaren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

  /**
   * Compared case-insensitively everywhere. isAppHost also accepts subdomains, while
   * loadUrlFromIntent accepts only this exact host.
   */
  private static final String APP_HOST = "app.clubportal.example";
  private static final String HOME_URL = "https://app.clubportal.example";
  /**
   * One file name serves both the encrypted store and the plain fallback in
   * createSecurePreferences.
   */
  private static final String SECURITY_PREFS = "allsports_secure_prefs";
  private static final String KEY_BIOMETRIC_ENABLED = "biometric_enabled";
  private static final String KEY_BIOMETRIC_PIN = "biometric_pin";
  /**
   * The support check, the enrollment check and the prompts all use this one constant, so they
   * agree on which biometrics count.
   */
  private static final int BIOMETRIC_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;
  /**
   * Two back presses closer than this, with no web history, close the activity. For example,
   * presses at 10,000 ms and 11,500 ms elapsed are 1,500 ms apart, which is under 1,800, so the
   * activity finishes.
   */
  private static final long EXIT_WINDOW_MS = 1800;

  private WebView webView;
  private SwipeRefreshLayout refreshLayout;
  private LinearProgressIndicator progressBar;
  private View loadingLayout;
  private View errorLayout;
  private TextView errorTitle;
  private TextView errorMessage;
  private TextView loadingMessage;
  private Button retryButton;
  private SharedPreferences securePreferences;
  private Executor biometricExecutor;
  /**
   * Set only while a notification permission request is outstanding. The permission callback runs
   * it and then clears it.
   */
  private Runnable pendingPushTokenSync;

  /**
   * Holds the WebView's chooser callback between onShowFileChooser and the picker result. It is
   * answered once, with null on cancel, replacement or destroy, and then cleared.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Starts at zero. Since elapsedRealtime counts from boot, the first back press normally falls
   * outside the window and only shows the toast.
   */
  private long lastBackPressAt = 0;
  /**
   * Chooses the loading text in onPageStarted. It turns false after the first onPageFinished.
   */
  private boolean isFirstLoad = true;

  /**
   * Registered as a field initializer because activity-result launchers must be registered before
   * the activity reaches the started state.
   */
  private final ActivityResultLauncher<Intent> filePickerLauncher =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            if (filePathCallback == null) {
              return;
            }

            // parseResult yields null when the result code is not RESULT_OK, and passing null
            // tells the page the selection was cancelled.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
            filePathCallback.onReceiveValue(results);
            // Cleared so that onDestroy or the next chooser does not answer the same callback a
            // second time.
            filePathCallback = null;
          });

  private final ActivityResultLauncher<String> notificationPermissionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(),
          granted -> {
            // A grant runs the stored fetch, and a denial reports failure to the page. A grant
            // with nothing pending does nothing beyond the reset below.
            if (granted && pendingPushTokenSync != null) {
              pendingPushTokenSync.run();
            } else if (!granted) {
              dispatchPushTokenEvent(false, "Notifications permission was not granted.", "");
            }
            pendingPushTokenSync = null;
          });

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it applies before the layout is inflated.
    setTheme(R.style.Theme_AllSportsApp);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    webView = findViewById(R.id.webView);
    refreshLayout = findViewById(R.id.refreshLayout);
    progressBar = findViewById(R.id.progressBar);
    loadingLayout = findViewById(R.id.loadingLayout);
    errorLayout = findViewById(R.id.errorLayout);
    errorTitle = findViewById(R.id.errorTitle);
    errorMessage = findViewById(R.id.errorMessage);
    loadingMessage = findViewById(R.id.loadingMessage);
    retryButton = findViewById(R.id.retryButton);
    // Runs biometric callbacks on the main thread, so they can touch views and preferences
    // directly.
    biometricExecutor = getMainExecutor();
    // Created before the bridges are attached, so the first JavaScript status query already sees
    // the stored flag and PIN.
    securePreferences = createSecurePreferences();

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setDisplayZoomControls(false);
    webSettings.setSupportZoom(false);
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    // Together with clearCache here and the cache purge in applyAppModePolish, this makes each
    // page come from the network rather than a local copy.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    // Keeps cookies that other domains set inside the loaded pages, in addition to first-party
    // cookies.
    cookieManager.setAcceptThirdPartyCookies(webView, true);

    webView.clearCache(true);
    // Each interface becomes a global object in page JavaScript under the given name. Its
    // annotated methods run on a WebView background thread, which is why the UI work inside them
    // is posted with runOnUiThread.
    webView.addJavascriptInterface(new NativeSecurityBridge(), "AllSportsNativeSecurity");
    webView.addJavascriptInterface(new NativePushBridge(), "AllSportsNativePush");
    // Created up front so the channel exists before any push message needs it.
    createPushNotificationChannel();

    webView.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // The bar disappears only at 100, so any partial progress keeps it shown.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
          }

          @Override
          public boolean onShowFileChooser(
              WebView webView,
              ValueCallback<Uri[]> filePathCallback,
              FileChooserParams fileChooserParams) {
            // A previous chooser still waiting is answered with null before it is replaced, so the
            // page is not left hanging.
            if (MainActivity.this.filePathCallback != null) {
              MainActivity.this.filePathCallback.onReceiveValue(null);
            }

            MainActivity.this.filePathCallback = filePathCallback;

            try {
              Intent intent;
              if (fileChooserParams != null) {
                // createIntent builds the picker from the page's accept types. The fallback branch
                // allows images only.
                intent = fileChooserParams.createIntent();
              } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
              }

              filePickerLauncher.launch(intent);
            } catch (ActivityNotFoundException exception) {
              if (MainActivity.this.filePathCallback != null) {
                MainActivity.this.filePathCallback.onReceiveValue(null);
                MainActivity.this.filePathCallback = null;
              }

              Toast.makeText(MainActivity.this, "No file picker found on this device.", Toast.LENGTH_SHORT).show();
            }

            // Returning true tells WebView that the app owns the callback, even when no picker was
            // found and the callback was already answered with null.
            return true;
          }
        });

    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (uri == null) {
              return false;
            }

            String host = uri.getHost() == null ? "" : uri.getHost();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();

            // Returning false lets the WebView load the URL itself. For example, "shop." followed
            // by APP_HOST stays in the app, while "xapp" glued to the rest of the host does not
            // match.
            if (isAppHost(host)) {
              return false;
            }

            // Only these four schemes go out. Any other scheme falls through to return false, so
            // the WebView attempts it itself.
            if ("http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || "mailto".equalsIgnoreCase(scheme)
                || "tel".equalsIgnoreCase(scheme)) {
              openExternal(uri);
              return true;
            }

            return false;
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            // Reaching this line also clears any earlier error layer, so a retry or back
            // navigation leaves the error screen behind.
            showLoadingState(isFirstLoad ? "Opening All Sports..." : "Loading page...");
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            refreshLayout.setRefreshing(false);
            hideLoadingState();
            // Flips on the first finished page, so later loads show the shorter "Loading page..."
            // text.
            isFirstLoad = false;
            applyAppModePolish();
          }

          @Override
          public void onReceivedError(
              WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the screen. Failed images, scripts or subframes
            // leave the page visible.
            if (request.isForMainFrame()) {
              showErrorState(
                  "Connection issue",
                  "The app could not load the website. Check your internet and try again.");
            }
          }

          @Override
          public void onReceivedHttpError(
              WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Any main-frame status of 400 or above, such as 404 or 500, shows the error layer.
            // Redirects and successful responses do not.
            if (request.isForMainFrame() && errorResponse != null && errorResponse.getStatusCode() >= 400) {
              showErrorState(
                  "Page unavailable",
                  "The website returned an error while loading this screen. Please try again.");
            }
          }
        });

    // Pull-to-refresh is kept off: the child always reports that it can scroll up.
    refreshLayout.setEnabled(false);
    // The listener only stops the spinner, in case a refresh ever starts while the layout is
    // disabled.
    refreshLayout.setOnRefreshListener(
        () -> {
          refreshLayout.setRefreshing(false);
        });
    refreshLayout.setOnChildScrollUpCallback((parent, child) -> true);

    // Retry always reloads the home URL, not the URL that failed.
    retryButton.setOnClickListener(v -> loadHomePage());

    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                // In-page history takes priority. Only when it is exhausted does the double-press
                // exit logic apply.
                if (webView.canGoBack()) {
                  webView.goBack();
                  return;
                }

                long now = SystemClock.elapsedRealtime();
                if (now - lastBackPressAt < EXIT_WINDOW_MS) {
                  finish();
                } else {
                  lastBackPressAt = now;
                  Toast.makeText(MainActivity.this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                }
              }
            });

    if (savedInstanceState != null) {
      // After a configuration change or process restore, the saved history is reloaded instead of
      // re-reading the launch intent.
      webView.restoreState(savedInstanceState);
    } else {
      loadUrlFromIntent(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls return this newest deep link.
    setIntent(intent);
    loadUrlFromIntent(intent);
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    webView.saveState(outState);
  }

  @Override
  protected void onDestroy() {
    // A chooser still open when the activity dies is answered with null so the WebView is not left
    // waiting.
    if (filePathCallback != null) {
      filePathCallback.onReceiveValue(null);
      filePathCallback = null;
    }

    if (webView != null) {
      // The WebView is torn down before super.onDestroy, and the null check covers a failure in
      // onCreate before it was found.
      webView.destroy();
    }

    super.onDestroy();
  }

  private void loadHomePage() {
    // When offline, the WebView is hidden behind the error layer and no request is made.
    if (!isNetworkAvailable()) {
      showErrorState(
          "No internet connection",
          "Please connect to the internet and tap retry to continue.");
      return;
    }

    // The loading layer is shown right away, and onPageStarted later replaces its text once
    // navigation actually begins.
    showLoadingState("Opening All Sports...");
    errorLayout.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    webView.loadUrl(HOME_URL);
  }

  private void syncPushTokenWithPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices, or devices where
    // it is already granted, fetch the token directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      // The continuation is stored before launching so that the permission callback can run it on
      // grant.
      pendingPushTokenSync = this::fetchAndDispatchPushToken;
      notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      return;
    }

    fetchAndDispatchPushToken();
  }

  private void fetchAndDispatchPushToken() {
    FirebaseMessaging.getInstance()
        .getToken()
        .addOnCompleteListener(
            task -> {
              if (!task.isSuccessful()) {
                // Uses the task's exception message when there is one, otherwise a fixed text, and
                // always sends an empty token on failure.
                String errorMessage =
                    task.getException() != null
                        ? task.getException().getMessage()
                        : "Unable to fetch the push notification token.";
                dispatchPushTokenEvent(false, errorMessage, "");
                return;
              }

              // A null result becomes an empty string, which is still saved and reported as
              // success.
              String token = task.getResult() == null ? "" : task.getResult();
              PushNotificationStore.saveToken(
                  this,
                  token,
                  PushNotificationStore.resolveAppVersion(this));

              dispatchPushTokenEvent(true, "Push notifications ready.", token);
            });
  }

  private String pushStateJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("available", true);
      json.put("platform", PushNotificationStore.PLATFORM);
      json.put("permissionGranted", PushNotificationStore.notificationsEnabled(this));
      json.put("token", PushNotificationStore.getToken(this));
      json.put("appVersion", PushNotificationStore.resolveAppVersion(this));
      json.put("deviceName", PushNotificationStore.getDeviceName(this));
      return json.toString();
    } catch (Exception ignored) {
      // Fallback with the same keys as the normal path, reporting permission as false and an empty
      // token.
      return "{\"available\":true,\"platform\":\"android\",\"permissionGranted\":false,\"token\":\"\",\"appVersion\":\"\",\"deviceName\":\"Android device\"}";
    }
  }

  private void dispatchPushTokenEvent(boolean success, String message, String token) {
    try {
      JSONObject json = new JSONObject();
      json.put("success", success);
      json.put("message", message == null ? "" : message);
      json.put("token", token == null ? "" : token);
      json.put("platform", PushNotificationStore.PLATFORM);
      json.put("appVersion", PushNotificationStore.resolveAppVersion(this));
      json.put("deviceName", PushNotificationStore.getDeviceName(this));
      dispatchCustomEvent("allsports:push-token-updated", json.toString());
    } catch (Exception ignored) {
      // Sent when building the JSON throws, so the page still receives a failure event with the
      // usual shape.
      dispatchCustomEvent(
          "allsports:push-token-updated",
          "{\"success\":false,\"message\":\"Push notification sync failed.\",\"token\":\"\",\"platform\":\"android\",\"appVersion\":\"\",\"deviceName\":\"Android device\"}");
    }
  }

  private void createPushNotificationChannel() {
    // Notification channels exist only from API 26, so older versions skip creation.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      return;
    }

    NotificationChannel channel =
        new NotificationChannel(
            PushNotificationStore.CHANNEL_MESSAGES,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Realtime message alerts");
    // Creating a channel whose id already exists does not create a duplicate, so calling this on
    // every onCreate is harmless.
    manager.createNotificationChannel(channel);
  }

  private void loadUrlFromIntent(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    // A null host makes equalsIgnoreCase return false. Intents with no data, a foreign host or a
    // subdomain all fall through to the home page.
    if (uri != null && APP_HOST.equalsIgnoreCase(uri.getHost())) {
      if (!isNetworkAvailable()) {
        showErrorState(
            "No internet connection",
            "Please connect to the internet and try opening the app again.");
        return;
      }

      showLoadingState("Loading secure sign-in...");
      errorLayout.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
      // Loads the full deep link, so its path and query reach the site.
      webView.loadUrl(uri.toString());
      return;
    }

    loadHomePage();
  }

  private static boolean isAppHost(String host) {
    // Root-locale lowercasing makes "APP." plus the rest of the host match. An empty host matches
    // neither test and is treated as external.
    String normalized = host.toLowerCase(Locale.ROOT);
    return normalized.equals(APP_HOST) || normalized.endsWith("." + APP_HOST);
  }

  private void showErrorState(String title, String message) {
    errorTitle.setText(title);
    errorMessage.setText(message);
    errorLayout.setVisibility(View.VISIBLE);
    webView.setVisibility(View.GONE);
    // Every other layer is hidden, so only the error layer and its retry button remain visible.
    progressBar.setVisibility(View.GONE);
    loadingLayout.setVisibility(View.GONE);
    refreshLayout.setRefreshing(false);
  }

  private void openExternal(Uri uri) {
    Intent intent;
    if ("intent".equalsIgnoreCase(uri.getScheme())) {
      try {
        // An intent: URI is parsed into a full Intent. A parse failure shows the error layer
        // instead of launching.
        intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
      } catch (Exception ignored) {
        showErrorState(
            "Unable to open link",
            "This link could not be opened on your device.");
        return;
      }
    } else {
      intent = new Intent(Intent.ACTION_VIEW, uri);
    }

    try {
      startActivity(intent);
    } catch (ActivityNotFoundException exception) {
      // No matching app replaces the WebView with the error layer, and retrying from there returns
      // to the home page.
      showErrorState(
          "Unable to open link",
          "No compatible app was found to open this link on your phone.");
    }
  }

  private void applyAppModePolish() {
    // Runs after every finished page. It flags app mode, unregisters service workers, deletes
    // Cache Storage entries, hides the install button, guide and footer, then fires an app-ready
    // event. The cleanup sits inside try/catch so that a browser missing these APIs still gets the
    // UI changes.
    webView.evaluateJavascript(
        "(function() {"
            + "window.__ALLSPORTS_APP__ = true;"
            + "try {"
            + "if ('serviceWorker' in navigator) {"
            + "navigator.serviceWorker.getRegistrations().then(function(registrations) {"
            + "registrations.forEach(function(registration) { registration.unregister(); });"
            + "});"
            + "}"
            + "if (window.caches && typeof window.caches.keys === 'function') {"
            + "window.caches.keys().then(function(keys) {"
            + "keys.forEach(function(key) { window.caches.delete(key); });"
            + "});"
            + "}"
            + "} catch (error) {}"
            + "var installButton = document.getElementById('installAppButton');"
            + "if (installButton) { installButton.style.display = 'none'; }"
            + "var installGuide = document.getElementById('installGuideModal');"
            + "if (installGuide) { installGuide.remove(); }"
            + "var footer = document.querySelector('footer');"
            + "if (footer) { footer.style.display = 'none'; }"
            + "window.dispatchEvent(new CustomEvent('allsports:app-ready'));"
            + "})();",
        null);
    // Pushes the biometric status on each finished page, so a freshly loaded page learns the
    // current state without asking.
    notifyBiometricStatusChanged();
  }

  private SharedPreferences createSecurePreferences() {
    try {
      // The master key lives in the Android Keystore. Any exception from building it or opening
      // the store falls back to plain private preferences with the same name.
      MasterKey masterKey =
          new MasterKey.Builder(this)
              .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
              .build();
      return EncryptedSharedPreferences.create(
          this,
          SECURITY_PREFS,
          masterKey,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (Exception ignored) {
      return getSharedPreferences(SECURITY_PREFS, MODE_PRIVATE);
    }
  }

  private boolean isBiometricSupported() {
    int canAuthenticate = BiometricManager.from(this).canAuthenticate(BIOMETRIC_AUTHENTICATORS);
    // True only when canAuthenticate reports success, which means the hardware is present and a
    // biometric is enrolled.
    return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
  }

  private boolean isBiometricEnrolledOnDevice() {
    int canAuthenticate = BiometricManager.from(this).canAuthenticate(BIOMETRIC_AUTHENTICATORS);
    // True for every code except the three listed. That includes success as well as other codes
    // such as a required security update.
    return canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        && canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        && canAuthenticate != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
  }

  private boolean isBiometricEnabled() {
    // Requires both the flag and a non-empty PIN, so a stored flag without a PIN still reads as
    // disabled.
    return securePreferences != null
        && securePreferences.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        && !getStoredTransactionPin().isEmpty();
  }

  private String getStoredTransactionPin() {
    if (securePreferences == null) {
      return "";
    }

    return securePreferences.getString(KEY_BIOMETRIC_PIN, "");
  }

  private void saveStoredTransactionPin(String pin) {
    if (securePreferences == null) {
      return;
    }

    // The PIN and the flag are written in one edit, so they are applied together.
    securePreferences
        .edit()
        .putString(KEY_BIOMETRIC_PIN, pin)
        .putBoolean(KEY_BIOMETRIC_ENABLED, true)
        .apply();
  }

  private void clearStoredTransactionPin() {
    if (securePreferences == null) {
      return;
    }

    // Removing the PIN and lowering the flag together keeps isBiometricEnabled false afterward.
    securePreferences
        .edit()
        .remove(KEY_BIOMETRIC_PIN)
        .putBoolean(KEY_BIOMETRIC_ENABLED, false)
        .apply();
  }

  private String biometricStatusJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("available", true);
      json.put("supported", isBiometricSupported());
      json.put("enrolled", isBiometricEnrolledOnDevice());
      json.put("enabled", isBiometricEnabled());
      return json.toString();
    } catch (Exception ignored) {
      // Fallback that reports everything as unsupported while keeping the same keys.
      return "{\"available\":true,\"supported\":false,\"enrolled\":false,\"enabled\":false}";
    }
  }

  private void notifyBiometricStatusChanged() {
    dispatchCustomEvent("allsports:biometric-status-changed", biometricStatusJson());
  }

  /**
   * The type is the event name the page listens for. A null message or pin is sent as an empty
   * string.
   */
  private void dispatchBiometricResult(String type, boolean success, String message, String pin) {
    try {
      JSONObject json = new JSONObject();
      json.put("success", success);
      json.put("message", message == null ? "" : message);
      json.put("pin", pin == null ? "" : pin);
      dispatchCustomEvent(type, json.toString());
    } catch (Exception ignored) {
      dispatchCustomEvent(type, "{\"success\":false,\"message\":\"Unexpected biometric error.\",\"pin\":\"\"}");
    }
  }

  private void dispatchCustomEvent(String eventName, String detailJson) {
    // Posted to the UI thread because evaluateJavascript must run there, while some callers run on
    // the bridge thread.
    runOnUiThread(
        () -> {
          if (webView == null) {
            return;
          }

          String script =
              "(function(){"
                  + "window.dispatchEvent(new CustomEvent('" + escapeForJs(eventName) + "', { detail: " + detailJson + " }));"
                  + "})();";
          webView.evaluateJavascript(script, null);
        });
  }

  private String escapeForJs(String value) {
    if (value == null) {
      return "";
    }

    // Backslashes are doubled first, so that the backslash added before a quote is not doubled
    // again. For example, a\' becomes a\\\'.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  private void promptBiometricEnrollment(String pin) {
    // The support check comes before building a prompt, so devices without an enrolled biometric
    // get an immediate failure event.
    if (!isBiometricSupported()) {
      dispatchBiometricResult(
          "allsports:biometric-enrollment-result",
          false,
          "Fingerprint is not available on this device.",
          "");
      return;
    }

    BiometricPrompt prompt =
        new BiometricPrompt(
            this,
            biometricExecutor,
            new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // The PIN is saved only on success. The status event goes out before the result,
                // so a result listener can already see enabled as true.
                saveStoredTransactionPin(pin);
                notifyBiometricStatusChanged();
                dispatchBiometricResult(
                    "allsports:biometric-enrollment-result",
                    true,
                    "Fingerprint protection enabled for this device.",
                    "");
              }

              @Override
              public void onAuthenticationError(int errorCode, CharSequence errString) {
                // This also covers the user pressing Cancel, which BiometricPrompt reports as an
                // error with its own message.
                dispatchBiometricResult(
                    "allsports:biometric-enrollment-result",
                    false,
                    errString.toString(),
                    "");
              }

              @Override
              public void onAuthenticationFailed() {
                // The prompt stays open for another try; success or error gives the result.
              }
            });

    BiometricPrompt.PromptInfo promptInfo =
        new BiometricPrompt.PromptInfo.Builder()
            .setTitle("Enable fingerprint protection")
            .setSubtitle("Use your fingerprint before protected credit and donation actions.")
            .setNegativeButtonText("Cancel")
            .build();

    prompt.authenticate(promptInfo);
  }

  private void promptBiometricVerification() {
    String storedPin = getStoredTransactionPin();
    // Bails out before any prompt when the flag or the PIN is missing.
    if (!isBiometricEnabled() || storedPin.isEmpty()) {
      dispatchBiometricResult(
          "allsports:biometric-auth-result",
          false,
          "Fingerprint is not enabled on this device yet.",
          "");
      return;
    }

    BiometricPrompt prompt =
        new BiometricPrompt(
            this,
            biometricExecutor,
            new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // On success the stored PIN goes back to the page in the result event's pin field.
                dispatchBiometricResult(
                    "allsports:biometric-auth-result",
                    true,
                    "Fingerprint verified.",
                    storedPin);
              }

              @Override
              public void onAuthenticationError(int errorCode, CharSequence errString) {
                dispatchBiometricResult(
                    "allsports:biometric-auth-result",
                    false,
                    errString.toString(),
                    "");
              }

              @Override
              public void onAuthenticationFailed() {
                // The prompt stays open for another try; success or error gives the result.
              }
            });

    BiometricPrompt.PromptInfo promptInfo =
        new BiometricPrompt.PromptInfo.Builder()
            .setTitle("Verify with fingerprint")
            .setSubtitle("Confirm this protected action using your fingerprint.")
            .setNegativeButtonText("Use PIN instead")
            .build();

    prompt.authenticate(promptInfo);
  }

  private void showLoadingState(String message) {
    // The null check only guards the text. The two layout views are assumed to have been found in
    // onCreate.
    if (loadingMessage != null) {
      loadingMessage.setText(message);
    }

    loadingLayout.setVisibility(View.VISIBLE);
    errorLayout.setVisibility(View.GONE);
  }

  private void hideLoadingState() {
    loadingLayout.setVisibility(View.GONE);
  }

  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

    if (connectivityManager == null) {
      return false;
    }

    Network network = connectivityManager.getActiveNetwork();
    if (network == null) {
      return false;
    }

    NetworkCapabilities capabilities =
        connectivityManager.getNetworkCapabilities(network);

    // Both capabilities are required, so a network that has not passed validation, such as one
    // behind a captive portal, counts as offline.
    return capabilities != null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  private void performHapticFeedback(String feedbackType) {
    if (webView == null) {
      return;
    }

    // "confirm", in any letter case, maps to a short tap. Any other value, including the bridge's
    // "longPress" default for null, maps to a long press.
    int feedbackConstant =
        "confirm".equalsIgnoreCase(feedbackType)
            ? HapticFeedbackConstants.KEYBOARD_TAP
            : HapticFeedbackConstants.LONG_PRESS;
    // The flag asks for feedback even when the system-wide haptic setting would suppress it.
    webView.performHapticFeedback(feedbackConstant, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
  }

  /**
   * Methods called from page JavaScript on a WebView thread. Prompts and haptics are posted to the
   * UI thread, while status reads and disabling run directly on the calling thread.
   */
  private final class NativeSecurityBridge {
    @JavascriptInterface
    public String getStatusJson() {
      return biometricStatusJson();
    }

    @JavascriptInterface
    public void enableBiometric(String pin) {
      // The PIN is trimmed before it is stored, so " 1234 " is kept as "1234". A null PIN becomes
      // empty.
      runOnUiThread(() -> promptBiometricEnrollment(pin == null ? "" : pin.trim()));
    }

    @JavascriptInterface
    public void disableBiometric() {
      // The preferences are cleared on the bridge thread, and the events that follow are posted to
      // the UI thread by dispatchCustomEvent.
      clearStoredTransactionPin();
      notifyBiometricStatusChanged();
      dispatchBiometricResult(
          "allsports:biometric-disabled-result",
          true,
          "Fingerprint protection disabled for this device.",
          "");
    }

    @JavascriptInterface
    public void requestBiometricVerification() {
      runOnUiThread(MainActivity.this::promptBiometricVerification);
    }

    @JavascriptInterface
    public void performHapticFeedback(String feedbackType) {
      runOnUiThread(() -> MainActivity.this.performHapticFeedback(feedbackType == null ? "longPress" : feedbackType));
    }
  }

  /**
   * Push-related calls from page JavaScript. Only token syncing touches the UI thread, and the
   * other methods work through PushNotificationStore or the notification manager.
   */
  private final class NativePushBridge {
    @JavascriptInterface
    public String getPushStateJson() {
      return pushStateJson();
    }

    @JavascriptInterface
    public void syncPushToken() {
      // Posted to the UI thread because it may launch the permission request.
      runOnUiThread(MainActivity.this::syncPushTokenWithPermission);
    }

    @JavascriptInterface
    public void setActiveChatPartner(String partnerId) {
      // The id is passed through as given, without the trimming that clearChatNotifications
      // applies.
      PushNotificationStore.setActiveChatPartnerId(MainActivity.this, partnerId);
    }

    @JavascriptInterface
    public void clearActiveChatPartner() {
      PushNotificationStore.clearActiveChatPartnerId(MainActivity.this);
    }

    @JavascriptInterface
    public void clearChatNotifications(String partnerId) {
      // Null or blank ids are ignored. Otherwise the tag is the prefix plus the trimmed id, so "
      // 42 " cancels the notification tagged with the prefix and "42", sharing the fixed id with
      // the other partners.
      if (partnerId == null || partnerId.trim().isEmpty()) {
        return;
      }

      String tag = PushNotificationStore.DIRECT_MESSAGE_TAG_PREFIX + partnerId.trim();
      NotificationManagerCompat.from(MainActivity.this).cancel(tag, PushNotificationStore.DIRECT_MESSAGE_NOTIFICATION_ID);
    }
  }
}
