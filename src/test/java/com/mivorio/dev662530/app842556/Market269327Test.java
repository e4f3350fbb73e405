package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market269327Test {
    private static final String SUBLINK = "details?id=com.mivorio.dev662530.app842556";

    @Test
    public void opensTheStoreAppFromTheStartScreen() {
        Intent store = StartScreen.tap(StartScreen.launch(), "Market269327");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://" + SUBLINK, store.getDataString());
    }

    @Test
    public void opensTheStoreWebPageWhenNoStoreAppTakesIt() {
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // market link has no taker here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/" + SUBLINK));
        // Only the web link is given a resolver, leaving it as the one address that can open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        Intent opened = StartScreen.tap(StartScreen.launch(), "Market269327");
        assertEquals(web.getDataString(), opened.getDataString());
    }
}
