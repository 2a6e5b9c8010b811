/*
 * Shows a fixed layout under the title passed in the launching intent's "title" extra.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.os.Bundle;

public class ToDoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_to_do);
		setTitle(getIntent().getStringExtra("title"));
	}
}
