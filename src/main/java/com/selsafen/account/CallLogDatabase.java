/*
 * Keeps a local SQLite database of call history and opcodes. The constructor only builds the open
 * helper. open must be called before deleteRows, insertRow or runQuery, because database stays
 * null until then. Opening may create or rebuild the three tables through the nested helper.
 */
package com.selsafen.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLogDatabase {

    public final DatabaseOpenHelper callLogHelper;
    private final Context context;
    public SQLiteDatabase database;

    public CallLogDatabase(Context context) {
        this.context = context;
        callLogHelper = new DatabaseOpenHelper(context);
    }

    public final int deleteRows(String table) {
        // A null where clause removes every row; the return value is the number of rows removed.
        return database.delete(table, null, null);
    }

    public final void insertRow(String table, ContentValues values) {
        // The row id that insert returns, -1 on failure, is not passed on to the caller.
        database.insert(table, null, values);
    }

    public final Cursor runQuery(String sql) {
        return database.rawQuery(sql, null);
    }

    public final CallLogDatabase open() {
        // Opens the file, creating it with onCreate on first use, or calling onUpgrade or
        // onDowngrade when its stored version differs from 3.
        database = callLogHelper.getWritableDatabase();
        return this;
    }

    private final class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context) {
            super(context, "zeo_m.db", null,
                    3);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("create table master_contacts_log (_id integer primary key autoincrement,contact_id text, lastCalledTime long, noOfTimes integer, contactName text,spokeTime text, flag integer);");
            db.execSQL("create table child_contacts_log (_id integer primary key autoincrement,contact_id text, time long, totalTime text, typeOfCall integer, loggedHost text);");
            db.execSQL("create table opcode(_id integer primary key autoincrement, opcode text,userName text, serverSent text, time long)");
        }

        @Override
        public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS master_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS child_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS opcode");
            onCreate(db);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all three tables and recreates them empty, so stored logs
            // do not survive a schema change.
            db.execSQL("DROP TABLE IF EXISTS master_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS child_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS opcode");
            onCreate(db);
        }
    }

}
