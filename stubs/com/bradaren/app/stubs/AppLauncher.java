/*
 * Starts MainActivity under Robolectric with a launcher intent, or a browsable VIEW intent from
 * the url property. Unless offline is set, it first marks the network online. It then prints what
 * the WebView, the loading screen and the error screen show.
 */
package com.bradaren.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bradaren.app.MainActivity;
import com.bradaren.app.R;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Stand-in for the phone's launcher: starts the app in Robolectric the way a phone does and prints
 * what the screen then shows. Properties: -Durl=... opens that link (ACTION_VIEW), -Doffline=true
 * starts without a network. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void launch() {
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bradaren.app.firebaseinitprovider");
    if (!Boolean.getBoolean("offline")) {
      ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
    String url = System.getProperty("url", "");
    Intent intent = url.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

    WebView webView = activity.findViewById(R.id.webView);
    System.out.println("web view: " + shown(activity, R.id.webView) + ", loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("loading screen: " + shown(activity, R.id.loadingLayout) + " \"" + text(activity, R.id.loadingMessage) + "\"");
    System.out.println("error screen: " + shown(activity, R.id.errorLayout) + " \"" + text(activity, R.id.errorTitle) + "\" \""
        + text(activity, R.id.errorMessage) + "\" [" + text(activity, R.id.retryButton) + "]");
  }

  private static String shown(MainActivity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "hidden";
  }

  private static CharSequence text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText();
  }
}
