package com.obvalix.lotterywinner;

import android.widget.ListView;

import com.obvalix.lotterywinnerus.R;

import org.junit.Test;

/**
 * The app's start in its host (see README): Robolectric launches the manifest's launcher activity
 * with the stub lottery server serving, and this prints what the main screen shows.
 */
public class StartApp extends AppScreens {

	@Test
	public void start() {
		MainActivity main = launch();
		System.out.println("== " + main.getTitle() + " ==");
		ListView menu = (ListView) main.findViewById(R.id.mainMenu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("  " + menu.getAdapter().getItem(i));
		}
		if (dialog() != null && dialog().isShowing()) {
			System.out.println("[" + message() + "  (OK)]");
		}
	}
}
