/*
 * Builds an account screen with four tabs: info, user, purchase and parent code. Each tab button
 * swaps a fresh page into one frame. Server requests go through the shared ContentManager, and
 * their answers come back through onResponse. That method moves work onto the UI thread, rebuilds
 * the frame, and for billing history starts the next request in a four-step chain. The bill list
 * is paged by hand through onKeyUp, using the currentBill index and the PageBill set up by
 * setupBillPage. A clock in the action bar ticks only between onResume and onPause.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ActivityAccount extends Activity implements ContentManager.OnResponseListener {
    /**
     * Taken from the application object, so requests and cached account data are shared with the
     * rest of the app rather than owned by this screen.
     */
    private ContentManager contentManager;
	private Button btnInfo;
	private Button btnUser;
	private Button btnPurchase;
	private Button btnParent;
	
	/**
	 * Icon of the tab currently marked selected. Null until the first tab click, which onCreate
	 * always triggers.
	 */
	private ImageView lastChose;
	/**
	 * Single container for every page. Each page builder inflates into it without attaching, and
	 * callers clear it before adding the result.
	 */
	private FrameLayout flPage;
	private ViewClock viewClock;
	/**
	 * In-memory copy of the stored parent code. It is read once in onCreate and updated after a
	 * successful change, so later checks need no preference read.
	 */
	private String parentCode;
	/**
	 * Null until a non-empty bill list has been shown. From then on onKeyUp uses it to move
	 * between bill pages.
	 */
	private PageBill pageBill;
	/**
	 * Zero-based page index into the bill list, reset to 0 each time the bill page is built.
	 */
	private int currentBill;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ApplicationLauncher launcher = (ApplicationLauncher)getApplication();
        contentManager = launcher.getContentManager();
        Bundle bundle;
        
        setContentView(R.layout.activity_function);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        final FrameLayout flActionbarClock = (FrameLayout)findViewById(R.id.function_actionbar_clock);
        final LinearLayout llSetting = (LinearLayout)findViewById(R.id.function_setting_bar);
        final ImageView ivInfo = (ImageView)findViewById(R.id.function_account_info_image);
        btnInfo = (Button)findViewById(R.id.function_account_info_button);
        final ImageView ivUser = (ImageView)findViewById(R.id.function_account_user_image);
        btnUser = (Button)findViewById(R.id.function_account_user_button);
        final ImageView ivPurchase = (ImageView)findViewById(R.id.function_account_purchase_image);
        btnPurchase = (Button)findViewById(R.id.function_account_purchase_button);
        final ImageView ivParent = (ImageView)findViewById(R.id.function_account_parent_image);
        btnParent = (Button)findViewById(R.id.function_account_parent_button);
        flPage = (FrameLayout)findViewById(R.id.function_page);
        
        // The settings bar in the shared layout is hidden because this screen doesn't use it.
        llSetting.setVisibility(View.GONE);
        
        // Each tab button carries its paired icon as its tag, so onFunctionClick can highlight the
        // icon without a separate lookup.
        btnInfo.setTag(ivInfo);
        btnInfo.setOnClickListener(onFunctionClick);
        btnUser.setTag(ivUser);
        btnUser.setOnClickListener(onFunctionClick);
        btnPurchase.setTag(ivPurchase);
        btnPurchase.setOnClickListener(onFunctionClick);
        btnParent.setTag(ivParent);
        btnParent.setOnClickListener(onFunctionClick);
        
        viewClock = new ViewClock(getLayoutInflater(), flActionbarClock);
        
        // Falls back to a built-in default code when none has been saved yet.
        parentCode = PreferenceManager.getDefaultSharedPreferences(this).getString("parentCode", "1234");
        
        bundle = getIntent().getExtras();
        // Action "expand" preselects the purchase tab. Otherwise the info tab is selected.
        if (bundle != null && bundle.getString("action", "none").equals("expand")) {
        	// callOnClick runs onFunctionClick at once, so the opening tab goes through the same
        	// highlight and page-building path as a user press.
        	btnPurchase.callOnClick();
        }
        else {
        	btnInfo.callOnClick();
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Started here and stopped in onPause, so the clock only updates while the screen is
        // visible.
        viewClock.startTick();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        viewClock.stopTick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("BoxFain", "Key Up, KeyCode: " + keyCode);
        int size;
        int max;
        // Without a bill page there is nothing to page, and keys pass straight to the default
        // handling.
        if (pageBill != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // 沒辦法知道現在焦點在第幾個 在同一頁的上下移動只好自己算

                    currentBill--;
                    if (currentBill < 0) {
                        currentBill = 0;
                    }
                    pageBill.setupBillListPage(currentBill);
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // 每頁顯示兩個 最多10頁

                    currentBill++;
                    size = contentManager.getListBills().size();
                    // Page count is the number of bills divided by two, rounded up, capped at 10.
                    // For example, 5 bills give 5/2 + 5%2 = 3 pages, so currentBill stops at 2. 30
                    // bills give 15, capped to 10, so it stops at 9.
                    max = Math.min(size / 2 + size % 2, 10);
                    if (currentBill >= max) {
                        currentBill = max - 1;
                    }
                    pageBill.setupBillListPage(currentBill);
                    break;
                }

                default: {
                    break;
                }
            }
        }
        // The key is still passed on, so normal focus movement happens alongside the page change.
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onResponse(ServerCommand command,
                           final int code,
                           Object... messages) {
        // Responses may arrive off the UI thread. Branches that touch views or start the next
        // request post their work with runOnUiThread.
        switch (command) {
	        case Request_Get_Product : {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    // On success the product list is now cached in ContentManager, and
	                    // setupCreditPage reads it from there.
	                    if (code == 0) {
	                    	flPage.removeAllViews();
                            flPage.addView(setupCreditPage());
	                    }
	                    else {
	                    	Toast.makeText(ActivityAccount.this, R.string.account_credit_fail, Toast.LENGTH_LONG).show();
	                    }
	                }
	            });
	            break;
	        }
						
			case Request_Get_Pay_History : {	//紅陽歷程
				// First step of the history chain. A non-zero code ends the chain here, and the
				// page is left as it was.
				if (code == 0) {
					runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	Log.d("vic_history","呼叫紅陽歷程  成功  呼叫星際歷程");

	                    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							Date current = new Date();
			    			// Asks for the second history type over the same window: a fixed start
			    			// time up to 23:59:59.99 of today's local date, formatted as
			    			// yyyy-MM-dd.
			    			contentManager.addHttpRequest(false, ActivityAccount.this, ServerCommand.Request_Get_Csky_Pay_History, "2016-01-01T00:00:00.00Z", sdf.format(current) + "T23:59:59.99Z");
	                    	
	                    }
	                });
				}
				break;
	        }
	        
	        case Request_Get_Csky_Pay_History : {	//星際歷程
				// Second step. Only success moves on to the activity history.
				if (code == 0) {
					runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	Log.d("vic_history","呼叫 星際歷程 成功  呼叫 系統活動 歷程");
	                    	
	                    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							Date current = new Date();
			    			contentManager.addHttpRequest(false, ActivityAccount.this, ServerCommand.Request_Get_Activity_History, "2016-01-01T00:00:00.00Z", sdf.format(current) + "T23:59:59.99Z");
	                    	
	                    }
	                });
				}
				break;
	        }
	        
	        case Request_Get_Activity_History : {	//系統活動
				// Third step. Only success moves on to the card history.
				if (code == 0) {
					runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	Log.d("vic_history","呼叫 系統活動 成功  呼叫兌換卡 歷程");
	                    	
	                    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							Date current = new Date();
			    			contentManager.addHttpRequest(false, ActivityAccount.this, ServerCommand.Request_Get_Card_History, "2016-01-01T00:00:00.00Z", sdf.format(current) + "T23:59:59.99Z");
	                    	
	                    }
	                });
				}
				break;
	        }
	        
	        case Request_Get_Card_History : {		//兌換卡
				// Last step. The bill page is built only after all four requests succeed, from the
				// bills ContentManager has gathered.
				if (code == 0) {
					runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	Log.d("vic_history","呼叫 兌換卡 成功  佈置 歷程畫面");
	                    	flPage.removeAllViews();
	    					flPage.addView(setupBillPage());
	                    }
	                });
				}
				break;
	        }

	        case Request_Redeem_Card : {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	// The frame is cleared whether or not redemption succeeded. The result
	                	// page shows either outcome.
	                	flPage.removeAllViews();
	                    if (code == 0) {
	                    	// On success the response carries a display name first and a Date
	                    	// second. setupResultPage reads them in that order.
	                    	flPage.addView(setupResultPage((String)messages[0], (Date)messages[1]));
	                    }
	                    else {
	                    	flPage.addView(setupResultPage(null, null));
	                    }
	                }
	            });
	            break;
	        }
	                
	   		case Request_Pay : {
	   			if (code == 0) {
	   				// A successful pay request returns a URL string, which is opened with
	   				// ACTION_VIEW. This branch runs on the calling thread, not through
	   				// runOnUiThread.
	   				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)messages[0]));
                    startActivity(intent);
				}
				break;
	        }
	        
            default : break;
	    }
    }

    View.OnClickListener onFunctionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button)v;
            ImageView image =(ImageView)button.getTag();
            image.setSelected(true);
            // Deselects the previous icon only when a different tab is chosen. Pressing the same
            // tab again keeps it selected and just rebuilds its page.
            if ((lastChose != null) && (lastChose != image)) {
            	lastChose.setSelected(false);
            }
            lastChose = image;
            setupPage((Button)v);
        }
    };
    
    /**
     * Matches the button by identity against the four tab fields. Any other button leaves the
     * frame empty.
     */
    private void setupPage(final Button button) {
    	flPage.removeAllViews();
		if (button == btnInfo) {
			flPage.addView(setupInfoPage());
		}
		else if (button == btnUser) {
			flPage.addView(setupUserPage());
		}
		else if (button == btnPurchase) {
			flPage.addView(setupPurchasePage());
		}
		else if (button == btnParent) {
			flPage.addView(setupParentPage());
		}
    }
    
    private View setupInfoPage() {
    	View vInfo = getLayoutInflater().inflate(R.layout.page_info, flPage, false);
    	TextView tvUser = (TextView)vInfo.findViewById(R.id.page_info_user);
    	TextView tvMac = (TextView)vInfo.findViewById(R.id.page_info_mac);
    	TextView tvNormal = (TextView)vInfo.findViewById(R.id.page_info_normal);
    	TextView tvSpecial = (TextView)vInfo.findViewById(R.id.page_info_special);
    	
    	tvUser.setText(contentManager.account);
    	tvMac.setText(contentManager.mac);

        // Service lines that have not expired are drawn in the highlight color.
        if (!contentManager.isNormalExpire()) {
    		tvNormal.setTextColor(getResources().getColor(R.color.text_highlight));
        }

        if (!contentManager.isSpecialExpire()) {
    		tvSpecial.setTextColor(getResources().getColor(R.color.text_highlight));
        }
        
        return vInfo;
    }
    
    private View setupUserPage() {
    	View vUser = getLayoutInflater().inflate(R.layout.page_user, flPage, false);
    	TextView tvNormal = (TextView)vUser.findViewById(R.id.page_user_normal);
    	TextView tvSpecial = (TextView)vUser.findViewById(R.id.page_user_special);
    	final Button btnBill = (Button)vUser.findViewById(R.id.page_user_bill);
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    	
        // Both expiration dates are shown as yyyy/MM/dd in the device locale.
        tvNormal.setText(sdf.format(contentManager.getNormalExpiration()));
        tvSpecial.setText(sdf.format(contentManager.getSpecialExpiration()));

        btnBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date current = new Date();
                Log.d("vic_history","呼叫紅陽歷程");
				// Starts the four-step history chain. Its last response in onResponse replaces
				// this page with the bill page.
				contentManager.addHttpRequest(false, ActivityAccount.this, ServerCommand.Request_Get_Pay_History, "2016-01-01T00:00:00.00Z", sdf.format(current) + "T23:59:59.99Z");
            }
        });
        
        return vUser;
    }
    
    private View setupBillPage() {
  	    final ArrayList<TypeBill> listBills = contentManager.getListBills();
		// A null or empty list shows the "no bills" layout instead, and pageBill is left
		// unchanged.
		if (listBills != null && listBills.size() != 0) {
  	        // Sorts the list it was given in place, newest first: a later time returns -1 so it
  	        // comes before an earlier one.
  	        Collections.sort(listBills, new Comparator<TypeBill>() {
		        @Override
			    public int compare(TypeBill u1, TypeBill u2) {
			        try {
			            if (u1.time.after(u2.time)) {
			                return -1;
			            }
			            else if (u1.time.before(u2.time)) {
			                return 1;
			            }
			            else {
			                return 0;
			            }
			        }
			        catch (NullPointerException ex) {
			        }
			        return 0;
				}
		    });

		    final View vBill = getLayoutInflater().inflate(R.layout.page_bill, flPage, false);
		    pageBill = new PageBill(getLayoutInflater(), vBill, listBills);
		    // Navigation restarts at the first page each time the bill list is rebuilt.
		    currentBill = 0;
		    pageBill.setupBillListPage(currentBill);
		    return vBill;
		}
		else {
			return getLayoutInflater().inflate(R.layout.page_bill_none, flPage, false);
		}
    }
    
    private View setupPurchasePage() {
    	View vPurchase = getLayoutInflater().inflate(R.layout.page_purchase, flPage, false);
    	Button btnCard = (Button)vPurchase.findViewById(R.id.page_purchase_card);
    	Button btnCredit = (Button)vPurchase.findViewById(R.id.page_purchase_credit);

        // Card redemption is handled entirely on this screen, by replacing the purchase page with
        // the card entry page.
        btnCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        flPage.removeAllViews();
				flPage.addView(setupCardPage());
			}
    	});
    	
    	btnCredit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Credit purchase needs a phone number on the account. A null or empty phone opens
                // a dialog instead of fetching products.
                if ((contentManager.phone != null) && (!contentManager.phone.equals(""))) {
                    contentManager.addHttpRequest(true, ActivityAccount.this, ServerCommand.Request_Get_Product);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAccount.this);
                    builder.setMessage(getString(R.string.account_phone_needed));
                    builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) {
					        Intent intent = new Intent(ActivityAccount.this, ActivityCheck.class);
					        intent.putExtra("step", "phone");
					        // Opens the check screen at its phone step, with request code 1001.
					        startActivityForResult(intent, 1001);
					    }
                    });
                    builder.setNegativeButton(R.string.button_back, null);
                    builder.create().show();
                }
			}
    	});

        // Focus goes to the card button so the page can be used at once with a remote or keypad.
        btnCard.requestFocus();
		return vPurchase;
    }
    
    private View setupCardPage() {
    	View vCard = getLayoutInflater().inflate(R.layout.page_card, flPage, false);
    	final EditText etPart1 = (EditText)vCard.findViewById(R.id.page_card_number_1);
    	final EditText etPart2 = (EditText)vCard.findViewById(R.id.page_card_number_2);
    	final EditText etPart3 = (EditText)vCard.findViewById(R.id.page_card_number_3);
    	final EditText etPart4 = (EditText)vCard.findViewById(R.id.page_card_number_4);
    	Button btnConfirm = (Button)vCard.findViewById(R.id.page_card_button_confirm);
    	Button btnBack = (Button)vCard.findViewById(R.id.page_card_button_back);
    	
    	// The four boxes are chained with a length of 4 each, the last one pointing at the confirm
    	// button.
    	CommonMethod.setMaxLengthNextFocus(etPart1, 4, etPart2);
    	CommonMethod.setMaxLengthNextFocus(etPart2, 4, etPart3);
    	CommonMethod.setMaxLengthNextFocus(etPart3, 4, etPart4);
    	CommonMethod.setMaxLengthNextFocus(etPart4, 4, btnConfirm);
    	
    	btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins the four boxes in order, for example 1111, 2222, 3333 and 4444 become one
				// 16-character string. No length check happens here, so partly filled boxes are
				// sent as typed.
				String number = String.format("%s%s%s%s",
						etPart1.getText().toString(),
						etPart2.getText().toString(),
						etPart3.getText().toString(),
						etPart4.getText().toString());
				
                contentManager.addHttpRequest(true,
                		ActivityAccount.this,
                		ServerCommand.Request_Redeem_Card,
                		number);
			}
    	});
    	
    	btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Back rebuilds the purchase page the same way a tab click would, but leaves the
			    // tab highlight unchanged.
			    setupPage(btnPurchase);
			}
    	});
        
        etPart1.requestFocus();
        return vCard;
    }
    
    private View setupResultPage(String name, Date date) {
    	View vResult = getLayoutInflater().inflate(R.layout.page_result, flPage, false);
    	TextView tvTitle = (TextView)vResult.findViewById(R.id.page_result_title);
    	LinearLayout llName = (LinearLayout)vResult.findViewById(R.id.page_result_name);
    	TextView tvName = (TextView)vResult.findViewById(R.id.page_result_name_text);
    	LinearLayout llDate = (LinearLayout)vResult.findViewById(R.id.page_result_date);
    	TextView tvDate = (TextView)vResult.findViewById(R.id.page_result_date_text);
    	Button btnConfirm = (Button)vResult.findViewById(R.id.page_result_button_confirm);
    	// A null name is how onResponse signals a failed redemption.
    	if (name != null) {
    		tvName.setText(name);
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    		tvDate.setText(sdf.format(date));
    		
            // After a successful redemption, login is sent again with the stored account, password
            // and MAC. The listener is null, so no reply reaches this activity.
            contentManager.addHttpRequest(true, null, ServerCommand.Request_Login,
                    contentManager.account,
                    contentManager.password,
                    contentManager.mac);
    	}
    	else {
    		// On failure the title shows the failure text, and the name and date rows are hidden.
    		tvTitle.setText(R.string.account_card_fail);
    		llName.setVisibility(View.GONE);
    		llDate.setVisibility(View.GONE);
    	}

    	btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    setupPage(btnPurchase);
			}
    	});
    	
    	btnConfirm.requestFocus();
    	return vResult;
    }
    
    private View setupCreditPage() {
    	View vCredit = getLayoutInflater().inflate(R.layout.page_credit, flPage, false);
    	LinearLayout llProduct = (LinearLayout)vCredit.findViewById(R.id.page_credit_product);
    	Button btnBack = (Button)vCredit.findViewById(R.id.page_credit_button_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setupPage(btnPurchase);
			}
    	});
    	
    	// One button is added per cached product. The product travels in the button tag, so the
    	// shared click handler can read its id.
    	for (TypeProduct product : contentManager.getListProducts()) {
    		View vList = getLayoutInflater().inflate(R.layout.list_item_product, llProduct, false);
    		Button btn = (Button)vList.findViewById(R.id.list_item_product_button);
    		llProduct.addView(vList);
    		btn.setText(product.name);
    		btn.setTag(product);
    		btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TypeProduct target = (TypeProduct)v.getTag();
					// The reply comes back as Request_Pay in onResponse, which opens the returned
					// URL.
					contentManager.addHttpRequest(true, ActivityAccount.this, ServerCommand.Request_Pay, target.id);
				}
    		});
    	}
    	
    	return vCredit;
    }
    
    private View setupParentPage() {
    	View vParent = getLayoutInflater().inflate(R.layout.page_parent_code, flPage, false);
    	final EditText etOld = (EditText)vParent.findViewById(R.id.page_parent_old);
    	final EditText etNew = (EditText)vParent.findViewById(R.id.page_parent_new);
    	final EditText etConfirm = (EditText)vParent.findViewById(R.id.page_parent_confirm);
    	Button btnConfirm = (Button)vParent.findViewById(R.id.page_parent_button_confirm);

        // Old, new and confirm fields are chained with a length of 4 each, ending at the confirm
        // button.
        CommonMethod.setMaxLengthNextFocus(etOld, 4, etNew);
        CommonMethod.setMaxLengthNextFocus(etNew, 4, etConfirm);
        CommonMethod.setMaxLengthNextFocus(etConfirm, 4, btnConfirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				String oldPwd = etOld.getText().toString();
				String newPwd = etNew.getText().toString();
				String conPwd = etConfirm.getText().toString();
				// Checks run in order: any empty field, then a wrong old code, then a new code
				// that differs from its confirmation. Each failure shows its own message and saves
				// nothing.
				if ((oldPwd.length() == 0) || (newPwd.length() == 0) || (conPwd.length() == 0)) {
					Toast.makeText(ActivityAccount.this, R.string.account_parent_code_empty, Toast.LENGTH_LONG).show();
				}
				else {
					if (parentCode.equals(oldPwd)) {
						if (newPwd.equals(conPwd)) {
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityAccount.this);
		    				SharedPreferences.Editor editor = sp.edit();
							editor.putString("parentCode", newPwd);
				            // apply writes the preference in the background. The field is updated
				            // right away, so checks on this screen use the new code at once.
				            editor.apply();
				            parentCode = newPwd;
							Toast.makeText(ActivityAccount.this, R.string.account_parent_code_success, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(ActivityAccount.this, R.string.account_parent_code_different, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(ActivityAccount.this, R.string.account_parent_code_fail, Toast.LENGTH_LONG).show();
					}
				}
			}
    	});

        etOld.requestFocus();
    	return vParent;
    }
}
