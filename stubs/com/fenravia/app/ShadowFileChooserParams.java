// Stand-in for the system WebView's WebChromeClient.FileChooserParams.parseResult, which
// Robolectric lacks (it has no WebView provider): a picked file's Uri, or null on a cancel.
package com.fenravia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] { data.getData() };
    }
}
