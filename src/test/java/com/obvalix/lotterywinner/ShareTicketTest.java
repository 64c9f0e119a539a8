/*
 * Shares an entered ticket by mail with members chosen from a long member list. It checks the
 * prompt when no member is ticked, that a ticked row keeps its member while the list scrolls, and
 * the mail intent's recipients, subject, link and image.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinnerus.R;

import org.junit.Test;

import java.io.File;

public class ShareTicketTest extends AppScreens {

	static void addMember(String name, String email) {
		GroupMember member = new GroupMember();
		member.setName(name);
		member.setEmail(email);
		new DBOpenHelper(context()).insertMember(member);
	}

	@Test
	public void sendMailsTheTickedMembersTheLinkAndImage() throws Exception {
		addMember("Bob", "bob@example.com");
		addMember("Ann", "ann@example.com");
		// Twelve more members make the list taller than the screen, so row views are recycled
		// while it scrolls.
		for (int i = 10; i < 22; i++) {
			addMember("Member " + i, "m" + i + "@example.com");
		}
		OcrActivity ocr = enterTicket(launch(), 0, date(2026, 12, 15), ticketImage());
		click(ocr, R.id.shareTicket);
		ShareTicketActivity share = next(ocr);
		click(share, R.id.sendEmail);
		// Sending with no member ticked only shows a prompt to choose one.
		assertEquals(share.getString(R.string.msg_choose_member), message());

		// A long list: the ticked first row is reused for a later member as the list scrolls.
		ListView members = (ListView) share.findViewById(R.id.listViewMembers);
		((CheckBox) members.getChildAt(0).findViewById(R.id.checkboxMemberSelected)).setChecked(true);
		// Twelve row heights of scrolling make the list reuse the ticked first row's view for
		// later members; only the member ticked first may be mailed.
		for (int scrolled = 0; scrolled < 12; scrolled++) {
			members.scrollListBy(members.getChildAt(0).getHeight());
		}
		click(share, R.id.sendEmail);
		// The mail intent is wrapped in a chooser, so it is taken from EXTRA_INTENT.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("MEGA ticket on 15-Dec-2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The link carries the game, the draw date as yyyyMMdd, the twelve number digits and a
		// key.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
				"check_winning.php?gameType=mega&drawDate=20261215&numbers=011420455512&key="));
		Uri image = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attached image must exist as a file at the Uri's path.
		assertTrue(new File(image.getPath()).exists());
	}
}
