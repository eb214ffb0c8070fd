/*
 * Every method is static and goes through getDb, which makes one SQLiteOpenHelper for "alarms.db"
 * version 1 on first use and returns its writable database. Queries return cursors that the caller
 * has to close. Ids are passed as bound arguments, while getAlarmInstances takes a raw selection
 * with no arguments, so the caller writes the whole WHERE clause.
 */
package yo.app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rs.lib.RsSystemContext;

/**
 * The SQLite store behind YoAppContentProvider: alarms and their ring instances, rows read with
 * the provider's column lists.
 */
public class AlarmsOptionsHelper {
	private static final String ALARMS = "alarms";
	private static final String INSTANCES = "alarm_instances";
	private static final String BY_ID = "_id=?";

	/**
	 * Shared by all calls; the synchronized getDb creates it only once, even across threads.
	 */
	private static SQLiteOpenHelper ourHelper;

	private static synchronized SQLiteDatabase getDb() {
		if (ourHelper == null) {
			// The context comes from RsSystemContext, which must already hold it when the database
			// is first used.
			Context context = RsSystemContext.geti().getContext();
			ourHelper = new SQLiteOpenHelper(context, "alarms.db", null, 1) {
				public void onCreate(SQLiteDatabase db) {
					// Runs only when the database file does not exist yet. New alarm rows default
					// to daysofweek 0, enabled, vibrate on, and kept after use.
					db.execSQL("CREATE TABLE " + ALARMS + " (_id INTEGER PRIMARY KEY, hour INTEGER NOT NULL, "
						+ "minutes INTEGER NOT NULL, daysofweek INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 1, "
						+ "vibrate INTEGER NOT NULL DEFAULT 1, label TEXT, ringtone TEXT, delete_after_use INTEGER NOT NULL DEFAULT 0)");
					db.execSQL("CREATE TABLE " + INSTANCES + " (_id INTEGER PRIMARY KEY, year INTEGER NOT NULL, month INTEGER NOT NULL, "
						+ "day INTEGER NOT NULL, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, label TEXT, vibrate INTEGER NOT NULL DEFAULT 1, "
						+ "ringtone TEXT, alarm_state INTEGER NOT NULL DEFAULT 0, alarm_id INTEGER)");
				}

				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		// The helper keeps the opened database, so later calls get the same connection without
		// reopening it.
		return ourHelper.getWritableDatabase();
	}

	private static String[] idArgs(long id) {
		return new String[]{Long.toString(id)};
	}

	/** Sorted by time of day. */
	public static Cursor getAlarms() {
		// Orders by hour, then minutes: 6:30, 7:05 and 7:10 come back in that order whatever order
		// they were inserted in.
		return getDb().query(ALARMS, YoAppContentProvider.ALARM_COLUMNS, null, null, null, null, "hour, minutes");
	}

	public static Cursor getAlarm(long id) {
		return getDb().query(ALARMS, YoAppContentProvider.ALARM_COLUMNS, BY_ID, idArgs(id), null, null, null);
	}

	public static Cursor getAlarmInstances(String selection) {
		return getDb().query(INSTANCES, YoAppContentProvider.ALARM_INSTANCE_COLUMNS, selection, null, null, null, null);
	}

	public static Cursor getAlarmInstance(long id) {
		return getDb().query(INSTANCES, YoAppContentProvider.ALARM_INSTANCE_COLUMNS, BY_ID, idArgs(id), null, null, null);
	}

	public static long insertAlarm(ContentValues values) {
		// Returns the new row id, or -1 if the insert failed.
		return getDb().insert(ALARMS, null, values);
	}

	public static long insertAlarmInstance(ContentValues values) {
		return getDb().insert(INSTANCES, null, values);
	}

	public static int updateAlarm(long id, ContentValues values) {
		// Returns the number of rows changed: 1 for an existing id, 0 when no row has it.
		return getDb().update(ALARMS, values, BY_ID, idArgs(id));
	}

	public static int updateAlarmInstance(long id, ContentValues values) {
		return getDb().update(INSTANCES, values, BY_ID, idArgs(id));
	}

	/** The alarm's instances go with it. */
	public static int deleteAlarm(long id) {
		SQLiteDatabase db = getDb();
		// The schema has no foreign key, so the instances are removed here by alarm_id before the
		// alarm row itself.
		db.delete(INSTANCES, "alarm_id=?", idArgs(id));
		return db.delete(ALARMS, BY_ID, idArgs(id));
	}

	public static int deleteAlarmInstance(long id) {
		return getDb().delete(INSTANCES, BY_ID, idArgs(id));
	}
}
