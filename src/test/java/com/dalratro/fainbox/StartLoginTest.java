/*
 * Runs the app's start screen with an account already stored and follows what the check screen
 * then does: logs in to the main menu, prompts for and downloads a newer version, or lands on the
 * choice panel or an error. start() asserts that the start screen finishes itself and returns the
 * check screen it opened.
 */
package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartLoginTest extends AppRun {

    private ActivityCheck start() {
        // ActivityStart only hands off, so it is already finishing when setup returns.
        assertTrue(Robolectric.buildActivity(ActivityStart.class).setup().get().isFinishing());
        return next(ActivityCheck.class);
    }

    @Test
    public void storedAccountLogsInToMainMenu() {
        storeAccount("886911111111@box.example", "a1b2c3d4");
        ActivityCheck check = start();
        next(ActivityMain.class);
        // The check screen closes once the main menu opens.
        assertTrue(check.isFinishing());
        // The expiration comes from the login answer; with this value the normal expiry counts as
        // passed.
        assertEquals(1577808000000L, app.getContentManager().getNormalExpiration().getTime());
        assertTrue(app.getContentManager().isNormalExpire());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToInstaller() {
        // Version code 0 makes any version on the server newer, which brings up the update prompt.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        storeAccount("886911111111@box.example", "a1b2c3d4");
        ActivityCheck check = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_new_version), shadowOf(prompt).getMessage());
        // The prompt cannot be dismissed with back.
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityUpdate update = next(ActivityUpdate.class);

        Intent install = nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalratro.fainbox.fileprovider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the package through a content uri from the app's file provider,
        // which needs the read grant.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ProgressBar progress = update.findViewById(R.id.update_progress);
        // The bar reaching its maximum of 65536 means the download completed, while the check
        // screen stays open beneath the update screen.
        waitFor(() -> progress.getProgress() == 65536);
        assertEquals(65536, progress.getMax());
        assertFalse(check.isFinishing());
    }

    @Test
    public void loginRefusalsAnswered() throws Exception {
        // A wrong password lands on the choice panel without any dialog.
        storeAccount("886911111111@box.example", "wrong");
        ActivityCheck check = start();
        View choice = check.findViewById(R.id.check_choice);
        waitFor(() -> choice.getVisibility() == View.VISIBLE);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // With the server stopped, the login gets no answer: the error dialog shows its code, and
        // the no-internet view replaces the loading view.
        server.Server.stop();
        storeAccount("886911111111@box.example", "a1b2c3d4");
        check = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("登入失敗, error code: 99999", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, check.findViewById(R.id.check_no_internet).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.check_loading).getVisibility());
    }
}
