/*
 * Checks the Html101678 screen: its start page, which links stay in the WebView, the back key, the
 * refresh menu, the navigation-page extra and the location prompt. Most tests open the screen
 * through the start screen. The follow helper asks the screen's WebViewClient whether it takes
 * over a URL: false means the WebView loads the URL itself, and true means the screen handled it
 * by starting an activity or showing a toast. Two tests switch private fields by reflection to
 * reach the optional behaviours.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html101678Test {
    /**
     * Base address of the pages bundled in the app's assets; every expected page URL is built from
     * it.
     */
    private static final String PAGES = "file:///android_asset/Html101678/";

    private Html101678 screen;
    private WebView webView;

    private void open() throws Exception {
        screen = StartScreen.<Html101678>open("Html101678").get();
        webView = (WebView) screen.findViewById(R.id.webView1);
    }

    private boolean follow(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The result is read directly instead of loading the URL, so no page load is needed to see
        // how a link is routed.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void loadsStartPageAndOpensBundledLinksInTheScreen() throws Exception {
        open();
        assertEquals(PAGES + "index.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(follow(PAGES + "contact.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void backGoesThroughPageHistory() throws Exception {
        open();
        // While the WebView can go back, the back key calls goBack once and the screen stays open.
        shadowOf(webView).setCanGoBack(true);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Once there is no history, the count stays at 1, so this back press is not passed to the
        // WebView.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void refreshReloadsAndShowsLoadingState() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Choosing refresh reloads the page. The loading state is then followed through the
        // client's page start and finish callbacks: the refresh action view expands at start and
        // collapses when the page finishes.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGES + "index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGES + "index.html");
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void nativeLinksStartTheirAppsOrToastWhenNoneTakesThem() throws Exception {
        open();
        assertTrue(follow("tel://555 1234"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getData().toString());
        String[][] links = {
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Main", Intent.ACTION_VIEW, "geo:0,0?q=Main"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"sms:5551234?body=Hi", Intent.ACTION_SENDTO, "sms:5551234"}};
        for (String[] link : links) {
            assertTrue(follow(link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getData().toString());
        }

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no registered activity resolves. The screen must still take the link and show a toast
        // naming the missing app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow("geo:0,0?q=Main"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(follow("tel:5551234"));
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinksGoToTheBrowserWhenOn() throws Exception {
        open();
        // Without externalLinks, a web address stays in the WebView.
        assertFalse(follow("http://www.example.com/"));
        java.lang.reflect.Field external = Html101678.class.getDeclaredField("externalLinks");
        external.setAccessible(true);
        external.set(screen, true);
        assertTrue(follow("http://www.example.com/"));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/", browser.getDataString());
        // Bundled pages still stay in the WebView when external links are on.
        assertFalse(follow(PAGES + "contact.html"));
    }

    @Test
    public void navigationPageOpensUnlessItLeavesTheFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html101678.class);
        // The extra is a path relative to the bundled folder, so /contact.html loads PAGES +
        // contact.html.
        intent.putExtra("com.mivorio.dev662530.app842556.NAVIGATION_PAGE", "/contact.html");
        WebView view = (WebView) Robolectric.buildActivity(Html101678.class, intent).setup().get().findViewById(R.id.webView1);
        assertEquals(PAGES + "contact.html", shadowOf(view).getLastLoadedUrl());

        // A path that climbs out of the bundled folder with .. is ignored, and the start page
        // loads instead.
        intent.putExtra("com.mivorio.dev662530.app842556.NAVIGATION_PAGE", "/../../databases/x.html");
        view = (WebView) Robolectric.buildActivity(Html101678.class, intent).setup().get().findViewById(R.id.webView1);
        assertEquals(PAGES + "index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void locationPromptGrantsOrDeniesThePage() throws Exception {
        open();
        // A one-element array lets the anonymous callback record its answer, where null means it
        // has not answered yet.
        final Boolean[] answer = new Boolean[1];
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        };
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGES, callback);
        // With geolocation off, the prompt is denied at once.
        assertFalse(answer[0]);

        java.lang.reflect.Field enabled = Html101678.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(screen, true);
        answer[0] = null;
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGES, callback);
        // With geolocation on but no permission granted, the answer waits for the runtime
        // permission result. Request code 1 with DENIED then makes it false.
        assertNull(answer[0]);
        screen.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(answer[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once both location permissions are granted, the prompt is allowed right away, with no
        // request.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGES, callback);
        assertTrue(answer[0]);
    }
}
