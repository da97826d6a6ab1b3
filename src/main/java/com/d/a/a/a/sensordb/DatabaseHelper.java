/*
 * Opens the SQLite file ucom.db at schema version 19. For a new install it builds every table and
 * index in one pass; an older file is stepped forward one version at a time. Each caller creates
 * its own helper, and both open calls share one class-wide lock. Most upgrade steps wrap their SQL
 * in try/catch, so a failing statement is printed and later steps still run. The reference step
 * also copies existing bg_record_assistant values into the reference table.
 */
package com.d.a.a.a.sensordb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ucom.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the file's old version. Each
	 * old version then needs its own case in the switch there. onCreate must already hold the
	 * resulting schema, because a new file never passes through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 19;
	private Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Every DAO opens ucom.db through its own helper. They open it one at a time, so that only the
	 * first one creates or upgrades it and the others find it at the current version.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DatabaseHelper.class) {
			return super.getWritableDatabase();
		}
	}

	/**
	 * Takes the same class-wide lock as getWritableDatabase, so a read open cannot run while
	 * another helper is still creating or upgrading the file.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (DatabaseHelper.class) {
			return super.getReadableDatabase();
		}
	}


	/**
	 * Runs only when ucom.db does not exist yet and writes the version-19 schema directly. That
	 * includes the columns onUpgrade adds one by one (referenceNumber, has_information_wearer,
	 * total_data, bloodglucose_original) and the remind, reference and bg_appropriate_limits
	 * tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A row is identified by serial_num together with sensor_id and launcher_id. Inserting a
		// second row with the same three values violates the unique constraint.
		db.execSQL("create table if not exists bg_record_assistant("
				+ "_id integer primary key autoincrement,"
				+ "user_id integer not null,"
				+ "serial_num integer not null,"
				+ "eletricity real not null,"
				+ "reference real not null,"
				+ "bloodglucose real not null,"
				+ "sensor_id text not null,"
				+"launcher_id text not null,"
				+"reserved text ,"
				+"isupdate integer ,"
				+ "time text ,"
				+"bloodglucose_original integer,"
				+"timestamp integer not null,"
				+"unique (serial_num asc, sensor_id asc, launcher_id asc)"
				+")");

		db.execSQL("create table if not exists bg_log("
				+ "_id integer primary key autoincrement,"
				+ "user_id integer not null,"
				+ "fid integer,"
				+ "log_type integer not null,"
				+ "sensor_id text not null,"
				+"launcher_id text not null,"
				+"content text not null,"
				+"reserved text ,"
				+"isupdate integer ,"
				+ "timestamp integer ,"
				+ "time text"
				+")");

		db.execSQL("create table if not exists user_record("
				+ "_id integer primary key autoincrement,"
				+ "user_id integer not null,"
				+ "type integer not null,"
				+ "behavior text not null,"
				+"isupdate integer ,"
				+ "timestamp integer ,"
				+ "time text ,"
				+ "uniqueness_id text,"
				+ "sensor_id text,"
				+ "unique (uniqueness_id asc)"
				+")");

		db.execSQL("create table if not exists bg_Sensor_Info("
				+ "_id integer primary key autoincrement,"
				+ "sensor_id text not null,"
				+ "device_address text not null,"
				+ "device_name text not null,"
				+"launcher_id text not null,"
				+"init_time_stamp integer ,"
				+ "last_time integer ,"
				+ "uid text not null ,"
				+ "referenceNumber integer,"
				+ "total_data integer,"
				+"has_information_wearer integer"
				+")");

		db.execSQL("create unique index assistant on bg_record_assistant "
				+ "(serial_num asc,sensor_id asc,launcher_id asc)");


		db.execSQL("create table if not exists remind ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "sensor_id TEXT,"
				+ "user_id TEXT,"
				+ "type INTEGER,"
				+ "time_stamp INTEGER,"
				+ "is_update INTEGER,"
				+ "title TEXT,"
				+ "content TEXT"
				+ ")");
		db.execSQL("CREATE INDEX remind_index ON remind ( "
				+ "type ASC,"
				+ "is_update ASC,"
				+ "sensor_id ASC,"
				+ "time_stamp DESC"
				+ ")");

		// The unique pair (sensor_id, timestamp) is what lets migrateReferenceTable use INSERT OR
		// IGNORE: a second row with the same sensor and timestamp is dropped rather than stored.
		db.execSQL("create table if not exists reference ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "userID TEXT,"
				+ "sensor_id TEXT,"
				+ "reference INTEGER,"
				+ "timestamp INTEGER,"
				+ "isupdate INTEGER," +
				"CONSTRAINT reference_unindex " +
				"UNIQUE (sensor_id DESC, timestamp DESC)" +
				")"
		);
		db.execSQL("CREATE INDEX reference_index ON reference (" +
				"userID ASC, " +
				"sensor_id ASC, " +
				"timestamp ASC" +
				")");


		// The UNIQUE constraint on sensor_id allows at most one limits row per sensor. SQLite
		// accepts the single-quoted names here as column identifiers.
		db.execSQL("CREATE TABLE if not exists "+"bg_appropriate_limits"+" ("
				+ "'"+"_id"+"'  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "'"+"sensor_id"+"'  TEXT,"
				+ "'"+ "hyperglycemia" + "'  INTEGER,"
				+ "'"+ "hypoglycemia" + "'  INTEGER,"
				+ "'"+ "severe_hypoglycemia" + "'  INTEGER,"
				+ "'"+ "postprandial_2_hour" + "'  INTEGER,"
				+ "'"+ "timestamp" + "'  INTEGER,"
				+ "'"+ "isupdate" + "'  INTEGER,"
				+ "UNIQUE ('"+ "sensor_id" +"')"+
				")");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// apply every upgrade step from oldVersion up to newVersion
		for (; oldVersion < newVersion; oldVersion++) {
			// Each case handles the step from that version to the next, so an upgrade from 16 to
			// 19 runs cases 16, 17 and 18 in turn. Versions below 12 match no case and get no
			// changes.
			switch (oldVersion) {
			case 12:
				db.execSQL("ALTER TABLE bg_Sensor_Info ADD referenceNumber integer");
				break;
			case 13:
				db.execSQL("create table if not exists remind ( "
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
						+ "sensor_id TEXT,"
						+ "user_id TEXT,"
						+ "type INTEGER,"
						+ "time_stamp INTEGER,"
						+ "is_update INTEGER,"
						+ "title TEXT,"
						+ "content TEXT"
						+ ")");
				db.execSQL("CREATE INDEX remind_index ON remind ( "
						+ "type ASC,"
						+ "is_update ASC,"
						+ "is_update ASC,"
						+ "time_stamp DESC"
						+ ")");
				break;
			case 14:

				// Creates the reference table and copies the existing positive reference values
				// into it.
				migrateReferenceTable(db);
				break;
			case 15:
				// The step from 15 to 16 drops every user_record row whose type is not 11 before
				// adding the wearer flag column.
				cleanUserRecordsAndAddWearerColumn(db);
				break;
			case 16:
				createAppropriateLimitsTable(db);
				break;
			case 17:
				addBloodglucoseOriginalColumn(db);
			case 18:
				addTotalDataColumn(db);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The try/catch means a failing ALTER, for example on a column that already exists, is printed
	 * and does not stop the remaining upgrade steps. The same holds for the two helpers below.
	 */
	private void addTotalDataColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE bg_Sensor_Info ADD total_data INTEGER");
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addBloodglucoseOriginalColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE bg_record_assistant ADD bloodglucose_original INTEGER");
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createAppropriateLimitsTable(SQLiteDatabase db) {
		try{
			db.execSQL("CREATE TABLE if not exists "+"bg_appropriate_limits"+" ("
					+ "'"+"_id"+"'  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "'"+"sensor_id"+"'  TEXT,"
					+ "'"+ "hyperglycemia" + "'  INTEGER,"
					+ "'"+ "hypoglycemia" + "'  INTEGER,"
					+ "'"+ "severe_hypoglycemia" + "'  INTEGER,"
					+ "'"+ "postprandial_2_hour" + "'  INTEGER,"
					+ "'"+ "timestamp" + "'  INTEGER,"
					+ "'"+ "isupdate" + "'  INTEGER,"
					+ "UNIQUE ('"+ "sensor_id" +"')"+
					")");
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cleanUserRecordsAndAddWearerColumn(SQLiteDatabase db) {
		try{
			// Both statements share one try block. If the DELETE throws, the ALTER TABLE is
			// skipped as well and the error is only printed.
			db.execSQL("DELETE FROM 'user_record' WHERE (type != 11)");
			db.execSQL("ALTER TABLE bg_Sensor_Info ADD has_information_wearer INTEGER ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every bg_record_assistant row with a positive reference into the reference table.
	 * Creation errors are swallowed and the copy still runs. A row that repeats a sensor_id and
	 * timestamp pair already copied is skipped.
	 */
	public void migrateReferenceTable(SQLiteDatabase db) {
		try {
			db.execSQL("create table if not exists reference ( "
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "userID TEXT,"
					+ "sensor_id TEXT,"
					+ "reference INTEGER,"
					+ "timestamp INTEGER,"
					+ "isupdate INTEGER," +
					"CONSTRAINT reference_unindex " +
					"UNIQUE (sensor_id DESC, timestamp DESC)" +
					")"
			);
			db.execSQL("CREATE INDEX reference_index ON reference (" +
					"userID ASC, " +
					"sensor_id ASC, " +
					"timestamp ASC" +
					")");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Only rows whose reference is greater than zero are selected. Rows with a zero, negative
		// or NULL reference are left out, since NULL > 0 is not true in SQLite.
		Cursor cursor = db.rawQuery("SELECT * FROM "
				+ "bg_record_assistant"
				+ " WHERE "
				+ "reference" + ">0 ", new String[] {});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String userID = cursor.getString(cursor
						.getColumnIndex("user_id"));
				String sensorID = cursor.getString(cursor
						.getColumnIndex("sensor_id"));
				double referenceForDouble = cursor.getDouble(cursor
						.getColumnIndex("reference"));
				long timeStamp = cursor.getLong(cursor
						.getColumnIndex("timestamp"));

				// the reference value is stored as an integer in tenths
				int reference = (int) (referenceForDouble * 10);
				// All five values are bound as strings. The INTEGER columns of reference turn
				// numeric text into integers by SQLite type affinity, and every copied row starts
				// with isupdate 0.
				String[] strings = new String[]{userID, sensorID, reference + "", timeStamp + "", 0 + ""};
				String sqlString = "INSERT OR IGNORE INTO \"reference\" (\"userID\", \"sensor_id\", \"reference\", \"timestamp\", \"isupdate\") VALUES (?, ?, ?, ?, ?)";
				db.execSQL(sqlString, strings);
			}
		}
		if (cursor != null) {
			cursor.close();
		}

	}
}
