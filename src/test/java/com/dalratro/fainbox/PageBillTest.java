/*
 * Builds PageBill over a freshly inflated bill layout and checks its page markers and the pair of
 * bills each page shows. page(count) makes count bills, the first one of a different type and each
 * one day older than the one before, and keeps the inflated view so that pages() can count the
 * marker children in its page row.
 */
package com.dalratro.fainbox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Two bills a page, at most ten pages; the last page of an odd count shows one bill. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class PageBillTest {
    /**
     * The inflater uses the Robolectric application, so no activity is needed.
     */
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
    private View view;

    private PageBill page(int count) {
        ArrayList<TypeBill> bills = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            TypeBill bill = new TypeBill();
            bill.name = "bill " + i;
            bill.type = i == 0 ? "系統活動" : "兌換卡";
            // 86,400,000 ms is one day, so bill i is i days older than bill 0.
            bill.time = new Date(1_500_000_000_000L - i * 86_400_000L);
            bills.add(bill);
        }
        // Each call inflates a new view, so markers from an earlier case never add to a later
        // count.
        view = inflater.inflate(R.layout.page_bill, null, false);
        return new PageBill(inflater, view, bills);
    }

    private int pages() {
        // Only children holding the marker image count as pages; any other child in the row is
        // ignored.
        ViewGroup line = view.findViewById(R.id.page_bill_page);
        int count = 0;
        for (int i = 0; i < line.getChildCount(); i++)
            if (line.getChildAt(i).findViewById(R.id.list_item_bill_page_image) != null)
                count++;
        return count;
    }

    @Test
    public void billsMakeHalfAsManyPagesRoundedUpToTen() {
        // Each pair is bills then expected pages: 3 bills give 2 pages by rounding up, and 25
        // would give 13 but stop at 10.
        int[][] cases = {{0, 0}, {1, 1}, {2, 1}, {3, 2}, {5, 3}, {20, 10}, {25, 10}};
        for (int[] c : cases) {
            page(c[0]);
            assertEquals(c[0] + " bills", c[1], pages());
        }
    }

    @Test
    public void pageShowsItsPairAndMarksItself() {
        PageBill bill = page(5);
        // Page 1 shows bills 2 and 3, and its second line is visible.
        bill.setupBillListPage(1);
        assertEquals(View.VISIBLE, view.findViewById(R.id.page_bill_name_2_line).getVisibility());
        assertEquals("bill 3", ((android.widget.TextView) view.findViewById(R.id.page_bill_name_2)).getText().toString());
        // Page 2 of five bills holds bill 4 alone; the second line turns invisible, keeping its
        // space in the layout.
        bill.setupBillListPage(2);
        assertEquals("bill 4", ((android.widget.TextView) view.findViewById(R.id.page_bill_name_1)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.page_bill_name_2_line).getVisibility());
        ViewGroup line = view.findViewById(R.id.page_bill_page);
        int selected = -1;
        // page counts marker children only, so selected ends as a page index rather than a child
        // index.
        for (int i = 0, page = 0; i < line.getChildCount(); i++) {
            View marker = line.getChildAt(i).findViewById(R.id.list_item_bill_page_image);
            if (marker != null) {
                if (marker.isSelected())
                    selected = page;
                page++;
            }
        }
        assertEquals(2, selected);
        bill.setupBillListPage(0);
        // Bill 0 carries the other type, and its label is checked only by how it starts.
        assertTrue(((android.widget.TextView) view.findViewById(R.id.page_bill_type_1_text)).getText().toString().startsWith("活動"));
    }
}
