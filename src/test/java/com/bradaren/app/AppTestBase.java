/*
 * Base for the Robolectric tests: every subclass runs with RecordingWebView as the WebView shadow.
 * Its helpers fake the active network, launch MainActivity from a launcher or link intent, read
 * its views, call its JavaScript bridges by reflection and parse the CustomEvent scripts it sends
 * to the page. Tests set the network before launch, because the activity's first load depends on
 * it, as the offline launch test shows.
 */
package com.bradaren.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device's network, the WebView engine and the web page around MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
  static final String HOME = "https://app.clubportal.example";

  /** ShadowWebView keeps only the last script; this keeps them all, in order. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Every evaluateJavascript call adds to this list in order, so a test can check all the
     * scripts from one step, such as the two sent after a page finishes.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Calling the parent keeps getLastEvaluatedJavascript working, and lastEvent reads that.
      super.evaluateJavascript(script, callback);
    }
  }

  static void setOnline(boolean online) {
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    // When offline, the capabilities stay empty, so the active network reports neither internet
    // nor validated.
    if (online) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  static ActivityController<MainActivity> launch(String url) {
    // Null gives a launcher start; any URL gives a VIEW intent, as when a link opens the app.
    Intent intent = url == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // setup() runs create, start and resume, so the activity's first load has already happened
    // when this returns.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView webView(Activity activity) {
    return activity.findViewById(R.id.webView);
  }

  static RecordingWebView engine(Activity activity) {
    return Shadow.extract(webView(activity));
  }

  static boolean shown(Activity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The page calling a method of a bridge registered on the WebView. */
  static Object callBridge(Activity activity, String bridge, String method, Object... args) throws Exception {
    // This is the object registered under that name with addJavascriptInterface. A name that was
    // never registered gives null here and a NullPointerException on the next line.
    Object target = engine(activity).getJavascriptInterface(bridge);
    for (Method candidate : target.getClass().getMethods()) {
      // The first public method with that name is used, so overloads are not told apart, and the
      // arguments must fit it or invoke throws.
      if (candidate.getName().equals(method)) {
        return candidate.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** The detail of the last event the page got, after checking it is the named one. */
  static JSONObject lastEvent(Activity activity, String name) throws Exception {
    // Runs the tasks posted to the main thread first, so a script the activity posts from a
    // callback is evaluated before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    String script = engine(activity).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("new CustomEvent('" + name + "', { detail: "));
    // Skips the 10 characters of "{ detail: " and cuts before the last " }));", so "...{ detail:
    // {"ok":true} }));" yields {"ok":true}.
    return new JSONObject(script.substring(script.indexOf("{ detail: ") + 10, script.lastIndexOf(" }));")));
  }
}
