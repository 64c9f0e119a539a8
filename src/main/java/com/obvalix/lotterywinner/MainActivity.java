/*
 * Serves as the app's start screen. Each launch bumps a start counter in shared preferences, makes
 * sure the OCR training file exists on external storage, may show a help tip, loads an ad, and
 * routes menu taps to other screens. Choosing a new ticket opens a dialog for a game type and a
 * draw date, and stores both in static fields of Constants. It then starts a chain of screens
 * driven by onActivityResult: ticket entry, two crop steps, then OCR in new mode. The dialog's OK
 * button is enabled only when shouldOkButtonEnabled accepts the chosen game and weekday.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvalix.lotterywinner.model.Game;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinnerus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	private static final int REQUEST_CODE_NEW_TICKET = 0;
	private static final int REQUEST_CODE_CROP_IMAGE = 1;
	private static final int REQUEST_CODE_CROP_IMAGE2 = 2;
	private static final String MENU_NEW_TICKET = "New Ticket";
	private static final String MENU_OLD_TICKETS = "Old Tickets";
	private static final String MENU_PRIZE_ESTIMATES = "Prize Estimates";
	private static final String MENU_GROUPS = "Group Members";
	private static final String MENU_HELP = "Help for First Time User";
	private static final String MENU_ABOUT = "About";
	private static final String MENU_EXIT = "Exit";
	private ListView menuList;
	private ArrayAdapter<String> menuAdaptor;
	/**
	 * Index into both the game_types string array and Game.ALL_GAMES, where -1 means nothing is
	 * chosen. It survives between dialogs, so reopening the dialog keeps the last choice
	 * highlighted.
	 */
	private int gameTypeSelected = -1;
	private DatePicker drawDatePicker;
	ArrayAdapter<String> gameTypeAdaptor;
	private Button okButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences conf = getSharedPreferences(
				Constants.SETTING_FILE, 0);
		// Each onCreate adds one to the stored launch count, starting from 0 when the key is
		// absent.
		int count = conf.getInt(Constants.KEY_START_COUNT, 0) + 1;
		SharedPreferences.Editor editor = conf.edit();
		editor.putInt(Constants.KEY_START_COUNT, count);
		editor.commit();
		menuList = (ListView) findViewById(R.id.mainMenu);
		menuAdaptor = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, this.getResources()
						.getStringArray(R.array.console_menu));
		menuList.setAdapter(menuAdaptor);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (position >= 0) {
					String[] menuItems = getResources().getStringArray(
							R.array.console_menu);
					// The tapped row's text is read from the same console_menu array that fills
					// the list and compared with the MENU_ constants, so an entry matching none of
					// them does nothing.
					String selectedMenu = menuItems[position];
					if (MENU_EXIT.equals(selectedMenu)) {
						exit();
					} else if (MENU_NEW_TICKET.equals(selectedMenu)) {
						promptGameType();
						// promptGameType disables OK right after showing the dialog; this re-check
						// turns it back on when a game kept from an earlier dialog and the
						// restored date already qualify.
						if (okButton != null) {
							okButton.setEnabled(shouldOkButtonEnabled());
						}
					} else if (MENU_OLD_TICKETS.equals(selectedMenu)) {
						manageTickets();
					} else if (MENU_PRIZE_ESTIMATES.equals(selectedMenu)) {
						prizeEstimates();
					} else if (MENU_GROUPS.equals(selectedMenu)) {
						manageGroups();
					} else if (MENU_HELP.equals(selectedMenu)) {
						help();
					} else if (MENU_ABOUT.equals(selectedMenu)) {
						about();
					}
				}
			}
		});
		
		File sdCard = Environment.getExternalStorageDirectory();
		File myDir = new File(sdCard.getAbsolutePath() + "/lotterywinnerus");
		if (!myDir.exists()) {
			myDir.mkdir();
		}
		myDir = new File(sdCard.getAbsolutePath() + "/lotterywinnerus/tessdata");
		if (!myDir.exists()) {
			myDir.mkdir();
		}
		// The file is built only when it is missing, so later launches skip the copy.
		File f = new File(sdCard.getAbsolutePath()
				+ "/lotterywinnerus/tessdata/eng.traineddata");
		// The OCR training data ships split into four raw resources; join them into one file.
		if (!f.exists()) {
			InputStream is = null;
			OutputStream os = null;

			try {
				os = new FileOutputStream(f);
				byte[] data = new byte[2048];
				is = getResources().openRawResource(R.raw.traineddata001);
				int done = 0;
				while ((done = is.read(data)) >= 0) {
					os.write(data, 0, done);
				}
				is.close();

				is = getResources().openRawResource(R.raw.traineddata002);
				while ((done = is.read(data)) >= 0) {
					os.write(data, 0, done);
				}
				is.close();

				is = getResources().openRawResource(R.raw.traineddata003);
				while ((done = is.read(data)) >= 0) {
					os.write(data, 0, done);
				}
				is.close();

				is = getResources().openRawResource(R.raw.traineddata004);
				while ((done = is.read(data)) >= 0) {
					os.write(data, 0, done);
				}
				is.close();
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
				DialogFactory
						.showMessage(
								this,
								"System initialization failed, please verify if your SD Card is working correctly.");
				// A partly written file is removed so the exists check above retries the copy on
				// the next launch; the process is then ended.
				if (f.exists()){
					f.delete();
				}
				System.exit(-1);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

			}
		}
		// The tip reappears on every launch until its dialog button is pressed, which stores 1
		// under KEY_REMIND_HELP.
		count = conf.getInt(Constants.KEY_REMIND_HELP, 0);
		if (count == 0){
			DialogFactory.showMessage(this, R.string.tips_read_help, false, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putInt(Constants.KEY_REMIND_HELP, 1);
					editor.commit();					
				}
			});
		}
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	private void help() {
		Intent intent = new Intent().setClass(this, GuideActivity.class);
		startActivity(intent);
	}

	private void about() {
		Intent intent = new Intent().setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	private void manageGroups() {
		Intent intent = new Intent().setClass(this, MembersActivity.class);
		startActivity(intent);
	}

	private void manageTickets() {
		Intent intent = new Intent();
		intent.setClass(this, OldTicketsActivity.class);
		startActivity(intent);
	}

	private void prizeEstimates() {
		Intent intent = new Intent();
		intent.setClass(this, PriceEstimatetsActivity.class);
		startActivity(intent);
	}

	/**
	 * Started for a result so that onActivityResult can continue the ticket flow.
	 */
	private void newTicket() {
		Intent intent = new Intent();
		intent.setClass(this, NewTicketActivity.class);
		startActivityForResult(intent, REQUEST_CODE_NEW_TICKET);
	}

	private void exit() {
		// Clearing the stored draw date makes the next game dialog open on today's date instead of
		// the last one confirmed.
		Constants.drawDate = null;
		finish();		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each step starts the next one only on RESULT_OK, so any other result ends the chain.
		// Result code 1000 from the ticket screen reopens that screen.
		switch (requestCode) {
		case REQUEST_CODE_NEW_TICKET:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent().setClass(this,
						CropImageActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}else if (resultCode == 1000){
				newTicket();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent().setClass(this,
						CropImageActivity2.class);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE2);
			}
			break;
		case REQUEST_CODE_CROP_IMAGE2:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent().setClass(this,
						OcrActivity.class);
				intent.putExtra(Constants.KEY_MODE, Constants.MODE_NEW);
				
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE2);
			}
			break;
		}
	}

	private void promptGameType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_choose_game_type);
		View view = this.getLayoutInflater().inflate(R.layout.gametype, null);
		builder.setView(view);
		ListView listView = (ListView) view
				.findViewById(R.id.gameTypeListView);
		// Rows are drawn from the game_types array by position, with the current selection in
		// yellow and the rest in white; the adapter's own items only set the row count.
		gameTypeAdaptor = new ArrayAdapter<String>(this, R.layout.gametyperow) {
			public View getView(int position, View convertView, ViewGroup parent) {

				View v = convertView;

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.gametyperow, null);
				}

				if (position >= 0) {
					TextView textView = (TextView) v
							.findViewById(R.id.textViewGameTypeChoose);
					String[] array = MainActivity.this.getResources()
							.getStringArray(R.array.game_types);
					textView.setText(array[position]);
					if (position == gameTypeSelected) {
						textView.setTextColor(Color.YELLOW);
					} else {
						textView.setTextColor(Color.WHITE);
					}
				}

				return v;

			}
		};

		listView.setAdapter(gameTypeAdaptor);
		// Called again after every tap, so the rows redraw with the new highlight.
		refreshGameTypeList();

		drawDatePicker = (DatePicker) view.findViewById(R.id.datePickerDrawDate);
		// Blocks focus on the picker's inner fields, so the date is changed through its controls
		// rather than typed.
		drawDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		builder.setPositiveButton(R.string.label_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (gameTypeSelected < 0) {
							DialogFactory.showMessage(
									MainActivity.this,
									R.string.msg_game_type_required);
						} else {
							// Game.ALL_GAMES is indexed by the same position as the game_types
							// array, so both must list the games in the same order.
							Constants.gameType = Game.ALL_GAMES[gameTypeSelected];
							try{
								@SuppressWarnings("deprecation")
								Date drawDate = new Date(drawDatePicker.getYear() - 1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
								Constants.drawDate = drawDate;
								dialog.dismiss();
								newTicket();
							}catch(Exception e){
								DialogFactory
								.showMessage(
										MainActivity.this,
										R.string.msg_invalid_draw_date);		
							}
						}
					}
				});
		builder.setNegativeButton(R.string.label_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		// getButton returns the button only after show, so it is fetched here and starts disabled
		// until a game and an accepted day are chosen.
		okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (position >= 0) {
					gameTypeSelected = position;
				}
				if (okButton != null){
					okButton.setEnabled(shouldOkButtonEnabled());
				}				
				refreshGameTypeList();
			}
		});
		
		
		// The picker opens on the last confirmed draw date if one is stored, otherwise on today;
		// init adds back the 1900 year offset. Every date change re-runs the weekday check for OK.
		Date theDate = new Date();
		if (Constants.drawDate != null){
			theDate = Constants.drawDate;
		}
		drawDatePicker.init(theDate.getYear() + 1900, theDate.getMonth(), theDate.getDate(), new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if (okButton != null){
					okButton.setEnabled(shouldOkButtonEnabled());
				}			
			}
		});
		
	}

	private void refreshGameTypeList() {
		// Clearing first keeps the list from growing with each refresh, and re-adding the same
		// strings makes the adapter redraw.
		gameTypeAdaptor.clear();
		String[] array = getResources().getStringArray(R.array.game_types);
		for (String gameType : array) {
			gameTypeAdaptor.add(gameType);
		}

	}
	
	// A ticket can only be entered for a day on which the chosen game is drawn.
	private boolean shouldOkButtonEnabled(){
		boolean enabled = false;
		if (gameTypeSelected < 0 || drawDatePicker == null){
			enabled = false;
		}else{
			String gameType = Game.ALL_GAMES[gameTypeSelected];
			@SuppressWarnings("deprecation")
			Date drawDate = new Date(this.drawDatePicker.getYear() - 1900, this.drawDatePicker.getMonth(), this.drawDatePicker.getDayOfMonth());
			if (drawDate == null){
				enabled = false;
			}else{				
				// Date.getDay returns 0 for Sunday through 6 for Saturday, so mega is accepted on
				// Tuesday or Friday and powerball on Wednesday or Saturday. Any other game string
				// leaves enabled false. For example, a Thursday gives 4 and keeps OK disabled for
				// both games.
				int dayOfWeek = drawDate.getDay();
				if ("mega".equals(gameType)){
					if (dayOfWeek == 2 || dayOfWeek == 5){
						enabled = true;
					}
				}else if ("powerball".equals(gameType)){
					if (dayOfWeek == 3 || dayOfWeek == 6){
						enabled = true;
					}
				}
			}
		}
		return enabled;
	}

}
