/*
 * Keeps weekly horoscope texts (headline, intro, body text, advice, motto and author), keyed by a
 * date and a sign position, in a separate SQLite file, and maps its rows to and from WeekHoroscope
 * objects. getContentValues prepares the columns for writes, and getHoroscopeFromCursor rebuilds
 * objects on reads. Both format dates through the db_date_format resource, so stored values and
 * query parameters match. Lookups by sign treat the given date as a lower bound. The
 * insert-and-delete method and the delete-old method remove rows so the table does not keep
 * growing. Methods that open the database close it before returning.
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
import com.cyrolio.astrowoche.model.WeekHoroscope;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeekHoroscopePersistenceController extends SQLiteOpenHelper {

    private static final String TAG = WeekHoroscopePersistenceController.class.getName();

    // database version
    private static final int DB_VERSION = 1;

    // database name
    private static final String DB_FILE_NAME = "week_horoscope.db";

    // persistence table name
    private static final String DB_NAME = "week_horoscope";

    /**
     * Needed for the date format resource and for resolving stored sign positions into Sign
     * objects.
     */
    private Context context;

    public WeekHoroscopePersistenceController(Context context) {
        // A null cursor factory selects the default cursors; the file is created only when a
        // database is first requested, and onCreate or onUpgrade run at that point.
        super(context, DB_FILE_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The cursor reads in getHoroscopeFromCursor depend on this column order. Declaring id as
        // INTEGER PRIMARY KEY makes it the rowid, which insert assigns and returns.
        String sql = String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY, date DATETIME, sign INTEGER, headline TEXT, intro TEXT, text TEXT, advice TEXT, motto TEXT, author TEXT)", DB_NAME);
        db.execSQL(sql);
        Log.d(TAG, "week-horoscope db created");
    }

    /**
     * Runs only when DB_VERSION grows past the stored version, and all saved horoscopes are lost
     * instead of migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop table and recreate again
        String sql = String.format("DROP TABLE IF EXISTS %s", DB_NAME);
        db.execSQL(sql);
        this.onCreate(db);
    }

    public void insertWeekHoroscope(WeekHoroscope weekHoroscope) {
        ContentValues values = getContentValues(weekHoroscope);
        DatabaseUtils.insertEntry(this, DB_NAME, values);
    }

    /**
     * Inserts the horoscope only when the table has no row for the sign dated on or after the
     * given date; any such row, however much later, counts as available. Example: with a stored
     * row for the sign dated the 20th and a given date of the 14th, nothing is inserted; with only
     * a row dated the 7th, the horoscope is inserted.
     */
    public void insertWeekHoroscopeWhenNotAvailable(WeekHoroscope weekHoroscope, Date date, Sign sign) {
        SQLiteDatabase database = this.getWritableDatabase();
        String selectQuery = String.format("SELECT * FROM %s WHERE date >= ? AND sign = ? LIMIT 0, 1", DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Cursor cursor = database.rawQuery(selectQuery, new String[]{df.format(date), Integer.toString(sign.getPosition())});
        if (!cursor.moveToFirst()) {
            Log.v(TAG, String.format("week horoscope for sign %s (%d) not available", sign.getName(), sign.getPosition()));

            ContentValues values = getContentValues(weekHoroscope);
            long id = database.insert(DB_NAME, null, values);
            // Both dates are logged because the row takes the horoscope's own date, which can
            // differ from the date used in the check.
            Log.d(TAG, String.format("week-horoscope inserted: %d (%s / %s)", id, df.format(weekHoroscope.getDate()), df.format(date)));
        } else {
            Log.v(TAG, String.format("week horoscope for sign %s (%d) available", sign.getName(), sign.getPosition()));
        }
        cursor.close();
        database.close();
    }

    /**
     * After inserting, every other row for the same sign position is deleted on the same open
     * database, so that sign is left with only the new horoscope. Rows for other signs stay.
     */
    public void insertWeekHoroscopeAndDeleteOld(WeekHoroscope weekHoroscope) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = getContentValues(weekHoroscope);
        long id = database.insert(DB_NAME, null, values);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("week-horoscope inserted: %d (%s)", id, df.format(weekHoroscope.getDate())));

        Log.d(TAG, "delete old");
        String sql = String.format("DELETE FROM %s WHERE id != ? AND sign = ?", DB_NAME);
        database.execSQL(sql, new Object[]{id, weekHoroscope.getSign().getPosition()});
        database.close();
    }

    /**
     * Finds the row by the horoscope's id and returns the count reported by
     * DatabaseUtils.updateEntry.
     */
    public int updateWeekHoroscope(WeekHoroscope weekHoroscope) {
        ContentValues values = getContentValues(weekHoroscope);
        return DatabaseUtils.updateEntry(this, DB_NAME, weekHoroscope.getId(), values);
    }

    public void deleteWeekHoroscope(int id) {
        DatabaseUtils.deleteEntry(this, DB_NAME, id);
    }

    public void deleteAllEntries() {
        DatabaseUtils.deleteAllEntries(context, this, DB_NAME);
    }

    /**
     * Returns an empty list, never null, when the table is empty.
     */
    public List<WeekHoroscope> getAllHoroscopes() {
        List<WeekHoroscope> horoscopeList = new ArrayList<WeekHoroscope>();
        String selectQuery = String.format("SELECT * FROM %s", DB_NAME);
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                WeekHoroscope weekHoroscope = getHoroscopeFromCursor(cursor);
                horoscopeList.add(weekHoroscope);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return horoscopeList;
    }

    /**
     * Yields null when no row has the given id.
     */
    public WeekHoroscope getHoroscope(int id) {
        WeekHoroscope weekHoroscope = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = String.format("SELECT * FROM %s WHERE id = ? LIMIT 0, 1", DB_NAME);
        Cursor cursor = database.rawQuery(selectQuery, new String[]{Integer.toString(id)});
        if (cursor.moveToFirst())
            weekHoroscope = getHoroscopeFromCursor(cursor);
        cursor.close();
        database.close();

        return weekHoroscope;
    }

    /**
     * Returns a row for the sign dated on or after the given date, or null. Without ORDER BY,
     * SQLite decides which of several matching rows comes back, so it need not be the earliest or
     * the latest.
     */
    public WeekHoroscope getHoroscopeForDateAndSign(Date date, Sign sign) {
        WeekHoroscope weekHoroscope = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = String.format("SELECT * FROM %s WHERE date >= ? AND sign = ? LIMIT 0, 1", DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Cursor cursor = database.rawQuery(selectQuery, new String[]{df.format(date), Integer.toString(sign.getPosition())});
        if (cursor.moveToFirst())
            weekHoroscope = getHoroscopeFromCursor(cursor);
        cursor.close();
        database.close();

        return weekHoroscope;
    }

    /**
     * Deletes rows of every sign dated strictly before maxDate; a row dated exactly maxDate is
     * kept. The comparison uses values written from the same date format.
     */
    public void deleteOldWeekHoroscopes(Date maxDate) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("delete week-horoscopes older than %s", df.format(maxDate)));

        SQLiteDatabase database = this.getWritableDatabase();
        String sql = String.format("DELETE FROM %s WHERE date < ?", DB_NAME);
        database.execSQL(sql, new Object[]{df.format(maxDate)});
        database.close();
    }

    public void logEntries() {
        DatabaseUtils.logTable(context, this, DB_NAME, true);
    }

    /**
     * The id column is omitted, so inserts get a database-assigned id and updates leave it alone.
     * The sign is written as its position, which getHoroscopeFromCursor resolves back through
     * Sign.getSignFor.
     */
    private ContentValues getContentValues(WeekHoroscope weekHoroscope) {
        ContentValues values = new ContentValues();
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        values.put("date", df.format(weekHoroscope.getDate()));
        values.put("sign", weekHoroscope.getSign().getPosition());
        values.put("headline", weekHoroscope.getHeadline());
        values.put("intro", weekHoroscope.getIntro());
        values.put("text", weekHoroscope.getText());
        values.put("advice", weekHoroscope.getAdvice());
        values.put("motto", weekHoroscope.getMotto());
        values.put("author", weekHoroscope.getAuthor());
        return values;
    }

    /**
     * Indexes 0 to 8 follow the column order in onCreate, so reordering columns means changing
     * these reads. A stored date that fails to parse yields null, and getAllHoroscopes adds that
     * null to its list as is.
     */
    private WeekHoroscope getHoroscopeFromCursor(Cursor cursor) {
        // Creating the formatter here rather than keeping one in a field avoids sharing a
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        String dateStr = cursor.getString(1);
        WeekHoroscope weekHoroscope = null;

        Date date;
        try {
            date = df.parse(dateStr);
            int signOrd = cursor.getInt(2);
            // Depends on the position stored by getContentValues to find the matching Sign.
            Sign sign = Sign.getSignFor(context, signOrd);

            weekHoroscope = new WeekHoroscope(date, sign);
            weekHoroscope.setId(cursor.getInt(0));
            weekHoroscope.setHeadline(cursor.getString(3));
            weekHoroscope.setIntro(cursor.getString(4));
            weekHoroscope.setText(cursor.getString(5));
            weekHoroscope.setAdvice(cursor.getString(6));
            weekHoroscope.setMotto(cursor.getString(7));
            weekHoroscope.setAuthor(cursor.getString(8));
        } catch (ParseException e) {
            Log.e(TAG, "error", e);
        }

        return weekHoroscope;
    }

}
