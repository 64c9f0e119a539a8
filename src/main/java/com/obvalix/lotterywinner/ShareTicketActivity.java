/*
 * Lets the user email a ticket to chosen group members. Members loaded from the database fill a
 * list with checkboxes, and each checkbox writes its state onto its GroupMember object. sendEmail
 * collects the checked members' addresses and builds a subject and a body. The body holds a link
 * carrying the game type, draw date, numbers and an MD5 key. It attaches the ticket's PNG when one
 * exists and hands the intent to a chooser. The ticket comes from the launching intent's
 * KEY_TICKET extra.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinner.util.SystemHelper;
import com.obvalix.lotterywinnerus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareTicketActivity extends Activity{
	
	private DBOpenHelper dbHelper;	
	private ArrayAdapter<GroupMember> membersAdapter;
	private ListView membersPanel;
	private Ticket ticket;
	/**
	 * Reused buffer, cleared at the start of each sendEmail call.
	 */
	List<String> emailAddresses = new ArrayList<String>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shareticket); 
		this.ticket = (Ticket) this.getIntent().getSerializableExtra(Constants.KEY_TICKET);
		dbHelper = new DBOpenHelper(this);
		
		Button sendButton = (Button)this.findViewById(R.id.sendEmail);
		sendButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				sendEmail();		
			}			
		});
		
		Button backButton = (Button)this.findViewById(R.id.shareTicketBack);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}	
		});		
		
		membersPanel = (ListView)this.findViewById(R.id.listViewMembers);

		this.membersAdapter=new ArrayAdapter<GroupMember>(this, R.layout.memberrow){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) ShareTicketActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.memberrow, null);
			    } else {
			    	v = convertView;
			            }
				
				final GroupMember member = getItem(position);
				if (member != null) {
					TextView tvName = (TextView) v.findViewById(R.id.memberName);
					TextView tvEmail = (TextView) v.findViewById(R.id.memberEmail);
					CheckBox checkboxMemberSelected = (CheckBox) v.findViewById(R.id.checkboxMemberSelected);
					Button editButton = (Button) v.findViewById(R.id.editMember);
					
					tvName.setText(member.getName());
					tvEmail.setText(member.getEmail());		
					
					// The new listener is attached before setChecked; in the reverse order, a
					// recycled row's old listener would write this member's state into the
					// previously shown member.
					checkboxMemberSelected.setOnCheckedChangeListener(new OnCheckedChangeListener() {						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							member.setSelected(isChecked);							
						}						
					});
					checkboxMemberSelected.setChecked(member.isSelected());
					
					// Members cannot be edited from this screen, so the row's edit button is
					// hidden.
					editButton.setVisibility(View.INVISIBLE);					
				}
				return v;
			}
		};
		
		membersPanel.setAdapter(this.membersAdapter);

		refresh();
	}
	
	protected void sendEmail(){								
		this.emailAddresses.clear();
		if(membersAdapter.getCount()>0){
			for(int i=0;i<membersAdapter.getCount();i++){
				final GroupMember member = membersAdapter.getItem(i);					
				// Only members whose selected flag is true contribute; duplicate addresses are
				// kept as they are.
				if(member.isSelected()){
					this.emailAddresses.add(member.getEmail());
				}
			}					
		}
		// With nobody selected, a message is shown and no intent is built.
		if(this.emailAddresses.size()==0){
			DialogFactory.showMessage(this, R.string.msg_choose_member);
		}else{									
			// Copies the list into an array, the form the recipient extra is given in.
			String[] addresses = new String[this.emailAddresses.size()];
			for(int i=0;i<this.emailAddresses.size();i++){
				addresses[i] = this.emailAddresses.get(i);
			}	
			
			
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			
			String subject=ticket.getGame().getGameType().toUpperCase() +  " ticket on " + Constants.DATE_FORMAT.format(ticket.getDrawDate());

			String urls = "http://www.lottery-app.example/check_winning.php";
			// The key is SystemHelper.md5 of the exported numbers followed by a fixed suffix, so
			// the link carries both the numbers and a digest of them.
			urls = urls + "?gameType=" + ticket.getGame().getGameType() + "&drawDate=" + Constants.DRAW_DATE_FORMAT.format(ticket.getDrawDate()) + "&numbers=" + ticket.exportNumbers() + "&key=" + SystemHelper.md5(ticket.exportNumbers() + "SALT_PLACEHOLDER");
			urls+="\r\n\r\nIf you are using a mobile device, such as a smart phone, to view this message, you can click the link below to install Lottery Winner on your device.";
			urls+="\r\n\r\nAndroid Users:  https://play.google.com/store/apps/details?id=com.obvalix.lotterywinner\r\n\r\niPhone Users:  http://itunes.apple.com/us/app/lottery-winner/idAPP_ID_PLACEHOLDER?ls=1&mt=8";	
			urls+="\r\n\r\nPlease visit our home site for details:\r\n\r\nhttp://www.lottery-app.example\r\n\r\n";	
			
			// The body is the greeting, then the link text, then "Thanks!"; the no-image note,
			// when needed, is appended after that.
			String emailtext = "Hi group member(s),\r\n\r\nPlease check the latest lottery ticket of our group.\r\n\r\nAn image of this ticket should have been attached (unless the ticket was created in 'Play Again' mode).\r\n\r\nYou also can click the following link to check the winning:\r\n\r\n"+ urls +"Thanks!";
			
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			File sdCard = Environment.getExternalStorageDirectory(); 
			File dir = new File (sdCard.getAbsolutePath() + "/lotterywinnerus"); 
			File imagefile = new File(dir, ticket.getTicketNo()+".png");
			
			// a ticket not yet stored gets its image saved before sharing
			if(!imagefile.exists() && !this.dbHelper.ticketExisted(ticket)){
				SystemHelper.saveTicketImage(this, ticket);
			}					
			
			// Existence is checked again because saveTicketImage may just have created the file.
			if(imagefile.exists()){
				emailIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(imagefile));			
			}else{
				emailtext = emailtext + "\r\n\r\nNo image of this ticket is attached, either the image was deleted by the owner or this ticket was created in 'Play Again' mode.\r\n\r\n";									
			}					
			
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailtext);
							
			// The chooser lets the user pick which app sends the message.
			startActivity(Intent.createChooser(emailIntent, this.getString(R.string.label_send_email)));
		}		
	}					
	
	protected void back() {
		this.finish();
	}
	
	private void refresh() {
		// The list is cleared before the members are reloaded; each checkbox then shows the
		// selected flag of the member object returned by findMembers.
		membersAdapter.clear();
		List<GroupMember> members = this.dbHelper.findMembers();
		for(GroupMember member:members){
			membersAdapter.add(member);
		}
	}
}
