/*
 * Identifies the device by its MAC address, then either logs in with saved credentials or leads
 * the user through phone or card registration; every server reply comes back through onResponse,
 * which picks the next request or screen. The flags transfer, reSend and wrongDevice carry state
 * between these replies and decide which request is sent next. A successful login is followed by a
 * version check, which either opens ActivityMain or offers an update through ActivityUpdate. The
 * four show methods switch between panels so that only one of choice, phone, code, card or the
 * loading spinner is visible at a time.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class ActivityCheck extends Activity implements ContentManager.OnResponseListener {
	
	private ContentManager contentManager;
	private InternetUtils internetUtils;
	private LinearLayout llChoice, llCard, llPhone, llCode;
	private EditText etPhoneCountry, etPhoneNumber, etCode;
	private EditText etCard1, etCard2, etCard3, etCard4;
	private Button btnPhoneReg;
	private ImageView ivLoading;
	private TextView tvNoInternet;
	
	/**
	 * Set only when the activity is started with the "phone" step. It makes code confirmation send
	 * Request_Account_Convert, makes back and the phone panel's back button close the activity,
	 * and makes a successful login show a dialog instead of checking the version.
	 */
	private boolean transfer;
	/**
	 * When true, code confirmation sends Request_Restore instead of Request_Sign_Up, and a login
	 * error of 20003 goes straight to Request_Change_Device_Id. Card confirmation and any
	 * resend-code request set it; failed resends and failed registrations clear it.
	 */
	private boolean reSend;
	/**
	 * Set when login returns 20003 while reSend is false, so that the next successful registration
	 * sends Request_Change_Device_Id instead of Request_Login.
	 */
	private boolean wrongDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationLauncher launcher = (ApplicationLauncher)getApplication();
		contentManager = launcher.getContentManager();
		internetUtils = launcher.getInternetUtils();
		setContentView(R.layout.activity_check);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		llChoice = (LinearLayout)findViewById(R.id.check_choice);
		btnPhoneReg = (Button)findViewById(R.id.check_choice_phone);
		Button btnCardReg = (Button)findViewById(R.id.check_choice_card);
		
		llPhone = (LinearLayout)findViewById(R.id.check_phone);
		etPhoneCountry = (EditText)findViewById(R.id.check_phone_country_code);
		etPhoneNumber = (EditText)findViewById(R.id.check_phone_number);
		Button btnPhoneActivate = (Button)findViewById(R.id.check_phone_button_activate);
		Button btnPhoneBack = (Button)findViewById(R.id.check_phone_button_back);

		llCode = (LinearLayout)findViewById(R.id.check_code);
		etCode = (EditText)findViewById(R.id.check_code_input);
		Button btnCodeConfirm = (Button)findViewById(R.id.check_code_button_confirm);
		Button btnCodeBack = (Button)findViewById(R.id.check_code_button_back);
		
		llCard = (LinearLayout)findViewById(R.id.check_card);
		etCard1 = (EditText)findViewById(R.id.check_card_number_1);
		etCard2 = (EditText)findViewById(R.id.check_card_number_2);
		etCard3 = (EditText)findViewById(R.id.check_card_number_3);
		etCard4 = (EditText)findViewById(R.id.check_card_number_4);
		Button btnCardConfirm = (Button)findViewById(R.id.check_card_button_confirm);
		Button btnCardBack = (Button)findViewById(R.id.check_card_button_back);
		
		tvNoInternet = (TextView)findViewById(R.id.check_no_internet);
		ivLoading = (ImageView)findViewById(R.id.check_loading);
		
		btnPhoneReg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhone();
			}
		});
		btnCardReg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showCard();
			}
		});
		
		btnPhoneBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showChoice();
			}
		});
		btnCodeBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhone();
			}
		});
		btnCardBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showChoice();
			}
		});
		
		btnPhoneActivate.setOnClickListener(onPhoneActivateClick);
		btnCodeConfirm.setOnClickListener(onCodeConfirmClick);
		btnCardConfirm.setOnClickListener(onCardConfirmClick);

		// The four card fields are chained, each with 4 as its length argument and the next field
		// as its follow-on view; the last field hands on to the confirm button.
		CommonMethod.setMaxLengthNextFocus(etCard1, 4, etCard2);
		CommonMethod.setMaxLengthNextFocus(etCard2, 4, etCard3);
		CommonMethod.setMaxLengthNextFocus(etCard3, 4, etCard4);
		CommonMethod.setMaxLengthNextFocus(etCard4, 4, btnCardConfirm);
		
		ivLoading.setBackgroundResource(R.drawable.message_loading_black);
		AnimationDrawable aniDrawable = (AnimationDrawable)ivLoading.getBackground();
		if (aniDrawable != null) {
			aniDrawable.start();
		}
		
		// The eth0 address file is tried first and wlan0 second. Only when neither can be read is
		// the address taken from the Wi-Fi manager.
		String macAddress;
		String path = "/sys/class/net/eth0/address";
		String strMac = CommonMethod.loadFileAsString(path);
		if (strMac == null) {
			path = "/sys/class/net/wlan0/address";
			strMac = CommonMethod.loadFileAsString(path);
		}
		if (strMac != null) {
			// Assumes the file text holds at least 17 characters, the length of a colon-separated
			// six-byte address; shorter text would make substring throw.
			macAddress = strMac.substring(0, 17);
			Log.d("BoxFain", "Ethernet MAC address: " + macAddress);
		} else {
			// The Wi-Fi state is recorded before Wi-Fi is switched on to read the address. If
			// Wi-Fi was disabled or in an unknown state, it is switched off again afterwards.
			int state = internetUtils.getWifiManager().getWifiState();
			internetUtils.openWifi();
			WifiInfo wifiInfo = internetUtils.getWifiManager().getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
			Log.d("BoxFain", "Wifi MAC address: " + macAddress);
			if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_UNKNOWN) {
				internetUtils.getWifiManager().setWifiEnabled(false);
				Log.d("BoxFain", "Close Wifi");
			}
		}
		// The address is stored with dashes in place of colons, e.g. "00:11:22:33:44:55" becomes
		// "00-11-22-33-44-55", and every later device request sends it in this form.
		contentManager.mac = macAddress.replace(":", "-");
		
		// With no connected network the spinner is swapped for the no-internet text, and no
		// request is sent.
		if (internetUtils.getConnectedNetworkType() == -1) {
			ivLoading.setVisibility(View.GONE);
			tvNoInternet.setVisibility(View.VISIBLE);
		} else {
			Bundle bundle = getIntent().getExtras();
			String step = "";
			if (bundle != null) {
				step = bundle.getString("step","");
			}
			// The "phone" step skips the saved-credential login and opens the phone panel
			// directly. The phone back button is replaced so that it closes the activity instead
			// of returning to the choice panel.
			if (step.equals("phone")) {
				transfer = true;
				showPhone();
				btnPhoneBack.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
			} else {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				contentManager.phone = sp.getString("phone", "");
				contentManager.card = sp.getString("card", "");
				contentManager.account = sp.getString("account", "");
				contentManager.password = sp.getString("password", "");
				// An empty saved account means the device has never registered, so the choice
				// panel is shown. Otherwise the spinner stays up while the saved credentials are
				// used to log in.
				if ("".equals(contentManager.account)) {
					showChoice();
				} else {
					contentManager.addHttpRequest(true, this, ServerCommand.Request_Login, contentManager.account, contentManager.password, contentManager.mac);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 matches the ActivityUpdate launch in onResponse. A cancelled update
		// shows a dialog whose confirm button closes this activity.
		if (requestCode == 1000 && resultCode == RESULT_CANCELED) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.update_download_fail);
			alertDialog.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.create().show();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (transfer) {
			finish();
		} else if (llPhone.getVisibility() == View.VISIBLE || llCard.getVisibility() == View.VISIBLE) {
			showChoice();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(String.format(getString(R.string.main_exit), this.getString(R.string.app_name)));
			alertDialog.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});
			alertDialog.setNegativeButton(R.string.button_back, null);
			alertDialog.create().show();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The search key starts a Wi-Fi scan but is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			internetUtils.getWifiManager().startScan();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	View.OnClickListener onPhoneActivateClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String country = etPhoneCountry.getText().toString();
			String phone = etPhoneNumber.getText().toString();
			// The phone is stored as country code followed by number before either is checked,
			// e.g. "1" and "5550100" give "15550100". An empty field only shows a message, and the
			// stored value stays partly built.
			contentManager.phone = country + phone;
			if (country.length() == 0) {
				showMessage(getString(R.string.check_country));
			} else if (phone.length() == 0) {
				showMessage(getString(R.string.check_phone));
			} else {
				llPhone.setVisibility(View.GONE);
				ivLoading.setVisibility(View.VISIBLE);
				contentManager.addHttpRequest(true, ActivityCheck.this, ServerCommand.Request_Register, contentManager.phone);
			}
		}
	};
	
	View.OnClickListener onCodeConfirmClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			llCode.setVisibility(View.GONE);
			ivLoading.setVisibility(View.VISIBLE);
			String code = etCode.getText().toString();
			// The request depends on the flags: transfer sends Account_Convert, then reSend sends
			// Restore, and otherwise Sign_Up is sent with the MAC address.
			if (transfer) {
				contentManager.addHttpRequest(true, ActivityCheck.this, ServerCommand.Request_Account_Convert, contentManager.phone, code);
			} else {
				if (reSend) {
					contentManager.addHttpRequest(true, ActivityCheck.this, ServerCommand.Request_Restore, contentManager.phone, code);
				} else {
					contentManager.addHttpRequest(true, ActivityCheck.this, ServerCommand.Request_Sign_Up, contentManager.phone, code, contentManager.mac);
				}
			}
		}
	};
	
	View.OnClickListener onCardConfirmClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			llCard.setVisibility(View.GONE);
			ivLoading.setVisibility(View.VISIBLE);
			// The four fields are joined without separators, e.g. "1234","5678","9012","3456" give
			// "1234567890123456". The text is not checked for length before sending.
			contentManager.card = String.format("%s%s%s%s", etCard1.getText().toString(), etCard2.getText().toString(), etCard3.getText().toString(), etCard4.getText().toString());
			// Setting reSend here means that if the later login returns 20003, the device-id
			// change is sent at once instead of returning to the choice panel.
			reSend = true;
			contentManager.addHttpRequest(true, ActivityCheck.this, ServerCommand.Request_Card_Register, contentManager.card, contentManager.mac);
		}
	};

	@Override
	public void onResponse(ServerCommand command, int code, Object... mesg) {
		switch (command) {
			case Request_GetVersion:
				// mesg[0] is compared with the string "true"; any other value treats mesg[1] as
				// the download URL for the update.
				if (mesg[0].equals("true")) {
					startActivity(new Intent(ActivityCheck.this, ActivityMain.class));
					finish();
				} else {
					final String url = (String)mesg[1];
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Files left in the app's external files directory are deleted before
							// the update dialog is shown. The dialog cannot be cancelled, so the
							// user must confirm and start ActivityUpdate.
							final File dir_files = ActivityCheck.this.getExternalFilesDir(null);
							if (dir_files != null) {
								File[] files = dir_files.listFiles();
								if (files != null) {
									for (File f: files) {
										f.delete();
									}
								}
							}
							
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityCheck.this);
							alertDialog.setMessage(ActivityCheck.this.getString(R.string.update_new_version));
							alertDialog.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(ActivityCheck.this, ActivityUpdate.class);
									intent.putExtra("url", url);
									startActivityForResult(intent, 1000);
								}
							});
							alertDialog.setCancelable(false);
							alertDialog.create().show();
						}
					});
				}
				break;
			case Request_Register:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (code == 0) {
							showCode();
						} else if (code == 20020) {
							contentManager.addHttpRequest(true, ActivityCheck.this, ServerCommand.Request_Resend_Code, contentManager.phone);
							reSend = true;
						} else if (code == 20021 || code == 20022) {
							showPhone();
							showMessage(getString(R.string.check_phone_invalid));
						} else if (code == 20901) {
							showPhone();
							showMessage(getString(R.string.check_phone_block));
						} else {
							showPhone();
							showMessage("手機註冊失敗, error code: " + code);
						}
					}
				});
				break;
			case Request_Resend_Code:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ivLoading.setVisibility(View.GONE);
						if (code == 0) {
							showCode();
						} else if (code == 20016) {
							showPhone();
							showMessage(getString(R.string.check_phone_limit));
							reSend = false;
						} else {
							llPhone.setVisibility(View.VISIBLE);
							etPhoneCountry.requestFocus();
							showMessage("重發驗證碼失敗, error code: " + code);
							reSend = false;
						}
					}
				});
				break;
			case Request_Sign_Up:
			case Request_Card_Register:
			case Request_Restore:
			case Request_Account_Convert:
				if (code == 0) {
					// After phone-based success the phone is rebuilt from the account text before
					// its first "@", e.g. "abc@def" gives "abc". Card registration keeps the phone
					// as it stood.
					if (command != ServerCommand.Request_Card_Register) {
						contentManager.phone = contentManager.account.split("@")[0];
					}
					
					// All four credentials are saved so that the next launch can log in directly
					// from onCreate. apply writes them in the background.
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("phone", contentManager.phone);
					editor.putString("card", contentManager.card);
					editor.putString("account", contentManager.account);
					editor.putString("password", contentManager.password);
					editor.apply();
					
					// wrongDevice, set by an earlier 20003 login reply, makes this step rebind the
					// account to this MAC instead of logging in.
					if (wrongDevice) {
						contentManager.addHttpRequest(true, this, ServerCommand.Request_Change_Device_Id, contentManager.account, contentManager.password, contentManager.mac);
					} else {
						contentManager.addHttpRequest(true, this, ServerCommand.Request_Login, contentManager.account, contentManager.password, contentManager.mac);
					}
				} else {
					// On failure reSend is cleared, so the next code confirmation goes back to
					// Sign_Up unless something sets it again.
					reSend = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showChoice();
							if (code == 20018) {
								showMessage(getString(R.string.check_code_invalid));
							} else if (command == ServerCommand.Request_Restore) {
								showMessage("新機登錄失敗, error code: " + code);
							} else {
								showMessage("登錄失敗, error code: " + code);
							}
						}
					});
				}
				break;
			case Request_Login:
			case Request_Change_Device_Id:
				if (code == 0) {
					// In transfer mode a successful login only confirms and closes. Otherwise the
					// version check decides between ActivityMain and the update flow.
					if (transfer) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheck.this);
								builder.setMessage(getString(R.string.check_transfer_success));
								builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								builder.setCancelable(false);
								builder.create().show();
							}
						});
					} else {
						contentManager.addHttpRequest(true, ActivityCheck.this, ServerCommand.Request_GetVersion);
					}
				} else {
					if (code == 20001) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showChoice();
							}
						});
					} else if (code == 20003) {
						// With reSend set, the device-id change is requested at once. Without it,
						// the user goes back to the choice panel and wrongDevice defers the change
						// until registration succeeds.
						if (reSend) {
							contentManager.addHttpRequest(true, this, ServerCommand.Request_Change_Device_Id, contentManager.account, contentManager.password, contentManager.mac);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showChoice();
								}
							});
							wrongDevice = true;
							// do Request_Change_Device_Id while Register
						}
					} else {
						// Any other code below 90000 triggers a resend-code request. 99999 shows
						// the no-internet text, and other codes from 90000 up only show the
						// message below, which appears in every case of this branch.
						if (code < 90000) {
							contentManager.addHttpRequest(true, this, ServerCommand.Request_Resend_Code, contentManager.phone);
							reSend = true;
						} else if (code == 99999) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivLoading.setVisibility(View.GONE);
									tvNoInternet.setVisibility(View.VISIBLE);
								}
							});
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showMessage("登入失敗, error code: " + code);
							}
						});
					}
				}
				break;
		}
	}
	
	/**
	 * Hides the spinner and every panel except the choice panel, then focuses the
	 * phone-registration button. The other show methods follow the same pattern for their own
	 * panel and first field.
	 */
	private void showChoice() {
		ivLoading.setVisibility(View.GONE);
		llChoice.setVisibility(View.VISIBLE);
		llPhone.setVisibility(View.GONE);
		llCode.setVisibility(View.GONE);
		llCard.setVisibility(View.GONE);
		btnPhoneReg.requestFocus();
	}
	
	private void showPhone() {
		ivLoading.setVisibility(View.GONE);
		llChoice.setVisibility(View.GONE);
		llPhone.setVisibility(View.VISIBLE);
		llCode.setVisibility(View.GONE);
		llCard.setVisibility(View.GONE);
		etPhoneCountry.requestFocus();
	}
	
	private void showCode() {
		ivLoading.setVisibility(View.GONE);
		llChoice.setVisibility(View.GONE);
		llPhone.setVisibility(View.GONE);
		llCode.setVisibility(View.VISIBLE);
		llCard.setVisibility(View.GONE);
		etCode.requestFocus();
	}
	
	private void showCard() {
		ivLoading.setVisibility(View.GONE);
		llChoice.setVisibility(View.GONE);
		llPhone.setVisibility(View.GONE);
		llCode.setVisibility(View.GONE);
		llCard.setVisibility(View.VISIBLE);
		etCard1.requestFocus();
	}
	
	/**
	 * Shows a dialog whose only button closes it and leaves the current panel unchanged.
	 */
	private void showMessage(String mesg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityCheck.this);
		alertDialog.setMessage(mesg);
		alertDialog.setPositiveButton(R.string.button_confirm, null);
		alertDialog.create().show();
	}
}
