/*
 * Stand-in for the phone's contacts provider (android.provider.Contacts, authority
 * "contacts"), which Robolectric lacks. A run registers it with
 * Robolectric.setupContentProvider; it is not in the app's manifest. It keeps people,
 * phones and contact_methods in an in-memory SQLite database and answers queries and
 * inserts on people, people/N/phones and people/N/contact_methods, and keeps the
 * cursors that it hands out for a person's rows so that a run can see them closed.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;
    public final List<Cursor> mPersonCursors = new ArrayList<Cursor>();

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT)");
        mDatabase.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, person INTEGER, type INTEGER, label TEXT, number TEXT)");
        mDatabase.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, person INTEGER, kind INTEGER, type INTEGER, label TEXT, data TEXT)");
        // as in the real provider, a person's rows carry the person's name
        mDatabase.execSQL("CREATE VIEW phones_named AS SELECT phones.*, people.name AS name FROM phones JOIN people ON people._id = phones.person");
        mDatabase.execSQL("CREATE VIEW contact_methods_named AS SELECT contact_methods.*, people.name AS name FROM contact_methods JOIN people ON people._id = contact_methods.person");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1) {
            return mDatabase.query(table(uri), projection, null, null, null, null, sortOrder);
        }
        Cursor cursor = mDatabase.query(table(uri) + "_named", projection, "person = ?", new String[] {path.get(1)}, null, null, sortOrder);
        mPersonCursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        ContentValues row = new ContentValues(values);
        if (path.size() > 1) {
            row.put("person", Long.parseLong(path.get(1)));
        }
        return ContentUris.withAppendedId(uri, mDatabase.insert(table(uri), null, row));
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String table = path.get(path.size() - 1);
        if ((path.size() == 1 && table.equals("people"))
                || (path.size() == 3 && path.get(0).equals("people") && (table.equals("phones") || table.equals("contact_methods")))) {
            return table;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
