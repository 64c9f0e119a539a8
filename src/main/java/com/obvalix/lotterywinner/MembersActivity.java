/*
 * Lists the group members stored through DBOpenHelper, with a checkbox and an edit button on each
 * row. Adding and editing both open AddMemberActivity with a mode extra, plus a GroupMember extra
 * for edits and contact imports. Its result comes back under REQUEST_CODE_OPEN_MEMBER and either
 * reloads the whole list or updates one member in place. A contact import picks a phone entry,
 * reads the contact's name, first non-blank email and a preferred phone number, then opens the
 * same add screen prefilled. Deletion removes every checked member after a confirmation dialog.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinnerus.R;

import java.util.List;

public class MembersActivity extends Activity {
	private static final String TAG = "MembersActivity";
	private static final int REQUEST_CODE_OPEN_MEMBER = 0;
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 1;
	private DBOpenHelper dbHelper;
	private ArrayAdapter<GroupMember> membersAdapter;
	private ListView membersPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.members);
		dbHelper = new DBOpenHelper(this);
		Button addButton = (Button) findViewById(R.id.addMember);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addMember();
			}
		});
		Button addFromContactButton = (Button) findViewById(R.id.addMemberFromContact);
		addFromContactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFromContact();
			}
		});
		Button deleteButton = (Button) findViewById(R.id.deleteMember);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFactory.showMessage(MembersActivity.this,
						R.string.msg_delete_members, true,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								deleteMember();
							}
						});
			}
		});
		Button backButton = (Button) findViewById(R.id.membersBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		membersPanel = (ListView) findViewById(R.id.listViewMembers);
		membersAdapter = new ArrayAdapter<GroupMember>(this,
				R.layout.memberrow) {
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.memberrow, null);
				}
				// Each row shows the name and email. The checkbox writes straight to the member
				// object's selected flag, which deleteMember later reads.
				final GroupMember member = getItem(position);
				if (member != null) {
					TextView tvName = (TextView) v
							.findViewById(R.id.memberName);
					TextView tvEmail = (TextView) v
							.findViewById(R.id.memberEmail);
					CheckBox checkboxMemberSelected = (CheckBox) v
							.findViewById(R.id.checkboxMemberSelected);
					Button editButton = (Button) v
							.findViewById(R.id.editMember);
					tvName.setText(member.getName());
					tvEmail.setText(member.getEmail());
					// The listener is replaced before setChecked runs. With a recycled row the
					// other order would let the previous member's listener receive this member's
					// checked state.
					checkboxMemberSelected
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									member.setSelected(isChecked);
								}
							});
					checkboxMemberSelected.setChecked(member.isSelected());
					editButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent().setClass(
									MembersActivity.this,
									AddMemberActivity.class);
							// Editing passes the member itself in MODE_OPEN and reuses the request
							// code used for adding.
							intent.putExtra(Constants.KEY_MODE, Constants.MODE_OPEN);
							intent.putExtra(Constants.KEY_MEMBER, member);
							MembersActivity.this.startActivityForResult(
									intent, REQUEST_CODE_OPEN_MEMBER);
						}
					});
				}
				return v;
			}
		};
		membersPanel.setAdapter(membersAdapter);
		refresh();
	}

	private void refresh() {
		// Reloads every member from the database; the previous row objects are discarded along
		// with their checkbox flags.
		membersAdapter.clear();
		List<GroupMember> members = dbHelper.findMembers();
		for (GroupMember member : members) {
			membersAdapter.add(member);
		}
	}

	private void refreshMember(GroupMember member) {
		// Matches rows by id and copies the name, email and phone onto the displayed object, so
		// its checkbox flag is kept. An id that is not in the list changes nothing.
		for (int i = 0; i < membersAdapter.getCount(); i++) {
			GroupMember existing = membersAdapter.getItem(i);
			if (existing.getId().equals(member.getId())) {
				existing.setName(member.getName());
				existing.setEmail(member.getEmail());
				existing.setPhoneNumber(member.getPhoneNumber());
				membersAdapter.notifyDataSetChanged();
			}
		}
	}

	private void addMember() {
		Intent intent = new Intent().setClass(this, AddMemberActivity.class);
		intent.putExtra(Constants.KEY_MODE, Constants.MODE_NEW);
		startActivityForResult(intent, REQUEST_CODE_OPEN_MEMBER);
	}

	private void addFromContact() {
		// Asks a picker for a single phone data row, so the returned URI points at that row rather
		// than at the whole contact.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		startActivityForResult(i, REQUEST_CODE_CHOOSE_CONTACT);
	}

	private void deleteMember() {
		// Walks from the end so that removing an item does not shift the indexes still to be
		// visited. Each checked member is deleted from the database before it leaves the adapter.
		for (int i = membersAdapter.getCount() - 1; i >= 0; i--) {
			GroupMember member = membersAdapter.getItem(i);
			if (member.isSelected()) {
				dbHelper.deleteMember(member.getId());
				membersAdapter.remove(member);
			}
		}
	}

	private void back() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_OPEN_MEMBER:
			if (resultCode == RESULT_OK) {
				// A result without data is treated as a newly saved member and reloads the list;
				// otherwise the returned member updates its row.
				if (data == null) {
					// It's a new member
					refresh();
				} else {
					GroupMember member = (GroupMember) data
							.getSerializableExtra(Constants.KEY_MEMBER);
					refreshMember(member);
				}
			}
			break;
		case REQUEST_CODE_CHOOSE_CONTACT:
			// The pick is handled whenever data with a URI comes back; the result code is not
			// checked.
			if (data != null) {
				Uri result = data.getData();
				if (result != null) {
					Cursor cursor = null;
					try {
						ContentResolver resolver = this
								.getContentResolver();
						cursor = resolver.query(result, null, null, null,
								null);
						if (cursor != null && cursor.moveToFirst()) {
							// CONTACT_ID from the chosen phone row keys the email and phone
							// queries below, and the display name comes from the same row.
							int contactId = cursor.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
							String contactName = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

							// Emails are queried by contact id and the first non-blank one is
							// kept, trimmed; if there is none, email stays empty.
							Cursor emailCursor = resolver
									.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Email.CONTACT_ID
													+ " = " + contactId,
											null, null);
							String email = "";
							for (emailCursor.moveToFirst(); !emailCursor
									.isAfterLast(); emailCursor
									.moveToNext()) {
								String strEmail = emailCursor
										.getString(emailCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								if (strEmail != null
										&& strEmail.trim().length() > 0) {
									email = strEmail.trim();
									break;
								}
							}
							emailCursor.close();

							// Every phone row of the contact is scanned, not only the picked one,
							// so the stored number can differ from the row that was tapped.
							Cursor phoneCursor = resolver
									.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID
													+ " = " + contactId,
											null, null);
							String phoneNumber = "";
							// Take the first number, but prefer a mobile number if there is one.
							for (phoneCursor.moveToFirst(); !phoneCursor
									.isAfterLast(); phoneCursor
									.moveToNext()) {
								String strPhoneNumber = phoneCursor
										.getString(phoneCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// The first non-null number is kept unless a mobile row with a
								// non-blank number follows. With several mobile numbers, the last
								// one wins.
								if (phoneNumber.length() == 0 && strPhoneNumber != null)
									phoneNumber = strPhoneNumber;
								int phoneType = phoneCursor
										.getInt(phoneCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
								if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
										&& strPhoneNumber != null
										&& strPhoneNumber.trim().length() > 0) {
									phoneNumber = strPhoneNumber;
								}
							}
							phoneCursor.close();
							// The prefilled member opens AddMemberActivity in MODE_NEW, and that
							// screen's result returns under REQUEST_CODE_OPEN_MEMBER to update the
							// list.
							GroupMember gm = new GroupMember();
							gm.setName(contactName);
							gm.setEmail(email);
							gm.setPhoneNumber(phoneNumber);
							Intent intent = new Intent().setClass(this,
									AddMemberActivity.class);
							intent.putExtra(Constants.KEY_MODE, Constants.MODE_NEW);
							intent.putExtra(Constants.KEY_MEMBER, gm);
							startActivityForResult(intent,
									REQUEST_CODE_OPEN_MEMBER);
						}
					} finally {
						// Only the picked-row cursor is closed here; the email and phone cursors
						// are closed right after their loops.
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
			break;
		}
	}
}
