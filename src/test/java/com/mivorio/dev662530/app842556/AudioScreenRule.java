package com.mivorio.dev662530.app842556;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import com.mivorio.dev662530.stubs.MediaServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Test helper: an audio screen opened from the start screen, with the services it uses. */
final class AudioScreenRule {
    /** The audio screens on the start screen, for parameterized tests. */
    static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio374354"}, {"Audio374355"}, {"Audio374356"}, {"Audio374358"}, {"Audio374360"}, {"Audio374363"}, {"Audio374369"}, {"Audio374370"}});
    }

    final String name;
    ActivityController<Activity> controller;
    Activity screen;
    AudioService service;

    AudioScreenRule(String name) {
        this.name = name;
    }

    /** Every track plays for two minutes under Robolectric's MediaPlayer; shared storage is there. */
    AudioScreenRule open() throws Exception {
        MediaServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AppHost.start();
        controller = StartScreen.open(name);
        screen = controller.get();
        AppHost.pump();
        service = AppHost.service(AudioService.class);
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks("_track_files").size());
        return this;
    }

    List<String> array(String suffix) {
        int id = screen.getResources().getIdentifier(name + suffix, "array", screen.getPackageName());
        return Arrays.asList(screen.getResources().getStringArray(id));
    }

    /** The list the screen should show: the array's tracks with the feed entry expanded (MediaServer's feed). */
    List<String> tracks(String suffix) {
        List<String> tracks = new ArrayList<>();
        List<String> types = array("_track_types");
        List<String> values = array(suffix);
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).equals("feed")) {
                tracks.addAll(suffix.equals("_track_titles") ? Arrays.asList("First episode", "Second episode")
                        : Arrays.asList(MediaServer.url("/audio/episode1.mp3"), MediaServer.url("/audio/episode2.mp3")));
            } else {
                tracks.add(values.get(i));
            }
        }
        return tracks;
    }

    /** Where the array's first track of the type is in the list. */
    int position(String type) {
        return tracks("_track_files").indexOf(array("_track_files").get(array("_track_types").indexOf(type)));
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    void tapTrack(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.pump();
    }

    /** Where the array's n-th track (from 0) of the type is in the list. */
    int position(String type, int n) {
        List<String> types = array("_track_types");
        int index = -1;
        for (int i = 0; i <= n; i++) {
            index = types.subList(index + 1, types.size()).indexOf(type) + index + 1;
        }
        return tracks("_track_files").indexOf(array("_track_files").get(index));
    }

    /** Opens the track's menu (a long press) and chooses the item titled titleId. */
    void chooseFromTrackMenu(int position, int titleId) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                AppHost.deliver();
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(titleId));
    }

    /** Runs the main looper until the condition holds (background tasks may be running), 60 s at most. */
    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHost.pump();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
