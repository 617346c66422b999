/*
 * Stores download records in one SQLite table through an inner SQLiteOpenHelper. Rows are matched
 * by the _key column, not by the autoincrement id. insert, update, delete, exists and queryAll
 * each lock on the DownloadDao class, so calls from any instance or thread run one at a time. Each
 * method gets its database from the shared helper and maps DownloadInfo fields to columns, or
 * columns back to fields. The worker calls exists first and then chooses insert or update.
 */
package app.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
    /**
     * Created once per DAO, and every method opens its database through it. The first open creates
     * the table, and a version change rebuilds it.
     */
    public DatabaseHelper helper;

    public DownloadDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Returns false for null info, and also when SQLite reports row id -1. For example, a null
     * name, package_name or user_id fails, because those columns are NOT NULL.
     * SQLiteDatabase.insert reports such errors through its return value instead of throwing.
     */
    public boolean insert(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        // The lock is on the class, not the instance, so it is shared with every other method
        // here. One call's close therefore cannot land while another call is still using the
        // database.
        synchronized (DownloadDao.class) {
            boolean result = false;
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.COLUMN_KEY, info.key);
            values.put(DatabaseHelper.COLUMN_URL, info.url);
            values.put(DatabaseHelper.COLUMN_NAME, info.name);
            values.put(DatabaseHelper.COLUMN_PACKAGE_NAME, info.packageName);
            values.put(DatabaseHelper.COLUMN_USER_ID, info.userId);
            values.put(DatabaseHelper.COLUMN_PATH, info.path);
            values.put(DatabaseHelper.COLUMN_SOURCE, info.source);
            values.put(DatabaseHelper.COLUMN_EXTRAS, info.extras);
            values.put(DatabaseHelper.COLUMN_DOWNLOAD_ID, info.downloadId);
            values.put(DatabaseHelper.COLUMN_CREATE_TIME, info.createTime);
            values.put(DatabaseHelper.COLUMN_FINISH_TIME, info.finishTime);
            values.put(DatabaseHelper.COLUMN_CONTENT_LENGTH, info.contentLength);
            values.put(DatabaseHelper.COLUMN_FINISHED_LENGTH, info.finishedLength);
            values.put(DatabaseHelper.COLUMN_STATE, info.state);
            // The table name is DB_NAME, the same string as the database file name.
            long rowId = db.insert(DatabaseHelper.DB_NAME, null, values);
            db.close();
            if (rowId != -1) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Holds the schema. Version 2 is passed to the framework, which calls onCreate for a new
     * database and onUpgrade when the stored version is lower.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Used both as the database file name and as the table name throughout the DAO.
         */
        private static final String DB_NAME = "download";
        private static final String COLUMN_ID = "_id";
        /**
         * Match key for delete, update and exists. It is not declared UNIQUE, so one row per key
         * depends on callers checking exists before insert.
         */
        private static final String COLUMN_KEY = "_key";
        private static final String COLUMN_URL = "url";
        private static final String COLUMN_NAME = "name";
        private static final String COLUMN_PACKAGE_NAME = "package_name";
        private static final String COLUMN_USER_ID = "user_id";
        private static final String COLUMN_PATH = "path";
        private static final String COLUMN_SOURCE = "source";
        private static final String COLUMN_EXTRAS = "extras";
        private static final String COLUMN_CREATE_TIME = "createTime";
        private static final String COLUMN_FINISH_TIME = "finishTime";
        private static final String COLUMN_DOWNLOAD_ID = "downloadId";
        private static final String COLUMN_CONTENT_LENGTH = "contentLength";
        private static final String COLUMN_FINISHED_LENGTH = "finishedLength";
        private static final String COLUMN_STATE = "state";

        public DatabaseHelper(Context context) {
            // Raising this version number makes the framework call onUpgrade, which drops every
            // stored row.
            super(context, DB_NAME, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and recreates it instead of migrating, so every saved download
            // record is lost on a version change.
            db.execSQL("DROP TABLE " + DB_NAME);
            createTable(db);
        }
        /**
         * IF NOT EXISTS lets this run against an existing table without error. Column types match
         * the getters queryAll uses: TEXT for strings, INTEGER for times, lengths, download id and
         * state.
         */
        public final void createTable(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS ")
                    .append(DB_NAME)
                    .append("(")
                    .append(COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
                    .append(COLUMN_KEY + " TEXT").append(", ")
                    .append(COLUMN_URL + " TEXT ").append(", ")
                    .append(COLUMN_NAME + " TEXT NOT NULL").append(", ")
                    .append(COLUMN_PACKAGE_NAME + " TEXT NOT NULL").append(", ")
                    .append(COLUMN_USER_ID + " TEXT NOT NULL").append(", ")
                    .append(COLUMN_PATH + " TEXT").append(", ")
                    .append(COLUMN_SOURCE + " TEXT").append(", ")
                    .append(COLUMN_EXTRAS + " TEXT").append(", ")
                    .append(COLUMN_CREATE_TIME + " INTEGER").append(", ")
                    .append(COLUMN_FINISH_TIME + " INTEGER").append(", ")
                    .append(COLUMN_DOWNLOAD_ID + " INTEGER").append(", ")
                    .append(COLUMN_CONTENT_LENGTH + " INTEGER").append(", ")
                    .append(COLUMN_FINISHED_LENGTH + " INTEGER").append(", ")
                    .append(COLUMN_STATE + " INTEGER")
                    .append(")");
            db.execSQL(builder.toString());
        }
    }

    /**
     * Removes every row whose _key equals info.key. Returns true if at least one row was deleted,
     * and false for null info or no match.
     */
    public boolean delete(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        synchronized (DownloadDao.class) {
            boolean result = false;
            SQLiteDatabase db = helper.getWritableDatabase();
            String whereClause = DatabaseHelper.COLUMN_KEY + "=?";
            int count = db.delete(DatabaseHelper.DB_NAME, whereClause, new String[] { info.key });
            db.close();
            if (count > 0) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Reads all rows, newest createTime first, into new DownloadInfo objects. An empty table gives
     * an empty list, not null.
     */
    public List<DownloadInfo> queryAll() {
        synchronized (DownloadDao.class) {
            List<DownloadInfo> result = new ArrayList<>();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + DatabaseHelper.DB_NAME
                            + " order by " + DatabaseHelper.COLUMN_CREATE_TIME + " desc"
                    , null);
            if (cursor != null) {
                // Column indexes are looked up once, before the loop, not once per row.
                int columnKey = cursor.getColumnIndex(DatabaseHelper.COLUMN_KEY);
                int columnUrl = cursor.getColumnIndex(DatabaseHelper.COLUMN_URL);
                int columnName = cursor.getColumnIndex(DatabaseHelper.COLUMN_NAME);
                int columnPkg = cursor.getColumnIndex(DatabaseHelper.COLUMN_PACKAGE_NAME);
                int columnUid = cursor.getColumnIndex(DatabaseHelper.COLUMN_USER_ID);
                int columnPath = cursor.getColumnIndex(DatabaseHelper.COLUMN_PATH);
                int columnSource = cursor.getColumnIndex(DatabaseHelper.COLUMN_SOURCE);
                int columnExtras = cursor.getColumnIndex(DatabaseHelper.COLUMN_EXTRAS);
                int columnDownloadId = cursor.getColumnIndex(DatabaseHelper.COLUMN_DOWNLOAD_ID);
                int columnCreateTime = cursor.getColumnIndex(DatabaseHelper.COLUMN_CREATE_TIME);
                int columnFinishTime = cursor.getColumnIndex(DatabaseHelper.COLUMN_FINISH_TIME);
                int columnContentLength = cursor.getColumnIndex(DatabaseHelper.COLUMN_CONTENT_LENGTH);
                int columnFinishedLength = cursor.getColumnIndex(DatabaseHelper.COLUMN_FINISHED_LENGTH);
                int columnState = cursor.getColumnIndex(DatabaseHelper.COLUMN_STATE);
                while (cursor.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.key = cursor.getString(columnKey);
                    info.url = cursor.getString(columnUrl);
                    info.name = cursor.getString(columnName);
                    info.packageName = cursor.getString(columnPkg);
                    info.userId = cursor.getString(columnUid);
                    info.path = cursor.getString(columnPath);
                    info.source = cursor.getString(columnSource);
                    info.extras = cursor.getString(columnExtras);
                    // An SQL NULL in an INTEGER column reads back as 0 through getInt and getLong.
                    info.downloadId = cursor.getInt(columnDownloadId);
                    info.createTime = cursor.getLong(columnCreateTime);
                    info.finishTime = cursor.getLong(columnFinishTime);
                    info.contentLength = cursor.getLong(columnContentLength);
                    info.finishedLength = cursor.getLong(columnFinishedLength);
                    info.state = cursor.getInt(columnState);
                    result.add(info);
                }
                cursor.close();
                db.close();
            } else {
                db.close();
            }
            return result;
        }
    }

    /**
     * Overwrites every column of each row that matches info.key; _key is written back with the
     * same value. Returns false when no row matches, so a new record must be inserted first.
     */
    public boolean update(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        synchronized (DownloadDao.class) {
            boolean result = false;
            SQLiteDatabase db = helper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.COLUMN_KEY, info.key);
            values.put(DatabaseHelper.COLUMN_URL, info.url);
            values.put(DatabaseHelper.COLUMN_NAME, info.name);
            values.put(DatabaseHelper.COLUMN_PACKAGE_NAME, info.packageName);
            values.put(DatabaseHelper.COLUMN_USER_ID, info.userId);
            values.put(DatabaseHelper.COLUMN_PATH, info.path);
            values.put(DatabaseHelper.COLUMN_SOURCE, info.source);
            values.put(DatabaseHelper.COLUMN_EXTRAS, info.extras);
            values.put(DatabaseHelper.COLUMN_DOWNLOAD_ID, info.downloadId);
            values.put(DatabaseHelper.COLUMN_CREATE_TIME, info.createTime);
            values.put(DatabaseHelper.COLUMN_FINISH_TIME, info.finishTime);
            values.put(DatabaseHelper.COLUMN_CONTENT_LENGTH, info.contentLength);
            values.put(DatabaseHelper.COLUMN_FINISHED_LENGTH, info.finishedLength);
            values.put(DatabaseHelper.COLUMN_STATE, info.state);
            String whereClause = DatabaseHelper.COLUMN_KEY + "=?";
            int count = db.update(DatabaseHelper.DB_NAME, values, whereClause, new String[] { info.key });
            if (count > 0) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Returns true when one or more rows carry info.key. Returns false for null info, or when the
     * cursor yields no row.
     */
    public boolean exists(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        synchronized (DownloadDao.class) {
            int count = 0;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(" + DatabaseHelper.COLUMN_KEY + ") from "
                            + DatabaseHelper.DB_NAME + " where " + DatabaseHelper.COLUMN_KEY + "=?"
                    , new String[] { info.key });
            // A count query always returns one row, so moveToFirst normally succeeds; otherwise
            // count stays 0.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                cursor.close();
            }
            db.close();
            return count != 0;
        }
    }
}
