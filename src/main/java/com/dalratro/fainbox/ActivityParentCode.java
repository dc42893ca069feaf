/*
 * Asks for a parent code before opening the adult channel list. The stored code is read once in
 * onCreate from the default SharedPreferences, with a fallback when none is saved. Confirm
 * compares it with the typed text: a match starts ActivityVOD with extra "type" set to "adult" and
 * closes this screen, and a mismatch shows a toast. Both buttons share one focus listener that
 * hides the soft keyboard and highlights the focused button's text.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ActivityParentCode extends Activity {
	
	private EditText etInput;
	
	private String parentCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_parent_code);

        // Set Screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		etInput = (EditText) findViewById(R.id.parent_input);
		Button btnConfirm = (Button) findViewById(R.id.parent_button_confirm);
		Button btnBack = (Button) findViewById(R.id.parent_button_back);
		
		// Set parent code
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read only here, so a code saved while this screen is open is not seen until the activity
		// is recreated.
		parentCode = preferences.getString("parentCode", "1234");
		
		btnConfirm.setOnFocusChangeListener(onButtonFocusChange);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String input = etInput.getText().toString();
				
				// Exact, case-sensitive string comparison with the input text.
				if (parentCode.equals(input)) {
					// 開啟成人頻道
					Intent intent = new Intent(ActivityParentCode.this, ActivityVOD.class);
					intent.putExtra("type", "adult"); // 將頻道類型加入Intent
					
					startActivity(intent);
					// Finishing removes this screen, so going back from the channel list skips the
					// code prompt.
					finish();
				}
				else {
					// 家長密碼錯誤， 跳出Toast提示訊息
					Toast.makeText(ActivityParentCode.this, getText(R.string.input_parent_code_wrong), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnBack.setOnFocusChangeListener(onButtonFocusChange);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 設定監聽
		CommonMethod.setMaxLengthNextFocus(etInput, 4, btnConfirm);
	}
	
	View.OnFocusChangeListener onButtonFocusChange = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Button btn = (Button) v;
			
			if (hasFocus) {
				// 隱藏鍵盤
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE); 
				// Focus has moved from the field to a button, so the keyboard is hidden using the
				// field's window token.
				inputMethodManager.hideSoftInputFromWindow(etInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// 設定文字顏色
				btn.setTextColor(getResources().getColor(R.color.text_highlight));
			}
			else {
				// 設定文字顏色
				btn.setTextColor(getResources().getColor(android.R.color.black));
			}
		}
	};
}
