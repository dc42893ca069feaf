/*
 * Robolectric tests of the account screen opened from the main menu. They cover the user info and
 * expiry dates, bill history paged with D-pad keys, the credit product list and its payment link,
 * the phone prompt shown before a credit purchase, and the parent-code change form. Each test
 * stores a phone number in the default shared preferences before opening the screen. It then
 * clicks views and checks texts, visibility, selection, toasts, dialogs and launched intents.
 * Waiting and moving to the next activity or intent use helpers inherited from AppRun.
 */
package com.dalratro.fainbox;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppRun {

    /** The account screen opened from the main menu after the app's own login. */
    private ActivityAccount account(String phone) {
        // commit writes synchronously, so the phone value is stored before the main menu and
        // account screen start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phone", phone).commit();
        ActivityMain main = mainMenu();
        main.findViewById(R.id.main_menu_account).performClick();
        return next(ActivityAccount.class);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Formats a UTC instant as the default-zone yyyy/MM/dd day, so the expectations hold in any
     * time zone. For example, 2019-12-31T16:00:00Z gives 2020/01/01 at UTC+8 but 2019/12/31 in
     * UTC.
     */
    private static String day(String utc) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(in.parse(utc));
    }

    /**
     * Sends only a key-up event, straight to onKeyUp, skipping key-down dispatch.
     */
    private static void key(ActivityAccount account, int code) {
        account.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void infoExpirationsAndBills() throws Exception {
        ActivityAccount account = account("");
        View page = account.findViewById(R.id.function_page);
        assertEquals("886911111111@box.example", text(page, R.id.page_info_user));
        assertEquals(app.getContentManager().mac, text(page, R.id.page_info_mac));
        // The MAC must be six hex pairs joined by hyphens, e.g. 00-1a-2B-3c-4d-5e.
        assertTrue(text(page, R.id.page_info_mac).matches("([0-9a-fA-F]{2}-){5}[0-9a-fA-F]{2}"));
        // Neither expiry line may use the highlight color on this account.
        int highlight = account.getResources().getColor(R.color.text_highlight);
        assertTrue(((TextView) page.findViewById(R.id.page_info_normal)).getCurrentTextColor() != highlight);
        assertTrue(((TextView) page.findViewById(R.id.page_info_special)).getCurrentTextColor() != highlight);

        account.findViewById(R.id.function_account_user_button).performClick();
        assertEquals(day("2019-12-31T16:00:00Z"), text(page, R.id.page_user_normal));
        assertEquals(day("2019-06-30T16:00:00Z"), text(page, R.id.page_user_special));

        // five bills from the four histories, newest first, two to a page
        page.findViewById(R.id.page_user_bill).performClick();
        // The bill rows appear only after loading, so the test waits until the first row exists.
        waitFor(() -> page.findViewById(R.id.page_bill_name_1) != null);
        LinearLayout markers = page.findViewById(R.id.page_bill_page);
        // Three page markers sit at children 1 to 3, plus two other children. Five bills at two
        // per page make three pages.
        assertEquals(3 + 2, markers.getChildCount());
        assertEquals("3", text(markers.getChildAt(3), R.id.list_item_bill_page_number));
        String[][] pages = {
                {"月租方案 30 天", "紅陽", "兌換卡 30 天", "兌換卡"},
                {"成人方案 30 天", "星際", "月租方案 30 天", "紅陽"},
                {"聖誕節贈送 7 天", "系統活動", null, null}};
        // Each pass checks page min(i,2) and then presses down. At i=3 the check follows a down
        // press on page 3, which proves paging stops at the last page.
        for (int i = 0; i < 4; i++) {
            String[] p = pages[Math.min(i, 2)];
            assertEquals(p[0], text(page, R.id.page_bill_name_1));
            assertEquals(p[1], text(page, R.id.page_bill_type_1));
            if (p[2] != null) {
                assertEquals(View.VISIBLE, page.findViewById(R.id.page_bill_name_2_line).getVisibility());
                assertEquals(p[2], text(page, R.id.page_bill_name_2));
                assertEquals(p[3], text(page, R.id.page_bill_type_2));
            } else {
                // The odd last page hides its second row with INVISIBLE, which keeps the row's
                // space in the layout.
                assertEquals(View.INVISIBLE, page.findViewById(R.id.page_bill_name_2_line).getVisibility());
            }
            // Only the marker of the current page, child m for page m, may be selected.
            for (int m = 1; m <= 3; m++)
                assertEquals(m - 1 == Math.min(i, 2), markers.getChildAt(m).findViewById(R.id.list_item_bill_page_image).isSelected());
            key(account, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // On the last page's bill the labels read activity name and activity date, unlike the
        // payment-method label on purchase bills.
        assertEquals("活動名稱：", text(page, R.id.page_bill_type_1_text));
        assertEquals("活動日期：", text(page, R.id.page_bill_date_1_text));
        // Three ups from page 3 reach page 1 after two presses, so the third checks that paging
        // stops at the first page.
        for (int i = 0; i < 3; i++)
            key(account, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("月租方案 30 天", text(page, R.id.page_bill_name_1));
        assertEquals("付款方式：", text(page, R.id.page_bill_type_1_text));
        assertTrue(markers.getChildAt(1).findViewById(R.id.list_item_bill_page_image).isSelected());
    }

    @Test
    public void productsAndPayUrl() {
        // Unlike creditNeedsPhone, a phone number is stored here, so the credit page opens without
        // a prompt.
        ActivityAccount account = account("886911111111");
        View page = account.findViewById(R.id.function_page);
        account.findViewById(R.id.function_account_purchase_button).performClick();
        page.findViewById(R.id.page_purchase_credit).performClick();
        waitFor(() -> page.findViewById(R.id.page_credit_product) != null);
        LinearLayout products = page.findViewById(R.id.page_credit_product);
        assertEquals(2, products.getChildCount());
        assertEquals("成人方案 30 天", text(products.getChildAt(1), R.id.list_item_product_button));
        products.getChildAt(1).findViewById(R.id.list_item_product_button).performClick();
        // The product click must launch an ACTION_VIEW intent for the pay address on the local
        // test server.
        Intent intent = nextIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:18080/pay/p-2", intent.getDataString());
    }

    @Test
    public void creditNeedsPhone() {
        // With an empty phone, the credit button brings up a dialog instead of the product list.
        ActivityAccount account = account("");
        account.findViewById(R.id.function_account_purchase_button).performClick();
        account.findViewById(R.id.page_purchase_credit).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(account.getString(R.string.account_phone_needed), dialog.getMessage().toString());
        // Confirming the dialog must start ActivityCheck at its phone step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = nextIntent();
        assertEquals(ActivityCheck.class.getName(), intent.getComponent().getClassName());
        assertEquals("phone", intent.getStringExtra("step"));
    }

    @Test
    public void parentCodeChange() {
        ActivityAccount account = account("");
        account.findViewById(R.id.function_account_parent_button).performClick();
        View page = account.findViewById(R.id.function_page);
        // Each row holds the old code, the new code, the confirmation, and the string-resource
        // name of the expected toast. Rows run in order and share state: row 4 sets 5678, so row
        // 5's old code 1234 no longer matches and fails.
        String[][] tries = {
                {"1234", "", "5678", "account_parent_code_empty"},
                {"1234", "5678", "5679", "account_parent_code_different"},
                {"4321", "5678", "5678", "account_parent_code_fail"},
                {"1234", "5678", "5678", "account_parent_code_success"},
                {"1234", "1111", "1111", "account_parent_code_fail"}};
        for (String[] t : tries) {
            ((EditText) page.findViewById(R.id.page_parent_old)).setText(t[0]);
            ((EditText) page.findViewById(R.id.page_parent_new)).setText(t[1]);
            ((EditText) page.findViewById(R.id.page_parent_confirm)).setText(t[2]);
            page.findViewById(R.id.page_parent_button_confirm).performClick();
            // The rows hold resource names rather than R constants, so each name is looked up as
            // an id at run time.
            int id = account.getResources().getIdentifier(t[3], "string", account.getPackageName());
            assertEquals(account.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // Only the successful change is kept; the final failed try leaves 5678 in the preferences.
        assertEquals("5678", PreferenceManager.getDefaultSharedPreferences(app).getString("parentCode", ""));
    }
}
