/*
 * Shows an about screen with the app's version name and version code. It also shows the device
 * brand, OS release, model, manufacturer and CPU architecture, taken from Build and the os.arch
 * system property. Each value goes into a TextView of the activity_about layout.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.imoplushd.demo.R;
import com.selsafen.utils.MiscUtils;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable( MiscUtils.getThemeColor() ));

		TextView about_view = (TextView) findViewById(R.id.about_view);
		TextView brand = (TextView) findViewById(R.id.brand);
		TextView build_view = (TextView) findViewById(R.id.build_view);
		TextView release = (TextView) findViewById(R.id.release);
		TextView model = (TextView) findViewById(R.id.model);
		TextView manufacture = (TextView) findViewById(R.id.manufacture);
		TextView architecture = (TextView) findViewById(R.id.architecture);

		// Kept as this placeholder text if the versionCode lookup below fails, so the build field
		// shows it instead of a number.
		String buildNumber = "nul";

		try {
			// Reads versionCode through the static context held by MainActivity, which must
			// already be set when this activity is created.
			PackageInfo packageInfo = MainActivity.appContext.getPackageManager().getPackageInfo(
					MainActivity.appContext.getPackageName(), 0);
			int buildNo = packageInfo.versionCode;
			buildNumber = String.valueOf(buildNo);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		String arc = System.getProperty("os.arch");

		// All setText calls share one try: if the versionName lookup throws, none of the fields
		// below is filled and they keep their layout text.
		try {
			about_view.setText(" " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			build_view.setText(buildNumber);
			brand.setText(Build.BRAND);
			release.setText(Build.VERSION.RELEASE);
			model.setText(Build.MODEL);
			manufacture.setText(Build.MANUFACTURER);
			architecture.setText(arc);

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
