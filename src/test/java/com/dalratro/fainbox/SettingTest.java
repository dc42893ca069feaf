package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppRun {

    private ActivitySetting setting() {
        ActivityMain main = mainMenu();
        main.findViewById(R.id.main_menu_setting).performClick();
        return next(ActivitySetting.class);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void internetSystemAndCopyright() {
        ActivitySetting setting = setting();
        View page = setting.findViewById(R.id.function_page);
        // The account bar is hidden on the settings screen.
        assertEquals(View.GONE, setting.findViewById(R.id.function_account_bar).getVisibility());
        assertEquals(app.getContentManager().mac, text(page, R.id.page_internet_mac));
        assertEquals(setting.getString(R.string.setting_internet_connect), text(page, R.id.page_internet_status));
        // The masked address appears only when disconnected, as noInternet checks.
        assertNotEquals("*.*.*.*", text(page, R.id.page_internet_ip));
        assertEquals(View.GONE, page.findViewById(R.id.page_internet_message).getVisibility());

        setting.findViewById(R.id.function_setting_system_button).performClick();
        assertEquals(Build.VERSION.RELEASE, text(page, R.id.page_system_android));
        assertTrue(text(page, R.id.page_system_version).length() > 0);
        page.findViewById(R.id.page_system_button_update).performClick();
        // The update check answers later, so the test waits for a dialog before reading its
        // message.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(setting.getString(R.string.update_latest),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        setting.findViewById(R.id.function_setting_copyright_button).performClick();
        ScrollView scroll = page.findViewById(R.id.copyright_scroll);
        assertEquals(setting.getString(R.string.setting_copyright_text), ((TextView) scroll.getChildAt(0)).getText().toString());
        assertTrue(scroll.requestFocus());
        assertEquals(0xff0099cc, ((ColorDrawable) scroll.getBackground()).getColor());
        assertTrue(setting.findViewById(R.id.function_setting_copyright_image).isSelected());
        assertTrue(!setting.findViewById(R.id.function_setting_system_image).isSelected());
    }

    @Test
    public void noInternet() {
        ActivitySetting setting = setting();
        // The network is cut before the internet button is clicked, so the page is built again
        // from the disconnected state.
        MainMenuTest.net((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE), -1);
        setting.findViewById(R.id.function_setting_internet_button).performClick();
        View page = setting.findViewById(R.id.function_page);
        assertEquals(setting.getString(R.string.setting_internet_disconnect), text(page, R.id.page_internet_status));
        assertEquals("*.*.*.*", text(page, R.id.page_internet_ip));
        assertEquals(View.VISIBLE, page.findViewById(R.id.page_internet_message).getVisibility());
    }
}
