package com.bradaren.app.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView engine's FileChooserParams.parseResult, which is not on this machine
 * (Robolectric throws UnsupportedOperationException). Registered for every Robolectric run in
 * robolectric.properties: for RESULT_OK it hands back the picked file's Uri, otherwise null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      return null;
    }
    return new Uri[] {data.getData()};
  }
}
