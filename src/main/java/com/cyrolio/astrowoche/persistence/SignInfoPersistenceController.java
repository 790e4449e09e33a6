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
import com.cyrolio.astrowoche.model.SignInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Caches character, food and props texts per sign and date, in a database file of its own that
 * holds one table named like the file.
 */
public class SignInfoPersistenceController extends SQLiteOpenHelper {
    
    private static final String TAG = SignInfoPersistenceController.class.getName();
    
    private static final String DB_NAME = "sign_info";
    private static final String DB_FILE_NAME = DB_NAME + ".db";
    /**
     * Raising this version runs onUpgrade, which drops the table and all stored sign infos.
     */
    private static final int DB_VERSION = 1;
    
    private Context context;
    
    public SignInfoPersistenceController(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
        this.context = context;

    }

    /**
     * The column order fixes the indexes read in getSignInfoFromCursor: id 0, date 1, sign 2,
     * character 3, food 4, props 5. New columns must be appended.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // create db table
        String query = String.format(
                "CREATE TABLE %s (id INTEGER PRIMARY KEY, date DATETIME, sign INTEGER," +
                " character TEXT, food TEXT, props TEXT)",
                DB_NAME);
        db.execSQL(query);
        Log.d(TAG, "sign-info db created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, 
                          int newVersion) {
        
        // delete current table
        String query = String.format("DROP TABLE IF EXISTS %s", DB_NAME);
        db.execSQL(query);
        
        // recreate
        onCreate(db);
    }

    /**
     * New content will be inserted.
     */
    public void insertSignInfo(SignInfo signInfo) {

        // put new content
        ContentValues values = getContentValues(signInfo);
        DatabaseUtils.insertEntry(this, DB_NAME, values);
    }
    
    /**
     * Insert a sign info and delete all entries with same sign but different ID.
     * @param signInfo sign info to insert
     */
    public void insertSignInfoAndDeleteOld(SignInfo signInfo) {
        // The insert must come first, so the new id is known and can be excluded from the delete.
        // Afterwards the new row is the only one left for its sign. If the insert fails, id is -1,
        // which matches no row, so every row of that sign is removed.
        SQLiteDatabase database = getWritableDatabase();
        
        // insert entry
        ContentValues values = getContentValues(signInfo);
        long id = database.insert(DB_NAME, null, values);
        
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("sign-info inserted: %d (%s)", id,
                df.format(signInfo.getDate())));
        
        Log.d(TAG, "delete old");
        String deleteQuery = String.format("DELETE FROM %s WHERE id != ? AND sign = ?", DB_NAME);
        database.execSQL(deleteQuery, new Object[] {id, signInfo.getSign().getPosition()});
        
