/*
 * Exercises the ticket model and its helpers without any screen: number import and export,
 * validation ranges and order, prize scoring, packing a ticket with its image, and the cloud OCR
 * request and reply helpers. The shared fixtures come from ticket() and winning(). Each test
 * builds its own objects, so no test depends on another's state. One test runs Tester's main in a
 * separate JVM and compares what it prints.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.*;

import com.obvalix.lotterywinner.model.Draw;
import com.obvalix.lotterywinner.model.Number;
import com.obvalix.lotterywinner.model.Tester;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Validation;
import com.obvalix.lotterywinner.model.Winning;
import com.obvalix.lotterywinner.model.WinningProcessor;
import com.obvalix.lotterywinner.ocr.ProcessingSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	/**
	 * Every ticket fixture uses this one draw date, so the unpack test can compare the date it
	 * reads back against it.
	 */
	static final Date DRAW_DATE = AppScreens.date(2026, 12, 15);

	/**
	 * Fills the ticket's draws from a digit string through importNumbers; as the tests below show,
	 * each draw takes twelve digits, six two-digit numbers, so "010203040506" makes one draw.
	 */
	static Ticket ticket(String game, String numbers) {
		Ticket ticket = new Ticket(game, DRAW_DATE);
		ticket.importNumbers(numbers);
		return ticket;
	}

	/**
	 * Main numbers 01 to 05 with bonus 06; prizes are keyed "1" to "9" at 1000 / level, so level 1
	 * pays 1000.0 and level 7 pays about 142.857.
	 */
	static Winning winning() {
		Winning winning = new Winning();
		winning.setWinningNumber("0102030405");
		winning.setBonusNumber("06");
		for (int level = 1; level <= 9; level++) {
			winning.setPrize(String.valueOf(level), 1000.0 / level);
		}
		return winning;
	}

	@Test
	public void testerMainPrintsTheRoundTrip() throws Exception {
		// Starts Tester's main in a child JVM on the same class path, with stderr merged into
		// stdout, so every printed line reaches the test.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Tester.class.getName()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe while the
		// test waits for it to exit.
		String[] lines = new String(process.getInputStream().readAllBytes()).split("\n");
		assertEquals(0, process.waitFor());
		// The first line is tab-separated ticket data: a number that starts with mega and then
		// digits, the game, an eight-digit date, a flag, the amount 0.0 and the twelve number
		// digits.
		assertTrue(lines[0], lines[0].matches("mega\\d+\tmega\t\\d{8}\t1\t0.0\t011420545512"));
		assertTrue(lines[1].startsWith("Ticket No: mega"));
		// The last line repeats the first, which shows the data read back exports unchanged.
		assertEquals(lines[0], lines[lines.length - 1]);
	}

	@Test
	public void packAndUnpackCarryTheTicketAndItsImage() throws Exception {
		// The test expects pack to read the image under the ticket number, write TESTONLY.lwd
		// beside it, and have unPack write the image into the second folder.
		File image = new File("C:\\UserData\\test\\TESTONLY");
		File packed = new File("C:\\UserData\\test\\TESTONLY.lwd");
		File folder = new File("C:\\UserData\\test2\\");
		byte[] imageBytes = { 1, 2, 3, 4, 5 };
		try {
			Files.write(image.toPath(), imageBytes);
			folder.mkdir();
			WinningProcessor.pack(ticket("powerball", "051122334420"));
			Ticket unpacked = WinningProcessor.unPack(new FileInputStream(packed));
			assertEquals("TESTONLY", unpacked.getTicketNo());
			assertEquals("powerball", unpacked.getGame().getGameType());
			assertEquals(DRAW_DATE, unpacked.getDrawDate());
			assertEquals("051122334420", unpacked.exportNumbers());
			// The image bytes written by unPack must match the original byte for byte.
			assertArrayEquals(imageBytes, Files.readAllBytes(new File(folder, "TESTONLY").toPath()));

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A packed stream built by hand: a four-byte big-endian length from writeInt, then the
			// data, whose ticket number climbs out of the folder; unPack must refuse it with an
			// IOException naming that number.
			byte[] data = "../TESTONLY\tmega\t20261215\t0\t0.0\t011420455512".getBytes();
			new DataOutputStream(bytes).writeInt(data.length);
			bytes.write(data);
			try {
				WinningProcessor.unPack(new ByteArrayInputStream(bytes.toByteArray()));
				fail();
			} catch (IOException e) {
				assertEquals("Invalid ticket number: ../TESTONLY", e.getMessage());
			}
		} finally {
			// The unpacked image is deleted first because File.delete fails on a folder that still
			// holds files.
			new File(folder, "TESTONLY").delete();
			for (File f : new File[] { folder, image, packed }) {
				f.delete();
			}
		}
	}

	@Test
	public void cloudOcrRequestAndReplyHelpers() {
		ProcessingSettings settings = new ProcessingSettings();
		// The default settings give English with searchable PDF export; setOutputFormat changes
		// only the exportFormat value.
		assertEquals("language=English&exportFormat=pdfSearchable", settings.AsUrlParams());
		settings.setOutputFormat(ProcessingSettings.OutputFormat.txt);
		assertEquals("language=English&exportFormat=txt", settings.AsUrlParams());
		// fetchNumbers takes the text of the value element marked utf-16 and drops the spaces, tab
		// and CRLF, leaving the twelve digits.
		assertEquals("011420455512",
				Tester.fetchNumbers("<r><value encoding=\"utf-16\">01 14\t20\r\n45 55 12</value></r>".getBytes()));
		// A value element at the root holding two digits, and a reply with no value element, both
		// give null.
		assertNull(Tester.fetchNumbers("<value encoding=\"utf-16\">01</value>".getBytes()));
		assertNull(Tester.fetchNumbers("<r>01</r>".getBytes()));
	}

	@Test
	public void importNumbersMakesDrawsOfTwoDigitPairsAndDataRoundTrips() throws Exception {
		// Twenty-five digits make two full draws of twelve; the last single digit does not
		// complete a pair and is dropped.
		Ticket ticket = ticket("mega", "0114204555120203040506079");
		assertEquals(2, ticket.getDraws().size());
		assertEquals("020304050607", ticket.getDraws().get(1).exportNumbers());
		assertTrue(ticket.isValid());
		// Each draw's pairs are joined by hyphens, and each draw is followed by three spaces.
		assertEquals("01-14-20-45-55-12   02-03-04-05-06-07   ", ticket.exportNumbersForDisplay());
		ticket.setWinningChecked(true);
		ticket.setWinningAmount(7.5);
		Ticket copy = new Ticket();
		// Data exported and imported again must export identically, with the checked flag, amount
		// and ticket number kept.
		copy.importData(ticket.exportData());
		assertEquals(ticket.exportData(), copy.exportData());
		assertEquals(ticket.getTicketNo(), copy.getTicketNo());

		// Ten digits are fewer than one draw's twelve, so no draw is made and the ticket is
		// invalid.
		ticket.importNumbers("0114204555");
		assertTrue(ticket.getDraws().isEmpty());
		assertFalse(ticket.isValid());
	}

	@Test
	public void validationChecksRangeOrderBonusMaximumAndCount() {
		// For mega the main numbers run from 01 to 75 and the bonus up to 15, so 75 with bonus 15
		// passes, while bonus 16, main 76 and main 00 fail; for powerball the main numbers go up
		// to 59 and the bonus up to 35.
		assertTrue(ticket("mega", "010203047515").isValid());
		assertFalse(ticket("mega", "010203040516").isValid());
		assertFalse(ticket("mega", "010203047601").isValid());
		assertFalse(ticket("mega", "000203040501").isValid());
		assertTrue(ticket("powerball", "010203045935").isValid());
		assertFalse(ticket("powerball", "010203046001").isValid());
		// The main numbers must ascend: the 02 after 03 is the one marked invalid, while 03 itself
		// stays valid.
		Ticket unordered = ticket("mega", "010302040501");
		assertFalse(unordered.isValid());
		assertTrue(unordered.getDraws().get(0).getNumbers().get(1).isValid());
		assertFalse(unordered.getDraws().get(0).getNumbers().get(2).isValid());

		// A draw of only five numbers fails validateTicket even though each number is in range.
		Ticket short5 = new Ticket("mega", DRAW_DATE);
		Draw draw = new Draw();
		draw.setNumbers(new ArrayList<Number>(Arrays.asList(new Number("01"), new Number("02"),
				new Number("03"), new Number("04"), new Number("05"))));
		short5.setDraws(new ArrayList<Draw>(Arrays.asList(draw)));
		assertFalse(Validation.validateTicket(short5));
	}

	@Test
	public void processWinningScoresMatchesBonusPrizesGrandPrizeAndExtras() {
		Winning winning = winning();
		winning.setExtraWinningNumbers(Arrays.asList("101112131415"));
		winning.setPrize("101112131415", 2.0);
		// Four draws: all six matched, three main numbers matched, an extra winning number matched
		// exactly, and nothing matched.
		Ticket ticket = ticket("mega", "010203040506" + "010203101112" + "101112131415" + "202122232425");
		WinningProcessor.processWinning(winning, ticket);
		Draw all = ticket.getDraws().get(0);
		// Five main numbers plus the bonus give level 1, and the sixth number is flagged as the
		// bonus match.
		assertEquals(1, all.getWinningLevel());
		assertTrue(all.getNumbers().get(5).isMatchBonus());
		Draw three = ticket.getDraws().get(1);
		// Three main matches without the bonus give level 7; 10, 11 and 12 are not among the
		// winning numbers.
		assertEquals(7, three.getWinningLevel());
		assertTrue(three.getNumbers().get(2).isMatched());
		assertFalse(three.getNumbers().get(3).isMatched());
		assertTrue(ticket.getDraws().get(2).isWonExtra());
		assertFalse(ticket.getDraws().get(3).isWon());
		assertTrue(ticket.isWon() && ticket.isWinningChecked());
		// Worked total: 1000.0 for level 1, plus 1000 / 7 ≈ 142.857 for level 7, plus 2.0 for the
		// extra, about 1144.857; the draw with no match adds nothing.
		assertEquals(1000.0 + 1000.0 / 7 + 2.0, ticket.getWinningAmount(), 1e-9);

		// The same full match on powerball is counted as a grand prize and adds 0.0 to the amount.
		Ticket powerball = ticket("powerball", "010203040506");
		WinningProcessor.processWinning(winning, powerball);
		assertEquals(1, powerball.getGrandPrizeCount());
		assertEquals(0.0, powerball.getWinningAmount(), 0);
	}

	@Test
	public void winningExportsMainAndExtraDraws() {
		Winning winning = winning();
		winning.setExtraWinningNumbers(Arrays.asList("101112131415", "0102030405##"));
		// Main draw: five numbers separated by spaces, then three spaces, then the bonus.
		assertEquals("01 02 03 04 05   06", winning.exportMainDraw());
		// Each extra goes on its own line ending in CRLF; a full twelve-digit extra shows as six
		// spaced pairs, and the entry holding non-digits comes out as the expected text shows.
		assertEquals("10 11 12 13 14 15\r\n01020304-05\r\n", winning.exportExtraDraws());
	}

	@Test
	public void winningSummaryJoinsGrandPrizesAmountAndFreePlays() {
		Ticket ticket = new Ticket("mega", DRAW_DATE);
		// A ticket that has won nothing has an empty summary.
		assertEquals("", ticket.getWinningSummary());
		ticket.setGrandPrizeCount(2);
		ticket.setWinningAmount(1234.5);
		ticket.setFreePlayCount(1);
		// The parts are joined with " + ": the plural "Prizes" for a count of 2, the amount with a
		// dollar sign and two decimals, and the singular "Free Play" for a count of 1.
		assertEquals("2 Grand Prizes + $1234.50 + 1 Free Play", ticket.getWinningSummary());
	}
}
