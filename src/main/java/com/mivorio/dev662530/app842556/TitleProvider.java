package com.mivorio.dev662530.app842556;

import android.content.Context;

/** The title a screen shows when it has nothing else to name. */
public class TitleProvider {
    /** The string, or "" for an id that names none (such as -1). */
    public static String getTitle(Context context, int id) {
        return id > 0 ? context.getString(id) : "";
    }
}
