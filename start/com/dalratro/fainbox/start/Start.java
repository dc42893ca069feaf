/*
 * Runs as a JUnit class, either under a test runner or from main. The test drives the app's first
 * activity on a landscape xhdpi Robolectric device with native graphics. It then loops: each pass
 * sleeps, drains the main looper and, if the app asked for another activity, builds that one. The
 * loop ends after ten passes in a row that bring none, and the last activity built is the one
 * reported. The server is stopped even when a step throws.
 */
package com.dalratro.fainbox.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalratro.fainbox.ActivityStart;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the host's part only. It starts the server stand-in on 127.0.0.1, launches
 * ActivityStart in Robolectric with the app's own ApplicationLauncher, follows the activities that
 * the app starts until it rests on a screen, then prints that screen and draws it to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final int PORT = 18080;
    static final File PICTURE = new File("target/start-screen.png");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit code is 1 when any failure was recorded, so a shell caller can tell a failed
        // run from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        server.Server.start(PORT);
        try {
            Activity current = Robolectric.buildActivity(ActivityStart.class).setup().get();
            int quiet = 0;
            // Ten quiet passes of about 100 ms each is roughly one second with no new activity;
            // any new start resets the count, so a chain of starts is followed to its end.
            while (quiet < 10) {
                // The sleep gives background threads time to post their results to the main looper
                // before it is idled.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // An intent without a component is counted as quiet and is never followed.
                if (next == null || next.getComponent() == null) {
                    quiet++;
                    continue;
                }
                quiet = 0;
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            }
            System.out.println("Screen: " + current.getClass().getName());
            View root = current.getWindow().getDecorView();
            printTexts(root);
            // Only the most recent dialog is printed, and only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            // The size comes from the layout that setup() ran; a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            PICTURE.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(PICTURE)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + PICTURE.getAbsolutePath());
        } finally {
            server.Server.stop();
        }
    }

    /**
     * Walks depth first and skips any view that is not VISIBLE along with its whole subtree, so
     * hidden texts never print.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
