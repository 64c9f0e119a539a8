package com.obvalix.lotterywinner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinnerus.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MembersTest extends AppScreens {

	/**
	 * The phone's contacts are the host's part: one contact, with three e-mail and three phone
	 * rows, the first of each empty.
	 */
	public static class Contacts extends ContentProvider {
		/**
		 * The provider has no storage of its own to prepare, so creation always succeeds.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Projection, selection, arguments and sort order are ignored. Any URI other than the
		 * e-mail and phone tables, including the picked data URI, gets one row with contact id 7
		 * and the name Ann Lee.
		 */
		public Cursor query(Uri uri, String[] p, String selection, String[] a, String o) {
			if (uri.equals(Email.CONTENT_URI)) {
				MatrixCursor emails = new MatrixCursor(new String[] { Email.DATA });
				// A blank e-mail and a null phone come first, so the editor must skip them.
				emails.addRow(new Object[] { " " });
				emails.addRow(new Object[] { "ann@example.com" });
				emails.addRow(new Object[] { "ann@work.example.com" });
				return emails;
			}
			if (uri.equals(Phone.CONTENT_URI)) {
				MatrixCursor phones = new MatrixCursor(new String[] { Phone.NUMBER, Phone.TYPE });
				phones.addRow(new Object[] { null, Phone.TYPE_OTHER });
				phones.addRow(new Object[] { "555-0100", Phone.TYPE_HOME });
				// The home number is listed before the mobile one; the test expects the mobile
				// number in the editor.
				phones.addRow(new Object[] { "555-0199", Phone.TYPE_MOBILE });
				return phones;
			}
			MatrixCursor picked = new MatrixCursor(new String[] { Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME });
			picked.addRow(new Object[] { 7, "Ann Lee" });
			return picked;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	static void fill(AddMemberActivity editor, String name, String phone, String email) {
		((EditText) editor.findViewById(R.id.editTextMemberName)).setText(name);
		((EditText) editor.findViewById(R.id.editTextCellPhone)).setText(phone);
		((EditText) editor.findViewById(R.id.editTextEmail)).setText(email);
		click(editor, R.id.saveMember);
	}

	static String text(AddMemberActivity editor, int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	/** Ends the editor and hands its result to the members screen. */
	static void finishEditing(MembersActivity members, Intent request, AddMemberActivity editor) {
		// The editor must have finished itself before its result is handed over.
		assertTrue(editor.isFinishing());
		// Passes on the code and data the editor set, so the members screen handles them as it
		// would a real result.
		shadowOf(members).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	static View row(MembersActivity members, int position) {
		ListView list = (ListView) members.findViewById(R.id.listViewMembers);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void addEditAndDeleteMembersWithTheirChecks() {
		MainActivity main = launch();
		menu(main, "Group Members");
		MembersActivity members = next(main);
		click(members, R.id.addMember);
		// peek leaves the intent queued, so next() can still open the editor while the request is
		// kept for receiveResult.
		Intent request = shadowOf(members).peekNextStartedActivity();
		AddMemberActivity editor = next(members);
		// Blank name is reported first, then blank e-mail, then a malformed one, and none of these
		// finishes the editor.
		fill(editor, " ", "", "ann@example.com");
		assertEquals(editor.getString(R.string.msg_missing_name), message());
		fill(editor, "Ann", "", " ");
		assertEquals(editor.getString(R.string.msg_missing_email), message());
		fill(editor, "Ann", "", "ann@example");
		assertEquals(editor.getString(R.string.msg_invalid_email), message());
		assertFalse(editor.isFinishing());
		fill(editor, "Ann", "555-0199", "ann@example.com");
		finishEditing(members, request, editor);
		// The list shows the new member once the editor's result is handed over.
		assertEquals("Ann", ((TextView) row(members, 0).findViewById(R.id.memberName)).getText().toString());

		// The row's edit button opens the editor filled with the stored member.
		row(members, 0).findViewById(R.id.editMember).performClick();
		request = shadowOf(members).peekNextStartedActivity();
		editor = next(members);
		assertEquals("555-0199", text(editor, R.id.editTextCellPhone));
		fill(editor, "Ann", "555-0199", "ann@home.example.com");
		finishEditing(members, request, editor);
		// Saving an edit changes the stored member, not a second copy.
		assertEquals("ann@home.example.com", new DBOpenHelper(members).findMembers().get(0).getEmail());
		assertEquals("ann@home.example.com", ((TextView) row(members, 0).findViewById(R.id.memberEmail)).getText().toString());

		((CheckBox) row(members, 0).findViewById(R.id.checkboxMemberSelected)).setChecked(true);
		click(members, R.id.deleteMember);
		pressOk(dialog());
		assertEquals(0, new DBOpenHelper(members).findMembers().size());
		assertEquals(0, ((ListView) members.findViewById(R.id.listViewMembers)).getAdapter().getCount());

		// A long list: the ticked first row is reused for a later member as the list scrolls.
		DBOpenHelper db = new DBOpenHelper(members);
		// Twelve members, Member 10 to Member 21, are stored straight through the helper, so the
		// screen is opened again from the menu to list them.
		for (int i = 10; i < 22; i++) {
			GroupMember member = new GroupMember();
			member.setName("Member " + i);
			member.setEmail("m" + i + "@example.com");
			db.insertMember(member);
		}
		menu(main, "Group Members");
		members = next(main);
		ListView list = (ListView) members.findViewById(R.id.listViewMembers);
		((CheckBox) list.getChildAt(0).findViewById(R.id.checkboxMemberSelected)).setChecked(true);
		// Twelve scrolls of one row height move Member 10's row out of view, so its view can be
		// reused for another member.
		for (int scrolled = 0; scrolled < 12; scrolled++) {
			list.scrollListBy(list.getChildAt(0).getHeight());
		}
		click(members, R.id.deleteMember);
		pressOk(dialog());
		// Exactly one member is gone, and the first is now Member 11, so the tick stayed with
		// Member 10 and not with the reused row view.
		assertEquals(11, db.findMembers().size());
		assertEquals("Member 11", db.findMembers().get(0).getName());
	}

	@Test
	public void aPickedContactFillsTheNewMember() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MainActivity main = launch();
		menu(main, "Group Members");
		MembersActivity members = next(main);
		click(members, R.id.addMemberFromContact);
		Intent pick = shadowOf(members).getNextStartedActivity();
		// The pick asks for one phone data item, not a whole contact.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals(Phone.CONTENT_ITEM_TYPE, pick.getType());
		shadowOf(members).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "31")));
		idle();
		Intent request = shadowOf(members).peekNextStartedActivity();
		AddMemberActivity editor = next(members);
		// A picked contact opens the editor in new mode, already filled.
		assertEquals("new", editor.getIntent().getStringExtra("mode"));
		assertEquals("Ann Lee", text(editor, R.id.editTextMemberName));
		assertEquals("ann@example.com", text(editor, R.id.editTextEmail));
		assertEquals("555-0199", text(editor, R.id.editTextCellPhone));
		// Saved without changes, so the stored member carries exactly the values taken from the
		// contact.
		click(editor, R.id.saveMember);
		finishEditing(members, request, editor);
		GroupMember added = new DBOpenHelper(members).findMembers().get(0);
		assertEquals("Ann Lee", added.getName());
		assertEquals(1, ((ListView) members.findViewById(R.id.listViewMembers)).getAdapter().getCount());
	}
}
