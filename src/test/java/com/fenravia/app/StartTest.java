/*
 * Provides the launch and view-lookup helpers the other tests use, and checks the first screen.
 * launch resolves the package's launcher intent through the PackageManager and builds whatever
 * activity class it names, so a manifest change to the launcher entry is exercised here. setup
 * drives the activity through create, start and resume, so the returned controller holds a visible
 * activity. The test checks the WebView's settings, registered callbacks, bridge and window
 * colours, and that a recreate restores history rather than reloading HOME.
 */
package com.fenravia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The start: MainActivity launched from the manifest's launcher entry, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The URL the activity must load at launch; MainActivityTest compares against it through a
     * static import.
     */
    static final String HOME = "https://app-home.example/";

    static ActivityController<? extends Activity> launch() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenravia.app");
        // The class comes from the intent's component, so no activity class is hard-coded; a
        // launcher entry pointing at a non-Activity class fails this cast.
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, i).setup();
    }

    /** The app's own screen: the WebView, the progress bar and the error panel, in that order. */
    static ViewGroup root(Activity a) {
        // android.R.id.content holds the content view; its first child is the app's root, whose
        // children callers index by position.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The first view at or under v that shows the given text. */
    static View find(View v, String text) {
        // Depth-first, with children in index order, so the first match in that order wins; null
        // when nothing matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void launchShowsTheWebApp() throws Exception {
        ActivityController<? extends Activity> c = launch();
        Activity a = c.get();
        WebView wv = (WebView) root(a).getChildAt(0);
        ShadowWebView s = shadowOf(wv);
        assertEquals(HOME, s.getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().getDomStorageEnabled());
        assertNotNull(s.getJavascriptInterface("MHDApp"));
        assertNotNull(s.getWebViewClient());
        assertNotNull(s.getWebChromeClient());
        assertNotNull(s.getDownloadListener());
        assertEquals(0xFF4F46E5, a.getWindow().getStatusBarColor());
        assertEquals(0xFF4F46E5, a.getWindow().getNavigationBarColor());
        assertEquals("Fenravia", a.getString(R.string.app_name));

        // A second history entry makes the restored URL differ from HOME, which tells a restore
        // apart from a fresh launch load.
        s.pushEntryToHistory(HOME + "notes");
        c.recreate();
        WebView restored = (WebView) root(c.get()).getChildAt(0);
        assertEquals(HOME + "notes", restored.getUrl());
        assertEquals(HOME + "notes", shadowOf(restored).getLastLoadedUrl()); // not HOME again
    }
}
