/*
 * Lets the user enter a group member's name, phone and email and stores the member through
 * DBOpenHelper, either as a new row or as an update. onCreate reads the mode and an optional
 * member from the launching intent and prefills the fields. The save button runs validate, copies
 * the trimmed field text into the member, writes it and finishes with RESULT_OK. When not in new
 * mode, the updated member goes back to the caller. The back button finishes with RESULT_CANCELED
 * and writes nothing.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinnerus.R;

import java.util.regex.Pattern;

public class AddMemberActivity extends Activity {
    private EditText editName;
    private EditText editPhone;
    private EditText editEmail;
    /**
     * Mode comes from the launching intent; only a value equal to MODE_NEW leads to insertMember,
     * and any other value, including null, leads to updateMember.
     */
    private String mode;
    private DBOpenHelper dbHelper;
    
    private GroupMember member = null;
    
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
            
    );

    
    @Override    
    protected void onCreate(Bundle savedInstanceState) {    
            super.onCreate(savedInstanceState);
            setContentView(R.layout.addmember);
            
            dbHelper = new DBOpenHelper(this);
            editName = (EditText) findViewById(R.id.editTextMemberName);
            editPhone = (EditText) findViewById(R.id.editTextCellPhone);
            editEmail = (EditText) findViewById(R.id.editTextEmail);
            
            Intent intent = getIntent();
            
            mode = intent.getStringExtra(Constants.KEY_MODE);
            
            if (Constants.MODE_NEW.equals(mode)) {
            	member = new GroupMember();
            }
            
            // A member passed in the intent replaces the empty one made for new mode, so its
            // fields are prefilled.
            if (intent.getSerializableExtra(Constants.KEY_MEMBER) != null) {
            	member = (GroupMember)intent.getSerializableExtra(Constants.KEY_MEMBER);
            	editName.setText(member.getName());
            	editPhone.setText(member.getPhoneNumber());
            	editEmail.setText(member.getEmail());
            }
            
            Button saveButton = (Button) findViewById(R.id.saveMember);
            saveButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
                     saveMember();
            	}
            });
            
            Button backButton = (Button) findViewById(R.id.saveMemberBack);
            backButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
                     back();
            	}
            });
    }
    
    private void saveMember() {
    	if (!validate()) {
    		return;
    	}
    	
    	member.setName(editName.getText().toString().trim());
    	member.setEmail(editEmail.getText().toString().trim());
    	member.setPhoneNumber(editPhone.getText().toString().trim());
    	
    	// An edited member is returned in the result intent under KEY_MEMBER; a new one returns
    	// only RESULT_OK.
    	if (Constants.MODE_NEW.equals(mode)) {
    		dbHelper.insertMember(member);
    		setResult(RESULT_OK);
    	} else {
    		dbHelper.updateMember(member);
    		Intent intent = new Intent();
            intent.putExtra(Constants.KEY_MEMBER, member);    			
    		setResult(RESULT_OK, intent);
    	}
    	
    	finish();
    }
    
    private void back() {
    	setResult(RESULT_CANCELED);

    	finish();
    }
    
    /**
     * Checks the name first, then the email, and shows a message only for the first failure; the
     * phone field is never checked, so an empty phone is accepted.
     */
    private boolean validate() {
    	boolean invalid = true;
    	
    	String m = editName.getText().toString().trim();
    	if (m.length() == 0) {
    		DialogFactory.showMessage(this, R.string.msg_missing_name);
    	} else {
    		m = editEmail.getText().toString().trim();
    		if (m.length() == 0) {
    			DialogFactory.showMessage(this, R.string.msg_missing_email);
    		} else if (!isValidEmail(m)) {
    			DialogFactory.showMessage(this, R.string.msg_invalid_email);
    		} else {
    			invalid = false;
    		}
    	}
    	
    	return !invalid;
    }
    
    private boolean isValidEmail(CharSequence target) {
    	return EMAIL_ADDRESS_PATTERN.matcher(target).matches();
    }
}
