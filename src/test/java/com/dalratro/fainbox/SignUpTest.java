/*
 * Drives the sign-up screens through Robolectric against the test server, ending each flow on the
 * main menu, an answer dialog or the account page. The helpers fill fields by view id and click.
 * code() reads the SMS code from the server log, and answer() waits for a new dialog, so each step
 * waits until the app has reacted. Prefs and the app's content manager are then checked to see
 * which account was stored. The card flows depend on server.Server.paid, which one test sets
 * before it starts any screen.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone and gift-card sign-up, restore, card redemption and account transfer. */
public class SignUpTest extends AppRun {
    /**
     * Ids of the four card-number fields on the check screen, in order, for card() to fill with
     * four digits each.
     */
    private static final int[] CARD = {R.id.check_card_number_1, R.id.check_card_number_2, R.id.check_card_number_3, R.id.check_card_number_4};
    /** The latest verification code the server sent to the phone. */
    private String code(String phone) {
        // The phone appears in the log as country code and number joined, e.g. 886 and 933333333
        // give 886933333333.
        Pattern pattern = Pattern.compile("SMS to " + phone + ": verification code (\\d{6})");
        // A one-element array, because the lambda cannot assign a local variable; the loop keeps
        // the last match, so after several sends the newest code wins.
        String[] code = new String[1];
        // Polls until the log holds at least one code for this phone.
        waitFor(() -> {
            Matcher matcher = pattern.matcher(serverLog());
            while (matcher.find())
                code[0] = matcher.group(1);
            return code[0] != null;
        });
        return code[0];
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a wrong id or an
        // unwired button fails here.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void shown(Activity activity, int id) {
        waitFor(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** The message of the dialog that the action brings up. */
    private static String answer(Runnable action) {
        // Taken before the action so that a dialog left from an earlier step is not mistaken for
        // the answer; the wait ends only when a different dialog is the latest.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ActivityCheck start() {
        Robolectric.buildActivity(ActivityStart.class).setup();
        return next(ActivityCheck.class);
    }

    /** Sends the phone and waits for the code panel. */
    private void phone(ActivityCheck check, String country, String number) {
        type(check, R.id.check_phone_country_code, country);
        type(check, R.id.check_phone_number, number);
        click(check, R.id.check_phone_button_activate);
        // Waiting for the code panel means the send went through; a refused phone leaves the panel
        // hidden, and this wait does not succeed.
        shown(check, R.id.check_code);
    }

    private void confirmCode(ActivityCheck check, String code) {
        type(check, R.id.check_code_input, code);
        click(check, R.id.check_code_button_confirm);
    }

    /** Signs up with the phone from the start screen and reaches the main menu. */
    private void phoneSignUp(String country, String number) {
        ActivityCheck check = start();
        click(check, R.id.check_choice_phone);
        phone(check, country, number);
        // The log is searched with the same joined form of the phone.
        confirmCode(check, code(country + number));
        next(ActivityMain.class);
    }

    private static void card(Activity activity, String number, int... ids) {
        // Splits the 16 digits into four groups by offset, e.g. 1111222233334444 becomes 1111,
        // 2222, 3333, 4444; a number shorter than 16 digits throws from substring.
        for (int i = 0; i < 4; i++)
            type(activity, ids[i], number.substring(i * 4, i * 4 + 4));
    }

    /** Opens the account screen's purchase page from the main menu. */
    private ActivityAccount accountScreen(ActivityMain main) {
        click(main, R.id.main_menu_account);
        ActivityAccount account = next(ActivityAccount.class);
        // Leaves the screen on the purchase page, so redeem() and the credit button can be clicked
        // straight away.
        click(account, R.id.function_account_purchase_button);
        return account;
    }

    private TextView redeem(ActivityAccount account, String number) {
        click(account, R.id.page_purchase_card);
        card(account, number, R.id.page_card_number_1, R.id.page_card_number_2, R.id.page_card_number_3, R.id.page_card_number_4);
        click(account, R.id.page_card_button_confirm);
        // The result title is looked up until it exists, since the result page appears only after
        // the server answers.
        waitFor(() -> account.findViewById(R.id.page_result_title) != null);
        return account.findViewById(R.id.page_result_title);
    }

    @Test
    public void phoneSignUpReachesMainMenu() {
        phoneSignUp("886", "933333333");
        // The account name is the joined phone with the fixed domain, and the same value lands in
        // both prefs and the content manager.
        assertEquals("886933333333@box.example", prefs().getString("account", ""));
        assertEquals("886933333333", prefs().getString("phone", ""));
        assertEquals("886933333333@box.example", app.getContentManager().account);
    }

    @Test
    public void phoneFormAnswers() {
        ActivityCheck check = start();
        click(check, R.id.check_choice_phone);
        // The checks run in order: an empty country code is refused first, then an empty number,
        // then a number as short as 12.
        assertEquals(app.getString(R.string.check_country), answer(() -> click(check, R.id.check_phone_button_activate)));
        type(check, R.id.check_phone_country_code, "886");
        assertEquals(app.getString(R.string.check_phone), answer(() -> click(check, R.id.check_phone_button_activate)));
        type(check, R.id.check_phone_number, "12");
        assertEquals(app.getString(R.string.check_phone_invalid), answer(() -> click(check, R.id.check_phone_button_activate)));
        // Each refusal leaves the phone panel up.
        assertEquals(View.VISIBLE, check.findViewById(R.id.check_phone).getVisibility());

        phone(check, "886", "933333334");
        String code = code("886933333334");
        // Changes only the first digit, to 0 unless it already is 0: 482913 becomes 082913 and
        // 012345 becomes 112345, so the result never equals the real code.
        String wrong = (code.charAt(0) == '0' ? "1" : "0") + code.substring(1);
        assertEquals(app.getString(R.string.check_code_invalid), answer(() -> confirmCode(check, wrong)));
        // A wrong code sends the screen back to the choice panel and stores no account.
        assertEquals(View.VISIBLE, check.findViewById(R.id.check_choice).getVisibility());
        assertEquals("", prefs().getString("account", ""));

        click(check, R.id.check_choice_phone);
        // The country code field still holds 886 from the earlier try, so only the number is
        // typed.
        type(check, R.id.check_phone_number, "999999999");
        assertEquals(app.getString(R.string.check_phone_block), answer(() -> click(check, R.id.check_phone_button_activate)));
        assertEquals(View.VISIBLE, check.findViewById(R.id.check_phone).getVisibility());
    }

    @Test
    public void boundPhoneRestoresOnThisDevice() {
        phoneSignUp("886", "911111111");
        assertEquals("886911111111@box.example", prefs().getString("account", ""));
        // This is the password the other tests store for this same account, so signing up with a
        // known phone brings back that account rather than making a new one.
        assertEquals("a1b2c3d4", prefs().getString("password", ""));
    }

    @Test
    public void resendLimitAnswered() {
        ActivityCheck check = start();
        click(check, R.id.check_choice_phone);
        // Three sends, going back from the code panel after each one; the fourth send is refused
        // below.
        for (int i = 0; i < 3; i++) {
            phone(check, "886", "911111111");
            click(check, R.id.check_code_button_back);
        }
        assertEquals(app.getString(R.string.check_phone_limit), answer(() -> click(check, R.id.check_phone_button_activate)));
        // After the refusal the code panel stays hidden.
        assertEquals(View.GONE, check.findViewById(R.id.check_code).getVisibility());
        assertEquals(View.VISIBLE, check.findViewById(R.id.check_phone).getVisibility());
    }

    @Test
    public void accountOfAnotherDeviceMovesHere() {
        storeAccount("886922222222@box.example", "e5f6g7h8");
        ActivityCheck check = start();
        // Here the stored login does not reach the main menu: the choice panel shows and no dialog
        // is raised.
        shown(check, R.id.check_choice);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(check, R.id.check_choice_phone);
        phone(check, "886", "922222222");
        confirmCode(check, code("886922222222"));
        next(ActivityMain.class);
        // The phone sign-up then puts that same account on this device.
        assertEquals("886922222222@box.example", app.getContentManager().account);
    }

    @Test
    public void cardsRefusedWhileUnpaid() {
        ActivityCheck check = start();
        click(check, R.id.check_choice_card);
        card(check, "1111222233334444", CARD);
        // The server's refusal reaches the dialog as this exact text with its error code.
        assertEquals("登錄失敗, error code: 20040", answer(() -> click(check, R.id.check_card_button_confirm)));
        assertEquals(View.VISIBLE, check.findViewById(R.id.check_choice).getVisibility());
        assertEquals("", prefs().getString("account", ""));

        storeAccount("886911111111@box.example", "a1b2c3d4");
        // The returned check screen is not needed, because with a stored account it moves on to
        // the main menu by itself.
        start();
        ActivityAccount account = accountScreen(next(ActivityMain.class));
        // The same card, redeemed from a logged-in phone account, is refused, and no product name
        // is shown.
        assertEquals(app.getString(R.string.account_card_fail), redeem(account, "1111222233334444").getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.page_result_name).getVisibility());
    }

    @Test
    public void paidCardSignsUpAndRedeems() {
        // A static switch on the test server that lets card sign-up and redemption succeed; it is
        // set before the first screen starts.
        server.Server.paid = true;
        ActivityCheck check = start();
        click(check, R.id.check_choice_card);
        card(check, "1111222233334444", CARD);
        click(check, R.id.check_card_button_confirm);
        ActivityMain main = next(ActivityMain.class);
        // A card account is named after its card digits with a card prefix.
        assertEquals("card1111222233334444@box.example", prefs().getString("account", ""));
        ContentManager manager = app.getContentManager();
        // Right after card sign-up, the normal expiry has not passed and the special one has.
        assertFalse(manager.isNormalExpire());
        assertTrue(manager.isSpecialExpire());

        ActivityAccount account = accountScreen(main);
        redeem(account, "2222333344445555");
        assertEquals("成人兌換卡 30 天", ((TextView) account.findViewById(R.id.page_result_name_text)).getText().toString());
        // 30 days of 86400000 ms is 2592000000 ms, which is past int range, hence the L; the
        // expected date is the day 30 days from now, in yyyy/MM/dd.
        String date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        assertEquals(date, ((TextView) account.findViewById(R.id.page_result_date_text)).getText().toString());
        // Polled rather than asserted once, so the test passes as soon as the redeemed days clear
        // the special expiry.
        waitFor(() -> !manager.isSpecialExpire());
    }

    @Test
    public void cardAccountTransfersToPhone() {
        storeAccount("card5555666677778888@box.example", "k9m8n7p6");
        start();
        ActivityAccount account = accountScreen(next(ActivityMain.class));
        // A card account that asks to buy by credit is told that a phone is needed.
        assertEquals(app.getString(R.string.account_phone_needed), answer(() -> click(account, R.id.page_purchase_credit)));
        // Accepting opens the check screen on its phone panel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityCheck check = next(ActivityCheck.class);
        assertEquals(View.VISIBLE, check.findViewById(R.id.check_phone).getVisibility());
        phone(check, "886", "944444444");
        // For a card account, a confirmed code moves the account to the phone instead of signing
        // up anew.
        assertEquals(app.getString(R.string.check_transfer_success), answer(() -> confirmCode(check, code("886944444444"))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the success dialog finishes the check screen, and the stored account is
        // checked only after that.
        waitFor(check::isFinishing);
        assertEquals("886944444444@box.example", prefs().getString("account", ""));
        assertEquals("886944444444", app.getContentManager().phone);
    }
}
