/*
 * Checks what a launched MainActivity shows when WebView cannot get its provider. The
 * MissingWebView shadow makes WebView.getFactory throw, so any use of WebView fails. The test then
 * searches the screen for the error text, which quotes that exception's class and message. A tap
 * on the update button must then start a VIEW intent for the store page of the system WebView
 * package.
 */
package com.fenravia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 4: a device whose system WebView is missing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FatalPanelTest.MissingWebView.class)
public class FatalPanelTest {

    /** WebView's own code, whose provider Android can't load when the WebView package is missing. */
    @Implements(WebView.class)
    public static class MissingWebView {
        @Implementation
        protected static WebViewFactoryProvider getFactory() {
            // The panel text asserted below quotes this exact class and message on its second
            // line, so changing either one breaks the test.
            throw new AndroidRuntimeException("No WebView installed");
        }
    }

    @Test
    public void panelTellsTheWebViewIsMissingAndOpensItsStorePage() throws Exception {
        Activity a = StartTest.launch().get();
        View screen = a.findViewById(android.R.id.content);
        assertNotNull(StartTest.find(screen, "المشكلة: متصفح النظام (Android System WebView) مش شغال على الجهاز.\n"
                + "AndroidRuntimeException: No WebView installed"));

        StartTest.find(screen, "تحديث متصفح النظام").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.google.android.webview", i.getDataString());
    }
}
