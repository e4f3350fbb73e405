/*
 * Starts a stub media server and fresh app services, opens the start screen or the screen named by
 * the entry property, and runs the main looper and started services until nothing is left to do.
 * Only then does it read the window, so the printed texts and the screenshot show the screen after
 * its work and broadcasts.
 */
package com.mivorio.dev662530.app842556;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (README): the start screen, or the entry named by -Dentry, prints
 * the texts shown and saves a screenshot to target/screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // An empty value, the default, takes the plain launch path. Any other value is passed to
        // open and names the screen to show.
        String entry = System.getProperty("entry", "");
        com.mivorio.dev662530.stubs.MediaServer.start();
        AppHost.start();
        Activity screen = entry.isEmpty() ? StartScreen.launch() : StartScreen.open(entry).get();
        AppHost.pump();
        System.out.println("Screen: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A width or height of zero would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // A view that isn't visible is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView prints nothing. A WebView prints the last address it loaded, because
        // it has no text of its own.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Children are visited depth-first in child order, so the lines follow the layout's
        // nesting.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
