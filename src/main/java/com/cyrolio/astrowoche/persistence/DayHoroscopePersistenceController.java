package com.cyrolio.astrowoche.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyrolio.android.util.DatabaseUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.DayHoroscope;
import com.cyrolio.astrowoche.model.Sign;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Caches day horoscopes in a database file of their own, holding one table named like the file.
 * Each public method opens and closes the database itself.
 */
public class DayHoroscopePersistenceController extends SQLiteOpenHelper {

    private static final String TAG = DayHoroscopePersistenceController.class.getName();

    private static final String DB_NAME = "day_horoscope";
    private static final String DB_FILE_NAME = DB_NAME + ".db";
    /**
     * Raising this version runs onUpgrade, which drops the table, so every cached day horoscope is
     * lost.
     */
    private static final int DB_VERSION = 1;

    private Context context;

    /**
     * Create instance.
     * @param context context
     */
    public DayHoroscopePersistenceController(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * The column order here fixes the indexes read in getHoroscopeFromCursor: id 0, date 1, sign
     * 2, intro 3, morning_text 4, noon_text 5, evening_text 6. New columns must go at the end, or
     * those indexes shift.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // create db table
        String query = String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY, date DATETIME, sign INTEGER," +
                " intro TEXT, morning_text TEXT, noon_text TEXT, evening_text TEXT)",
                DB_NAME);
        db.execSQL(query);
        Log.d(TAG, "day-horoscope db created");
    }

    /**
     * There is no migration. On any version change the table is dropped and recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // delete current table
        String query = String.format("DROP TABLE IF EXISTS %s", DB_NAME);
        db.execSQL(query);

        // recreate
        onCreate(db);
    }

    /**
     * New content will be inserted.
     */
    public void insertDayHoroscope(DayHoroscope dayHoroscope) {
        // put new content
        ContentValues values = getContentValues(dayHoroscope);
        DatabaseUtils.insertEntry(this, DB_NAME, values);
    }
    
    /**
     * Insert the horoscope when no other horoscope with the provided date and sign exists.
     * @param dayHoroscope horoscope to insert
     * @param date date to check
     * @param sign sign to check
     */
    public void insertDayHoroscopeWhenNotAvailable(DayHoroscope dayHoroscope, Date date, Sign sign) {
        // check if entry available
        SQLiteDatabase database = getWritableDatabase();

        // The check uses the date and sign parameters, not those inside dayHoroscope, so the
        // caller must pass matching values. Otherwise a second row for the horoscope's own date
        // and sign can be inserted. The date match is exact equality on the formatted text, so
        // rows written with another db_date_format are not found.
        String selectQuery = String.format("SELECT * FROM %s WHERE date = ? AND sign = ? LIMIT 0, 1",
                DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        // The sign column has INTEGER affinity, so the text argument "3" compares equal to a
        // stored 3.
        Cursor cursor = database.rawQuery(selectQuery, new String[] {df.format(date),
                Integer.toString(sign.getPosition())});
        if (!cursor.moveToFirst()) {

            // not available
            Log.v(TAG,
                    String.format("day horoscope for sign %s (%d) not available", sign.getName(),
                            sign.getPosition()));

            // insert entry
            ContentValues values = getContentValues(dayHoroscope);
            long id = database.insert(DB_NAME, null, values);
            Log.d(TAG, String.format("day-horoscope inserted: %d (%s / %s)", id,
                    df.format(dayHoroscope.getDate()), df.format(date)));
        } else {
            Log.v(TAG,
                    String.format("day horoscope for sign %s (%d) available", sign.getName(),
                            sign.getPosition()));
        }

        cursor.close();
        database.close();
    }

    /**
     * Update an existing day-horoscope using its id.
     */
    public int updateDayHoroscope(DayHoroscope dayHoroscope) {
        // put new content
        ContentValues values = getContentValues(dayHoroscope);
        return DatabaseUtils.updateEntry(this, DB_NAME, dayHoroscope.getId(), values);
    }

    /**
     * Delete entry.
     * @param id identifier of entry
     */
    public void deleteDayHoroscope(int id) {
        // remove entry
        DatabaseUtils.deleteEntry(this, DB_NAME, id);
    }

    /**
     * Delete all entries.
     */
    public void deleteAllEntries() {
        DatabaseUtils.deleteAllEntries(context, this, DB_NAME);
    }

    /**
     * Get all day-horoscopes.
     * @return list of day-horoscopes
     */
    public List<DayHoroscope> getAllHoroscopes() {
        List<DayHoroscope> horoscopeList = new ArrayList<DayHoroscope>();

        // read all entries
        String selectQuery = String.format("SELECT * FROM %s", DB_NAME);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // get entry from cursor
                DayHoroscope dayHoroscope = getHoroscopeFromCursor(cursor);
                // A row whose date fails to parse comes back as null, and that null is still added
                // to the list.
                horoscopeList.add(dayHoroscope);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();

        return horoscopeList;
    }

    /**
     * Get one day-horoscope.
     * @param id id of day-horoscope
     * @return day-horoscope or null when not available
     */
    public DayHoroscope getHoroscope(int id) {
        DayHoroscope dayHoroscope = null;
        SQLiteDatabase database = getReadableDatabase();

        // get entry with given id
        String selectQuery = String.format("SELECT * FROM %s WHERE id = ? LIMIT 0, 1", DB_NAME);
        Cursor cursor = database.rawQuery(selectQuery, new String[] {Integer.toString(id)});

        if (cursor.moveToFirst()) {
            // get entry from cursor
            dayHoroscope = getHoroscopeFromCursor(cursor);
        }

        cursor.close();
        database.close();

        return dayHoroscope;
    }

    /**
     * Get one day-horoscope.
     * @param date date of day-horoscope
     * @param sign sign of day-horoscope
     * @return day-horoscope or null when not available
     */
    public DayHoroscope getHoroscopeForDateAndSign(Date date, Sign sign) {
        DayHoroscope dayHoroscope = null;
        SQLiteDatabase database = getReadableDatabase();

        // get entry with given date and sign
        String selectQuery = String.format("SELECT * FROM %s WHERE date = ? AND sign = ? LIMIT 0, 1",
                DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Cursor cursor = database.rawQuery(selectQuery,
                new String[] {df.format(date), Integer.toString(sign.getPosition())});

        if (cursor.moveToFirst()) {
            // get entry from cursor
            dayHoroscope = getHoroscopeFromCursor(cursor);
        }

        cursor.close();
        database.close();

        return dayHoroscope;
    }

    /**
     * Delete all day-horoscopes with a earlier date than the given one.
     * @param maxDate earliest date to keep
     */
    public void deleteOldDayHoroscopes(Date maxDate) {

        // Only rows strictly earlier than maxDate are deleted; a row dated exactly maxDate is
        // kept.
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("delete day-horoscopes older than %s", df.format(maxDate)));

        SQLiteDatabase database = getWritableDatabase();

        // delete all with old dates
        String deleteQuery = String.format("DELETE FROM %s WHERE date < ?", DB_NAME);
        // The comparison runs on the stored formatted values, not on parsed dates. It follows date
        // order only if db_date_format sorts that way, for example with the year first.
        database.execSQL(deleteQuery, new Object[] {df.format(maxDate)});

        database.close();
    }

    /**
     * Prints all entries in the log.
     */
    public void logEntries() {
        DatabaseUtils.logTable(context, this, DB_NAME, true);
    }

    /**
     * The id is never put, so INTEGER PRIMARY KEY assigns a new rowid on every insert; updates
     * locate the row by getId() instead. The sign is stored as its position.
     */
    private ContentValues getContentValues(DayHoroscope dayHoroscope) {
        ContentValues values = new ContentValues();
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));

        values.put("date", df.format(dayHoroscope.getDate()));
        values.put("sign", dayHoroscope.getSign().getPosition());
        values.put("intro", dayHoroscope.getIntro());
        values.put("morning_text", dayHoroscope.getMorningText());
        values.put("noon_text", dayHoroscope.getNoonText());
        values.put("evening_text", dayHoroscope.getEveningText());

        return values;
    }

    /**
     * Reads by fixed column index, matching the order in onCreate. Returns null when the stored
     * date cannot be parsed with the current db_date_format.
     */
    private DayHoroscope getHoroscopeFromCursor(Cursor cursor) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        String dateStr = cursor.getString(1);

        DayHoroscope dayHoroscope = null;
        try {
            // date
            Date date = df.parse(dateStr);

            // sign
            int signOrd = cursor.getInt(2);
            Sign sign = Sign.getSignFor(context, signOrd);

            dayHoroscope = new DayHoroscope(date, sign);
            dayHoroscope.setId(cursor.getInt(0));

            dayHoroscope.setIntro(cursor.getString(3));
            dayHoroscope.setMorningText(cursor.getString(4));
            dayHoroscope.setNoonText(cursor.getString(5));
            dayHoroscope.setEveningText(cursor.getString(6));

        } catch (ParseException e) {
            Log.e(TAG, "error", e);
        }

        return dayHoroscope;
    }
}
