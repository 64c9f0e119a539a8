/*
 * Lists the saved tickets from the database and lets the user open, delete one, or delete all of
 * them. Each row shows the game type, the draw date, a colour-coded winning status and a shortened
 * number list. Every deletion removes the database record first and then the ticket's PNG image,
 * named after the ticket number, from the lotterywinnerus folder on external storage. Tapping a
 * row opens OcrActivity in open mode with that ticket. When that screen comes back cancelled with
 * a ticket-changed flag, the list is reloaded.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Validation;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinnerus.R;

import java.io.File;
import java.util.List;

public class OldTicketsActivity extends Activity{
	
	private static final String TAG = "OldTicketsActivity";
	/**
	 * Backs ticketsPanel; refresh() replaces its whole contents, while a single delete removes
	 * just one item.
	 */
	private ArrayAdapter<Ticket> ticketsAdapter;	
	private DBOpenHelper dbHelper;	
	private ListView ticketsPanel;	
	
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_OPEN_TICKET=0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tickets); 
		
		// Must exist before refresh() runs at the end of onCreate and before any click handler
		// touches the database.
		dbHelper = new DBOpenHelper(this);
		
		Button deleteButton = (Button)this.findViewById(R.id.deleteTickets);
		deleteButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// On confirmation the bulk delete runs first, then refresh() rebuilds the list
				// from the now emptied database instead of removing adapter items one by one.
				DialogFactory.showMessage(OldTicketsActivity.this, R.string.msg_delete_tickets, true, new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTickets();
						refresh();
					}
				});
			}
			
		});
		
		Button backButton = (Button)this.findViewById(R.id.ticketsBack);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}	
		});
		
		ticketsPanel = (ListView)this.findViewById(R.id.ticketsPanel);
		this.ticketsAdapter=new ArrayAdapter<Ticket>(this, R.layout.ticketrow){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				// A recycled row view is reused when the ListView supplies one; a new row is
				// inflated only when none is given.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) OldTicketsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.ticketrow, null);
			    } else {
			    	v = convertView;
			            }
				
				final Ticket ticket = getItem(position);
				if (ticket != null) {
					TextView tvGameType = (TextView) v.findViewById(R.id.textViewGameType);
					TextView tvDrawDate = (TextView) v.findViewById(R.id.textViewDrawDate);
					TextView tvWinning = (TextView) v.findViewById(R.id.textViewWinning);
					TextView tvNumbers = (TextView) v.findViewById(R.id.textViewNumbers);
					Button buttonDeleteTicket = (Button) v.findViewById(R.id.deleteTicket);
					LinearLayout layout = (LinearLayout)v.findViewById(R.id.oldTicketLayout);
					
					tvGameType.setText(ticket.getGame().getGameType().toUpperCase());
					tvDrawDate.setText(Constants.DATE_FORMAT.format(ticket.getDrawDate()));
					// Three states: yellow summary only when won and either amount or free plays
					// is positive; white "not winning" when checked; green "to be checked"
					// otherwise. A won ticket with zero amount and zero free plays falls to the
					// second branch if checked.
					if(ticket.isWon() && (ticket.getWinningAmount()>0 || ticket.getFreePlayCount()>0)){						
						tvWinning.setTextColor(Color.YELLOW);
						tvWinning.setText(ticket.getWinningSummary());
					}else if(ticket.isWinningChecked()){
						tvWinning.setTextColor(Color.WHITE);
						tvWinning.setText(R.string.label_not_winning);
					}else{
						tvWinning.setTextColor(Color.GREEN);
						tvWinning.setText(R.string.label_tobe_checked);
					}
					// shorten long number lists to fit the row
					String numbers=ticket.exportNumbersForDisplay();
					// For example, a 40-character list becomes its first 28 characters plus "...",
					// 31 in all; lists of 28 or fewer stay unchanged.
					if(numbers.length()>28){
						numbers=numbers.substring(0, 28)+"...";
					}
					tvNumbers.setText(numbers);
					
					// Listeners are set again on every bind, so a recycled row's button always
					// acts on the ticket currently shown.
					buttonDeleteTicket.setOnClickListener(new OnClickListener() {							
						@Override
						public void onClick(View v) {
							// The same ticket number is used both for the database delete and for
							// the image file name.
							final String ticketId = ticket.getTicketNo();
							DialogFactory.showMessage(OldTicketsActivity.this, R.string.msg_delete_ticket, true, new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The image is removed only when the database delete reports
									// success, so a failed delete leaves both the record and its
									// image.
									if(dbHelper.deleteTicket(ticketId)){
										//delete ticket image from sd card
										File sdCard = Environment.getExternalStorageDirectory(); 
										File dir = new File (sdCard.getAbsolutePath() + "/lotterywinnerus"); 
										File file = new File(dir, ticketId+".png");
										if(file.exists()){
											try{
												file.delete();
											}catch(Exception e){
												Log.d(TAG, "Cannot delete ticket image of "+ticketId);
											}
										}
										
										// Removing from the adapter updates the list without
										// another database query.
										ticketsAdapter.remove(ticket);
										ticketsPanel.invalidate();
									}
								}
							});	}	
						});	
					
					// The whole row layout, not just the text, opens the ticket.
					layout.setOnClickListener(new OnClickListener() {							
						@Override
						public void onClick(View v) {		
							Validation.validateTicket(ticket);
							if(ticket!=null){
								Intent intent = new Intent().setClass(OldTicketsActivity.this, OcrActivity.class);
								intent.putExtra(Constants.KEY_MODE, Constants.MODE_OPEN);
								intent.putExtra(Constants.KEY_TICKET, ticket);
								OldTicketsActivity.this.startActivityForResult(intent, REQUEST_CODE_OPEN_TICKET);	
							}							
						}
					});								
				}
				return v;
			}
		};
	
		ticketsPanel.setAdapter(this.ticketsAdapter);
		
		this.refresh();
	}
	
	private void refresh() {
		// The adapter is cleared and then filled in the order findTickets returns.
		List<Ticket> tickets = this.dbHelper.findTickets();
		ticketsAdapter.clear();
		for(Ticket ticket:tickets){
			ticketsAdapter.add(ticket);
		}
	}

	protected void back() {
		this.finish();
	}	
	
	protected void deleteTickets() {				
		//delete from db before deleting the ticket images
		List<String> ticketIds = this.dbHelper.deleteTickets();
		if(ticketIds!=null){
			//delete ticket image from sd card
			File sdCard = Environment.getExternalStorageDirectory(); 
			File dir = new File (sdCard.getAbsolutePath() + "/lotterywinnerus"); 
			for(String ticketId:ticketIds){
				// Same path scheme as the single delete: lotterywinnerus/<ticketId>.png under the
				// external storage root.
				File file = new File(dir, ticketId+".png");			
				if(file.exists()){
					try{
						file.delete();
					}catch(Exception e){
						Log.d(TAG, "Cannot delete ticket image of "+ticketId);
					}
				}			
			}							
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch(requestCode){	
			case REQUEST_CODE_OPEN_TICKET:
				// Only a cancelled result that carries extras is inspected; a missing flag
				// defaults to false, so the list is left as is.
				if(resultCode==Activity.RESULT_CANCELED && data!=null){
					boolean ticketChanged= data.getBooleanExtra(Constants.KEY_TICKET_CHANGED, false);
					if(ticketChanged){
						refresh();
					}
				}
				break;
		}
	}
}
