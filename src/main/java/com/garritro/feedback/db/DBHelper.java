package com.garritro.feedback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garritro.feedback.Logger;

/**
 * One shared helper per process. Its public methods are synchronized on it, so reads and writes
 * from different threads run one at a time.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this drops and recreates the table through onUpgrade, losing every stored entry,
     * uploaded or not.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "garritro.db";
    /**
     * getType compares declared type names exactly, so spelling a type differently (for example
     * "INT") makes the serializer skip that column.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    /**
     * _ID as INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert that omits it gets a fresh
     * id assigned.
     */
    private static final String SQL_CREATE_RECORDING_TABLE =
            "CREATE TABLE " + DBContract.FeedbackEntry.TABLE_NAME + " (" +
                    DBContract.FeedbackEntry._ID + " INTEGER PRIMARY KEY," +
                    DBContract.FeedbackEntry.COLUMN_NAME_ID + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_APP + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_USER_EMAIL + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_USER_LANGUAGE + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_DEVICE + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_OS_TYPE + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_OS_VERSION + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_START_TIME + INTEGER_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_END_TIME + INTEGER_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_CUSTOM_KEYS + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH + TEXT_TYPE + "," +
                    DBContract.FeedbackEntry.COLUMN_NAME_UPLOADED + INTEGER_TYPE + " )";
    private static final String SQL_DELETE_RECORDING_TABLE =
            "DROP TABLE IF EXISTS " + DBContract.FeedbackEntry.TABLE_NAME;

    private static DBHelper instance = null;
    public static synchronized DBHelper getInstance(Context ctx) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new DBHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Runs only when the database file doesn't exist yet.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_RECORDING_TABLE);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come first: CREATE TABLE has no IF NOT EXISTS and fails while the table
        // still exists.
        dumpDatabase(db);
        createTables(db);
    }
    public void createTables(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_RECORDING_TABLE);
    }
    public void dumpDatabase(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_RECORDING_TABLE);
    }
    public synchronized void createFeedbackEntry(String unique_id, String app, String user_email,
                                    String user_language, String device, String os_type,
                                    String os_version, long start_time, long end_time,
                                    String custom_keys, String localPath, boolean uploaded){
        // _ID is left out so SQLite assigns it. The boolean is stored as 1 or 0, which the
        // uploaded=0 filter relies on.
        ContentValues values = new ContentValues();
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_ID, unique_id);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_APP, app);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_USER_EMAIL, user_email);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_USER_LANGUAGE, user_language);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_DEVICE, device);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_OS_TYPE, os_type);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_OS_VERSION, os_version);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_START_TIME, start_time);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_END_TIME, end_time);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_CUSTOM_KEYS, custom_keys);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH, localPath);
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_UPLOADED, uploaded);
        Logger.LOGI("Creating " + values.toString());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(DBContract.FeedbackEntry.TABLE_NAME, null, values);
        // Costs an extra COUNT query on every insert, only for this log line.
        Logger.LOGI("Number of entries in feedback db: " +
                DatabaseUtils.queryNumEntries(db, DBContract.FeedbackEntry.TABLE_NAME));
        // The next getWritableDatabase or getReadableDatabase call reopens the database after this
        // close.
        db.close();
    }

    /**
     * Returns all feedback entries that haven't been uploaded
     */
    public synchronized Cursor getUnuploadedFeedback() {
        // The database is left open here because the returned cursor reads from it. The caller
        // owns that cursor and must close it.
        SQLiteDatabase db = getReadableDatabase();
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DBContract.FeedbackEntry._ID,
                DBContract.FeedbackEntry.COLUMN_NAME_ID,
                DBContract.FeedbackEntry.COLUMN_NAME_APP,
                DBContract.FeedbackEntry.COLUMN_NAME_USER_EMAIL,
                DBContract.FeedbackEntry.COLUMN_NAME_USER_LANGUAGE,
                DBContract.FeedbackEntry.COLUMN_NAME_DEVICE,
                DBContract.FeedbackEntry.COLUMN_NAME_OS_TYPE,
                DBContract.FeedbackEntry.COLUMN_NAME_OS_VERSION,
                DBContract.FeedbackEntry.COLUMN_NAME_START_TIME,
                DBContract.FeedbackEntry.COLUMN_NAME_END_TIME,
                DBContract.FeedbackEntry.COLUMN_NAME_CUSTOM_KEYS,
                DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH,
                DBContract.FeedbackEntry.COLUMN_NAME_UPLOADED
        };

        // Matches rows stored with uploaded=false, since the boolean was written as 0.
        String selection = DBContract.FeedbackEntry.COLUMN_NAME_UPLOADED + "=" + 0;

        return db.query(
                DBContract.FeedbackEntry.TABLE_NAME,  // The table to query
                projection,                            // The array of columns to return (pass null to get all)
                selection,                             // The columns for the WHERE clause
                null,                          // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                   // don't filter by row groups
                null               // The sort order
        );
    }

    /**
     * Returns a cursor to one element
     * When the metadata is done being used, db.close() should be called
     */
    public synchronized Cursor getCursorById(int id){
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {
                DBContract.FeedbackEntry._ID,
                DBContract.FeedbackEntry.COLUMN_NAME_ID,
                DBContract.FeedbackEntry.COLUMN_NAME_APP,
                DBContract.FeedbackEntry.COLUMN_NAME_USER_EMAIL,
                DBContract.FeedbackEntry.COLUMN_NAME_USER_LANGUAGE,
                DBContract.FeedbackEntry.COLUMN_NAME_DEVICE,
                DBContract.FeedbackEntry.COLUMN_NAME_OS_TYPE,
                DBContract.FeedbackEntry.COLUMN_NAME_OS_VERSION,
                DBContract.FeedbackEntry.COLUMN_NAME_START_TIME,
                DBContract.FeedbackEntry.COLUMN_NAME_END_TIME,
                DBContract.FeedbackEntry.COLUMN_NAME_CUSTOM_KEYS,
                DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH,
                DBContract.FeedbackEntry.COLUMN_NAME_UPLOADED
        };
        // Yields zero or one row, since _ID is the primary key. id is an int, so the concatenation
        // only ever produces a number literal.
        String selection = DBContract.FeedbackEntry._ID + "=" + id;
        return db.query(
                DBContract.FeedbackEntry.TABLE_NAME,  // The table to query
                projection,                            // The array of columns to return (pass null to get all)
                selection,                             // The columns for the WHERE clause
                null,                          // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                   // don't filter by row groups
                null               // The sort order
        );
    }

    /**
     * Mark a feedback entry by id as uploaded
     */
    public synchronized void markUploadedById(int id) {
        SQLiteDatabase db = getWritableDatabase();

        String selection = DBContract.FeedbackEntry._ID + "=" + id;

        ContentValues values = new ContentValues();
        // Written as 1, which removes the row from getUnuploadedFeedback results. An id with no
        // row updates nothing.
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_UPLOADED, true);

        db.update(
                DBContract.FeedbackEntry.TABLE_NAME,
                values,
                selection,
                null);
        db.close();
    }

    /**
     * Deletes a feedback entry by id
     */
    public synchronized void deleteMetadataById(int id){
        SQLiteDatabase db = getWritableDatabase();
        // Removes only the row. The file named in its filepath column is not touched here.
        String selection = DBContract.FeedbackEntry._ID + "=" + id;
        db.delete(
                DBContract.FeedbackEntry.TABLE_NAME,
                selection,
                null);
        db.close();
    }

    /**
     * Overwrites the id column, first filled with unique_id in createFeedbackEntry, with the
     * server's id. The local _ID stays the same.
     */
    public synchronized void setServerId(int id, String server_id){
        SQLiteDatabase db = getWritableDatabase();
        String selection = DBContract.FeedbackEntry._ID + "=" + id;
        ContentValues values = new ContentValues();
        values.put(DBContract.FeedbackEntry.COLUMN_NAME_ID, server_id);
        db.update(
                DBContract.FeedbackEntry.TABLE_NAME,
                values,
                selection,
                null);
        db.close();
    }

    public synchronized String getServerId(int id){
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {
                DBContract.FeedbackEntry.COLUMN_NAME_ID
        };
        String selection = DBContract.FeedbackEntry._ID + "=" + id;
        Cursor cursor = db.query(
                DBContract.FeedbackEntry.TABLE_NAME,  // The table to query
                projection,                            // The array of columns to return (pass null to get all)
                selection,                             // The columns for the WHERE clause
                null,                          // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                   // don't filter by row groups
                null               // The sort order
        );
        // The literal "error" is returned when no row has this _ID, so callers must compare
        // against it. A NULL column yields null instead.
        String id_string = "error";
        if(cursor.getCount() == 1){
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(DBContract.FeedbackEntry.COLUMN_NAME_ID);
            id_string = cursor.getString(index);
        }
        cursor.close();
        db.close();
        return id_string;
    }

    public synchronized String getFilePathById(int id){
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {
                DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH
        };
        String selection = DBContract.FeedbackEntry._ID + "=" + id;
        Cursor cursor = db.query(
                DBContract.FeedbackEntry.TABLE_NAME,  // The table to query
                projection,                            // The array of columns to return (pass null to get all)
                selection,                             // The columns for the WHERE clause
                null,                          // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                   // don't filter by row groups
                null               // The sort order
        );
        // Same "error" result as getServerId when no row matches.
        String filepath = "error";
        if(cursor.getCount() == 1) {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH);
            filepath = cursor.getString(index);
        }
        cursor.close();
        db.close();
        return filepath;
    }

    public synchronized int getIdByFilePath(String filepath){
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {
                DBContract.FeedbackEntry._ID
        };
        // A bound argument rather than concatenation, since the path is free text that may hold
        // quotes.
        String selection = DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH + "=?";
        String[] selectionArgs = {filepath};
        Cursor cursor = db.query(
                DBContract.FeedbackEntry.TABLE_NAME,  // The table to query
                projection,                            // The array of columns to return (pass null to get all)
                selection,                             // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                   // don't filter by row groups
                null               // The sort order
        );
        // Stays -1 when no row matches, and also when two or more rows share the path.
        int id = -1;
        if(cursor.getCount() == 1){
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(DBContract.FeedbackEntry._ID);
            id = cursor.getInt(index);
        }
        cursor.close();
        db.close();
        return id;
    }

    /**
     * Returns the sqlite type of a column as Cursor.FIELD_TYPE_INTEGER, FIELD_TYPE_FLOAT,
     * FIELD_TYPE_STRING or FIELD_TYPE_BLOB for INTEGER, REAL, TEXT or BLOB, 0 otherwise
     */
    public synchronized int getType(String column_name){
        SQLiteDatabase db = getReadableDatabase();
        // table_info returns one row per column with its name and declared type string.
        String query = "PRAGMA table_info(" + DBContract.FeedbackEntry.TABLE_NAME + ")";
        Cursor c = db.rawQuery(query, null);
        try{
            while(c.moveToNext()){
                int ind = c.getColumnIndex("name");
                String name = c.getString(ind);
                if(name.equals(column_name)) {
                    ind = c.getColumnIndex("type");
                    String type = c.getString(ind);
                    // Exact, case-sensitive match on the declared type, so "integer" or "VARCHAR"
                    // fall through to 0.
                    if(type.equals("INTEGER")){
                        return Cursor.FIELD_TYPE_INTEGER;
                    }else if(type.equals("REAL")){
                        return Cursor.FIELD_TYPE_FLOAT;
                    }else if(type.equals("TEXT")){
                        return Cursor.FIELD_TYPE_STRING;
                    }else if(type.equals("BLOB")){
                        return Cursor.FIELD_TYPE_BLOB;
                    }
                }
            }
        }finally{
            // Runs on every return path, including the early returns inside the loop.
            c.close();
            db.close();
        }
        return 0;
    }
}
