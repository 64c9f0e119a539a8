/*
 * Base for Robolectric screen tests. Before each test it queues background AsyncTask work on a
 * paused executor, starts the stub lottery server and resets the static Constants. Helpers start
 * activities from their intents, follow the activity each screen started last, and click menu
 * entries and buttons, idling the main looper after each. Server lookups stay queued until
 * runBackground is called, so a test can act on a screen before or after the reply arrives.
 */
package com.obvalix.lotterywinner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;

import com.obvalix.lotterywinnerus.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import stub.server.LotteryServer;

/** Starts the app from its launcher entry and walks its screens the way they join. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreens {
	protected PausedExecutorService background;

	@Before
	public void setUpApp() throws Exception {
		// AsyncTasks are held on this executor instead of running, so each test decides when the
		// background step happens; a new executor per test drops work left from the last one.
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		LotteryServer.start();
		// Constants keeps static state that outlives an activity, so each test starts with no draw
		// date and the mega game.
		Constants.drawDate = null;
		Constants.gameType = "mega";
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static MainActivity launch() {
		Context c = context();
		// Starts from the app's launcher intent, as a user would; the cast holds only while the
		// launcher entry is MainActivity.
		return (MainActivity) start(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
	}

	static Activity start(Intent intent) {
		try {
			// Resolves the class named by the intent's component; setup() then takes the activity
			// through create, start, resume and visible.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen that the activity started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so a
		// second call reaches a later start; the cast to T is unchecked and fails at the caller's
		// assignment if the screen differs.
		return (T) start(shadowOf(from).getNextStartedActivity());
	}

	static void menu(MainActivity main, String entry) {
		// Finds the entry's position by its label in console_menu, so tests name entries by text
		// rather than by place.
		String[] entries = main.getResources().getStringArray(R.array.console_menu);
		((ListView) main.findViewById(R.id.mainMenu))
				.performItemClick(null, Arrays.asList(entries).indexOf(entry), 0);
		idle();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		// Runs the work posted to the main thread so far, such as dialogs shown from handlers or
		// results delivered to a screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void runBackground() {
		// Runs every queued background step, then idles so that the results posted back reach the
		// screen.
		background.runAll();
		idle();
	}

	static AlertDialog dialog() {
		// The latest dialog shown by any activity, or null if none has been shown since
		// ShadowAlertDialog.reset().
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void pressOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static Date date(int year, int month, int day) {
		// month here counts from 1: date(2026, 12, 15) becomes GregorianCalendar(2026, 11, 15),
		// which is 15 December 2026 at local midnight.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	static byte[] ticketImage() throws Exception {
		try (InputStream in = AppScreens.class.getResourceAsStream("/ticket.png")) {
			return in.readAllBytes();
		}
	}

	static void writePrivate(String name, byte[] data) throws Exception {
		try (FileOutputStream out = context().openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(data);
		}
	}

	/** "New Ticket": the game (its place in game_types) and draw date, then OK. */
	static void chooseGameAndDate(MainActivity main, int game, Date drawDate) {
		menu(main, "New Ticket");
		AlertDialog dialog = dialog();
		((ListView) dialog.findViewById(R.id.gameTypeListView)).performItemClick(null, game, 0);
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePickerDrawDate);
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(drawDate);
		// DatePicker months count from 0, as Calendar's do, so the fields pass through unchanged.
		picker.updateDate(c.get(GregorianCalendar.YEAR), c.get(GregorianCalendar.MONTH),
				c.get(GregorianCalendar.DAY_OF_MONTH));
		pressOk(dialog);
	}

	/**
	 * Enters a ticket as MainActivity chains the screens: each of the photo and the two cuts ends
	 * with RESULT_OK, leaving the given image as the photo and as its cut.
	 */
	static OcrActivity enterTicket(MainActivity main, int game, Date drawDate, byte[] image) throws Exception {
		chooseGameAndDate(main, game, drawDate);
		// Both private images are written before any result is delivered, so whichever screen
		// reads them finds the given image.
		writePrivate(Constants.TMP_TICKET_IMAGE_PATH, image);
		writePrivate(Constants.TMP_CROP_IMAGE_PATH, image);
		Intent request = shadowOf(main).getNextStartedActivity();
		// receiveResult answers one request, and MainActivity starts a new screen after each
		// answer, so the next intent is read again every time; the fourth intent read is the one
		// opened.
		for (int step = 0; step < 3; step++) {
			shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
			idle();
			request = shadowOf(main).getNextStartedActivity();
		}
		return (OcrActivity) start(request);
	}
}
