package com.mivorio.dev662530.app842556;

import android.net.Uri;

import java.util.Locale;

/**
 * Repairs links as pages write them before they are handed to other apps. applyFixes takes a set of
 * FIX_ flags; bits that name no fix here are ignored.
 */
public class UriProcessor {
    /**
     * Drops the "//" that pages put after an opaque scheme ("tel://5551234"). A market link keeps it: it
     * leads the host that store apps take ("market://details?id=...").
     */
    public static final int FIX_SCHEME_SLASHES = 0x08;
    /** Drops spaces (phone numbers, app ids). */
    public static final int FIX_REMOVE_SPACES = 0x10;
    /** Encodes spaces as %20 (mail addresses and subjects, map queries). */
    public static final int FIX_ENCODE_SPACES = 0x02;
    /** Trims white space and line breaks around the link. */
    public static final int FIX_TRIM = 0x100;
    /** Turns "&amp;" left in a link back into "&". */
    public static final int FIX_ENTITIES = 0x400;

    public static Uri applyFixes(Uri uri, int fixes) {
        String text = uri.toString();
        if ((fixes & FIX_TRIM) != 0) {
            text = text.trim();
        }
        if ((fixes & FIX_ENTITIES) != 0) {
            text = text.replace("&amp;", "&");
        }
        String scheme = uri.getScheme();
        if ((fixes & FIX_SCHEME_SLASHES) != 0 && scheme != null && !scheme.equals("market")
                && text.startsWith(scheme + "://")) {
            text = scheme + ":" + text.substring(scheme.length() + 3);
        }
        if ((fixes & FIX_REMOVE_SPACES) != 0) {
            text = text.replace(" ", "").replace("%20", "");
        }
        if ((fixes & FIX_ENCODE_SPACES) != 0) {
            text = text.replace(" ", "%20");
        }
        return Uri.parse(text);
    }

    /**
     * The address a browser opens for a page link: a link with no scheme gets http, and the scheme is
     * lower-cased. Any scheme but http and https is refused with IllegalArgumentException.
     */
    public static Uri toExternalUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return Uri.parse("http://" + uri.toString());
        }
        scheme = scheme.toLowerCase(Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("Not a web link: " + uri);
        }
        return uri.buildUpon().scheme(scheme).build();
    }
}
