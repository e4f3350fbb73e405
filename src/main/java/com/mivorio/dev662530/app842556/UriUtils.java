package com.mivorio.dev662530.app842556;

import android.net.Uri;

/** Tests and conversions of the URIs that the HTML screen meets. */
public class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** mivorio:NAME[/page] links open a screen of this app. */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isLocalUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** "tel://555 12" and "tel:555%2012" both become "tel:555 12". */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The URI as a person reads it: decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A bundled page's path without the asset folder prefix. */
    public static String formatLocalPath(String path) {
        return path.startsWith(ASSET_PREFIX) ? path.substring(ASSET_PREFIX.length()) : path;
    }
}
