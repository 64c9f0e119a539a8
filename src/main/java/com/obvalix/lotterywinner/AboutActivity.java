/*
 * Shows the About screen. The version field gets the word Version followed by the versionName that
 * the package manager reports for this app's own package, and the OK button finishes the activity.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.obvalix.lotterywinnerus.R;

/**
 * The app's name and version, with a line on what it does.
 */
public class AboutActivity extends Activity {
	private static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView versionView = (TextView) findViewById(R.id.aboutVersion);
		try {
			versionView.setText("Version "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// When the package manager cannot find this package, only the message is logged, and
			// the version field keeps whatever text the layout gives it.
			Log.d(TAG, e.getMessage());
		}

		Button okButton = (Button) findViewById(R.id.aboutOK);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
