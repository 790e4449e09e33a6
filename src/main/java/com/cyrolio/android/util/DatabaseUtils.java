/*
 * Wraps one SQLiteDatabase call per method: each gets a database from the helper, runs an insert,
 * update or delete on the row whose id column equals the given id, or on all rows, and closes it,
 * so the next call opens it again through the helper. logTable reads the whole table through a
 * cursor and writes it to the debug log.
 */
package com.cyrolio.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single-row operations on a table whose key column is "id". Each method opens the database and
 * closes it again.
 */
public class DatabaseUtils {

    private static final String TAG = DatabaseUtils.class.getName();

    private DatabaseUtils() {
        throw new RuntimeException();
    }

    public static void insertEntry(SQLiteOpenHelper helper, String table, ContentValues values) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.insert(table, null, values);
        database.close();
    }

    public static int updateEntry(SQLiteOpenHelper helper, String table, int id, ContentValues values) {
        SQLiteDatabase database = helper.getWritableDatabase();
        // The id is bound as a string argument to the "id = ?" clause; the returned count is 0
        // when no row has that id.
        int count = database.update(table, values, "id = ?", new String[] {Integer.toString(id)});
        database.close();
        return count;
    }

    public static void deleteEntry(SQLiteOpenHelper helper, String table, int id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete(table, "id = ?", new String[] {Integer.toString(id)});
        database.close();
    }

    public static void deleteAllEntries(Context context, SQLiteOpenHelper helper, String table) {
        SQLiteDatabase database = helper.getWritableDatabase();
        // A null where clause removes every row of the table.
        int count = database.delete(table, null, null);
        database.close();
        Log.d(TAG, String.format("%d entries deleted from %s (%s)", count, table, context.getPackageName()));
    }

    /**
     * Logs every row of the table, with "column=value" pairs when withColumnNames is true and the
     * bare values otherwise.
     */
    public static void logTable(Context context, SQLiteOpenHelper helper, String table, boolean withColumnNames) {
        SQLiteDatabase database = helper.getReadableDatabase();
        // All null arguments select every column of every row, in no set order.
        Cursor cursor = database.query(table, null, null, null, null, null, null);
        Log.d(TAG, String.format("table %s of %s: %d entries", table, context.getPackageName(), cursor.getCount()));
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (i > 0) {
                    row.append(", ");
                }
                if (withColumnNames) {
                    row.append(cursor.getColumnName(i)).append('=');
                }
                // A SQL NULL comes back as a null String and is appended as the text null.
                row.append(cursor.getString(i));
            }
            Log.d(TAG, row.toString());
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        database.close();
    }
}
