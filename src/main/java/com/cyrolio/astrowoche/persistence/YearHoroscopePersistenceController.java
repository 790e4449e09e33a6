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
import com.cyrolio.astrowoche.model.YearHoroscope;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps year horoscopes in one SQLite table. Dates are stored as text in the
 * R.string.db_date_format pattern, and the date filters compare those stored values, so the
 * pattern has to sort in the same order as the dates it encodes.
 */
public class YearHoroscopePersistenceController extends SQLiteOpenHelper {

    private static final String TAG = YearHoroscopePersistenceController.class.getName();

    private Context context;

    private static final String DB_FILE_NAME = "year_horoscope.db";

    /**
     * This is the table name, not the file name. The file name is DB_FILE_NAME.
     */
    private static final String DB_NAME = "year_horoscope";
    private static final int DB_VERSION = 1;

    public YearHoroscopePersistenceController(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: getHoroscopeFromCursor reads SELECT * results by index, with 0 =
        // id, 1 = date, 2 = sign, 3 = headline, 4 = intro and 5 = text.
        final String query = "CREATE TABLE %s (id INTEGER PRIMARY KEY, date DATETIME, sign INTEGER, headline TEXT, intro TEXT, text TEXT)";
        db.execSQL(String.format(query, DB_NAME));

        Log.d(TAG, "year-horoscope db created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored horoscope and recreates an empty table. No data is
        // migrated.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", DB_NAME));
        onCreate(db);
    }

    /**
     * Inserts a new {@code YearHoroscope} entry.
     *
     * @param yearHoroscope The {@code YearHoroscope} to insert.
     */
    public void insertYearHoroscope(YearHoroscope yearHoroscope) {
        ContentValues values = getContentValues(yearHoroscope);
        DatabaseUtils.insertEntry(this, DB_NAME, values);
    }

    /**
     * Inserts the horoscope, then deletes every other row for the same sign, so that sign is left
     * with only the new row. If the insert fails, id is -1, which matches no row, so every stored
     * row of that sign is deleted.
     */
    public void insertYearHoroscopeAndDeleteOld(YearHoroscope yearHoroscope) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = getContentValues(yearHoroscope);
        long id = database.insert(DB_NAME, null, values);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));

        Log.d(TAG, String.format("year-horoscope inserted: %d (%s)", id, df.format(yearHoroscope.getDate())));

        Log.d(TAG, "delete old");
        // The insert has to run first, because the delete keeps rows by the id it returns.
        String deleteQuery = String.format("DELETE FROM %s WHERE id != ? AND sign = ?", DB_NAME);
        database.execSQL(deleteQuery, new Object[] { id, yearHoroscope.getSign().getPosition() });
        database.close();
    }

    /**
     * Inserts a new {@code YearHoroscope} entry when no horoscope for the given sign dated on or after the given date is available.
     *
     * @param yearHoroscope The {@code YearHoroscope} to insert.
     * @param date The current date used to check the availability of old horoscopes.
     * @param sign The current sign used to check the availability of old horoscopes.
     */
    public void insertYearHoroscopeWhenNotAvailable(YearHoroscope yearHoroscope, Date date, Sign sign) {
        SQLiteDatabase database = this.getWritableDatabase();
        // LIMIT 0, 1 turns this into an existence check. Any stored row for the sign dated on or
        // after the given date blocks the insert.
        final String query = "SELECT * FROM %s WHERE date >= ? AND sign = ? LIMIT 0, 1";
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        final String signString = Integer.toString(sign.getPosition());
        Cursor cursor = database.rawQuery(String.format(query, DB_NAME), new String[] { df.format(date), signString });

        if (!cursor.moveToFirst()) {
            Log.v(TAG, String.format("year horoscope for sign %s (%d) not available", sign.getName(), sign.getPosition()));

            ContentValues values = getContentValues(yearHoroscope);
            long id = database.insert(DB_NAME, null, values);

            Log.d(TAG, String.format("year-horoscope inserted: %d (%s / %s, %d)", id, df.format(yearHoroscope.getDate()), df.format(date), sign.getPosition()));
        } else {
            // year horoscope available
            Log.v(TAG, String.format("year horoscope for sign %s (%d) available", sign.getName(), sign.getPosition()));
        }
        cursor.close();
        database.close();
    }

    /**
     * Updates an existing {@code YearHoroscope} entry.
     *
     * @param yearHoroscope The {@code YearHoroscope} to update.
     * @return The number of affected entries in the database (commonly 1).
     */
    public int updateYearHoroscope(YearHoroscope yearHoroscope) {
        ContentValues values = getContentValues(yearHoroscope);
        return DatabaseUtils.updateEntry(this, DB_NAME, yearHoroscope.getId(), values);
    }

    /**
     * Deletes a {@code YearHoroscope} entry.
     *
     * @param id The ID of the entry to delete.
     */
    public void deleteYearHoroscope(int id) {
        DatabaseUtils.deleteEntry(this, DB_NAME, id);
    }

    /**
     * Deletes all entries of this table.
     */
    public void deleteAllEntries() {
        DatabaseUtils.deleteAllEntries(context, this, DB_NAME);
    }

    /**
     * @return All {@code YearHoroscope} instances saved in the database.
     */
    public List<YearHoroscope> getAllHoroscopes() {
        List<YearHoroscope> horoscopeList = new ArrayList<YearHoroscope>();
        final String selectQuery = "SELECT * FROM %s";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format(selectQuery, DB_NAME), null);

        if (cursor.moveToFirst()) {
            do {
                // A row whose date cannot be parsed comes back as null, and that null is added to
                // the list.
                YearHoroscope yearHoroscope =  getHoroscopeFromCursor(cursor);
                horoscopeList.add(yearHoroscope);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return horoscopeList;
    }

    /**
     * Find a single {@code YearHoroscope} entry with the specified ID.
     *
     * @param id The ID of the entry.
     * @return The {@code YearHoroscope} found or {@code null} if not.
     */
    public YearHoroscope getHoroscope(int id) {
        YearHoroscope yearHoroscope = null;

        SQLiteDatabase database = this.getReadableDatabase();
        final String selectQuery = "SELECT * FROM %s WHERE id = ? LIMIT 0, 1";

        Cursor cursor = database.rawQuery(String.format(selectQuery, DB_NAME), new String[] { Integer.toString(id) });

        // Stays null when no row has this id, and also when the stored date cannot be parsed.
        if (cursor.moveToFirst()) {
            yearHoroscope = getHoroscopeFromCursor(cursor);
        }

        cursor.close();
        database.close();
        return yearHoroscope;
    }

    /**
     * Returns the first stored horoscope for the sign dated on or after the given date, or null
     * when none matches.
     */
    public YearHoroscope getHoroscopeForDateAndSign(Date date, Sign sign) {
        YearHoroscope yearHoroscope = null;

        SQLiteDatabase database = this.getReadableDatabase();
        final String selectQuery = "SELECT * FROM %s WHERE date >= ? AND sign = ? LIMIT 0, 1";
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));

        final String signString = Integer.toString(sign.getPosition());
        Cursor cursor = database.rawQuery(String.format(selectQuery, DB_NAME), new String[] { df.format(date), signString });
        if (cursor.moveToFirst()) {
            yearHoroscope = getHoroscopeFromCursor(cursor);
        }

        cursor.close();
        database.close();
        return yearHoroscope;
    }

    /**
     * Deletes all elements in the database that are older than the given date.
     * @param maxDate The maximum date. Horoscopes saved with a date older than this date will be deleted.
     */
    public void deleteOldYearHoroscopes(Date maxDate) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));

        Log.d(TAG, String.format("delete year-horoscopes older than %s", df.format(maxDate)));
        SQLiteDatabase database = this.getWritableDatabase();

        // The comparison is strict, so a row dated exactly maxDate is kept.
        final String query = "DELETE FROM %s WHERE date < ?";
        database.execSQL(String.format(query, DB_NAME), new Object[] { df.format(maxDate) });
        database.close();
    }

    /**
     * Logs the whole entry in LogCat.
     */
    public void logEntries() {
        DatabaseUtils.logTable(context, this, DB_NAME, true);
    }

    /**
     * @param yearHoroscope The {@code YearHoroscope} for which to create the {@code ContentValues} object.
     * @return The {@code ContentValues} chunk used for some DB operations.
     */
    private ContentValues getContentValues(YearHoroscope yearHoroscope) {
        // id is left out, so SQLite assigns it on insert and an update never changes it. The sign
        // is stored as its position number.
        ContentValues values = new ContentValues();
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        values.put("date", df.format(yearHoroscope.getDate()));
        values.put("sign", yearHoroscope.getSign().getPosition());
        values.put("headline", yearHoroscope.getHeadline());
        values.put("intro", yearHoroscope.getIntro());
        values.put("text", yearHoroscope.getText());

        return values;
    }

    /**
     * @param cursor The {@code Cursor} to get the {@code YearHoroscope} instance from.
     * @return The {@code YearHoroscope} created from the cursor.
     */
    private YearHoroscope getHoroscopeFromCursor(Cursor cursor) {
        // Resolves the sign from its stored position through Sign.getSignFor. If the date cannot
        // be parsed, the error is logged and null is returned instead of a partly filled object.
        final SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        final String dateStr = cursor.getString(1);
        YearHoroscope yearHoroscope = null;

        try {
            Date date = df.parse(dateStr);
            final int signOrd = cursor.getInt(2);
            Sign sign = Sign.getSignFor(context, signOrd);
            yearHoroscope = new YearHoroscope(date, sign);
            yearHoroscope.setId(cursor.getInt(0));
            yearHoroscope.setHeadline(cursor.getString(3));
            yearHoroscope.setIntro(cursor.getString(4));
            yearHoroscope.setText(cursor.getString(5));
        } catch (ParseException e) {
            Log.e(TAG, "error", e);
        }
        return yearHoroscope;
    }
}
