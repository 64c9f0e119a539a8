/*
 * Shows whether a lottery ticket passed in the launching intent has won. It looks up the results
 * for the ticket's game and draw date on a background task, applies them to the ticket and lists
 * the ticket's draws with matched numbers coloured. onCreate builds the views and the row adapter,
 * fills the title and then starts the lookup. onPostExecute stores the result in the winning field
 * and calls refresh, which reads both winning and the ticket. Save writes the checked ticket to
 * the database and sets ticketChanged, which back() returns to the caller after possibly asking a
 * winning user to rate the app.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Draw;
import com.obvalix.lotterywinner.model.Number;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Winning;
import com.obvalix.lotterywinner.model.WinningProcessor;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinner.util.SystemHelper;
import com.obvalix.lotterywinnerus.R;

import java.util.List;

public class CheckWinningActivity extends Activity {
	private static final String TAG = "CheckWinningActivity";
		
        private TextView tvMainDraw;
        private TextView tvAdditionalDraws;
        private TextView tvTitle;
        private TextView tvWinningAmount;
        /**
         * Set only by save and reported to the caller in back(), even though the result code there
         * is RESULT_CANCELED.
         */
        private boolean ticketChanged;
        private DBOpenHelper dbHelper;
        private Ticket ticket;
        private ListView drawsPanel;
        private ArrayAdapter<Draw> drawsAdaptor;
        
        /**
         * Results for the ticket's draw; null until the lookup succeeds, and refresh reads it, so
         * refresh must not run before then.
         */
        private Winning winning;
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {    
                super.onCreate(savedInstanceState);
                setContentView(R.layout.checkwinning);
                
                this.ticketChanged = false;
                
                dbHelper = new DBOpenHelper(this);
                ticket = (Ticket)getIntent().getSerializableExtra(Constants.KEY_TICKET);
                
                tvTitle = (TextView) findViewById(R.id.textViewTitle);
                tvWinningAmount = (TextView) findViewById(R.id.textViewTicketWinningAmount);
                tvMainDraw = (TextView) findViewById(R.id.textViewMainDraw);
                tvAdditionalDraws = (TextView) findViewById(R.id.textViewAdditionalDraws);
                
                Button saveButton = (Button) findViewById(R.id.checkWinningSave);
                saveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                 save();
                        }
                });
                Button backButton = (Button) findViewById(R.id.checkWinningBack);
                backButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                 back();
                        }
                });
                                
                drawsPanel = (ListView)findViewById(R.id.checkWinningDraws);
                
                drawsAdaptor = new ArrayAdapter<Draw>(this, R.layout.drawrow){
                	
                	@Override
					public View getView(int position, View convertView, ViewGroup parent) {
                		// A recycled row keeps its old text, so every branch below sets the prize
                		// text, including the empty string for a draw with nothing won.
                		View row = convertView;
                		if (row == null) {
	                        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                        row = inflater.inflate(R.layout.drawrow, null);
                		}

                        Draw draw = this.getItem(position);
                        
                        if (draw != null) {

	                        // Eight slots are looked up per row; the loop below fills one slot per
	                        // number in the draw, in list order.
	                        TextView[] tvNumbers = new TextView[8];
	                        tvNumbers[0] = (TextView)row.findViewById(R.id.textViewNumber0);
	                        tvNumbers[1] = (TextView)row.findViewById(R.id.textViewNumber1);
	                        tvNumbers[2] = (TextView)row.findViewById(R.id.textViewNumber2);
	                        tvNumbers[3] = (TextView)row.findViewById(R.id.textViewNumber3);
	                        tvNumbers[4] = (TextView)row.findViewById(R.id.textViewNumber4);
	                        tvNumbers[5] = (TextView)row.findViewById(R.id.textViewNumber5);
	                        tvNumbers[6] = (TextView)row.findViewById(R.id.textViewNumber6);
	                        tvNumbers[7] = (TextView)row.findViewById(R.id.textViewNumber7);
	                        
	                        TextView tvDrawAmount = (TextView)row.findViewById(R.id.textViewDrawPrize);
	                        
	                        for (int i = 0; i < draw.getNumbers().size(); i++) {
	                                Number number = draw.getNumbers().get(i);
	                                
	                                // Colour priority is as follows: a matched bonus is red, any
	                                // other match is blue, an unmatched number in a draw that won
	                                // an extra is cyan, and anything else is white. The colour is
	                                // set for each shown number, so recycled rows do not keep old
	                                // colours.
	                                int color = Color.WHITE;
	                                
	                                tvNumbers[i].setText(number.getNum());
	                                if (number.isMatchBonus()) {
	                                        color = Color.RED;
	                                } else if (number.isMatched()) {
	                                        color = Color.BLUE;
	                                }
	                                else if (draw.isWonExtra()) {
	                                	color = Color.CYAN;
	                                }
	                                tvNumbers[i].setTextColor(color);
	                        }
	                        
	                        // A positive amount is formatted with NUMBER_FORMAT, so 12.5 gives
	                        // $12.50, and it gets a second Free Play line when the draw also gave
	                        // a free play. Without an amount, free play is checked before grand
	                        // prize, so a draw with both shows only the free play label.
	                        if (draw.getWinningAmount() > 0) {
	                        	String winningSummary = Constants.NUMBER_FORMAT.format(draw.getWinningAmount());
	                        	
	                        	if (draw.isFreePlay()) {
	                        		winningSummary = new StringBuilder(winningSummary).append("\nFree Play").toString();
	                        	}
	                            tvDrawAmount.setText(winningSummary);
	                        } else if (draw.isFreePlay()) {
	                        	tvDrawAmount.setText(R.string.label_free_play);
	                        } else if (draw.isGrandPrize()) {
	                        	tvDrawAmount.setText(R.string.label_grand_prize);
	                        } else {
	                        	tvDrawAmount.setText("");
	                        }
                        }
                        
                        return row;
						
					}
                        
                };
                drawsPanel.setAdapter(drawsAdaptor);
                
                // A one-element final array lets the background thread hand the exception message
                // to onPostExecute, which runs on the UI thread.
                final String[] errorMsg = new String[1];
                
                AsyncTask<String, Void, Winning> task = new AsyncTask<String, Void, Winning>() {
        			
        			protected Winning doInBackground(String... option) {
        				Winning winning = null;
                        try {
    						// Any exception is caught here, leaving winning null so that
    						// onPostExecute takes the error branch with the captured message.
    						winning = WinningProcessor.getWinning(ticket.getGame().getGameType(),
    								Constants.DRAW_DATE_FORMAT.format(ticket.getDrawDate()));
                        } catch (Exception ex) {
                        	errorMsg[0] = ex.getMessage();
                        }
        				return winning;
        			}

        			@Override
        			protected void onPostExecute(Winning winning) {
        				// A screen closed while the lookup ran shows nothing.
        				if (isFinishing()) {
        					return;
        				}
        				if (winning != null) {
        					CheckWinningActivity.this.winning = winning;
        					// processWinning runs before refresh because refresh reads the
        					// ticket's totals and its draw list.
        					WinningProcessor.processWinning(CheckWinningActivity.this.winning, ticket);
        					refresh();
        				} else {
        					// On failure the main-draw view shows a zeroed placeholder and the
        					// extra draws are blanked before the error dialog appears.
        					tvMainDraw.setText("00 00 00 00 00 00 00   00");
        	                tvAdditionalDraws.setText("");
                        	DialogFactory.showMessage(CheckWinningActivity.this, errorMsg[0]);
                        }
        			}
        		};
                
                // The title is filled and the amount cleared before the lookup starts, so the
                // screen shows game and date while the task runs.
                fetchTicketInfo();
                task.execute("");
        }
        
        private void fetchTicketInfo() {
                // The title is the upper-cased game type, three spaces, then the draw date in
                // DATE_FORMAT.
                tvTitle.setText(new StringBuilder(ticket.getGame().getGameType().toUpperCase())
                        .append("   ").append(Constants.DATE_FORMAT.format(ticket.getDrawDate()))
                        .toString());
                        
                tvWinningAmount.setText("");
        }
        
        private void checkWinning() throws Exception { 
                winning = WinningProcessor.getWinning(ticket.getGame().getGameType(), 
                                Constants.DRAW_DATE_FORMAT.format(ticket.getDrawDate()));
                
                WinningProcessor.processWinning(winning, ticket);
                
                refresh(); 
        }
        
        private void refresh() {
                // A ticket counts as winning if any of its amount, free play count or grand prize
                // count is positive; only then is its summary shown instead of the not-winning
                // label.
                if (ticket.getWinningAmount() > 0 || ticket.getFreePlayCount() > 0 ||
                	ticket.getGrandPrizeCount() > 0) {
                        tvWinningAmount.setText(ticket.getWinningSummary());
                } else {
                        tvWinningAmount.setText(R.string.label_not_winning);
                }

                tvMainDraw.setText(winning.exportMainDraw());
                tvAdditionalDraws.setText(winning.exportExtraDraws());
                
                // The adapter is cleared and refilled from the ticket's draws each time; a null
                // draw list leaves the list empty.
                drawsAdaptor.clear();
                List<Draw> draws = ticket.getDraws();
                if (draws != null) {
                	for (Draw draw :draws) {
                		drawsAdaptor.add(draw);
                	}
                }
        }
        
    	private void promptRateApplication() {
    		String labelRate = getString(R.string.label_rate);
    		String labelLater = getString(R.string.label_later);
    		String msg = getString(R.string.msg_rate_application);
    		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			  
			// Mode 0 is private access; the same file holds the start count and the rated flag
			// that back() reads.
			final SharedPreferences conf = getSharedPreferences(Constants.SETTING_FILE, 0);			
  			final AlertDialog  dialog = builder.create();  
  			dialog.setButton(AlertDialog.BUTTON_POSITIVE, labelLater, new DialogInterface.OnClickListener() {  
  			      public void onClick(DialogInterface dialog, int id) {
  			    	  // Postpone the next prompt by lowering the start count
  			    	  int startCount = conf.getInt(Constants.KEY_START_COUNT, 0);
  			    	  // For example, a count of 27 becomes 7 and a count of 15 becomes 0, so the
  			    	  // count must get back to 20 before back() prompts again.
  			    	  if (startCount > 20) {
  			    		  startCount -= 20;
  			    	  } else {
  			    		  startCount = 0;
  			    	  }
  			    	  
  	    			  SharedPreferences.Editor editor = conf.edit();	    			  
  	    			  editor.putInt(Constants.KEY_START_COUNT, startCount);
  	    			  editor.commit();
  	    			  
  			    	  dialog.cancel();
  			    	  
  			      }  
  			      
  			}); 
  			
  			// Choosing rate stores KEY_ALREADY_RATED, which stops back() from prompting again,
  			// then opens the market details URI with ACTION_VIEW.
  			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, labelRate, new DialogInterface.OnClickListener() {  
			      public void onClick(DialogInterface dialog, int id) {
	    			  SharedPreferences.Editor editor = conf.edit();	    			  
	    			  editor.putBoolean(Constants.KEY_ALREADY_RATED, true);
	    			  editor.commit();
  			    	  
  			    	  dialog.cancel();
  			    	  
  			    	  startActivity(new Intent(Intent.ACTION_VIEW, 
  			    			  Uri.parse("market://details?id=com.obvalix.lotterywinnerus")));  
  			      }  
			});  
  			dialog.setTitle(R.string.label_information);
  			dialog.setMessage(msg);
  			  
  			// Neither button finishes the activity. After either choice the next back press skips
  			// the prompt, while dismissing the dialog changes no setting, so the prompt appears
  			// again.
  			dialog.show();
    	}

        
        private void save() {
                // Nothing is saved until the ticket is marked as checked; an existing ticket is
                // updated, while a new one is inserted and its image is saved too.
                if (ticket.isWinningChecked()) {
                        if (dbHelper.ticketExisted(ticket)) {
                                dbHelper.updateTicket(ticket);
                        } else {
                                dbHelper.insertTicket(ticket);
								SystemHelper.saveTicketImage(this, ticket);
                        }
                        
                        this.ticketChanged = true;
                        
                        DialogFactory.showMessage(CheckWinningActivity.this, R.string.msg_ticket_saved);
                }    
        }
        
        /**
         * The hardware back key takes the same path as the back button, so the rate prompt and the
         * ticketChanged result apply to both.
         */
        @Override
        public void onBackPressed() {
        	back();
        }

        private void back() {
        	// Ask users with a notable win to rate the app once it has been started often enough
        	if (ticket.getWinningAmount() >= 10 || ticket.getFreePlayCount() >= 2) {

				final SharedPreferences conf = getSharedPreferences(Constants.SETTING_FILE, 0);
				boolean alreadyRated = conf.getBoolean(Constants.KEY_ALREADY_RATED, false);
				if (!alreadyRated) {
					int startCount = conf.getInt(Constants.KEY_START_COUNT, 0);
					if (startCount >= 20) {
						promptRateApplication();
						return;
					}
				}        		
        	}
        	
        	
    		// RESULT_CANCELED is always the result code, so callers learn of a save only through
    		// the KEY_TICKET_CHANGED extra.
    		Intent intent = new Intent();	    			
            intent.putExtra(Constants.KEY_TICKET_CHANGED, ticketChanged);    			
    		setResult(RESULT_CANCELED, intent);
    		
    		finish();
        	
        }
        

}
