/*
 * Robolectric tests for ContactPicker against standin.ContactsProvider. putContactsIn fills it
 * with four people: Zed with a home phone; Ann with two phones, a work e-mail and a postal
 * address; Cher with nothing; and Zoe with a work phone. Each test starts the picker with the
 * extras acceptMultiple, getPhone, getEmail and getName. It reads the list rows and each row's
 * spinner of phones or e-mails, then picks entries the way a user would. Finally it checks the
 * contactinfo map the picker returns, which is keyed by list row.
 */
package com.syvino.android.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
    private ContactsProvider mProvider;

    @Before
    public void putContactsIn() {
        // Registered under the authority contacts, so the picker's queries on Contacts URIs reach
        // its in-memory tables; the instance is kept to check the cursors it handed out.
        mProvider = Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
        // person returns people/N, which phone and contactMethod extend to people/N/phones and
        // people/N/contact_methods.
        Uri zed = person("Zed Zulu");
        phone(zed, Contacts.PhonesColumns.TYPE_HOME, null, "555-0102");
        Uri ann = person("Ann Marie Lee");
        phone(ann, Contacts.PhonesColumns.TYPE_MOBILE, null, "555-0199");
        phone(ann, Contacts.PhonesColumns.TYPE_CUSTOM, "Boat", "555-0111");
        contactMethod(ann, Contacts.KIND_EMAIL, Contacts.ContactMethodsColumns.TYPE_WORK, null, "ann@example.com");
        // A postal address is a contact method but not an e-mail, so no spinner lists it.
        contactMethod(ann, Contacts.KIND_POSTAL, Contacts.ContactMethodsColumns.TYPE_HOME, null, "1 Main St");
        // Cher has no phone or e-mail, so her spinner holds only the prompt.
        person("Cher");
        phone(person("Zoe Park"), Contacts.PhonesColumns.TYPE_WORK, null, "555-0150");
    }

    private static Uri person(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return resolver().insert(Contacts.People.CONTENT_URI, values);
    }

    private static void phone(Uri person, int type, String label, String number) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("label", label);
        values.put("number", number);
        resolver().insert(Uri.withAppendedPath(person, "phones"), values);
    }

    private static void contactMethod(Uri person, int kind, int type, String label, String data) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("type", type);
        values.put("label", label);
        values.put("data", data);
        resolver().insert(Uri.withAppendedPath(person, "contact_methods"), values);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContactPicker start(boolean acceptMultiple, boolean getPhone, boolean getEmail, boolean getName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactPicker.class);
        intent.putExtra("acceptMultiple", acceptMultiple);
        intent.putExtra("getPhone", getPhone);
        intent.putExtra("getEmail", getEmail);
        intent.putExtra("getName", getName);
        ContactPicker picker = Robolectric.buildActivity(ContactPicker.class, intent).setup().get();
        // Drains the main looper so that work the picker queued during setup has run before rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static ContactListSpinner spinner(ContactPicker picker, int row) {
        ListView list = (ListView) picker.findViewById(R.id.list);
        // getChildAt counts laid-out children, so row is a child index; it matches the list
        // position while the first row is on screen, as it is for these four contacts.
        return (ContactListSpinner) list.getChildAt(row).findViewById(R.id.contactspinner);
    }

    private static List<String> rows(ContactPicker picker) {
        ListView list = (ListView) picker.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_entry)).getText().toString());
        }
        return rows;
    }

    private static List<String> entries(ContactPicker picker, int row) {
        ContactListSpinner spinner = spinner(picker, row);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add((String) spinner.getItemAtPosition(i));
        }
        return entries;
    }

    /** Picks an entry as a user would: the listener gets the selected view once the looper runs. */
    private static void pick(ContactPicker picker, int row, int entry) {
        // The selection listener runs only once the looper does, hence the idleFor after
        // setSelection.
        spinner(picker, row).setSelection(entry, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @SuppressWarnings("unchecked")
    private static HashMap<Integer, HashMap<String, String>> contactinfo(ContactPicker picker) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The map travels as a Serializable extra, so the cast to its generic type is unchecked.
        return (HashMap<Integer, HashMap<String, String>>) shadowOf(picker).getResultIntent().getSerializableExtra("contactinfo");
    }

    private static HashMap<String, String> info(String firstName, String lastName, String phoneNum, String emailAddr) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("firstName", firstName);
        info.put("lastName", lastName);
        info.put("phoneNum", phoneNum);
        info.put("emailAddr", emailAddr);
        return info;
    }

    @Test
    public void listsContactsByNameWithTheirPhonesAndEmailsAsAsked() {
        String prompt = RuntimeEnvironment.getApplication().getString(R.string.ui_contact_unselected_str);

        ContactPicker phones = start(false, true, false, true);
        // Rows come sorted by name, not in insertion order: Zed went in first but is third.
        assertEquals(Arrays.asList("Ann Marie Lee", "Cher", "Zed Zulu", "Zoe Park"), rows(phones));
        // Position 0 is always the prompt; a custom type shows its own label, Boat, where the
        // others show the type name such as Mobile.
        assertEquals(Arrays.asList(prompt, "Boat: 555-0111", "Mobile: 555-0199"), entries(phones, 0));
        assertEquals(Arrays.asList(prompt), entries(phones, 1));
        assertEquals(Arrays.asList(prompt, "Home: 555-0102"), entries(phones, 2));

        ContactPicker emails = start(false, false, true, true);
        assertEquals(Arrays.asList(prompt, "Work: ann@example.com"), entries(emails, 0));
        assertEquals(Arrays.asList(prompt), entries(emails, 2));

        // each row's phones and e-mails are read once and let go, and phones only when asked
        assertEquals(8, mProvider.mPersonCursors.size());
        // The 8 is four rows times one kind in each of the two pickers: phones only in the first,
        // e-mails only in the second.
        for (Cursor cursor : mProvider.mPersonCursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aSinglePickEndsItWithTheContactInfoNamedOnlyWhenAsked() {
        ContactPicker named = start(false, true, true, true);
        // With phones and e-mails both asked for, Ann's entries are the prompt, two phones and the
        // e-mail, so index 3 picks the e-mail.
        pick(named, 0, 3);
        ContactPicker unnamed = start(false, true, false, false);
        // Row 2 is Zed and entry 1 is his home phone; with acceptMultiple false, this one pick
        // finishes the picker.
        pick(unnamed, 2, 1);

        HashMap<Integer, HashMap<String, String>> expected = new HashMap<Integer, HashMap<String, String>>();
        // The name splits at its last space, so a middle name stays with the first; parts that
        // were not picked or not asked for are empty strings, not absent.
        expected.put(0, info("Ann Marie", "Lee", "", "ann@example.com"));
        assertEquals(expected, contactinfo(named));
        expected.clear();
        expected.put(2, info("", "", "555-0102", ""));
        assertEquals(expected, contactinfo(unnamed));
    }

    @Test
    public void multiplePicksEndWithDoneAndThePromptDropsAPick() {
        ContactPicker picker = start(true, true, false, true);
        // In this phones-only picker, Ann's entry 2 is Mobile: 555-0199.
        pick(picker, 0, 2);
        pick(picker, 2, 1);
        pick(picker, 3, 1);
        // With acceptMultiple set, picks only add up and the picker stays open.
        assertFalse(picker.isFinishing());

        // Picking the prompt again drops row 3 from the result, leaving rows 0 and 2.
        pick(picker, 3, 0);
        // The close button ends a multiple pick and returns what is still selected.
        picker.findViewById(R.id.closebutton).performClick();

        HashMap<Integer, HashMap<String, String>> expected = new HashMap<Integer, HashMap<String, String>>();
        expected.put(0, info("Ann Marie", "Lee", "555-0199", ""));
        expected.put(2, info("Zed", "Zulu", "555-0102", ""));
        assertEquals(expected, contactinfo(picker));
    }
}
