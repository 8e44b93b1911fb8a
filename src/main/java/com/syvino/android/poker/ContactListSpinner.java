/*
 * Spinner that also carries its list row position and the contact's first and last name, which
 * ContactPicker's adapter sets and its selection listener reads.
 */
package com.syvino.android.poker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class ContactListSpinner extends Spinner {

	
	public ContactListSpinner(Context context) {
		super(context);
	}

    public ContactListSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactListSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int adapterPosition;
    public String firstName;
    public String lastName;
    

}
