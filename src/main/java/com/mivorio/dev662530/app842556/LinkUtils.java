package com.mivorio.dev662530.app842556;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens links outside the HTML screen: this app's screens, the browser, SMS and the app store. */
public class LinkUtils {
    /** The store this build is published in: "play", "amazon" or "other". */
    static final String STORE = "play";

    public static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    public static boolean isOtherMarket() {
        return "other".equals(STORE);
    }

    /** The id in a store sublink such as "details?id=com.example.app", or "" when it has none. */
    public static String getAmazonAppId(String market) {
        String id = Uri.parse("market://" + market).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** Other stores take the market: scheme that Android stores register for. */
    public static String getOtherMarketUrl(Context context, String market) {
        return "market://" + market;
    }

    /** Opens the store app at url, or the store's web page at screenUrl when no store app takes it. */
    public static void openMarketLink(Context context, String url, String screenUrl) {
        try {
            context.startActivity(viewIntent(context, url));
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, screenUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Throws ActivityNotFoundException when no browser takes the link. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(viewIntent(context, url));
    }

    /** An sms:/smsto: link with an optional ?body= becomes an SENDTO intent with that text. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        int query = part.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, query >= 0 ? part.substring(0, query) : part, null));
        if (query >= 0) {
            String body = Uri.parse("sms://x" + part.substring(query)).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * mivorio:NAME/page opens this app's screen NAME (a class name relative to the package) at page,
     * handed on as the NAVIGATION_PAGE extra. False when there is no such screen.
     */
    public static boolean openMivorioUrl(Activity activity, Uri uri) {
        String part = uri.getSchemeSpecificPart().replaceFirst("^/+", "");
        int slash = part.indexOf('/');
        String name = slash >= 0 ? part.substring(0, slash) : part;
        try {
            Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + name));
            if (slash >= 0) {
                intent.putExtra("com.mivorio.dev662530.app842556.NAVIGATION_PAGE", part.substring(slash));
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
