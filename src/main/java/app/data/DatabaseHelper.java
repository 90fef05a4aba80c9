package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.BackgroundTask;

/**
 * The player's one SQLite database. It queues what waits for the CMS: proof of play records
 * ("stat"), log lines ("log") and ad impressions that could not be sent ("adspaceex"). Rows being
 * sent carry a non-zero "processing" mark; getInstance clears orphaned marks once per process.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "player.db";
    public static final int DATABASE_VERSION = 1;

    public static DatabaseHelper instance;

    /**
     * The database this helper last opened. Player.onDestroy closes it under this helper's lock
     * and sets it to null, so the next getDatabase opens it again.
     */
    public SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
            // Rows that a sender marked before the process died count as unsent again: task 0
            // clears the marks in stat and adspaceex, the lines below those in log.
            new BackgroundTask(context, 0).run();
            ContentValues values = new ContentValues();
            values.put("processing", 0);
            instance.getDatabase().update("log", values, "processing != ?", new String[]{"0"});
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fromdt TEXT, todt TEXT, "
                + "scheduleid INTEGER, layoutid INTEGER, widgetid TEXT, duration INTEGER, count INTEGER, "
                + "engagements TEXT, processing INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, logdate TEXT, category TEXT, type TEXT, "
                + "method TEXT, ref TEXT, message TEXT, processing INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE adspaceex (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, processing INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS stat");
        db.execSQL("DROP TABLE IF EXISTS log");
        db.execSQL("DROP TABLE IF EXISTS adspaceex");
        onCreate(db);
    }

    /**
     * The open database, opened again when it was closed.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = super.getWritableDatabase();
        }
        return database;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }
}
