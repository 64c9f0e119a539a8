/*
 * Covers the main screen from launch. It checks the menu entries, the ad view and the OCR data
 * copied to external storage. It also checks the help reminder that repeats until OK and the start
 * counter in the settings file. The New Ticket dialog may only accept a game's draw days. The
 * help, about and exit entries are checked last.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinnerus.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class MainScreenTest extends AppScreens {

	@Test
	public void startShowsMenuPreparesOcrDataAndRemindsOfHelpUntilOk() throws Exception {
		MainActivity main = launch();
		ListView menu = (ListView) main.findViewById(R.id.mainMenu);
		// The entries are read from the adapter, so this checks what the menu shows, not the
		// resource array.
		String[] shown = new String[menu.getAdapter().getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = (String) menu.getAdapter().getItem(i);
		}
		assertEquals(Arrays.asList("New Ticket", "Old Tickets", "Prize Estimates", "Group Members",
				"Help for First Time User", "About", "Exit"), Arrays.asList(shown));
		assertNotNull(main.findViewById(R.id.adView));
		// After launch, the app's OCR training data on external storage must match byte for byte
		// the host's tesseract eng.traineddata, which has to exist for this test to pass.
		assertArrayEquals(Files.readAllBytes(Paths.get("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata")),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
						"lotterywinnerus/tessdata/eng.traineddata").toPath()));
		assertEquals(main.getString(R.string.tips_read_help), message());
		// The first launch counts 1.
		assertEquals(1, main.getSharedPreferences(Constants.SETTING_FILE, 0).getInt("start_count", 0));

		// Reset so that dialog() sees only the next launch's dialogs. The reminder shows again
		// until OK is pressed, after which the third launch shows none and the count reaches 3.
		ShadowAlertDialog.reset();
		launch();
		assertEquals(main.getString(R.string.tips_read_help), message());
		pressOk(dialog());
		ShadowAlertDialog.reset();
		launch();
		assertNull(dialog());
		assertEquals(3, main.getSharedPreferences(Constants.SETTING_FILE, 0).getInt("start_count", 0));
	}

	@Test
	public void newTicketOkNeedsGameAndItsDrawDay() {
		MainActivity main = launch();
		menu(main, "New Ticket");
		AlertDialog dialog = dialog();
		// OK stays disabled until both a game and one of its draw days are chosen.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((ListView) dialog.findViewById(R.id.gameTypeListView)).performItemClick(null, 0, 0);
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePickerDrawDate);
		// Month 11 is December for DatePicker.
		picker.updateDate(2026, 11, 16); // a Wednesday: no mega draw
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		picker.updateDate(2026, 11, 15); // a Tuesday
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		pressOk(dialog);
		assertEquals(NewTicketActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("mega", Constants.gameType);
		assertEquals(date(2026, 12, 15), Constants.drawDate);
	}

	@Test
	public void drawDaysAreTuesdayFridayForMegaAndWednesdaySaturdayForPowerball() {
		MainActivity main = launch();
		// Offsets from Sunday 13 December 2026: 2 and 5 are Tuesday and Friday for mega, 3 and 6
		// are Wednesday and Saturday for powerball.
		String[] expected = { "2,5", "3,6" };
		for (int game = 0; game < 2; game++) {
			menu(main, "New Ticket");
			AlertDialog dialog = dialog();
			((ListView) dialog.findViewById(R.id.gameTypeListView)).performItemClick(null, game, 0);
			DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePickerDrawDate);
			StringBuilder days = new StringBuilder();
			for (int day = 0; day < 7; day++) {
				picker.updateDate(2026, 11, 13 + day); // Sunday 13th to Saturday 19th
				if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
					days.append(days.length() > 0 ? "," : "").append(day);
				}
			}
			assertEquals(expected[game], days.toString());
			// Dismissed so that the next round's dialog() returns the new dialog.
			dialog.dismiss();
		}
	}

	@Test
	public void helpAndAboutOpenTheirScreens() {
		MainActivity main = launch();
		menu(main, "Help for First Time User");
		GuideActivity guide = next(main);
		click(guide, R.id.guideOK);
		assertTrue(guide.isFinishing());
		menu(main, "About");
		AboutActivity about = next(main);
		// 1.0 is the versionName that the test build reports for the package.
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
		click(about, R.id.aboutOK);
		assertTrue(about.isFinishing());
	}

	@Test
	public void exitClearsTheDrawDateAndCloses() {
		MainActivity main = launch();
		// A draw date is set first so the test can see Exit clear it before the screen finishes.
		Constants.drawDate = date(2026, 12, 15);
		menu(main, "Exit");
		assertNull(Constants.drawDate);
		assertTrue(main.isFinishing());
	}
}
