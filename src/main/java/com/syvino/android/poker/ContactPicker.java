/*
 * Lists every contact from the legacy Contacts provider and gives each row a spinner of that
 * contact's phone numbers and email addresses, as the "getPhone" and "getEmail" extras allow.
 * Picking a spinner entry stores the name and destination in mContactSelections, keyed by the
 * row's list position. The Done button returns that map to the caller under "contactinfo", and so
 * does a single pick when "acceptMultiple" is false. Each row's spinner data comes from fresh
 * provider queries every time its view is built.
 */
package com.syvino.android.poker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactPicker extends Activity implements AdapterView.OnItemSelectedListener {

	private boolean acceptMultiple;
	private boolean getPhone;
	private boolean getEmail;
	private boolean getName;
	   
	private Button mDoneButton;
	
    /**
     * The selections map goes into the result intent as a Serializable extra; if nothing was
     * chosen, an empty map is returned.
     */
    public void exitPicker()
    {
    	Intent resultIntent = new Intent();
    	resultIntent.putExtra("contactinfo", mContactSelections);
    	setResult(Activity.RESULT_OK, resultIntent);
    	finish();
    }
	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            acceptMultiple = extras.getBoolean("acceptMultiple");
            getPhone = extras.getBoolean("getPhone");
            getEmail = extras.getBoolean("getEmail");
            getName = extras.getBoolean("getName");
        }
		
        
        
        setContentView(R.layout.contactlist);
        setTitle(R.string.contact_picker_title);
	
        // Created before any spinner exists, since onItemSelected reads and writes it.
        mContactSelections = new HashMap<>();
        
        mDoneButton = (Button) findViewById(R.id.closebutton);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	exitPicker();
            }
        });
        
        
		
		// Binds only the contact's name column to the row's text view; the spinner in the same row
		// is filled by hand in getView.
		String[] columns = new String[] {Contacts.People.NAME};
		int[] names = new int[] {R.id.row_entry};
		// Queries all people in the provider's default order; startManagingCursor lets the
		// activity handle the cursor across its lifecycle.
		Cursor myCursor= getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null, Contacts.People.DEFAULT_SORT_ORDER); 
		startManagingCursor(myCursor);
		
		mAdapter = new SimpleCursorAdapter(this, R.layout.contactrow, myCursor, columns, names){
			// super.getView moves the cursor to this position, so the _id and name read next
			// belong to the row being built.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View theView = super.getView(position,convertView,parent);
				theView.setClickable(false);
				Cursor thisCursor = this.getCursor();
	            long _id = thisCursor.getLong(thisCursor.getColumnIndex("_id"));
	            String name = thisCursor.getString(thisCursor.getColumnIndex("name"));
	            if (name==null) { name = ""; }
	            
	            // The phones and contact_methods URIs are sub-paths of this person's URI, so each
	            // query returns only this contact's entries.
	            Uri contactURIBase = Contacts.People.CONTENT_URI;
	            Uri contactURI = ContentUris.withAppendedId(contactURIBase, _id);
	            Uri phonesURI = Uri.withAppendedPath(contactURI, "phones");
	            Uri emailURI = Uri.withAppendedPath(contactURI, "contact_methods");

	            // build the list of contact info available
	            
	            ArrayList<String> list = new ArrayList<>();
	            // add a prompt
	            list.add(theView.getContext().getString(R.string.ui_contact_unselected_str));
	            
	            // Each entry reads "Type: value"; a custom type uses its stored label and unknown
	            // types fall back to "Other". Entries with an empty number are skipped, and index
	            // 0 stays the prompt.
	            if (getPhone) {
		            Cursor phonesCursor = getContentResolver().query(phonesURI, null, null, null, "number ASC");
		            phonesCursor.moveToFirst();
		            while (!phonesCursor.isAfterLast()) {
		            	// Process phone records
		            	String type = "";
		            	switch (phonesCursor.getInt(phonesCursor.getColumnIndex("type"))) {
		            		case Contacts.PhonesColumns.TYPE_CUSTOM :
		            			type = phonesCursor.getString(phonesCursor.getColumnIndex("label"));
		            			break;
		            		case Contacts.PhonesColumns.TYPE_HOME :
		            			type = "Home";
		            			break;
		                    case Contacts.PhonesColumns.TYPE_MOBILE :
		                    	type = "Mobile";
		                    	break;
		                    case Contacts.PhonesColumns.TYPE_WORK :
		                    	type = "Work";
		                    	break;
		                    case Contacts.PhonesColumns.TYPE_OTHER :
		                    default :
		                    	type = "Other";
		            	}
		            	String number = phonesCursor.getString(phonesCursor.getColumnIndex("number"));
		            	if (number != null && number.length() > 0) {
		            		list.add(type + ": " + number);
		            	}
		                            	
		            	// next
		            	phonesCursor.moveToNext();
		            }
		            phonesCursor.close();
	            }
	        
	            if (getEmail) {
		            Cursor emailCursor = getContentResolver().query(emailURI, null, null, null, "name ASC");
		            emailCursor.moveToFirst();
		            // contact_methods holds more than email, so only rows whose kind is KIND_EMAIL
		            // are added.
		            while (!emailCursor.isAfterLast()) {
		            	// Process email records
		            	if (Contacts.KIND_EMAIL == emailCursor.getInt(emailCursor.getColumnIndex("kind"))) {
		                	String type = "";
		                	switch (emailCursor.getInt(emailCursor.getColumnIndex("type"))) {
		                		case Contacts.ContactMethodsColumns.TYPE_CUSTOM :
		                			type = emailCursor.getString(emailCursor.getColumnIndex("label"));
		                			break;
		                		case Contacts.ContactMethodsColumns.TYPE_HOME :
		                			type = "Home";
		                			break;
		                		case Contacts.ContactMethodsColumns.TYPE_WORK :
		                			type = "Work";
		                			break;
		                	    case Contacts.ContactMethodsColumns.TYPE_OTHER :
		                	    default :
		                	    	type = "Other";
		                	}
		                	String email = emailCursor.getString(emailCursor.getColumnIndex("data"));
		                	if (email != null && email.length() > 0) {
		                		list.add(type + ": " + email);
		                	}
		            	}
		            	
		                emailCursor.moveToNext();
		            }
		            emailCursor.close();
	            }
	            
	            // bind the list to a spinner
	            
                ContactListSpinner spinner = (ContactListSpinner) theView.findViewById(R.id.contactspinner);
	            // The listener cast requires the adapter's context to be this ContactPicker, which
	            // implements OnItemSelectedListener.
	            ArrayAdapter<String> adapter = new ArrayAdapter<>(parent.getContext(), android.R.layout.simple_spinner_item, list);
	            spinner.setAdapter(adapter);
	            // set the listener
	            spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) parent.getContext());
	            // set the ID
	            spinner.adapterPosition = position;
	            
	            // Splits at the last space: "Mary Ann Lee" gives first name "Mary Ann" and last
	            // name "Lee", while "Cher" gives "Cher" and an empty last name.
	            int spacePos = name.lastIndexOf(" ");
	            if (spacePos == -1) {
	            	spinner.firstName = name;
	            	spinner.lastName = "";
	            } else {
	            	spinner.firstName = name.substring(0,spacePos);
	            	spinner.lastName = name.substring(spacePos+1);
	            }
	            
                return theView;
            }
 		};
 		
 		
        ListView myList= (ListView) findViewById(R.id.list);
        myList.setAdapter(mAdapter);
	

	}
	

	private ListAdapter mAdapter;
	private HashMap<Integer, HashMap<String,String> > mContactSelections;

	/**
	 * Any earlier choice for this row is dropped first, so picking the prompt at position 0 clears
	 * the row and picking another entry replaces the old one.
	 */
	public void onItemSelected(AdapterView<?> parent, final View v, int position, long id) {
		int key = ((ContactListSpinner) parent).adapterPosition;
		if (mContactSelections.containsKey(key)) {
			mContactSelections.remove(key);
		}
		if (position != 0) {
			// The destination is the text after ": ", so in "Mobile: 555 1234" the colon is at 6
			// and the result is "555 1234".
			String stringSelected = ((TextView) v).getText().toString();
			int colonLoc = stringSelected.indexOf(":");
			String theDestination = stringSelected.substring(colonLoc+2);
			
			HashMap <String,String> contactInfo = new HashMap<>();
			// Name fields are always present but are left empty unless the "getName" extra was
			// set.
			if (getName) {
				contactInfo.put("firstName", ((ContactListSpinner) parent).firstName);
				contactInfo.put("lastName", ((ContactListSpinner) parent).lastName);
			} else {
				contactInfo.put("firstName", "");
				contactInfo.put("lastName", "");
			}
			// A destination containing "@" is stored as an email address and anything else as a
			// phone number, with the other field set to "".
			if (theDestination.indexOf("@") == -1) {
				contactInfo.put("phoneNum", theDestination);
				contactInfo.put("emailAddr", "");
			} else {
				contactInfo.put("phoneNum", "");
				contactInfo.put("emailAddr", theDestination);				
			}
			
			mContactSelections.put(key, contactInfo);
			
			// In single-selection mode the first real choice ends the picker at once.
			if (!acceptMultiple) {
				exitPicker();
			}
		}
		
		return;
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
   



}
