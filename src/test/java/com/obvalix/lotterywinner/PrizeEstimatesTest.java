/*
 * Opens the Prize Estimates screen from the main menu and checks its text both while the lottery
 * server answers and after LotteryServer is stopped.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.obvalix.lotterywinnerus.R;

import org.junit.Test;

import stub.server.LotteryServer;

public class PrizeEstimatesTest extends AppScreens {

	/**
	 * The estimates arrive from background work, so runBackground must finish it before the text
	 * is read; OK must close the screen.
	 */
	String shownEstimates(MainActivity main) {
		menu(main, "Prize Estimates");
		PriceEstimatetsActivity screen = next(main);
		runBackground();
		String text = ((TextView) screen.findViewById(R.id.priceEstimatesTextView)).getText().toString();
		click(screen, R.id.prizeEstimatesButtonOK);
		assertTrue(screen.isFinishing());
		return text;
	}

	@Test
	public void showsTheEstimatesOrNetworkError() throws Exception {
		MainActivity main = launch();
		String text = shownEstimates(main);
		assertTrue(text, text.contains("Mega") && text.contains("$56 Million") && text.contains("$135 Million"));
		// With the server stopped the fetch fails, so the screen shows the network error; finally
		// starts the server again for any later test.
		LotteryServer.stop();
		try {
			assertEquals("Network Error!", shownEstimates(main));
		} finally {
			LotteryServer.start();
		}
	}
}
