/*
 * Reads the contact id of the newest call log entry on top of the database base class;
 * autoincrement ids grow, so the highest _id is the last row inserted.
 */
package com.selsafen.account;

import android.content.Context;
import android.database.Cursor;

public final class CallLogHelper extends CallLogDatabase {
    final String tag = "CallLogHelper";
    public String lastQuery;
    Context context = null;

    public CallLogHelper(Context context) {
        super(context);
        this.context = context;
    }

    public final String readLastContactId() {
        String contactId = "";
        lastQuery = "select * from master_contacts_log ORDER BY _id DESC LIMIT 1";
        open();
        Cursor cursor = runQuery(lastQuery);
        // An empty table leaves moveToFirst false, so the method returns an empty string. Any
        // exception while reading the column is printed and gives the same result.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                contactId = cursor.getString(cursor
                        .getColumnIndex("contact_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();
        return contactId;
    }

}
