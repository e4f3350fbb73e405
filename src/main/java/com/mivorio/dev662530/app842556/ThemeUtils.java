package com.mivorio.dev662530.app842556;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads colours and styles from the screen's theme and from the toolbar theme it names. */
public class ThemeUtils {
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource an attribute points at, 0 when the theme doesn't set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The screen's theme with the style laid over it. */
    public static Resources.Theme getThemeStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The style's colorPrimary: the icon colour on the toolbar. */
    public static int getPrimaryColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The style's colorAccent, or fallback when it sets none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(R.attr.colorAccent, value, true) ? value.data : fallback;
    }
}
