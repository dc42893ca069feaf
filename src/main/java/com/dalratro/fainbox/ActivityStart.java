/*
 * Forwards straight to ActivityCheck and finishes, so this activity never stays on the back stack.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityStart extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(ActivityStart.this, ActivityCheck.class);
		startActivity(intent);
		finish();
	}
}
