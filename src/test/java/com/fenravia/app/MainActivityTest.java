/*
 * Drives a launched MainActivity by calling the callbacks its WebView registered, as ShadowWebView
 * exposes them, with chosen arguments. It then checks the effects on the progress bar, the error
 * panel, started intents, toasts, the MediaStore Downloads table and DownloadManager. The @Before
 * method relaunches the activity for every test and caches the root's three children, so each test
 * starts from a fresh screen with no history, reloads or queued intents.
 */
package com.fenravia.app;

import static com.fenravia.app.StartTest.HOME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2, 3 and 5 to 11 of ../shared/JOBS.md, through MainActivity as launched. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the lifecycle test can pause, resume and destroy the same activity the other fields
     * were read from.
     */
    private ActivityController<? extends Activity> controller;
    private Activity a;
    private WebView wv;
    private ShadowWebView web;
    private WebViewClient client;
    private ProgressBar bar;
    /**
     * Third child of the root, holding the error text and its buttons; the panel tests assert its
     * visibility.
     */
    private View panel;

    @Before
    public void launch() throws Exception {
        controller = StartTest.launch();
        a = controller.get();
        // Child order comes from StartTest.root: WebView, progress bar, then error panel. A layout
        // change that reorders them breaks these casts.
        ViewGroup root = StartTest.root(a);
        wv = (WebView) root.getChildAt(0);
        bar = (ProgressBar) root.getChildAt(1);
        panel = root.getChildAt(2);
        web = shadowOf(wv);
        client = web.getWebViewClient();
    }

    /**
     * Each call pops one intent off the shadow's queue, so successive calls return different
     * intents, or null once none are left.
     */
    private Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void progressBarFollowsTheLoad() {
        client.onPageStarted(wv, HOME, null);
        web.getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web.getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // A late progress value below 100 after completion, followed by onPageFinished, must not
        // bring the bar back.
        web.getWebChromeClient().onProgressChanged(wv, 60);
        client.onPageFinished(wv, HOME);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void watchdogShowsThePanelWhenNothingFinished() {
        // Twenty seconds of main-looper time with no onPageFinished lets the activity's delayed
        // timeout run. Only that its delay is at most twenty seconds is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(StartTest.find(panel, "الموقع مأخدش وقت طويل في الرد. اتأكد إن النت شغال وجرب تاني."));
        // A finish that arrives after the timeout hides the panel again.
        client.onPageFinished(wv, HOME);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void watchdogStaysQuietAfterAPageFinished() {
        // A finish before the timeout is due must keep the later timeout from showing the panel.
        client.onPageFinished(wv, HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void loadErrorOfThePageOnScreenShowsThePanelAndItsButtonsWork() {
        // An error for a subresource URL, not the page's own URL, must leave the panel hidden.
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "down", "https://cdn.example/lib.js");
        assertEquals(View.GONE, panel.getVisibility());
        // wv.getUrl() is the page on screen, HOME after launch, so this error counts.
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "down", wv.getUrl());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(StartTest.find(panel, "مش قادر يوصل للسيرفر. اتأكد من النت وجرب تاني."));
        // onPageFinished still arrives after a failed load; the panel must stay up here, unlike
        // after a timeout.
        client.onPageFinished(wv, wv.getUrl());
        assertEquals(View.VISIBLE, panel.getVisibility());

        StartTest.find(panel, "فتح في المتصفح").performClick();
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(HOME, i.getDataString());

        // The count is exactly 1 because this fresh activity has made no earlier reload.
        StartTest.find(panel, "إعادة المحاولة").performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void linksOfTheAppAndInertSchemesStayInTheApp() {
        // App hosts and the about: and data: schemes return false, meaning the WebView loads them
        // itself.
        for (String url : new String[] {"https://webapp.example/notes", "https://preview.pages.dev/", "about:blank", "data:text/plain,hi"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(wv, url));
        }
        // Null shows that no intent was started for any of the four URLs.
        assertNull(started());
    }

    @Test
    public void otherLinksOpenOutside() {
        // True tells the WebView not to load the URL; the activity hands it to another app with
        // ACTION_VIEW instead.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://other.example/page"));
        assertEquals("https://other.example/page", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:help@webapp.example"));
        assertEquals("mailto:help@webapp.example", started().getDataString());

        // checkActivities(true) makes startActivity fail when nothing resolves the intent. tel:
        // then takes the no-handler path, which must still return true and show a toast rather
        // than throw.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:123"));
        assertEquals("مفيش تطبيق يقدر يفتح اللينك ده", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPageGetsTheShim() throws Exception {
        client.onPageFinished(wv, HOME);
        // SHIM is a private static field, read by reflection so the test compares against exactly
        // the script the activity evaluates after a finish.
        java.lang.reflect.Field shim = MainActivity.class.getDeclaredField("SHIM");
        shim.setAccessible(true);
        assertEquals(shim.get(null), web.getLastEvaluatedJavascript());
    }

    private void save(String name, String mime, String b64) throws Exception {
        // The bridge's class is not named in this test, so save is found by reflection on whatever
        // object is registered as MHDApp.
        Object bridge = web.getJavascriptInterface("MHDApp");
        java.lang.reflect.Method save = bridge.getClass().getMethod("save", String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(bridge, name, mime, b64);
    }

    private void assertSaved(String name, String mime, String content) throws Exception {
        // The toast names the stored file, after sanitizing, under the Downloads folder.
        assertEquals("اتحفظت النسخة في: التنزيلات/" + name, ShadowToast.getTextOfLatestToast());
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Finds the row by title, then checks its MIME type, that its relative path lies under
        // Download, and its bytes read back through the row's content URI.
        try (Cursor c = a.getContentResolver().query(downloads, new String[] {"_id", "mime_type", "relative_path"},
                "title=?", new String[] {name}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mime, c.getString(1));
            assertTrue(c.getString(2).startsWith("Download"));
            try (InputStream in = a.getContentResolver().openInputStream(ContentUris.withAppendedId(downloads, c.getLong(0)))) {
                assertEquals(content, new String(in.readAllBytes(), "UTF-8"));
            }
        }
    }

    @Test
    public void pageSavesFilesToDownloads() throws Exception {
        // The colon in the name comes back as an underscore.
        save("report:1.csv", "text/csv", "YSxi"); // "a,b"
        assertSaved("report_1.csv", "text/csv", "a,b");
        // An empty name and MIME fall back to saved-file and application/octet-stream.
        save("", "", "aGk="); // "hi"
        assertSaved("saved-file", "application/octet-stream", "hi");
    }

    @Test
    public void badBase64IsNotSaved() throws Exception {
        // A single character is not valid Base64, so decoding fails and only the failure toast
        // appears.
        save("x.txt", "text/plain", "a");
        assertEquals("تعذّر حفظ الملف على الجهاز", ShadowToast.getTextOfLatestToast());
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadLinkGoesToDownloadManager() {
        String url = "https://webapp.example/files/report.pdf";
        // The cookie set here for the URL must reach the request as a Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=7");
        // Arguments in order: URL, user agent, content disposition (null here), MIME type, length.
        web.getDownloadListener().onDownloadStart(url, "TestAgent", null, "application/pdf", 10);

        ShadowDownloadManager dm = downloadManager();
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertEquals(url, r.getUri().toString());
        assertEquals("application/pdf", r.getMimeType());
        assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "sid=7")));
        // With a null content disposition, both the title and the destination file name are
        // report.pdf, the URL's last segment.
        assertEquals("report.pdf", r.getTitle());
        assertEquals("جاري التحميل", r.getDescription());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, r.getNotificationVisibility());
        assertTrue(r.getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("بيتحمّل في مجلد التنزيلات", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobLinksOnlyHintAndBadLinksOpenOutside() {
        // A blob: URL exists only inside the page, so it can neither be queued nor opened outside;
        // the listener just shows a hint toast.
        web.getDownloadListener().onDownloadStart("blob:https://webapp.example/1", "A", null, "text/plain", 1);
        assertEquals("الملف جاهز، استخدم زرار النسخ الاحتياطي جوه الإعدادات", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        // An ftp URL with a null MIME type is not queued; it is opened with ACTION_VIEW, and the
        // request count stays zero.
        web.getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "A", null, null, 1);
        assertEquals("ftp://files.example/a.zip", started().getDataString());
        assertEquals(0, downloadManager().getRequestCount());
    }

    /** The page's file input asking for the given types. */
    private static class Accept extends WebChromeClient.FileChooserParams {
        private final String[] types;
        Accept(String... types) { this.types = types; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return types; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * createIntent returns null, so the picker intent checked below must be built by the
         * activity from getAcceptTypes.
         */
        @Override public Intent createIntent() { return null; }
    }

    /**
     * ShadowFileChooserParams supplies parseResult: RESULT_OK with data gives a one-element array,
     * anything else gives null.
     */
    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileInputGetsWhatTheUserPicks() {
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> page = got::add;
        WebChromeClient chrome = web.getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(wv, page, new Accept("image/png")));
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // receiveResult below routes the picked Uri back to the activity through this request
        // code.
        assertEquals(4321, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/png", picker.intent.getType());
        Uri doc = Uri.parse("content://com.example.docs/7");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(1, got.size());
        assertArrayEquals(new Uri[] {doc}, got.get(0));

        chrome.onShowFileChooser(wv, page, new Accept("", "*/*"));
        picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("*/*", picker.intent.getType());
        // A new chooser while one is still open: the pending callback gets null before the new
        // picker starts, so got becomes [doc, null].
        chrome.onShowFileChooser(wv, page, new Accept());
        assertEquals(Arrays.asList(got.get(0), null), got); // the open request is cancelled first
        // Cancelling the third picker delivers null as well, making three results.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        // With history, back calls goBack once and keeps the activity; without history, back
        // finishes it.
        web.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        web.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void webViewFollowsTheActivityLifecycle() {
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        // After destroy, the WebView must be detached from its parent and destroyed.
        controller.pause().stop().destroy();
        assertNull(wv.getParent());
        assertTrue(web.wasDestroyCalled());
    }
}
