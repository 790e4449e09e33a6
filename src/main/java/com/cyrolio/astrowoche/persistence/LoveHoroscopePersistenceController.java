/*
 * Stores love horoscopes in one SQLite table with an id, a date, a sign, a headline and one text
 * column per sign. The text columns are built from the sign list when the table is created. Dates
 * are written as strings in the `db_date_format` resource format, and every date condition
 * compares those strings. Each query method opens the database, runs its SQL, and closes both the
 * cursor and the database before it returns. `getContentValues` and `getHoroscopeFromCursor`
 * convert between `LoveHoroscope` objects and rows, and the reading side depends on the column
 * order that `onCreate` sets up.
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
import com.cyrolio.astrowoche.model.LoveHoroscope;
import com.cyrolio.astrowoche.model.Sign;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoveHoroscopePersistenceController extends SQLiteOpenHelper {

    private static final String TAG = LoveHoroscopePersistenceController.class.getName();

    /**
     * The same name serves as the table name and as the base of the database file name.
     */
    private static final String DB_NAME = "love_horoscope";
    private static final String DB_FILE_NAME = DB_NAME + ".db";
    /**
     * Raising this number makes the helper call `onUpgrade`, which drops the table and every
     * stored row.
     */
    private static final int DB_VERSION = 1;

    /**
     * Kept for sign lookups and for loading the date format string, which every method needs.
     */
    private Context context;

    /**
     * Create instance.
     * @param context context
     */
    public LoveHoroscopePersistenceController(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // get all signs
        Sign[] signs = Sign.getAllSigns(context);

        // generate SQL for sign-texts
        StringBuilder signsBuilder = new StringBuilder();
        // Each sign adds a column named `text_<internalName>`, in `getAllSigns` order.
        // `getHoroscopeFromCursor` reads these columns by position and `getContentValues` maps
        // array indexes through `getSignFor`, so this order must match sign positions. With 12
        // signs, columns 0 to 3 are id, date, sign and headline, and columns 4 to 15 are the
        // texts.
        for (Sign sign : signs) {
            signsBuilder.append(", ").append(getTextFieldForSign(sign)).append(" TEXT");
        }

        // create db table
        String query = String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY, date DATETIME, sign INTEGER," +
                " headline TEXT%s)", DB_NAME, signsBuilder.toString());
        db.execSQL(query);
        Log.d(TAG, "love-horoscope db created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // delete current table
        String query = String.format("DROP TABLE IF EXISTS %s", DB_NAME);
        // There is no migration step, so the whole table is rebuilt empty.
        db.execSQL(query);

        // recreate
        onCreate(db);
    }

    /**
     * New content will be inserted.
     */
    public void insertLoveHoroscope(LoveHoroscope loveHoroscope) {
        // put new content
        ContentValues values = getContentValues(loveHoroscope);
        DatabaseUtils.insertEntry(this, DB_NAME, values);
    }

    /**
     * Insert the horoscope when no other horoscope with date >= provided date exists.
     * @param loveHoroscope horoscope to insert
     * @param date date to check
     * @param sign sign to check
     */
    public void insertLoveHoroscopeWhenNotAvailable(LoveHoroscope loveHoroscope, Date date, Sign sign) {
        // check if entry available
        SQLiteDatabase database = getWritableDatabase();

        // The date check is a string comparison, so it follows calendar order only if the date
        // format puts its larger units first. Unlike an exact-date check, any row for this sign
        // dated on or after the given date counts as present.
        String selectQuery = String.format("SELECT * FROM %s WHERE date >= ? AND sign = ? LIMIT 0, 1",
                DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Cursor cursor = database.rawQuery(selectQuery, new String[] {df.format(date),
                Integer.toString(sign.getPosition())});
        // An empty cursor means no matching row exists, and only then is the horoscope inserted.
        if (!cursor.moveToFirst()) {

            // not available
            Log.v(TAG,
                    String.format("love horoscope for sign %s (%d) not available", sign.getName(),
                            sign.getPosition()));

            // insert entry
            ContentValues values = getContentValues(loveHoroscope);
            // `SQLiteDatabase.insert` returns the new row id, or -1 if the insert fails.
            long id = database.insert(DB_NAME, null, values);
            Log.d(TAG, String.format("love-horoscope inserted: %d (%s / %s)", id,
                    df.format(loveHoroscope.getDate()), df.format(date)));
        } else {
            Log.v(TAG,
                    String.format("love horoscope for sign %s (%d) available", sign.getName(),
                            sign.getPosition()));
        }

        // The cursor is closed before the database it reads from.
        cursor.close();
        database.close();
    }

    /**
     * Inserts the horoscope, then deletes every other row with the same sign, so each sign keeps
     * just the newest insert. Both steps use the same open database.
     */
    public void insertLoveHoroscopeAndDeleteOld(LoveHoroscope loveHoroscope) {
        SQLiteDatabase database = getWritableDatabase();
        
        // insert entry
        ContentValues values = getContentValues(loveHoroscope);
        long id = database.insert(DB_NAME, null, values);
        
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("love-horoscope inserted: %d (%s)", id,
                df.format(loveHoroscope.getDate())));
        
        // delete old entries
        Log.d(TAG, "delete old");
        // The id is the one the preceding insert returned, so only that row survives for this
        // sign.
        String deleteQuery = String.format("DELETE FROM %s WHERE id != ? AND sign = ?", DB_NAME);
        database.execSQL(deleteQuery, new Object[] {id, loveHoroscope.getSign().getPosition()});

        database.close();
    }

    /**
     * Update an existing love-horoscope using its id.
     */
    public int updateLoveHoroscope(LoveHoroscope loveHoroscope) {
        // put new content
        ContentValues values = getContentValues(loveHoroscope);
        // Rows are matched on the horoscope's id, so it must come from an earlier read or insert.
        return DatabaseUtils.updateEntry(this, DB_NAME, loveHoroscope.getId(), values);
    }

    /**
     * Delete entry.
     * @param id identifier of entry
     */
    public void deleteLoveHoroscope(int id) {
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
     * Get all love-horoscopes.
     * @return list of love-horoscopes
     */
    public List<LoveHoroscope> getAllHoroscopes() {
        // An empty table gives an empty list, not null.
        List<LoveHoroscope> horoscopeList = new ArrayList<LoveHoroscope>();

        // read all entries
        String selectQuery = String.format("SELECT * FROM %s", DB_NAME);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // get entry from cursor
                LoveHoroscope loveHoroscope = getHoroscopeFromCursor(cursor);
                // `getHoroscopeFromCursor` returns null when the stored date fails to parse, so
                // the list can contain null entries.
                horoscopeList.add(loveHoroscope);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();

        return horoscopeList;
    }

    /**
     * Get one love-horoscope.
     * @param id id of love-horoscope
     * @return love-horoscope or null when not available
     */
    public LoveHoroscope getHoroscope(int id) {
        LoveHoroscope loveHoroscope = null;
        SQLiteDatabase database = getReadableDatabase();

        // get entry with given id
        String selectQuery = String.format("SELECT * FROM %s WHERE id = ? LIMIT 0, 1", DB_NAME);
        Cursor cursor = database.rawQuery(selectQuery, new String[] {Integer.toString(id)});

        if (cursor.moveToFirst()) {
            // get entry from cursor
            loveHoroscope = getHoroscopeFromCursor(cursor);
        }

        cursor.close();
        database.close();

        return loveHoroscope;
    }

    /**
     * Get one love-horoscope.
     * @param date date of love-horoscope
     * @param sign sign of love-horoscope
     * @return love-horoscope or null when not available
     */
    public LoveHoroscope getHoroscopeForDateAndSign(Date date, Sign sign) {
        LoveHoroscope loveHoroscope = null;
        SQLiteDatabase database = getReadableDatabase();

        // get entry with given date and sign
        String selectQuery = String.format("SELECT * FROM %s WHERE date >= ? AND sign = ? LIMIT 0, 1",
                DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Cursor cursor = database.rawQuery(selectQuery,
                new String[] {df.format(date), Integer.toString(sign.getPosition())});

        if (cursor.moveToFirst()) {
            // get entry from cursor
            loveHoroscope = getHoroscopeFromCursor(cursor);
        }

        cursor.close();
        database.close();

        return loveHoroscope;
    }

    /**
     * Delete all love-horoscopes with a earlier date than the given one.
     * @param maxDate earliest date to keep
     */
    public void deleteOldLoveHoroscopes(Date maxDate) {

        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("delete love-horoscopes older than %s", df.format(maxDate)));

        SQLiteDatabase database = getWritableDatabase();

        // delete all with old dates
        String deleteQuery = String.format("DELETE FROM %s WHERE date < ?", DB_NAME);
        // Rows whose date string sorts before `maxDate` are removed, and rows equal to it are
        // kept.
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
     * The result is a column name in the schema, so a change to a sign's internal name would no
     * longer match existing tables.
     */
    private String getTextFieldForSign(Sign sign) {
        return "text_" + sign.getInternalName();
    }
    
    private ContentValues getContentValues(LoveHoroscope loveHoroscope) {
        ContentValues values = new ContentValues();
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));

        values.put("date", df.format(loveHoroscope.getDate()));
        values.put("sign", loveHoroscope.getSign().getPosition());
        values.put("headline", loveHoroscope.getHeadline());

        String[] texts = loveHoroscope.getTexts();
        // Text index i is stored in the column of the sign at position i. A texts array shorter
        // than the sign count leaves the remaining sign columns unset.
        for (int i = 0; i < texts.length; i++) {
            Sign sign = Sign.getSignFor(context, i);
            values.put(getTextFieldForSign(sign), texts[i]);
        }

        return values;
    }

    private LoveHoroscope getHoroscopeFromCursor(Cursor cursor) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        // Column 1 holds the date string, as laid out by `onCreate`.
        String dateStr = cursor.getString(1);

        LoveHoroscope loveHoroscope = null;
        try {
            // date
            Date date = df.parse(dateStr);

            // sign
            int signOrd = cursor.getInt(2);
            Sign sign = Sign.getSignFor(context, signOrd);

            loveHoroscope = new LoveHoroscope(date, sign);
            loveHoroscope.setId(cursor.getInt(0));

            loveHoroscope.setHeadline(cursor.getString(3));

            // collect texts
            int signCount = Sign.getSignCount(context);
            String[] texts = new String[signCount];
            // Text i is read from column i + 4, so i = 0 reads column 4, the first sign's text.
            // This relies on `SELECT *` returning columns in creation order.
            for (int i = 0; i < signCount; i++) {
                texts[i] = cursor.getString(i + 4);
            }
            loveHoroscope.setTexts(texts);

        } catch (ParseException e) {
            // A parse failure is only logged, and the method returns null instead of throwing.
            Log.e(TAG, "error", e);
        }

        return loveHoroscope;
    }
}
