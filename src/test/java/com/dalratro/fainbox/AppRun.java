package com.dalratro.fainbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric against the server stand-in on 127.0.0.1 (the port of server_host),
 * as the start runs it: fresh server data for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class AppRun {
    protected ApplicationLauncher app;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void startServer() throws Exception {
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        server.Server.paid = false;
        server.Server.start(18080);
        app = (ApplicationLauncher) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.Server.stop();
        System.setOut(out);
    }

    /** What the server stand-in has printed in this test: its requests and its SMS. */
    protected String serverLog() {
        synchronized (log) {
            return log.toString();
        }
    }

    /** Runs the main looper, giving the app's worker threads real time, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A D-pad key pressed on the activity's window with touch mode off, as on a TV box: an arrow
     * that no view takes moves focus as the window does.
     */
    protected static void press(Activity activity, int keyCode) {
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) && direction != 0) {
            View next = activity.getWindow().getDecorView().findFocus().focusSearch(direction);
            if (next != null)
                next.requestFocus(direction);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent that the app started, once it has. */
    protected Intent nextIntent() {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The next activity that the app started, built from the app's own intent. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = nextIntent();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The main menu as the app reaches it: stored account, start, check, login, version. */
    protected ActivityMain mainMenu() {
        // frames keep the clock still: the menu's 2 ms marquee would otherwise lay out without end
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        storeAccount("886911111111@box.example", "a1b2c3d4");
        Robolectric.buildActivity(ActivityStart.class).setup();
        next(ActivityCheck.class);
        return next(ActivityMain.class);
    }

    /** A stored login, as ActivityCheck saves it after a sign-up. */
    protected void storeAccount(String account, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("account", account).putString("password", password).commit();
    }
}
