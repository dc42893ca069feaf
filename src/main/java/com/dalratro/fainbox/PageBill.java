/*
 * Shows bills two per page in a view with two fixed rows and a strip of page indicators. The
 * constructor builds one numbered indicator per page, up to ten; setupBillListPage then fills both
 * rows for a page index and selects that page's indicator. With 5 bills there are 5/2 + 5%2 = 3
 * pages, and page 2 shows bill 4 in the first row and hides the second.
 */
package com.dalratro.fainbox;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PageBill {
    private ArrayList<TypeBill> listBills;
    private ArrayList<ImageView> listPages;
    private LinearLayout llName2;
    private LinearLayout llDate2;
    private LinearLayout llType2;
    private LinearLayout llPageLine;
    private TextView tvName1;
    private TextView tvDate1;
    private TextView tvType1;
    private TextView tvDate1_text;
    private TextView tvType1_text;
    private TextView tvName2;
    private TextView tvDate2;
    private TextView tvType2;
    private TextView tvDate2_text;
    private TextView tvType2_text;
    public PageBill(LayoutInflater inflater, View view, ArrayList<TypeBill> bills) {
        listBills = bills;
        tvName1 = view.findViewById(R.id.page_bill_name_1);
        tvDate1 = view.findViewById(R.id.page_bill_date_1);
        tvType1 = view.findViewById(R.id.page_bill_type_1);
        tvName2 = view.findViewById(R.id.page_bill_name_2);
        tvDate2 = view.findViewById(R.id.page_bill_date_2);
        tvType2 = view.findViewById(R.id.page_bill_type_2);
        llName2 = view.findViewById(R.id.page_bill_name_2_line);
        llDate2 = view.findViewById(R.id.page_bill_date_2_line);
        llType2 = view.findViewById(R.id.page_bill_type_2_line);
        llPageLine = view.findViewById(R.id.page_bill_page);
        tvType1_text = view.findViewById(R.id.page_bill_type_1_text);
        tvType2_text = view.findViewById(R.id.page_bill_type_2_text);
        tvDate1_text = view.findViewById(R.id.page_bill_date_1_text);
        tvDate2_text = view.findViewById(R.id.page_bill_date_2_text);

        listPages = new ArrayList<>();

        // Page count is the bill count halved and rounded up, with at most ten indicators made.
        for (int i = 0; i < 10 && i < listBills.size()/2 + listBills.size() % 2; i++) {
            View vPage = inflater.inflate(R.layout.list_item_bill_page, llPageLine, false);
            ImageView ivImage = vPage.findViewById(R.id.list_item_bill_page_image);
            TextView tvNumber = vPage.findViewById(R.id.list_item_bill_page_number);

            listPages.add(ivImage);
            tvNumber.setText( String.valueOf(i+1));
            // Inserting at childCount - 1 keeps the strip's existing last child after all the
            // numbered indicators.
            llPageLine.addView(vPage, llPageLine.getChildCount() - 1);
        }
    }
    /**
     * The index must have a bill at index*2 and an indicator made in the constructor; the date
     * format is built per call with the default locale.
     */
    public void setupBillListPage(int index) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        TypeBill bill1 = listBills.get(index*2);
        tvName1.setText(bill1.name);
        tvDate1.setText(sdf.format(bill1.time));
        tvType1.setText(bill1.type);
        // The system-activity type gets activity name and date labels; any other type gets
        // purchase-date and payment-method labels.
        if (bill1.type.equals("系統活動")) {
            tvType1_text.setText("活動名稱：");
            tvDate1_text.setText("活動日期：");
        }
        else {
            tvDate1_text.setText("購買日期：");
            tvType1_text.setText("付款方式：");
        }
        if (index*2+1 < listBills.size()) {
            llName2.setVisibility(View.VISIBLE);
            llDate2.setVisibility(View.VISIBLE);
            llType2.setVisibility(View.VISIBLE);
            TypeBill bill2 = listBills.get(index*2+1);
            tvName2.setText(bill2.name);
            tvDate2.setText(sdf.format(bill2.time));
            tvType2.setText(bill2.type);
            if (bill2.type.equals("系統活動")) {
                tvType2_text.setText("活動名稱：");
                tvDate2_text.setText("活動日期：");
            }
            else {
                tvDate2_text.setText("購買日期：");
                tvType2_text.setText("付款方式：");
            }
        }
        else {
            // INVISIBLE rather than GONE keeps the second row's space, so a half-filled last page
            // keeps the same layout.
            llName2.setVisibility(View.INVISIBLE);
            llDate2.setVisibility(View.INVISIBLE);
            llType2.setVisibility(View.INVISIBLE);
        }
        // Clears every indicator so only the current page's one stays selected.
        for (ImageView iv : listPages) {
            iv.setSelected(false);
        }
        listPages.get(index).setSelected(true);
    }
}
