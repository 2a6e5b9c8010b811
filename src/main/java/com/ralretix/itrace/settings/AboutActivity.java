/*
 * Shows the app's installed version name on the about screen.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

	private TextView mTextViewVersion;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		mTextViewVersion = (TextView) findViewById(R.id.tvVersion);
		String packageVersion = "Version: ";
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    packageVersion += pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		    // When the package lookup fails, the label still shows "Version: " with nothing after
		    // it.
		    e.printStackTrace();
		}
		mTextViewVersion.setText(packageVersion);
	}
}
