/*
 * Caches three game lists in SQLite: one table each for the plain games list, the cover flow and
 * the slot machine, all with the same columns. A single instance built on the application context
 * is shared through getInstance. putGames replaces the whole contents of one table, getGames reads
 * a table back as Game objects, and removeGames empties one. Each of the three picks its table
 * from the same two flags: cover flow wins over slot machine, and the plain list is used when both
 * flags are false.
 */
package com.hf.appliftsdk.android.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.utils.ALLog;

import java.util.ArrayList;

/**
 * DB manager for game list
 */
public class GameListDatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = GameListDatabaseHandler.class.getSimpleName();

	/**
	 * Shared instance, created lazily by getInstance under the class lock.
	 */
	private static GameListDatabaseHandler mInstance;

	/**
	 * Raising this number makes onUpgrade drop and rebuild all three tables, which discards every
	 * cached game.
	 */
	private static final int	DATABASE_VERSION	= 3;

	private static final String	DATABASE_NAME		= "gameListManager";

	// Table names
	private static final String	TABLE_GAMES_LIST	= "games";
	private static final String	TABLE_GAMES_COVER_FLOW	= "games_cover_flow";
	private static final String	TABLE_GAMES_SLOT_MACHINE	= "games_slot_machine";

	// Table column names
	public static final String	KEY_ID					= "id";
	public static final String	GAME_ID					= "game_id";
	public static final String	NAME					= "name";
	public static final String	ICON_URL				= "icon_url";
	public static final String	GOD_IMAGE_PORT_URL		= "god_image_port_url";
	public static final String	GOD_IMAGE_LAND_URL		= "god_image_land_url";
	public static final String	PROMO_TEXT				= "promo_text";
	public static final String	LINK					= "link";
	public static final String	DIRECT_LINK				= "direct_link";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private GameListDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private GameListDatabaseHandler( Context context, String name,
	                                 SQLiteDatabase.CursorFactory factory, int version ) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@SuppressLint("NewApi")
	private GameListDatabaseHandler( Context context, String name,
	                                 SQLiteDatabase.CursorFactory factory, int version,
	                                 DatabaseErrorHandler errorHandler ) {
	    super( context, name, factory, version, errorHandler );
    }

	public synchronized static GameListDatabaseHandler getInstance(Context context) {
		if (mInstance == null) {
			// The application context is used so the shared helper does not keep a caller's
			// activity alive.
			mInstance = new GameListDatabaseHandler(context.getApplicationContext());
		}
		return mInstance;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// KEY_ID is INTEGER PRIMARY KEY, so SQLite assigns it as the row id on insert; putGames
		// never sets it. The landscape image column is NOT NULL, so a game without that URL cannot
		// be stored.
		String CREATE_GAMES_LIST_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GAMES_LIST + "(" + KEY_ID + " INTEGER PRIMARY KEY," + GAME_ID
				+ " INTEGER DEFAULT 0," + NAME + " TEXT," + ICON_URL + " TEXT," + GOD_IMAGE_PORT_URL + " TEXT," + GOD_IMAGE_LAND_URL
				+ " TEXT NOT NULL," + PROMO_TEXT + " TEXT," + LINK + " TEXT," + DIRECT_LINK + " TEXT)";
		db.execSQL(CREATE_GAMES_LIST_TABLE);
		
		String CREATE_COVER_FLOW_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GAMES_COVER_FLOW + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ GAME_ID + " INTEGER DEFAULT 0," + NAME + " TEXT," + ICON_URL + " TEXT," + GOD_IMAGE_PORT_URL + " TEXT," + GOD_IMAGE_LAND_URL
				+ " TEXT NOT NULL," + PROMO_TEXT + " TEXT," + LINK + " TEXT," + DIRECT_LINK + " TEXT)";
		db.execSQL(CREATE_COVER_FLOW_TABLE);
		
		String CREATE_SLOT_MACHINE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GAMES_SLOT_MACHINE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ GAME_ID + " INTEGER DEFAULT 0," + NAME + " TEXT," + ICON_URL + " TEXT," + GOD_IMAGE_PORT_URL + " TEXT," + GOD_IMAGE_LAND_URL
				+ " TEXT NOT NULL," + PROMO_TEXT + " TEXT," + LINK + " TEXT," + DIRECT_LINK + " TEXT)";
		db.execSQL(CREATE_SLOT_MACHINE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES_COVER_FLOW);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES_SLOT_MACHINE);

		// Create tables again
		onCreate(db);
	}

	// Adding new games to proper table
	public void putGames(ArrayList<Game> games, boolean isCoverFlow, boolean isSlotMachine) {
		// Clearing first makes the stored list match the given one instead of growing with each
		// call; storing 5 games over 8 older ones leaves 5 rows.
		removeGames(isCoverFlow, isSlotMachine);
		ALLog.i(TAG, "Storing games in DB: " + games.size() + (isCoverFlow ? ". Cover Flow." : (isSlotMachine ? ". Slot Machine." : ". Games List" )));
		SQLiteDatabase db = this.getWritableDatabase();
		for (Game game : games) {
			ContentValues values = new ContentValues();
			values.put(GAME_ID, game.getId());
			values.put(NAME, game.getName());
			ALLog.i(TAG, "### " + game.getName());
			values.put(ICON_URL, game.getIconUrl());
			values.put(GOD_IMAGE_PORT_URL, game.getGodImagePort());
			values.put(GOD_IMAGE_LAND_URL, game.getGodImageLandscape());
			values.put(PROMO_TEXT, game.getPromoText());
			values.put(LINK, game.getLink());
			values.put(DIRECT_LINK, game.getDirectLink());
			// Inserting Row
			if(isCoverFlow) {
				// insert returns -1 instead of throwing when a row breaks a constraint, such as a
				// null landscape image URL, so that game is left out without any error reaching
				// the caller.
				db.insert(TABLE_GAMES_COVER_FLOW, null, values);
			} else if(isSlotMachine) {
                db.insert(TABLE_GAMES_SLOT_MACHINE, null, values);
            } else {
				db.insert(TABLE_GAMES_LIST, null, values);
			}
		}
		db.close(); // Closing database connection
	}

	// Remove all games list
	public void removeGames(boolean isCoverFlow, boolean isSlotMachine) {
		// For the plain games list the table label in this log is empty.
		ALLog.d(TAG, "Cleaning " + (isCoverFlow ? "Cover FLow" : (isSlotMachine ? "Slot Machine" : "") ) + " DB... ");
		try {

			SQLiteDatabase db = this.getWritableDatabase();
			if (isCoverFlow) {
				db.delete(TABLE_GAMES_COVER_FLOW, null, null);
			} else if(isSlotMachine) {
				db.delete(TABLE_GAMES_SLOT_MACHINE, null, null);
			} else {
				db.delete(TABLE_GAMES_LIST, null, null);
			}
			db.close();
		} catch (Exception e) {
			// Any failure is only logged and is not passed on to the caller.
			ALLog.d(TAG, "Error while cleaning DB. Maybe it is already empty");
		}

	}

	// Getting all games from proper table
	public ArrayList<Game> getGames(boolean isCoverFlow, boolean isSlotMachine) {
		ALLog.d(TAG, "Getting games from " + (isCoverFlow ? "Cover FLow" : (isSlotMachine ? "Slot Machine" : "") ) + " DB... ");
		ArrayList<Game> games = new ArrayList<Game>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + (isCoverFlow ? TABLE_GAMES_COVER_FLOW : (isSlotMachine ? TABLE_GAMES_SLOT_MACHINE : TABLE_GAMES_LIST));
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// An empty table gives an empty list; each row becomes one Game built from the cursor's
		// current position.
		if (cursor.moveToFirst()) {
			do {
				games.add(new Game(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		ALLog.d(TAG, "Returned from DB games count: " + games.size());
		return games;
	}

}
