/*
 * Shows a web app full-screen in a WebView, with a thin progress bar and a native error panel
 * stacked above it in one FrameLayout. onCreate builds everything inside a try, so if building
 * throws (for example while creating the WebView) a fallback error screen replaces it. Page loads
 * go through Client, which uses pageOk and pageFailed to decide whether the error panel shows, and
 * which injects SHIM after each finished page. SHIM sends blob downloads back through Bridge to
 * writeFile. Links to other hosts go to other apps, file picks go through onActivityResult, and
 * URL downloads go to the system DownloadManager.
 */
package com.fenravia.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

    /**
     * Loaded on a fresh start, by reload when the view has no URL yet, and by the error panel's
     * open-in-browser button.
     */
    private static final String HOME   = "https://app-home.example/";
    /**
     * Only this exact host, plus any host ending in ".pages.dev", stays inside the WebView;
     * handleUrl sends every other http(s) host out.
     */
    private static final String HOST   = "webapp.example";
    /**
     * Links the startActivityForResult calls in onShowFileChooser to the matching branch in
     * onActivityResult.
     */
    private static final int    REQ_FILE = 4321;
    /**
     * ARGB colours: BRAND fills the system bars and the root behind the WebView, while INK and
     * MUTED colour the error panel's title and detail text.
     */
    private static final int    BRAND  = 0xFF4F46E5;
    private static final int    INK    = 0xFF0F172A;
    private static final int    MUTED  = 0xFF475569;

    // shim: matches standalone mode as true + intercepts blob downloads into native save
    private static final String SHIM =
        "(function(){if(window.__mhdShim)return;window.__mhdShim=1;"
      + "var mm=window.matchMedia;if(mm){window.matchMedia=function(q){try{"
      + "if(String(q).indexOf('display-mode: standalone')>=0){"
      + "return{matches:true,media:q,onchange:null,addListener:function(){},removeListener:function(){},"
      + "addEventListener:function(){},removeEventListener:function(){},dispatchEvent:function(){return false}};}"
      + "}catch(e){}return mm.call(window,q);};}"
      + "var oc=HTMLAnchorElement.prototype.click;"
      + "HTMLAnchorElement.prototype.click=function(){try{var h=this.getAttribute('href')||'';"
      + "if(this.hasAttribute('download')&&h.indexOf('blob:')===0&&window.MHDApp&&window.MHDApp.save){"
      + "var n=this.getAttribute('download')||'file';"
      + "fetch(h).then(function(r){return r.blob();}).then(function(b){"
      + "var fr=new FileReader();fr.onload=function(){var s=String(fr.result);var i=s.indexOf(',');"
      + "window.MHDApp.save(n,b.type||'application/octet-stream',s.slice(i+1));};fr.readAsDataURL(b);"
      + "}).catch(function(){});return;}}catch(e){}"
      + "return oc.apply(this,arguments);};"
      + "})();";

    private WebView     wv;
    private FrameLayout root;
    private ProgressBar bar;
    private View        errView;
    private TextView    errDetail;
    /**
     * The page's pending file-chooser callback. onActivityResult answers and clears it, and a
     * newer chooser request answers it with null before replacing it.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Set true only by onPageFinished when no error on the current URL was seen. The watchdog
     * reads it, and reload and onPageStarted clear it.
     */
    private boolean     pageOk = false;
    /**
     * Set by onReceivedError and cleared by the next onPageFinished, so one error marks exactly
     * one finished load as failed.
     */
    private boolean     pageFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bar colouring has its own try, so a failure here cannot stop the UI build below.
        try {
            Window w = getWindow();
            w.setStatusBarColor(BRAND);
            w.setNavigationBarColor(BRAND);
        } catch (Throwable ignore) {}

        // Anything build throws lands in showFatal, which swaps the whole content for the panel
        // variant that blames the system WebView.
        try {
            build(savedInstanceState);
        } catch (Throwable t) {
            showFatal(t);
        }
    }

    /**
     * Children are added WebView, then bar, then errView; in a FrameLayout later children draw on
     * top, so the bar and the panel cover the page.
     */
    private void build(Bundle savedInstanceState) {
        root = new FrameLayout(this);
        root.setBackgroundColor(BRAND);

        wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setGeolocationEnabled(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pins text zoom at 100 percent, so the system font-size setting does not rescale the
        // page's text.
        s.setTextZoom(100);
        s.setDefaultTextEncodingName("UTF-8");
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, which is why wv is passed here.
        cm.setAcceptThirdPartyCookies(wv, true);

        wv.setBackgroundColor(Color.WHITE);
        root.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The horizontal style gives a determinate 0–100 bar, drawn 3dp tall at the top edge.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3));
        lp.gravity = Gravity.TOP;
        root.addView(bar, lp);

        // Built without the WebView-missing button. The call also sets errDetail, which showError
        // later rewrites.
        errView = buildErrorView(false);
        errView.setVisibility(View.GONE);
        root.addView(errView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // The name must match the window.MHDApp object that SHIM checks before handing a blob
        // download to save.
        wv.addJavascriptInterface(new Bridge(), "MHDApp");
        wv.setWebViewClient(new Client());
        wv.setWebChromeClient(new Chrome());
        wv.setDownloadListener(new Downloads());

        // restoreState brings back the saved history, so HOME is only loaded when nothing was
        // restored and the view still has no URL.
        if (savedInstanceState != null) {
            try { wv.restoreState(savedInstanceState); } catch (Throwable ignore) {}
        }
        if (wv.getUrl() == null) wv.loadUrl(HOME);

        // watchdog: if nothing finishes in 20s, show error panel
        wv.postDelayed(new Runnable() {
            @Override public void run() {
                if (!pageOk && wv != null && wv.getProgress() < 100) {
                    showError("الموقع مأخدش وقت طويل في الرد. اتأكد إن النت شغال وجرب تاني.");
                }
            }
        }, 20000);
    }

    /**
     * Builds a scrolling white panel. errDetail is reassigned on every call, so it always points
     * at the detail text of the newest panel. Passing true adds a third button that opens the
     * market listing for the system WebView package.
     */
    private View buildErrorView(boolean webviewMissing) {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.WHITE);
        sv.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(56), dp(24), dp(24));

        TextView title = new TextView(this);
        title.setText("تعذّر فتح البرنامج");
        title.setTextSize(23);
        title.setTextColor(INK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);

        TextView detail = new TextView(this);
        detail.setText(webviewMissing ? "المشكلة: متصفح النظام (Android System WebView) مش شغال على الجهاز." : "اتأكد إن النت شغال وجرب تاني.");
        detail.setTextSize(15);
        detail.setTextColor(MUTED);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, dp(14), 0, dp(22));
        col.addView(detail);
        errDetail = detail;

        Button retry = new Button(this);
        retry.setText("إعادة المحاولة");
        retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { reload(); } });
        col.addView(retry);

        Button openWeb = new Button(this);
        openWeb.setText("فتح في المتصفح");
        openWeb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openExternal(HOME); } });
        col.addView(openWeb);

        if (webviewMissing) {
            Button wvStore = new Button(this);
            wvStore.setText("تحديث متصفح النظام");
            wvStore.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                openExternal("market://details?id=com.google.android.webview");
            } });
            col.addView(wvStore);
        }

        sv.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    /**
     * buildErrorView(true) has just reset errDetail, so the text set here belongs to the new
     * panel. Java string concatenation turns a null message into the text "null", so a bare
     * NullPointerException appends "NullPointerException: null". If even this fails, a single
     * plain TextView becomes the content.
     */
    private void showFatal(Throwable t) {
        try {
            View v = buildErrorView(true);
            if (errDetail != null) {
                String msg = (t == null) ? "" : (t.getClass().getSimpleName() + ": " + t.getMessage());
                errDetail.setText("المشكلة: متصفح النظام (Android System WebView) مش شغال على الجهاز.\n" + msg);
            }
            setContentView(v);
        } catch (Throwable ignore) {
            try {
                TextView tv = new TextView(this);
                tv.setText("تعذّر فتح البرنامج");
                tv.setPadding(dp(24), dp(48), dp(24), dp(24));
                setContentView(tv);
            } catch (Throwable ignore2) {}
        }
    }

    /**
     * A null or empty detail keeps the panel's previous text. bringToFront lifts the panel above
     * the WebView, and the bar is hidden so it does not show over the panel.
     */
    private void showError(String detail) {
        try {
            if (errView != null) {
                if (errDetail != null && detail != null && detail.length() > 0) errDetail.setText(detail);
                errView.setVisibility(View.VISIBLE);
                errView.bringToFront();
            }
            if (bar != null) bar.setVisibility(View.GONE);
        } catch (Throwable ignore) {}
    }

    /**
     * Hides the panel and clears pageOk before loading again. If no URL was ever committed, it
     * loads HOME, because reload would have nothing to repeat.
     */
    private void reload() {
        try {
            if (errView != null) errView.setVisibility(View.GONE);
            pageOk = false;
            if (wv == null) return;
            String cur = wv.getUrl();
            if (cur == null || cur.length() == 0) wv.loadUrl(HOME);
            else wv.reload();
        } catch (Throwable ignore) {}
    }

    /**
     * SHIM sets window.__mhdShim, so running it again in the same page returns at once. It reports
     * the standalone display-mode media query as matching. It also wraps anchor clicks: a download
     * link to a blob: URL is fetched and read as a data URL, then the base64 part after the first
     * comma goes to MHDApp.save. Every other click runs the original handler.
     */
    private void inject() {
        if (wv == null) return;
        try { wv.evaluateJavascript(SHIM, null); } catch (Throwable ignore) {}
    }

    // ---- url routing ----
    private boolean handleUrl(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (scheme.equals("http") || scheme.equals("https")) {
                String h = u.getHost() == null ? "" : u.getHost();
                if (h.equals(HOST) || h.endsWith(".pages.dev")) return false;
                openExternal(url);
                return true;
            }
            if (scheme.equals("about") || scheme.equals("javascript") || scheme.equals("blob") || scheme.equals("data")) return false;
            openExternal(url);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * NEW_TASK lets the target open in its own task. Any failure to start it, such as no app for
     * the scheme, only shows a toast.
     */
    private void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            toast("مفيش تطبيق يقدر يفتح اللينك ده");
        }
    }

    private void toast(String m) {
        try { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result; at density 2.0,
     * dp(24) gives 48.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // ---- file picker ----
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // parseResult gives null on cancel. The callback is answered either way and then cleared;
        // other request codes fall through to super.
        if (reqCode == REQ_FILE) {
            if (fileCb != null) {
                Uri[] res = null;
                try { res = WebChromeClient.FileChooserParams.parseResult(resCode, data); } catch (Throwable ignore) {}
                try { fileCb.onReceiveValue(res); } catch (Throwable ignore) {}
                fileCb = null;
            }
            return;
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history, and the activity only handles back when there
        // is no earlier page.
        try { if (wv != null && wv.canGoBack()) { wv.goBack(); return; } } catch (Throwable ignore) {}
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that build later passes to restoreState.
        try { if (wv != null) wv.saveState(outState); } catch (Throwable ignore) {}
    }

    @Override protected void onResume() { super.onResume(); try { if (wv != null) wv.onResume(); } catch (Throwable ignore) {} }
    /**
     * The WebView is paused before the activity's own onPause, mirroring onResume, which resumes
     * it afterwards.
     */
    @Override protected void onPause()  { try { if (wv != null) wv.onPause(); } catch (Throwable ignore) {} super.onPause(); }
    @Override protected void onDestroy() {
        // Detaches the WebView from its parent before destroying it.
        try { if (root != null && wv != null) { root.removeView(wv); wv.destroy(); } } catch (Throwable ignore) {}
        super.onDestroy();
    }

    // ---- JS bridge for blob downloads ----
    private class Bridge {
        /**
         * JavaScript interface calls arrive off the UI thread, so the work is posted to it. b64 is
         * the data-URL payload without its prefix. Any decode or write failure ends in the failure
         * toast.
         */
        @JavascriptInterface
        public void save(final String name, final String mime, final String b64) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    byte[] data = Base64.decode(b64, Base64.DEFAULT);
                    String where = writeFile(name, mime, data);
                    toast("اتحفظت النسخة في: " + where);
                } catch (Throwable t) { toast("تعذّر حفظ الملف على الجهاز"); }
            } });
        }
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, so "a/b:c.txt" becomes "a_b_c.txt"; a
     * null or empty name becomes "saved-file". On Android 10 and later it inserts a row in
     * MediaStore Downloads and returns a short display path. Earlier versions write into the app's
     * external files directory, or internal storage when that is null, replacing any file with the
     * same name, and return its absolute path.
     */
    private String writeFile(String name, String mime, byte[] data) throws Exception {
        String fn = (name == null || name.length() == 0) ? "saved-file" : name;
        fn = fn.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fn);
            values.put(MediaStore.Downloads.MIME_TYPE, (mime == null || mime.length() == 0) ? "application/octet-stream" : mime);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new Exception("insert failed");
            OutputStream os = getContentResolver().openOutputStream(uri);
            if (os == null) throw new Exception("open failed");
            try { os.write(data); os.flush(); } finally { os.close(); }
            return "التنزيلات/" + fn;
        } else {
            File dir = getExternalFilesDir(null);
            if (dir == null) dir = getFilesDir();
            File f = new File(dir, fn);
            FileOutputStream fos = new FileOutputStream(f);
            try { fos.write(data); fos.flush(); } finally { fos.close(); }
            return f.getAbsolutePath();
        }
    }

    // ---- clients ----
    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return handleUrl(url); }
        /**
         * Each new load clears pageOk and shows the bar from zero.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageOk = false;
            try { if (bar != null) { bar.setProgress(0); bar.setVisibility(View.VISIBLE); } } catch (Throwable ignore) {}
        }
        /**
         * A load counts as good only if no error was recorded since it started. pageFailed is then
         * reset for the next load, and SHIM is injected after every finish, failed ones included.
         */
        @Override public void onPageFinished(WebView view, String url) {
            pageOk = !pageFailed;
            pageFailed = false;
            try {
                if (bar != null) bar.setVisibility(View.GONE);
                if (errView != null && pageOk) errView.setVisibility(View.GONE);
            } catch (Throwable ignore) {}
            inject();
        }
        /**
         * Only errors whose failing URL equals the view's current URL mark the load failed and
         * show the panel; errors for any other URL are ignored.
         */
        @Override public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
            try {
                String cur = (view == null) ? null : view.getUrl();
                if (failingUrl != null && cur != null && failingUrl.equals(cur)) {
                    pageFailed = true;
                    showError("مش قادر يوصل للسيرفر. اتأكد من النت وجرب تاني.");
                }
            } catch (Throwable ignore) {}
        }
    }

    private class Chrome extends WebChromeClient {
        /**
         * At 100 the bar hides rather than showing a full bar.
         */
        @Override public void onProgressChanged(WebView view, int newProgress) {
            try {
                if (bar != null) {
                    if (newProgress >= 100) bar.setVisibility(View.GONE);
                    else { bar.setProgress(newProgress); bar.setVisibility(View.VISIBLE); }
                }
            } catch (Throwable ignore) {}
        }
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
            if (fileCb != null) { try { fileCb.onReceiveValue(null); } catch (Throwable ignore) {} }
            fileCb = cb;
            String[] acc = (params == null) ? null : params.getAcceptTypes();
            String type = "*/*";
            if (acc != null && acc.length > 0 && acc[0] != null) {
                String av = acc[0].trim();
                if (av.indexOf('/') > 0 && !av.equals("*/*")) type = av;
            }
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(type);
                startActivityForResult(i, REQ_FILE);
                return true;
            } catch (Throwable t) {
                try {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(Intent.createChooser(i, "اختار الملف"), REQ_FILE);
                    return true;
                } catch (Throwable t2) { fileCb = null; return false; }
            }
        }
    }

    private class Downloads implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // blob: and data: URLs cannot be fetched by DownloadManager, so they only get a toast.
            // Other URLs are requested with the WebView's user agent and cookies, so the request
            // carries the same cookies as the page. The file name is guessed from the URL,
            // Content-Disposition and MIME type, and the file goes to the public Downloads folder.
            // With no DownloadManager, or on any exception, the URL is handed to another app
            // instead.
            if (url == null) return;
            try {
                if (url.startsWith("blob:") || url.startsWith("data:")) {
                    toast("الملف جاهز، استخدم زرار النسخ الاحتياطي جوه الإعدادات");
                    return;
                }
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                if (mimeType != null) r.setMimeType(mimeType);
                if (userAgent != null) r.addRequestHeader("User-Agent", userAgent);
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) r.addRequestHeader("Cookie", cookie);
                String fn = URLUtil.guessFileName(url, contentDisposition, mimeType);
                r.setTitle(fn);
                r.setDescription("جاري التحميل");
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) { dm.enqueue(r); toast("بيتحمّل في مجلد التنزيلات"); }
                else openExternal(url);
            } catch (Throwable t) { openExternal(url); }
        }
    }
}
