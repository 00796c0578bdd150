/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which a phone
 * supplies and Robolectric does not. It keeps contacts and their numbers in memory and answers
 * the queries that the app makes: the contacts list and its filter, PhoneLookup by number, and the
 * Phone rows of one contact. No contact has a photo.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactsStub extends ContentProvider {

    private static final int CONTACTS = 1, CONTACTS_FILTER = 2, PHONE_LOOKUP = 3, PHONES = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private final List<String> names = new ArrayList<String>();
    private final List<String[]> numbers = new ArrayList<String[]>();

    /** Registers the provider with Robolectric, as a phone has it. */
    public static ContactsStub register() {
        return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its numbers and returns its id. */
    public long add(String name, String... phoneNumbers) {
        names.add(name);
        numbers.add(phoneNumbers);
        return names.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            long id = i + 1;
            if (match == CONTACTS || match == CONTACTS_FILTER
                    && name.toLowerCase().contains(uri.getLastPathSegment().toLowerCase())) {
                rows.add(row(id, name, null));
            }
            for (String number : numbers.get(i)) {
                // Lookup matches only identical digits and plus signs, whereas the real
                // PhoneLookup compares numbers loosely.
                if (match == PHONE_LOOKUP && digits(number).equals(digits(uri.getLastPathSegment()))
                        || match == PHONES && String.valueOf(id).equals(selectionArgs[0])) {
                    rows.add(row(id, name, number));
                }
            }
        }
        if (match == CONTACTS || match == CONTACTS_FILTER) {
            rows.sort((a, b) -> ((String) a.get(Contacts.SORT_KEY_PRIMARY)).compareToIgnoreCase((String) b.get(Contacts.SORT_KEY_PRIMARY)));
        }
        String[] columns = projection != null ? projection : rows.isEmpty() ? new String[]{Contacts._ID} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                values[c] = row.get(columns[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Map<String, Object> row(long id, String name, String number) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put(Contacts._ID, id);
        row.put(Phone.CONTACT_ID, id);
        row.put(Contacts.LOOKUP_KEY, "lookup" + id);
        row.put(Contacts.DISPLAY_NAME_PRIMARY, name);
        row.put(PhoneLookup.DISPLAY_NAME, name);
        row.put(Contacts.SORT_KEY_PRIMARY, name);
        row.put(Contacts.PHOTO_THUMBNAIL_URI, null);
        row.put(PhoneLookup.PHOTO_URI, null);
        row.put(Phone.NUMBER, number);
        return row;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9+]", "");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, whereas the real provider reports MIME types.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes always throw here, whereas the real provider accepts them.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
