/*
 * Keeps contacts in memory, answers queries with one row per contact holding its id and one chosen
 * value, and on insert appends a contact and notifies observers of the contacts URI. Delete,
 * update and getType do nothing.
 */
package app.talrerix.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's part: a contacts database, which Robolectric lacks, answering the queries Android's
 * contacts provider answers for PhoneContactsPlugin and telling observers about new contacts.
 */
public class TestContactsProvider extends ContentProvider {
    /**
     * Each entry is {id, name, phone, email}.
     */
    private final List<String[]> contacts = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Phone URIs pick index 2, email URIs index 3, and any other URI the name at index 1.
        int value = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? 2
            : uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? 3 : 1;
        // Each row has two values, so the projection must name exactly two columns or addRow
        // throws; selection, arguments and order are ignored.
        for (String[] contact : contacts) cursor.addRow(new Object[] {contact[0], contact[value]});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids are 1-based positions: the third insert gets id 3, and the returned URI ends in that
        // same number.
        contacts.add(new String[] {String.valueOf(contacts.size() + 1), values.getAsString("name"),
            values.getAsString("phone"), values.getAsString("email")});
        // The change is always reported on the contacts URI, whatever URI was inserted into.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return Uri.withAppendedPath(uri, String.valueOf(contacts.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
