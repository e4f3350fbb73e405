package com.mivorio.dev662530.app842556;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Test helper: opens an entry of the start screen as a person would, by tapping it. */
final class StartScreen {
    static Activity000 launch() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    /** Taps the entry and returns the intent that the start screen started (null if none). */
    static Intent tap(Activity000 start, String entry) {
        ListView list = (ListView) start.findViewById(R.id.list);
        int position = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes)).indexOf(entry);
        list.performItemClick(null, position, position);
        return shadowOf(start).getNextStartedActivity();
    }

    /** Opens the entry's screen from the start screen and brings it up to resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(String entry) throws ClassNotFoundException {
        Intent intent = tap(launch(), entry);
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
