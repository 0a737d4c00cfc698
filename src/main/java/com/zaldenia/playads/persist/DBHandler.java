package com.zaldenia.playads.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: one key_val table of named values (see KeyVal).
 */
public class DBHandler extends SQLiteOpenHelper {

	private static final String NAME = "zaldenia_sdk.db";
	/**
	 * Raising this runs onUpgrade, which drops every stored value.
	 */
	private static final int VERSION = 1;
	private static DBHandler instance;
	private final Context appCtx;

	/** One per application. */
	public static synchronized DBHandler getInstance(Context ctx) {
		// Compared by identity. A call with another application context replaces the held
		// instance.
		if (instance == null || instance.appCtx != ctx.getApplicationContext()) {
			instance = new DBHandler(ctx.getApplicationContext());
		}
		return instance;
	}

	private DBHandler(Context appCtx) {
		super(appCtx, NAME, null, VERSION);
		this.appCtx = appCtx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With key UNIQUE, inserting an existing key fails unless it is written as a replace.
		db.execSQL("CREATE TABLE key_val (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, val TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS key_val");
		onCreate(db);
	}
}