        database.close();
    }
    
    /**
     * Insert sign info when no info with that date for the given sign exists.
     * @param signInfo sign info to insert
     * @param date date to check
     * @param sign sign to check
     */
    public void insertSignInfoWhenNotAvailable(SignInfo signInfo, Date date, Sign sign) {
        // check if entry available
        SQLiteDatabase database = getWritableDatabase();
        
        // The check uses the date and sign parameters, not those of signInfo, so they must agree.
        // The date match is exact equality on the formatted text.
        String selectQuery = String.format("SELECT * FROM %s WHERE date = ? AND sign = ? LIMIT 0, 1",
                DB_NAME);
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Cursor cursor = database.rawQuery(selectQuery,
                new String[] {df.format(date), Integer.toString(sign.getPosition()) });
        if (!cursor.moveToFirst()) {
            
            // not available -> insert entry
            ContentValues values = getContentValues(signInfo);
            long id = database.insert(DB_NAME, null, values);
            Log.d(TAG, String.format("sign-info inserted: %d (%s)", id,
                    df.format(signInfo.getDate())));
        }
        cursor.close();
        database.close();
    }

    /**
     * Update an existing sign-info using its id.
     */
    public int updateSignInfo(SignInfo signInfo) {
        
        // put new content
        ContentValues values = getContentValues(signInfo);
        return DatabaseUtils.updateEntry( this, DB_NAME, signInfo.getId(), values);
    }

    /**
     * Delete entry.
     * @param id identifier of entry
     */
    public void deleteSignInfo(int id) {
        
        // remove entry
        DatabaseUtils.deleteEntry(this, DB_NAME, id);
    }

    /**
     * Get all sign infos.
     * @return list of sign-infos
     */
    public List<SignInfo> getAllSignInfos() {
        List<SignInfo> signInfoList = new ArrayList<SignInfo>();
            
        // read all entries
        String selectQuery = String.format("SELECT * FROM %s", DB_NAME);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
         
        if (cursor.moveToFirst()) {
            do {
                // get entry from cursor
                SignInfo signInfo = getSignInfoFromCursor(cursor);
                // A row whose date fails to parse yields null, and that null is added to the list.
                signInfoList.add(signInfo);
            } while (cursor.moveToNext());
        }
         
        cursor.close();
        database.close();
         
        return signInfoList;
    }
    
    /**
     * Get one sign info.
     * @param id id of sign info
     * @return sign info or null when not available
     */
    public SignInfo getSignInfo(int id) {
        SignInfo signInfo = null;
        SQLiteDatabase database = getReadableDatabase();
        
        // get entry with given id
        String selectQuery = String.format("SELECT * FROM %s WHERE id = ? LIMIT 0, 1",
                DB_NAME);
        Cursor cursor = database.rawQuery(selectQuery, new String[] {Integer.toString(id)});
        
        if (cursor.moveToFirst()) {
            // get entry from cursor
            signInfo = getSignInfoFromCursor(cursor);
        }
        
        cursor.close();
        database.close();
        
        return signInfo;
    }

    /**
     * Get one sign info by minimal date and sign.
     * @param date minimal date to get sign info for
     * @param sign sign to get info for
     * @return latest sign-info with date >= given date and sign or null when not available
     */
    public SignInfo getSignInfoForMinDateAndSign(Date date, Sign sign) {
        SignInfo signInfo = null;
        SQLiteDatabase database = getReadableDatabase();

        // get latest entry with at least the given date and the given sign
        String selectQuery = String.format("SELECT * FROM %s WHERE date >= ? AND sign = ? ORDER BY date DESC LIMIT 0, 1",
                DB_NAME);
        // DESC order returns the latest entry dated on or after date; without it, any matching row
        // could come first. The ordering and the >= both work on the stored formatted values, so
        // they follow date order only if db_date_format sorts that way.
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("search for sign-info for %s / >=%s", sign.getName(), df.format(date)));
        Cursor cursor = database.rawQuery(selectQuery,
                new String[] {df.format(date), Integer.toString(sign.getPosition())});

        if (cursor.moveToFirst()) {
            // get entry from cursor
            signInfo = getSignInfoFromCursor(cursor);
        }

        cursor.close();
        database.close();

        return signInfo;
    }

    /**
     * Delete all sign-info with a earlier date than the given one.
     * @param maxDate earliest date to keep
     */
    public void deleteOldSignInfos(Date maxDate) {

        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        Log.d(TAG, String.format("delete sign-infos older than %s", df.format(maxDate)));
        
        SQLiteDatabase database = getWritableDatabase();

        // delete all with old dates
        String deleteQuery = String.format("DELETE FROM %s WHERE date < ?", DB_NAME);
        // Only rows strictly earlier than maxDate are removed; a row dated exactly maxDate stays.
        database.execSQL(deleteQuery, new Object[] {df.format(maxDate)});

        database.close();
    }
    
    /**
     * Delete all entries.
     */
    public void deleteAllEntries() {
        DatabaseUtils.deleteAllEntries(context, this, DB_NAME);
    }

    /**
     * Prints all entries in the log.
     */
    public void logEntries() {
        DatabaseUtils.logTable(context, this, DB_NAME, true);
    }
    
    /**
     * The id is not put, so each insert gets a new rowid; the sign is stored by position.
     */
    private ContentValues getContentValues(SignInfo signInfo) {
        
        ContentValues values = new ContentValues();
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        
        values.put("date", df.format(signInfo.getDate()));
        values.put("sign", signInfo.getSign().getPosition());
        values.put("character", signInfo.getCharacter());
        values.put("food", signInfo.getFood());
        values.put("props", signInfo.getProps());
        
        return values;
    }
    
    /**
     * Reads by fixed column index as laid out in onCreate. Returns null when the stored date
     * cannot be parsed with the current db_date_format.
     */
    private SignInfo getSignInfoFromCursor(Cursor cursor) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.db_date_format));
        String dateStr = cursor.getString(1);
        
        SignInfo signInfo = null;
        try {
            // date
            Date date = df.parse(dateStr);
            
            // sign
            int signOrd = cursor.getInt(2);
            Sign sign = Sign.getSignFor(context, signOrd);
            
            signInfo = new SignInfo(date, sign);
            signInfo.setId(cursor.getInt(0));
            signInfo.setCharacter(cursor.getString(3));
            signInfo.setFood(cursor.getString(4));
            signInfo.setProps(cursor.getString(5));
            
        } catch (ParseException e) {
            Log.e(TAG, "error", e);
        }
        
        return signInfo;
    }
}
