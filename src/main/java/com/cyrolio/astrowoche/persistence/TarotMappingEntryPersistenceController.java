/*
 * Stores tarot mapping entries (a date, a sign kept as its position, and a tarot position) in
 * their own SQLite table and reads them back as TarotMappingEntry objects. Writes go through
 * getContentValues and reads go through getTarotMappingEntryFromCursor. Both format or parse dates
 * with the db_date_format string resource, so stored values and query parameters share one format.
 * Each method that opens the database itself closes it again before returning, so the methods need
 * no particular calling order. Several methods hand their work to DatabaseUtils, passing this
 * helper and the table name.
 */
package com.cyrolio.astrowoche.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyrolio.android.util.DatabaseUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.TarotMappingEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TarotMappingEntryPersistenceController extends SQLiteOpenHelper {

    private static final String TAG = TarotMappingEntryPersistenceController.class.getName();

    // database version
    private static final int DB_VERSION = 1;

    // database name
    private static final String DB_FILE_NAME = "tarot_mappings.db";

    // persistence table name
    private static final String DB_NAME = "tarot_mappings";

    /**
     * Used to read the date format resource and to turn stored sign positions back into Sign
     * objects.
     */
    private Context context;

    public TarotMappingEntryPersistenceController(Context context) {
        // With a null cursor factory the default cursors are used; the file is opened or created
        // only on the first getReadableDatabase or getWritableDatabase call, which then runs
        // onCreate or onUpgrade if needed.
        super(context, DB_FILE_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indexes read back in getTarotMappingEntryFromCursor.
        // Because id is INTEGER PRIMARY KEY, it aliases the rowid, so the database assigns it on
        // insert and insert returns it.
        String sql = String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY, date DATETIME, sign INTEGER, tarot_position INTEGER)", DB_NAME);
        db.execSQL(sql);
        Log.d(TAG, "tarot-mapping db created");
    }



    /**
     * Runs only once DB_VERSION is raised above the version stored in the file; every stored
     * mapping is discarded rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop table and recreate again
        String sql = String.format("DROP TABLE IF EXISTS %s", DB_NAME);
        db.execSQL(sql);
        this.onCreate(db);
    }

    /**
     * Inserts the entry, then deletes every other row with the same sign position on the same open
     * database, so that sign keeps only the new row; other signs are untouched. Example: with rows
     * 3 and 7 stored for sign position 5, a new entry for that sign inserted as id 9 causes rows 3
     * and 7 to be removed.
     */
    public void insertTarotMappingEntryAndDeleteOld(TarotMappingEntry tarotMappingEntry) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = getContentValues(tarotMappingEntry);
        long id = database.insert(DB_NAME, null, values);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("tarot-mapping-entry inserted: %d (%s)", id, df.format(tarotMappingEntry.getDate())));

        Log.d(TAG, "delete old");
        String sql = String.format("DELETE FROM %s WHERE id != ? AND sign = ?", DB_NAME);
        database.execSQL(sql, new Object[]{id, tarotMappingEntry.getSign().getPosition()});
        database.close();
    }

    public void insertTarotMappingEntry(TarotMappingEntry tarotMappingEntry) {
        ContentValues values = getContentValues(tarotMappingEntry);
        DatabaseUtils.insertEntry(this, DB_NAME, values);
    }

    /**
     * Inserts the entry only when no row has exactly the formatted date and the sign position
     * passed as arguments. The check uses those arguments, while the row written takes its date
     * and sign from the entry itself, so the two differ whenever the caller passes values that
     * disagree with the entry.
     */
    public void insertTarotMappingEntryWhenNotAvailable(TarotMappingEntry tarotMappingEntry, Date date, Sign sign) {
        SQLiteDatabase database = this.getWritableDatabase();
        String selectQuery = String.format("SELECT * FROM %s WHERE date = ? AND sign = ? LIMIT 0, 1", DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Cursor cursor = database.rawQuery(selectQuery, new String[]{df.format(date), Integer.toString(sign.getPosition())});
        // moveToFirst is false only on an empty result, which is the case that triggers the
        // insert.
        if (!cursor.moveToFirst()) {
            ContentValues values = getContentValues(tarotMappingEntry);
            long id = database.insert(DB_NAME, null, values);
            Log.d(TAG, String.format("sign-info inserted: %d (%s)", id, df.format(tarotMappingEntry.getDate())));
        }
        cursor.close();
        database.close();
    }

    /**
     * Matches the row by the entry's id and returns the count that DatabaseUtils.updateEntry
     * reports.
     */
    public int updateTarotMappingEntry(TarotMappingEntry tarotMappingEntry) {
        ContentValues values = getContentValues(tarotMappingEntry);
        return DatabaseUtils.updateEntry(this, DB_NAME, tarotMappingEntry.getId(), values);
    }

    public void deleteTarotMappingEntry(int id) {
        DatabaseUtils.deleteEntry(this, DB_NAME, id);
    }

    /**
     * Rows come back in the order SQLite returns them; an empty table yields an empty list, never
     * null.
     */
    public List<TarotMappingEntry> getAllTarotMappingEntries() {
        List<TarotMappingEntry> tarotMappingEntryList = new ArrayList<TarotMappingEntry>();
        String selectQuery = String.format("SELECT * FROM %s", DB_NAME);
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                TarotMappingEntry tarotMappingEntry = getTarotMappingEntryFromCursor(cursor);
                tarotMappingEntryList.add(tarotMappingEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return tarotMappingEntryList;
    }

    /**
     * Returns null when no row has this id.
     */
    public TarotMappingEntry getTarotMappingEntry(int id) {
        TarotMappingEntry tarotMappingEntry = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = String.format("SELECT * FROM %s WHERE id = ? LIMIT 0, 1", DB_NAME);
        Cursor cursor = database.rawQuery(selectQuery, new String[]{Integer.toString(id)});
        if (cursor.moveToFirst())
            tarotMappingEntry = getTarotMappingEntryFromCursor(cursor);
        cursor.close();
        database.close();

        return tarotMappingEntry;
    }

    /**
     * Among the rows for the sign dated on or after the given date, returns the one with the
     * latest date, or null if there is none. Example: with rows for the sign dated the 1st, 8th
     * and 15th and a given date of the 5th, the 8th and 15th match and the 15th is returned.
     */
    public TarotMappingEntry getTarotMappingEntryForMinDateAndSign(Date date, Sign sign) {
        TarotMappingEntry tarotMappingEntry = null;
        SQLiteDatabase database = this.getReadableDatabase();

        // The comparison and the ORDER BY act on values stored from the formatted strings, so they
        // follow time order only as far as the format sorts that way.
        String selectQuery = String.format("SELECT * FROM %s WHERE date >= ? AND sign = ? ORDER BY date DESC LIMIT 0, 1", DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));

        Log.d(TAG, String.format("search for sign-info for %s / >=%s", sign.getName(), df.format(date)));

        Cursor cursor = database.rawQuery(selectQuery, new String[]{df.format(date), Integer.toString(sign.getPosition())});
        if (cursor.moveToFirst())
            tarotMappingEntry = getTarotMappingEntryFromCursor(cursor);
        cursor.close();
        database.close();

        return tarotMappingEntry;
    }

    /**
     * Removes rows dated strictly before maxDate, across all signs; a row dated exactly maxDate
     * stays.
     */
    public void deleteOldTarotMappingEntries(Date maxDate) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("delete sign-infos older than %s", df.format(maxDate)));

        SQLiteDatabase database = this.getWritableDatabase();
        String sql = String.format("DELETE FROM %s WHERE date < ?", DB_NAME);
        database.execSQL(sql, new Object[]{df.format(maxDate)});
        database.close();
    }

    public void deleteAllEntries() {
        DatabaseUtils.deleteAllEntries(context, this, DB_NAME);
    }

    public void logEntries() {
        DatabaseUtils.logTable(context, this, DB_NAME, true);
    }

    /**
     * The id column is left out, so on insert the database assigns it and on update it stays
     * unchanged. The sign is stored as its position, and getTarotMappingEntryFromCursor turns it
     * back through Sign.getSignFor.
     */
    private ContentValues getContentValues(TarotMappingEntry tarotMappingEntry) {
        ContentValues values = new ContentValues();
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        values.put("date", df.format(tarotMappingEntry.getDate()));
        values.put("sign", tarotMappingEntry.getSign().getPosition());
        values.put("tarot_position", tarotMappingEntry.getTarotPosition());
        return values;
    }

    /**
     * Indexes 0 to 3 follow the column order in onCreate (id, date, sign, tarot_position). A stored
     * date that fails to parse yields null, and getAllTarotMappingEntries adds that null to its
     * list as is.
     */
    private TarotMappingEntry getTarotMappingEntryFromCursor(Cursor cursor) {
        // A fresh formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between calls.
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        String dateStr = cursor.getString(1);
        TarotMappingEntry tarotMappingEntry = null;

        Date date;
        try {
            date = df.parse(dateStr);
            int signOrd = cursor.getInt(2);
            // Relies on the position written by getContentValues to find the matching Sign.
            Sign sign = Sign.getSignFor(context, signOrd);

            tarotMappingEntry = new TarotMappingEntry(date, sign);
            tarotMappingEntry.setId(cursor.getInt(0));
            tarotMappingEntry.setTarotPosition(cursor.getInt(3));
        } catch (ParseException e) {
            Log.e(TAG, "error", e);
        }

        return tarotMappingEntry;
    }

}
