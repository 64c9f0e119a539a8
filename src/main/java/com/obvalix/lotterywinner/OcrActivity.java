/*
 * Shows a lottery ticket image, either a freshly cropped photo or a stored one, reads its numbers
 * with Tesseract OCR and lets the user correct, save, check, share or replay the ticket. In new
 * mode, onCreate loads the cropped image, thresholds it to two colours at a contrast percentage
 * kept in shared preferences, runs OCR and builds a Ticket from the digits it finds. In open mode,
 * the Ticket arrives in the intent and its saved image is shown. refresh renders the ticket's
 * draws as rows of number buttons, and tapping a number in new mode opens a picker that edits it
 * in place and revalidates the ticket. The ticket field is the state every action reads, and
 * ticketChanged records database writes and is handed back to the caller when the screen closes.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Draw;
import com.obvalix.lotterywinner.model.Number;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Validation;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinner.util.SystemHelper;
import com.obvalix.lotterywinnerus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class OcrActivity extends Activity {
	private static final String TAG = "OcrActivity";
	/**
	 * Request code for CheckWinningActivity, matched in onActivityResult so its ticketChanged flag
	 * can be carried forward.
	 */
	private static final int REQUEST_CODE_CHECK_WINNING = 0;
	
	private DBOpenHelper dbHelper;
	
	/**
	 * Current ticket: taken from the intent in open mode, or built by ocr in new mode. It stays
	 * null when OCR never produced one, and then save, check and share do nothing.
	 */
	private Ticket ticket;
	
	private ImageView imageView;

	private TextView textView;
	
	/**
	 * imageViewBitmap is the source image and is never modified; normalizedBitmap is the
	 * thresholded copy from the latest OCR run and is recycled before each rerun.
	 */
	private Bitmap imageViewBitmap;
	private Bitmap normalizedBitmap;
	
	/**
	 * Holds Constants.MODE_NEW or MODE_OPEN from the launching intent. It decides where the image
	 * is read from, whether OCR runs and whether number buttons open the picker.
	 */
	private String mode;

	private ArrayAdapter<Draw> drawsAdaptor;

	private ListView numberList;
	
	private Button helpButton;
	private EditText editTextContrast;
	
	/**
	 * Becomes true once this screen or CheckWinningActivity has written the database; back()
	 * returns it so the caller can reload.
	 */
	private boolean ticketChanged;

	/**
	 * Both belong to the most recent play-again dialog and stay null until promptGameDate first
	 * runs; shouldOkButtonEnabled returns false while the picker is null.
	 */
	private DatePicker drawDatePicker;
	private Button okButton;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr);
		
		ticketChanged = false;
		
		Intent intent = getIntent();
		mode = intent.getStringExtra(Constants.KEY_MODE);
		
		// The ticket must be read before getBitmap below, because open mode builds the image file
		// name from its ticket number.
		if(Constants.MODE_OPEN.equals(mode)) {
			ticket = (Ticket) intent.getSerializableExtra(Constants.KEY_TICKET);
		}

		dbHelper = new DBOpenHelper(this);
		textView=(TextView)findViewById(R.id.textViewTicketNumbers);
		imageView=(ImageView)findViewById(R.id.ImageViewNumbers);
		numberList=(ListView)findViewById(R.id.numberList);
		
		imageViewBitmap = getBitmap();
		// In new mode the raw image is not shown here, because ocr displays the normalized copy
		// instead.
		if(Constants.MODE_OPEN.equals(mode)) {
			imageView.setImageBitmap(imageViewBitmap);
		}
		
		Button saveButton = (Button)findViewById(R.id.saveTicket);
		saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		Button checkButton = (Button)findViewById(R.id.checkWinning);
		checkButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkWinning();
			}
		});
		
		Button shareButton = (Button) findViewById(R.id.shareTicket);
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareTicket();
			}
		});
		
		Button backButton = (Button)findViewById(R.id.ocrBack);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		helpButton = (Button) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				help();
			}
		});
		
		LinearLayout contrastLayout = (LinearLayout) findViewById(R.id.contrastLayout);
		editTextContrast = (EditText)findViewById(R.id.editTextContrast);
		// The contrast field must be filled before ocr runs further down, since normalize parses
		// its text; 75 is the default used throughout.
		SharedPreferences conf = getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE);
		int contrastLevel = conf.getInt(Constants.KEY_CONTRAST_LEVEL, 75);
		editTextContrast.setText(String.valueOf(contrastLevel));
		
		Button contrastUpButton = (Button) findViewById(R.id.buttonContrastUp);
		contrastUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adjustContrast(1);
			}
		});
		
		Button contrastDownButton = (Button) findViewById(R.id.buttonContrastDown);
		contrastDownButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adjustContrast(-1);
			}
		});
		
		Button contrastDefaultButton = (Button)findViewById(R.id.buttonContrastDefault);
		contrastDefaultButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setContrastLevel(75);
			}
		});
		
		LinearLayout optionalLayout = (LinearLayout)findViewById(R.id.optionalLayout);
		Button playAgainButton = (Button) findViewById(R.id.buttonPlayAgain);
		playAgainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playAgain();
			}
		});
		
		// Only new tickets are OCRed and get contrast controls; opened tickets hide those controls
		// and get the play-again section instead.
		if(Constants.MODE_NEW.equals(mode)) {
			ocr();
			optionalLayout.setVisibility(LinearLayout.GONE);
		} else {
			contrastLayout.setVisibility(LinearLayout.GONE);
		}
		
		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		refresh();
	}

	

	protected void help() {
		Intent intent=new Intent().setClass(this,GuideActivity.class);   
		startActivity(intent);
	}



	/**
	 * Moves the contrast by inc and reruns OCR through setContrastLevel; for example, text "75"
	 * with inc 1 becomes 76.
	 */
	private void adjustContrast(int inc) {
		String contrastLevel = editTextContrast.getText().toString();
		// Empty or non-numeric contrast text steps from the saved level instead.
		int level;
		try {
			level = Integer.parseInt(contrastLevel) + inc;
		} catch (NumberFormatException e) {
			level = getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE)
					.getInt(Constants.KEY_CONTRAST_LEVEL, 75) + inc;
		}
		setContrastLevel(level);
	}
	
	/**
	 * promptGameDate leaves OK disabled, so the state is recomputed here for the date the picker
	 * starts on.
	 */
	private void playAgain() {
		promptGameDate();
		if(okButton != null) {
			okButton.setEnabled(shouldOkButtonEnabled());
		}
	}

	/**
	 * Persists the level with a synchronous commit, then rebuilds the ticket by OCR and redraws;
	 * each arrow press therefore repeats the full recognition.
	 */
	private void setContrastLevel(int contrastLevel) {
		editTextContrast.setText(String.valueOf(contrastLevel));
		
		// Save the contrast level
		SharedPreferences conf = getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = conf.edit();
		editor.putInt(Constants.KEY_CONTRAST_LEVEL, contrastLevel);
		editor.commit();
		
		ocr();
		refresh();
	}
	
	/**
	 * An existing ticket is updated in place; the image file is written only on first insert.
	 * Invalid tickets are rejected with a message and nothing is stored.
	 */
	protected void save() {
		if(ticket != null) {
			if(!ticket.isValid()) {
				DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
			} else {
				if(dbHelper.ticketExisted(ticket)) {
					dbHelper.updateTicket(ticket);
				} else {
					dbHelper.insertTicket(ticket);
					
					// Save ticket image
					SystemHelper.saveTicketImage(this, ticket);
				}
				ticketChanged = true;
				DialogFactory.showMessage(this, R.string.msg_ticket_saved);
			}
		}
	}

	/**
	 * The ticket travels in the intent, and the result is awaited so changes made there reach
	 * ticketChanged.
	 */
	protected void checkWinning() {
		if(ticket != null) {
			if(!ticket.isValid()) {
				DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
			} else {
				Intent intent = new Intent().setClass(this, CheckWinningActivity.class);
				intent.putExtra(Constants.KEY_TICKET, ticket);
				startActivityForResult(intent, REQUEST_CODE_CHECK_WINNING);
			}
		}
	}
	
	protected void shareTicket() {
		if(ticket != null) {
			if(!ticket.isValid()) {
				DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
			} else {
				Intent intent = new Intent().setClass(this, ShareTicketActivity.class);
				intent.putExtra(Constants.KEY_TICKET, ticket);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Always finishes with RESULT_CANCELED; the caller reads the ticketChanged extra rather than
	 * the result code.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.putExtra(Constants.KEY_TICKET_CHANGED, ticketChanged);
		setResult(Activity.RESULT_CANCELED, intent);		
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     switch(requestCode) {
	     case REQUEST_CODE_CHECK_WINNING:
	    	 // The flag is only ever raised, never cleared, so an earlier save here is not lost.
	    	 if(resultCode == Activity.RESULT_CANCELED && data != null) {
	    		 if(data.getBooleanExtra(Constants.KEY_TICKET_CHANGED, false)) {
	    			 ticketChanged = true;
	    		 }
	    	 }
	    	 break;
	     }		
	}
	
	/**
	 * New mode reads the cropped image from app-private storage. Open mode reads "<ticketNo>.png"
	 * from the app folder on external storage and falls back to a placeholder drawable when the
	 * file is missing. Any decode or I/O exception is logged and yields null.
	 */
	private Bitmap getBitmap() {
		Bitmap bitmap=null;
		FileInputStream in = null;
		try {
			if(Constants.MODE_NEW.equals(mode)) {
				in = this.openFileInput(Constants.TMP_CROP_IMAGE_PATH);
			} else if (Constants.MODE_OPEN.equals(mode)) {
				File sdDir = Environment.getExternalStorageDirectory();
				File myDir=new File(sdDir.getAbsolutePath() + "/lotterywinnerus");
				File ticketImageFile = new File(myDir, ticket.getTicketNo() + ".png");
				
				if(ticketImageFile.exists()) {
					in = new FileInputStream(ticketImageFile);
				} else {
					bitmap = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.picture_not_found);
					return bitmap;
				}
				
			}
			// Passed as the outPadding argument of decodeStream; it does not crop the image.
			Rect rect = new Rect(-1, -1, -1, -1);
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeStream(in, rect, options);
		} catch(Exception e) {
			Log.d(TAG, e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return bitmap;
	}

	/**
	 * Turns the image into two colours for OCR. Each pixel's brightness is R+G+B (0 to 765), the
	 * mean brightness is scaled by the contrast percentage, and pixels at or below that threshold
	 * become 0 while brighter ones become white. For example, a mean of 400 at level 75 gives a
	 * threshold of 300: a pixel summing to 300 turns 0, and one summing to 301 turns white.
	 */
	private Bitmap normalize(Bitmap b) {
    	Bitmap tmpBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
    	
    	int w = b.getWidth();
    	int h = b.getHeight();
    	
    	// The pixel array is reused: after the first pass, each entry holds a brightness sum
    	// instead of a colour.
    	int[] a = new int[w * h];
    	b.getPixels(a, 0, w, 0, 0, w, h);
    	
    	long avg = 0;
    	for(int j = 0; j < w; j++) {
    		for(int k = 0; k < h; k++) {
    			int c = a[j + w * k];
    			int levelR=(c&0x00ff0000)>>16;
    			int levelG=(c&0x0000ff00)>>8;
    			int levelB=(c&0x000000ff);
    			a[j + w * k] = levelR + levelG + levelB;
    			avg += a[j + w * k];
    		}
    	}
    	
    	// This divides by the pixel count, so a zero-width or zero-height bitmap throws
    	// ArithmeticException here. The caller in ocr catches it.
    	avg = avg/(w * h);
    	// A non-numeric contrast text throws NumberFormatException here, which ocr catches and
    	// logs.
    	int contrastLevel = Integer.parseInt(editTextContrast.getText().toString());
    	avg = contrastLevel * avg/100;
    	
    	int white = Color.rgb(255, 255, 255);
    	for(int j = 0; j < w; j++) {
			for(int k = 0; k < h; k++) {
				// The value 0 has every channel zero, alpha included.
				int t = (a[j + w * k] <= avg)?0:white;
				tmpBitmap.setPixel(j, k, t);
			}
		}
    	
    	return tmpBitmap;
	}
	
	/**
	 * Normalizes the source image, shows it, and runs Tesseract with language data from the app
	 * folder on external storage. Only the digits of the recognized text are kept and imported
	 * into a fresh Ticket built from the static Constants.gameType and Constants.drawDate. On any
	 * exception the error is only logged and ticket keeps its earlier value, which may be null.
	 */
	private void ocr() {
		int retries = 1;
		
		// retries starts at 1, so the body runs once; a successful pass leaves through the return
		// below.
		while (retries-- > 0) {
			try {	                
				if(normalizedBitmap != null) {
					normalizedBitmap.recycle();
				}
				
				normalizedBitmap = normalize(imageViewBitmap);
				imageView.setImageBitmap(normalizedBitmap);
				
				File sdDir = Environment.getExternalStorageDirectory();
				String tessbasePath = sdDir.getAbsolutePath()+"/lotterywinnerus/";
				String defaultLanguage = "eng";
				TessBaseAPI baseApi=new TessBaseAPI();
				// The path must be the directory that contains Tesseract's tessdata folder for
				// "eng".
				baseApi.init(tessbasePath, defaultLanguage);
				
				// Treat the image as a single uniform block of text
			 	baseApi.setPageSegMode(6);
			 	// Q, M, P and E may be recognized but are dropped by the digit filter below, so
			 	// only digits reach the ticket.
			 	baseApi.setVariable("tessedit_char_whitelist", "0123456789QMPE");
			 	baseApi.setImage(normalizedBitmap);
				String numbers = baseApi.getUTF8Text();
				
				baseApi.end();
				
				StringBuilder sb = new StringBuilder();				
				
				// Text that is blank after trimming counts as a failure, so the ticket is left
				// unchanged.
				if(numbers != null && numbers.trim().length() > 0) {
					for(int i=0; i < numbers.length(); i++) {
						char c = numbers.charAt(i);
						if(c >= '0' && c <= '9') {
							sb.append(c);
						}
					}
					
					numbers = sb.toString();
				} else {
					throw new Exception("OCR failed!");
				}
				
				// Numbers are imported as one digit string; how it is split into draws is up to
				// Ticket.importNumbers.
				ticket = new Ticket(Constants.gameType, Constants.drawDate);
				ticket.importNumbers(numbers);
				return;
			} catch (Exception e) {
				Log.d(TAG, "Exception occured:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Shows the failure text and help button when there is no ticket, or when no draw has numbers.
	 * Otherwise it lists each draw as a row of buttons. Called after creation and after every
	 * contrast change.
	 */
	public void refresh() {
		
		if(ticket == null) {
			numberList.setVisibility(ListView.GONE);
			textView.setVisibility(TextView.VISIBLE);
			textView.setGravity(Gravity.LEFT);
			textView.setText(R.string.msg_ocr_failed);
			helpButton.setVisibility(View.VISIBLE);
		} else {
			if(Constants.MODE_NEW.equals(mode)) {
				textView.setVisibility(TextView.VISIBLE);
			} else {
				textView.setVisibility(TextView.GONE);
			}
			textView.setGravity(Gravity.LEFT);
			textView.setText(R.string.label_info_correct_number);
			helpButton.setVisibility(View.GONE);
			
			numberList.setVisibility(ListView.VISIBLE);
			if(ticket.getDraws() != null) {
				// A new adapter is built on every call. Its rows read the ticket field, so a
				// ticket replaced by OCR is rendered correctly.
				drawsAdaptor = new ArrayAdapter<Draw>(this, R.layout.numberrow) {
			        @Override
			        public View getView(int position, View convertView, ViewGroup parent) {
			            View v = convertView;
			            
			            if(v == null) {
			                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                v = vi.inflate(R.layout.numberrow, null);
			            }
			            
			            Draw draw = getItem(position);
			            
			            if(draw != null) {			                
			                Button[] numberButtons = null;
			                
			                // Games with six numbers per draw hide the seventh button; any other
			                // count uses all seven.
			                if(ticket.getGame().getNumberCountEachDraw() == 6) {
			                	numberButtons = new Button[] {
					                	(Button)v.findViewById(R.id.btn01),
					                	(Button)v.findViewById(R.id.btn02),
					                	(Button)v.findViewById(R.id.btn03),
					                	(Button)v.findViewById(R.id.btn04),
					                	(Button)v.findViewById(R.id.btn05),
					                	(Button)v.findViewById(R.id.btn06)
					                };
			                	v.findViewById(R.id.btn07).setVisibility(View.GONE);
			                } else {
				                numberButtons = new Button[] {
				                	(Button)v.findViewById(R.id.btn01),
				                	(Button)v.findViewById(R.id.btn02),
				                	(Button)v.findViewById(R.id.btn03),
				                	(Button)v.findViewById(R.id.btn04),
				                	(Button)v.findViewById(R.id.btn05),
				                	(Button)v.findViewById(R.id.btn06),
				                	(Button)v.findViewById(R.id.btn07)
				                };
			                }
			    	    	
			                // Each number i fills button i. Invalid draws are painted blue so the
			                // user can spot numbers that need correcting.
			                for(int i = 0; i < draw.getNumbers().size(); i++) {
		                		final Number number = draw.getNumbers().get(i);
		                		numberButtons[i].setText(number.getNum());
		                		
		                		int color = Color.BLACK;
		            			if(!draw.isValid()) {
		            				color = Color.BLUE;
		            			}

		                		// The last number in a draw is treated as the bonus, so the picker
		                		// uses the bonus range for it.
		                		final boolean isBonusNumber = (i == draw.getNumbers().size() - 1);
		                		numberButtons[i].setTextColor(color);
		                		numberButtons[i].setOnClickListener(new OnClickListener() {
		    						public void onClick(View b) {
		    							if(Constants.MODE_NEW.equals(mode)) {
			    							showNumberPicker(number, isBonusNumber);
		    							}
		    						}
		    					});
			                }
			            }
			            
			            return v;
			        }
			    };		    
				
				this.numberList.setAdapter(drawsAdaptor);
			}
			
			// This text is only used to test whether any draw has numbers; it is never displayed.
			StringBuilder sb = new StringBuilder();
			if(ticket.getDraws() != null) {
				for(Draw draw:ticket.getDraws()) {
					if(draw.getNumbers() != null) {
						if(!draw.isValid()) {
							sb.append("( ");
						}
						
						for(Number number:draw.getNumbers()) {
							sb.append(number.getNum()).append(' ');						
						}
						
						if(!draw.isValid()) {
							sb.append(")");
						}
						sb.append("\n");
					}
				}
			}
			
			// Taken whenever draws is null, so the adapter is not touched in that case; it is only
			// created when draws is non-null.
			if(sb.length() == 0) {
			    numberList.setVisibility(ListView.GONE);
				textView.setVisibility(TextView.VISIBLE);
				textView.setGravity(Gravity.LEFT);
				textView.setText(R.string.msg_ocr_failed);
				helpButton.setVisibility(View.VISIBLE);
			} else {
				helpButton.setVisibility(View.GONE);
				if(Constants.MODE_NEW.equals(mode)) {
					textView.setVisibility(TextView.VISIBLE);
				} else {
					textView.setVisibility(TextView.GONE);
				}
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setText(R.string.label_info_correct_number);
				
				// The adapter starts empty, so it is cleared and refilled with the ticket's
				// current draws.
				drawsAdaptor.clear();
				List<Draw> draws = ticket.getDraws();
				if(draws != null) {
					for(Draw draw:draws) {
						drawsAdaptor.add(draw);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Frees the source image's pixel memory when the screen is destroyed.
		if(imageViewBitmap != null) {
			imageViewBitmap.recycle();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The Number object being corrected by the open picker; correctNumber writes the choice
	 * straight into it.
	 */
	private Number correctNumber;
	
	/**
	 * Fills the picker's rows of buttons with two-digit values 01, 02 and so on, up to the game's
	 * maximum (or its bonus maximum for the last number). The current value is shown in red. Once
	 * the count reaches the maximum, the remaining buttons and rows are hidden, except the cancel
	 * row.
	 */
	private void showNumberPicker(final Number number, final boolean isBonus) {
		if(ticket != null) {
			correctNumber = number;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.label_correct_number);
			
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.numberpicker, null);
			builder.setView(layout);
			
			final AlertDialog dialog = builder.create();
			Button cancelButton = (Button)layout.findViewById(R.id.buttonPickerCancel);
			cancelButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}				
			});

			String maxNumber = null;
			if(isBonus) {
				maxNumber = ticket.getGame().getMaxBonusNumber();
			} else {
				maxNumber = ticket.getGame().getMaxNumber();
			}
			
			// A maximum that is not numeric makes Integer.valueOf throw here, before the dialog is
			// shown.
			final int maxNum = Integer.valueOf(maxNumber);
			int idx = 0;
			
			ViewGroup vg = (ViewGroup)layout;
			DecimalFormat format = new DecimalFormat("00");
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Button b = (Button)v;
					String n = b.getText().toString();
					correctNumber(n);
					dialog.dismiss();
				}				
			};
			
			// idx counts the buttons assigned so far across all rows, so numbering continues from
			// one row to the next.
			for(int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if(v instanceof LinearLayout) {
					if(idx == maxNum && v.getId() != R.id.pickerCancelLayout) {
						v.setVisibility(LinearLayout.GONE);
					} else {
						ViewGroup layoutVg = (ViewGroup) v;
						for(int j = 0; j < layoutVg.getChildCount(); j++) {
							v = layoutVg.getChildAt(j);
							if(v instanceof Button) {
								Button button = (Button)v;
								if(button == cancelButton) {
									continue;
								}
								
								if(idx == maxNum) {
									button.setVisibility(Button.GONE);
								} else {
									// The two-digit text is compared with maxNumber as strings;
									// for example, with maxNumber "47", "47" is kept and "48"
									// stops filling the row.
									String n = format.format(++idx);
									if(n.compareTo(maxNumber) > 0) {
										break;
									}
									button.setText(n);
									button.setOnClickListener(listener);
									if(number.getNum().equals(n)) {
										button.setTextColor(Color.RED);
									}
								}
							}
						}
					}
				}
			}
			
			dialog.show();
		}
	}
	
	/**
	 * Edits the shared Number object, revalidates the whole ticket so draw validity is current,
	 * then redraws rows so colours update.
	 */
	private void correctNumber(String newNumber) {
		if(correctNumber != null) {
			correctNumber.setNum(newNumber);
			Validation.validateTicket(ticket);
			drawsAdaptor.notifyDataSetChanged();
		}
			
	}
	
	/**
	 * OK starts disabled and is enabled only on a draw day for the ticket's game. Confirming
	 * stores the chosen date and the game type "mega" in the static Constants, then saves a copy
	 * of the ticket for that date.
	 */
	private void promptGameDate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_choose_date);
		
		LayoutInflater inflater = getLayoutInflater();
		View dateLayout = inflater.inflate(R.layout.choosedate, null);
		builder.setView(dateLayout);
		
		drawDatePicker = (DatePicker)dateLayout.findViewById(R.id.datePickerDrawDate);
		drawDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		builder.setPositiveButton(R.string.label_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Constants.gameType = "mega";
						
						try {
							// The deprecated Date constructor counts years from 1900 and months
							// from 0, hence the subtraction.
							@SuppressWarnings("deprecation")
							Date drawDate = new Date(drawDatePicker.getYear()-1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
							Constants.drawDate = drawDate;
							
							dialog.dismiss();
							
							playAgainTicket(drawDate);
						} catch(Exception e) {
							DialogFactory.showMessage(OcrActivity.this, R.string.msg_invalid_draw_date);
						}
					}
				});

		builder.setNegativeButton(R.string.label_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		
		// getButton is called after show, because the dialog creates its buttons when it is shown.
		okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
		
		// Starts from the last chosen draw date when one exists, otherwise from today; getYear is
		// likewise counted from 1900.
		Date theDate = new Date();
		if(Constants.drawDate != null) {
			theDate = Constants.drawDate;
		}
		
		drawDatePicker.init(theDate.getYear()+1900, theDate.getMonth(), theDate.getDate(), new DatePicker.OnDateChangedListener() {				
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if(okButton != null) {
					okButton.setEnabled(shouldOkButtonEnabled());
				}
			}
		});
	}
	
	/**
	 * Uses the ticket's own game type, not Constants.gameType. Date.getDay counts Sunday as 0, so
	 * mega accepts Tuesday or Friday and powerball accepts Wednesday or Saturday; any other game
	 * is never enabled.
	 */
	private boolean shouldOkButtonEnabled() {
		boolean enabled = false;
		
		if(drawDatePicker != null) {
			String gameType = ticket.getGame().getGameType();
			@SuppressWarnings("deprecation")
			Date drawDate = new Date(drawDatePicker.getYear()-1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
			int dayOfWeek = drawDate.getDay();
			if("mega".equals(gameType)) {
				if(dayOfWeek == 2 || dayOfWeek == 5) {
					enabled = true;
				}
			} else if ("powerball".equals(gameType)) {
				if(dayOfWeek == 3 || dayOfWeek == 6) {
					enabled = true;
				}
			}
		}
		
		return enabled;
	}

	/**
	 * Copies the numbers through export and import into a new ticket for drawDate. The copy is
	 * inserted only if it is valid and not already stored; unlike save, no image file is written
	 * for it.
	 */
	private void playAgainTicket(Date drawDate) {
		if(ticket != null) {
			Ticket newTicket = new Ticket(ticket.getGame().getGameType(), drawDate);
			
			String numbers = ticket.exportNumbers();
			newTicket.importNumbers(numbers);
			
			if(!newTicket.isValid()) {
				DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
			} else {
				if(dbHelper.ticketExisted(newTicket)) {
					DialogFactory.showMessage(this, R.string.msg_ticket_existed);
				} else {
					dbHelper.insertTicket(newTicket);
					
					ticketChanged = true;
					DialogFactory.showMessage(this, R.string.msg_ticket_played_again);
				}
			}
		}
	}
}
