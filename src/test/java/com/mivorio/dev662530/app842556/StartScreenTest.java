/*
 * Launches the start screen and checks that its list has one row per entry in
 * activity_000_classes, each showing the screen's title string, and that tapping the Html101678
 * row starts that activity.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void listsEntriesByTitleAndOpensTheTappedScreen() {
        Activity000 start = StartScreen.launch();
        ListView list = (ListView) start.findViewById(R.id.list);
        String[] entries = start.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(entries.length, list.getAdapter().getCount());
        assertEquals(start.getString(R.string.Html101678_activity_title), list.getAdapter().getItem(0));
        assertEquals(start.getString(R.string.Market269327_activity_title), list.getAdapter().getItem(1));

        // tap finds the row by the entry's index in the class array and returns the next started
        // intent, or null, which is why the result must be non-null.
        Intent opened = StartScreen.tap(start, "Html101678");
        assertNotNull(opened);
        assertEquals(Html101678.class.getName(), opened.getComponent().getClassName());
    }
}
