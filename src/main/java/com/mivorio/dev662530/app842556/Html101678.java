/*
 * Shows HTML in a WebView and decides, link by link, whether the page loads in place, goes to
 * another app through an intent, or opens in an outside browser. WebClient routes every navigation
 * through handleUrl and keeps lastUrl, so a later about:blank can replay the last native link.
 * ChromeClient and onRequestPermissionsResult share the pending geolocation callback and origin,
 * and request code 1 ties the runtime permission request to its answer. The loading flag, set by
 * page start and finish events, drives the refresh item's action view, which onCreateOptionsMenu
 * restores if the menu is built mid-load. onCreate picks the first page from an intent extra, the
 * saved WebView state or a default string, in that order.
 */
package com.mivorio.dev662530.app842556;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html101678 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;

    /**
     * Position of this class's name in the activity_000_classes array; stays -1 until onCreate
     * finds a match, and also when no entry matches.
     */
    int classIndex = -1;
    private int savedIndex = -1;
    /**
     * While false, sms and smsto links go to a messaging app and ordinary links load inside the
     * WebView; when true, non-local links that no scheme branch claims open in a browser.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
     * can be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's location request open while a rationale dialog or the system permission
     * dialog is showing; onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html101678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access error or an exception thrown inside the method is ignored, and nothing happens while
     * webView is null.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view is the loading indicator; this does nothing until
     * the menu exists, so onCreateOptionsMenu calls it again.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private final class ChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the page's estimate, e.g. an estimate of 5,000,000 bytes sets the
            // quota to 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html101678.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions already granted: allow at once. retain=false means the WebView asks
            // again next time.
            if (ContextCompat.checkSelfPermission(Html101678.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html101678.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any dialog, so the dialog listeners and onRequestPermissionsResult all
            // answer the same request.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When a rationale should be shown, a dialog comes first: OK starts the system
            // request, while Cancel or dismissing the dialog denies the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html101678.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html101678.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html101678.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Html101678.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                // No rationale needed: ask straight away; the answer arrives in
                // onRequestPermissionsResult with code 1.
                ActivityCompat.requestPermissions(Html101678.this, locationPermissions, 1);
            }
        }

    }

    /**
     * Decides for each navigation whether the WebView loads the URL, and turns page start and
     * finish into the loading flag and spinner.
     */
    @TargetApi(24)
    private final class WebClient extends WebViewClient {
        @Override
        public final void onLoadResource(WebView webView, String s) {
        }

        @Override
        public final void onPageFinished(WebView webView, String s) {
            // Clears the flag and spinner, then flushes cookies; createInstance in onCreate must
            // have run before getInstance here.
            Html101678.this.loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            Html101678.this.loading = true;
            showRefreshing();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        /**
         * Most recent URL handled; the about:blank branch replays or reloads it.
         */
        String lastUrl = "";

        /**
         * Builds the intent with LinkUtils.createSmsIntent. Any exception from building or
         * starting it shows a toast and returns false.
         */
        private boolean openWithApp(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent launchIntent = LinkUtils.createSmsIntent(uri, scheme);
                startActivity(launchIntent);
                return true;
            } catch (Exception e) {
            }
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        /**
         * An errorId of 0 makes a failed launch silent; otherwise the failure shows that string as
         * a toast.
         */
        private boolean launchAction(String action, Uri url, int errorId) {
            lastUrl = url.toString();
            try {
                Intent launchIntent = new Intent(action, url);
                startActivity(launchIntent);
                return true;
            } catch (Exception e) {
            }
            if (errorId != 0) {
                Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT)
                        .show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handled or
         * dropped here. Returns false to let the WebView load it. The order of checks matters.
         * Mivorio links come first, and tel always leaves the app. sms and smsto are handled here
         * only when externalLinks is off; otherwise they fall into the external branch.
         */
        private boolean handleUrl(WebView view, Uri parsedUrl) {
            String scheme = parsedUrl.getScheme();
            String url = parsedUrl.toString();

            // Returns true whether or not the link opened, so the WebView never loads it; failure
            // only shows a toast.
            if (UriUtils.isMivorioUri(parsedUrl)) {
                boolean handled = LinkUtils.openMivorioUrl(Html101678.this, parsedUrl);
                if (!handled) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUrl)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = parsedUrl.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel is checked before the externalLinks branch, so it always goes to the dialer,
                // whatever the setting.
                launchAction(Intent.ACTION_DIAL, UriProcessor.applyFixes(UriUtils.toDialUri(parsedUrl), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithApp(UriProcessor.applyFixes(parsedUrl, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriProcessor.applyFixes(parsedUrl, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriProcessor.applyFixes(parsedUrl, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriProcessor.applyFixes(parsedUrl, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriProcessor.applyFixes(parsedUrl, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                String createdUrl = null;
                Uri createdUri = null;
                try {
                    if (UriUtils.isLocalUri(parsedUrl)) {
                        lastUrl = url;
                        return false;
                    }
                    createdUri = UriProcessor.toExternalUri(parsedUrl);
                    createdUrl = createdUri.toString();

                    try {
                        LinkUtils.openInBrowser(view.getContext(), createdUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = createdUrl;
                    return true;
                } catch (Exception e) {
                }
                if (UriUtils.isLocalUri(parsedUrl)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatLocalPath(UriUtils.toDisplayString(parsedUrl))), Toast.LENGTH_SHORT).show();
                } else if (createdUri != null) {
                    // Conversion succeeded but opening failed, so the converted URI is the one
                    // reported and remembered.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(createdUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = createdUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUrl)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after a native link: hand the last link over again or reload it
                Uri lastUri = Uri.parse(lastUrl);
                // Only a native scheme is sent back through handleUrl; anything else reloads
                // lastUrl in the WebView, and in both cases the blank page itself is cancelled.
                if (lastUri != null) {
                    String scheme2 = lastUri.getScheme();
                    boolean nativeUrl = "mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) ||
                            "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) ||
                            "sms".equals(scheme2) || "smsto".equals(scheme2);
                    if (nativeUrl) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
            } else {
                // Any other URL is recorded and loaded normally by the WebView.
                lastUrl = url;
                return false;
            }
            // Reached only after the about:blank reload.
            return true;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String s) {
            // A null or empty URL is cancelled and recorded as lastUrl instead of being parsed.
            if (s != null && !s.equals("")) {
                return handleUrl(view, Uri.parse(s));
            }
            lastUrl = s;
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent extras;

        super.onCreate(savedInstanceState);
        // The lookup runs only while classIndex is unset. An entry matches when the package name
        // plus "." plus the entry equals this class name. For example, "Html101678" matches
        // com.mivorio.dev662530.app842556.Html101678.
        if (classIndex == -1) {
            String[] listeners = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";

            classIndex = -1;
            for (int i = 0; i < listeners.length; ++i) {
                if (className.equals(prefix + listeners[i])) {
                    classIndex = i;
                    break;
                }
            }
        }
        setToolbarTitle(R.string.Html101678_activity_title);
        // Must run before CookieSyncManager.getInstance is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // The WebView setting is switched on only alongside the prompt gate; the ChromeClient
        // still checks the flag on each request.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // API 21 and above: mixed content in compatibility mode, and third-party cookies accepted
        // for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, but on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that handles the URL with its MIME type; if none exists, the URL
        // opens in a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(linkIntent);
                } catch (ActivityNotFoundException e) {
                    LinkUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        extras = getIntent();
        // A null intent gives "" and a missing extra gives null; both skip to the next choice.
        String savedPage = extras != null ? extras.getStringExtra("com.mivorio.dev662530.app842556.NAVIGATION_PAGE") : "";
        if (savedPage != null && !savedPage.equals("") && isAssetPage("file:///android_asset/Html101678" + savedPage)) {
            webView.loadUrl("file:///android_asset/Html101678" + savedPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html101678_webview_content));
        }
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    /**
     * Rejects any backslash and any ".." path segment, so an appended extra cannot climb out of
     * the Html101678 asset folder. E.g. "/../x.html" yields the segments android_asset,
     * Html101678, .., x.html, and so returns false.
     */
    private static boolean isAssetPage(String pageUrl) {
        if (pageUrl.indexOf('\\') >= 0) {
            return false;
        }
        for (String segment : Uri.parse(pageUrl).getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept for showRefreshing and onPageFinished; if a page is already loading, the spinner is
        // restored now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads load again into the same content layout when the delayed load fires.
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the Back key; it walks the WebView history first and leaves the activity
        // only when there is no page to go back to.
        if (keyCode == 4 && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh :
                if (webView != null) {
                    // The reload fires onPageStarted, which shows the spinner again.
                    webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; onResume undoes both in mirror order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a pending geolocation request made with code 1. The page is allowed only if
        // every result is granted, and an empty result array, as from an interrupted request,
        // counts as denied.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean hasPermission = false;
            if (grantResults.length > 0) {
                hasPermission = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, hasPermission, false);
            // Cleared so a later result or dialog cannot answer the same request twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this bundle only when no NAVIGATION_PAGE extra was accepted.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
