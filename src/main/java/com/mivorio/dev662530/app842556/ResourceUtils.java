package com.mivorio.dev662530.app842556;

import android.content.Context;

public class ResourceUtils {
    /** The string, or "" for an id that names none (such as -1). */
    public static String getString(Context context, int id) {
        return id > 0 ? context.getString(id) : "";
    }
}
