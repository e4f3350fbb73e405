package com.mivorio.dev662530.app842556;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /** The screen's context with the style laid over its theme. */
    public static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The theme's colorPrimary: the icon colour on the toolbar. */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, R.attr.colorPrimary);
    }

    /** The theme's colorAccent, or fallback when it sets none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        TypedValue value = new TypedValue();
        return themed.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : fallback;
    }
}
