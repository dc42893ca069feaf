/*
 * Drives the main menu activity under Robolectric through its time reminder, advertising,
 * screensaver, parent code, network icons and menu launches. Each test starts from mainMenu() and
 * pushes the activity forward with tick, which runs the activity's periodic check by hand and
 * drains the main looper until a condition holds. Launched screens are read back from the
 * application shadow's queue of started intents, so each click is checked before the next one is
 * made. Network state is faked by net, which SettingTest also reuses.
 */
package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppRun {
    /**
     * Runs the menu's once-a-second check (its clock follows real time) until the condition holds.
     * The looper's clock is not advanced: the marquee would lay the screen out every 2 ms.
     */
    private static void tick(ActivityMain main, BooleanSupplier condition) {
        // Each pass of waitFor runs the check once, then idles the main looper so that work the
        // check posted, such as view updates and callbacks, has run before the condition is read.
        waitFor(() -> {
            main.rTimeCheck.run();
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /**
     * Pops the next started intent and returns its target class name, or null when nothing was
     * started since the last read; because the intent is consumed, a second call after one click
     * returns null.
     */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Gives the message of the most recent alert dialog, or null if none has been recorded since
     * the last ShadowAlertDialog.reset(); it does not tell whether that dialog is still showing.
     */
    private static String dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Compares icons by the drawable resource they were created from rather than by their pixels.
     */
    private static int icon(ActivityMain main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Only the given network type connected (-1: none). */
    static void net(ConnectivityManager cm, int connected) {
        // All three types are set on every call, so no earlier state lingers; -1 matches no type
        // and leaves all three disconnected.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET}) {
            NetworkInfo.State state = type == connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
            // The detailed state and the simple state come from the same comparison, so they
            // always agree; 0 is the subtype and true marks the network available.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(type == connected
                    ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
        }
    }

    @Test
    public void reminderAdsAndMarquee() {
        ActivityMain main = mainMenu();
        // A fresh account has negative remaining time, which the reminder shows as 0 until the
        // confirm button hides it.
        assertTrue(app.getContentManager().getTimeRemain() < 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_time_reminder).getVisibility());
        assertEquals("0", ((TextView) main.findViewById(R.id.main_time_remain)).getText().toString());
        main.findViewById(R.id.main_button_confirm).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.main_time_reminder).getVisibility());

        TextView marquee = main.findViewById(R.id.main_advertise_text);
        ImageView image = main.findViewById(R.id.main_advertise_image);
        // Waits until the first ad image is drawn and its report has reached the server log.
        tick(main, () -> image.getDrawable() != null && serverLog().contains("/report/ad-i1"));
        // a fetch that brings fewer images starts them over on the next tick
        app.getContentManager().getListAdImages().remove(1);
        // Calls the advertise response handler directly with code 0, as if the fetch had just
        // completed with the shortened list.
        main.onResponse(ServerCommand.Request_Get_Advertise, 0);
        // One unconditional tick lets the refreshed list take effect before waiting for the first
        // video's report.
        tick(main, () -> true);
        tick(main, () -> serverLog().contains("/report/ad-v1"));
        assertEquals("歡迎收看！本週新片上架，敬請期待。", marquee.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.main_default_ad_video).getVisibility());
        assertTrue(serverLog().contains("\"hits\":1"));
        // Until the first video ends, the second video is not reported.
        assertFalse(serverLog().contains("/report/ad-v2"));
        // Ending the first video lets the next tick report the second one.
        main.onCompleted();
        tick(main, () -> serverLog().contains("/report/ad-v2"));

        // once reminded, a later main menu stays quiet while the days stay few
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The second activity shares the app's stored state, so the reminder confirmed above is
        // not shown again.
        assertEquals(View.GONE, again.findViewById(R.id.main_time_reminder).getVisibility());
        // The expand button opens the account screen with the action extra set to expand.
        again.findViewById(R.id.main_button_expand).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAccount.class.getName(), intent.getComponent().getClassName());
        assertEquals("expand", intent.getStringExtra("action"));
    }

    @Test
    public void screensaverAfterIdle() {
        ActivityMain main = mainMenu();
        ContentManager cm = app.getContentManager();
        // Waits for both saving times to reach 600 and 300 first, so the small values set below
        // are the last ones written.
        tick(main, () -> cm.savingTime1 == 600 && cm.savingTime2 == 300);
        View saver = main.findViewById(R.id.main_screensaver);
        // The saver image loads while the saver itself is still hidden.
        tick(main, () -> ((ImageView) saver).getDrawable() != null);
        assertEquals(View.GONE, saver.getVisibility());
        // Small timeouts let the saver appear after very little idle time.
        cm.savingTime1 = 1;
        cm.savingTime2 = 2;
        tick(main, () -> saver.getVisibility() == View.VISIBLE);

        // a menu click while it shows only wakes the screen
        main.findViewById(R.id.main_menu_setting).performClick();
        assertNull(started());
        // The saver hides after the click and comes back once idle again, because the timeouts
        // stay small.
        tick(main, () -> saver.getVisibility() == View.GONE);
        tick(main, () -> saver.getVisibility() == View.VISIBLE);
        // A d-pad key wakes the screen just as a click does.
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        tick(main, () -> true);
        assertEquals(View.GONE, saver.getVisibility());
        // With the saver gone, the same click now opens the settings screen.
        main.findViewById(R.id.main_menu_setting).performClick();
        assertEquals(ActivitySetting.class.getName(), started());
    }

    @Test
    public void parentCodeResetByServer() {
        ActivityMain main = mainMenu();
        ContentManager cm = app.getContentManager();
        // A local code of 9999 is stored; after the menu's getPincode call the code is still 9999,
        // so that call alone does not replace it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("parentCode", "9999").commit();
        waitFor(() -> serverLog().contains("/client/api/getPincode"));
        tick(main, () -> true);
        assertEquals("9999", PreferenceManager.getDefaultSharedPreferences(app).getString("parentCode", ""));

        // the second account's code was reset at the server: its device login reaches it
        int[] code = {-1};
        // Logs the second account in on this device through the request queue and records the
        // result code in the array, since a lambda can only write to an effectively final holder.
        cm.addHttpRequest(true, (command, c, m) -> code[0] = c, ServerCommand.Request_Change_Device_Id,
                "886922222222@box.example", "e5f6g7h8", cm.mac);
        waitFor(() -> code[0] == 0);
        main.finish();
        // A new main menu after the account change sends updatePincode, and the stored code
        // becomes 1234.
        Robolectric.buildActivity(ActivityMain.class).setup();
        waitFor(() -> serverLog().contains("/client/api/updatePincode"));
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(app).getString("parentCode", ""));
        String[] status = {null};
        // The first message value of the status reply is read; afterwards it is False.
        cm.addHttpRequest(true, (command, c, m) -> status[0] = (String) m[0], ServerCommand.Request_Get_Pin_Code_Status);
        waitFor(() -> status[0] != null);
        assertEquals("False", status[0]);
    }

    @Test
    public void networkIcons() {
        ActivityMain main = mainMenu();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi alone is connected, so only its icon is on and the internet error stays hidden.
        net(cm, ConnectivityManager.TYPE_WIFI);
        tick(main, () -> true);
        assertEquals(R.drawable.icon_wifi_on, icon(main, R.id.main_actionbar_icon_wifi));
        assertEquals(R.drawable.icon_ethernet_off, icon(main, R.id.main_actionbar_icon_ethernet));
        assertEquals(R.drawable.icon_usb_off, icon(main, R.id.main_actionbar_icon_usb));
        assertEquals(View.GONE, main.findViewById(R.id.main_internet_error).getVisibility());

        net(cm, ConnectivityManager.TYPE_ETHERNET);
        // Builds a bare UsbDevice with a device path name and registers it as attached, which
        // turns the USB icon on.
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        org.robolectric.util.ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        tick(main, () -> true);
        assertEquals(R.drawable.icon_wifi_off, icon(main, R.id.main_actionbar_icon_wifi));
        assertEquals(R.drawable.icon_ethernet_on, icon(main, R.id.main_actionbar_icon_ethernet));
        assertEquals(R.drawable.icon_usb_on, icon(main, R.id.main_actionbar_icon_usb));

        // no network: the error icon, and the menus needing the internet refuse; the others open
        net(cm, -1);
        tick(main, () -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_internet_error).getVisibility());
        assertEquals(R.drawable.icon_ethernet_off, icon(main, R.id.main_actionbar_icon_ethernet));
        // Each of these menus shows the no-internet dialog and starts nothing; the dialog record
        // is reset first so a message left by the previous menu cannot pass.
        for (int id : new int[]{R.id.main_menu_channel, R.id.main_menu_video, R.id.main_menu_adult_channel,
                R.id.main_menu_adult_video, R.id.main_menu_history}) {
            ShadowAlertDialog.reset();
            main.findViewById(id).performClick();
            assertEquals(main.getString(R.string.main_no_internet), dialog());
            assertNull(started());
        }
        // Account and media do not need the internet and still open.
        main.findViewById(R.id.main_menu_account).performClick();
        assertEquals(ActivityAccount.class.getName(), started());
        main.findViewById(R.id.main_menu_media).performClick();
        assertEquals(ActivityMedia.class.getName(), started());
    }

    @Test
    public void menuButtons() throws Exception {
        ActivityMain main = mainMenu();
        ContentManager cm = app.getContentManager();
        // Waits for loading to finish first, since the channel menu refuses to open while it runs,
        // as checked at the end.
        waitFor(() -> !cm.processing);
        main.findViewById(R.id.main_menu_channel).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The channel menu opens the player with type channel, and the video menu opens the VOD
        // list with type normal.
        assertEquals(com.dalratro.fainbox.player.ActivityPlayerO.class.getName(), intent.getComponent().getClassName());
        assertEquals("channel", intent.getStringExtra("type"));
        main.findViewById(R.id.main_menu_video).performClick();
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityVOD.class.getName(), intent.getComponent().getClassName());
        assertEquals("normal", intent.getStringExtra("type"));
        main.findViewById(R.id.main_menu_history).performClick();
        assertEquals(ActivityHistory.class.getName(), started());
        main.findViewById(R.id.main_menu_account).performClick();
        assertEquals(ActivityAccount.class.getName(), started());
        main.findViewById(R.id.main_menu_setting).performClick();
        assertEquals(ActivitySetting.class.getName(), started());
        main.findViewById(R.id.main_menu_media).performClick();
        assertEquals(ActivityMedia.class.getName(), started());

        // adult menus go through the parent code: a wrong code is refused, the right one opens the adult list
        for (int id : new int[]{R.id.main_menu_adult_channel, R.id.main_menu_adult_video}) {
            main.findViewById(id).performClick();
            // Each adult menu first opens the parent code screen.
            ActivityParentCode parent = next(ActivityParentCode.class);
            ((EditText) parent.findViewById(R.id.parent_input)).setText("1111");
            parent.findViewById(R.id.parent_button_confirm).performClick();
            // A wrong code shows a toast and starts nothing.
            assertEquals(parent.getString(R.string.input_parent_code_wrong), ShadowToast.getTextOfLatestToast());
            assertNull(started());
            ((EditText) parent.findViewById(R.id.parent_input)).setText("1234");
            parent.findViewById(R.id.parent_button_confirm).performClick();
            intent = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityVOD.class.getName(), intent.getComponent().getClassName());
            assertEquals("adult", intent.getStringExtra("type"));
            // After the right code the parent code screen finishes itself.
            assertTrue(parent.isFinishing());
        }

        // the channel list is refused while the channels are still loading
        CountDownLatch hold = new CountDownLatch(1);
        // The callback blocks on the latch, holding back the channel load started next so that
        // processing stays set while the menu is clicked.
        cm.addHttpRequest(true, (command, c, m) -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, ServerCommand.Request_Get_Pin_Code_Status);
        cm.getLiveChannelAsync();
        main.findViewById(R.id.main_menu_channel).performClick();
        assertEquals(main.getString(R.string.main_loading), dialog());
        assertNull(started());
        // Opening the latch lets loading finish, and the same click then opens the player.
        hold.countDown();
        waitFor(() -> !cm.processing);
        main.findViewById(R.id.main_menu_channel).performClick();
        assertEquals(com.dalratro.fainbox.player.ActivityPlayerO.class.getName(), started());
    }
}
