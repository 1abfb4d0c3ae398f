/*
 * Keeps a short list of recent searches in the autocomplete table. The constructor opens the
 * shared database and creates the table if it is missing. insertItem loads the whole list through
 * getResultItems and then does one of three things: it inserts the item, it moves an existing
 * keyword to the front by deleting and re-inserting it, or it evicts the tenth-newest entry before
 * inserting. Order comes only from the autoincrement _id, which getResultItems sorts descending.
 */
package com.garmevex.tonight.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.AutoCompleteRS;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent search suggestions, newest first. Shares the garmevexDB file and version 2 with the other
 * table helpers, so SQLiteOpenHelper runs onCreate or onUpgrade only for whichever helper opens
 * the file first.
 */
public class AutocompleteTable extends SQLiteOpenHelper {

	protected static final String DATABASE_NAME = "garmevexDB";
	protected static final String AUTO_TABLE_NAME = "autocomplete";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_WORDS = "keywords";
	public static final String KEY_TYPE = "type";
	public static final String KEY_REFERENCE = "reference";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_LATITUDE = "latitude";

	/**
	 * Only keywords and type are required; reference and coordinates may be null. "if not exists"
	 * lets open() run this on every construction without failing on a table that is already there.
	 */
	private static final String AUTO_TABLE_CREATE = "create table if not exists " + AUTO_TABLE_NAME + "(" + 
			KEY_ROWID + " integer primary key autoincrement, " +
			KEY_WORDS + " TEXT not null ," +
			KEY_TYPE  + " TEXT not null ," +
			KEY_REFERENCE + " TEXT," +
			KEY_LONGITUDE + " TEXT," +
			KEY_LATITUDE + " TEXT)";

	private SQLiteDatabase mDb;
	public Context mCtx;

	public AutocompleteTable(Context context) {
		super(context, AutocompleteTable.DATABASE_NAME, null, Constant.GARMEVEX_DB_VERSION);
		this.mCtx = context;
		open();
	}

	/**
	 * Runs the create statement after getWritableDatabase returns, so the table exists even when
	 * another helper created the file or onUpgrade has just dropped it.
	 */
	private void open() {
		mDb = this.getWritableDatabase();
		mDb.execSQL(AUTO_TABLE_CREATE);
	}

	/**
	 * Left empty because open() creates the table itself right after the file is opened.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops only this table; since onCreate is empty, the table comes back empty when open()
		// runs its create statement after getWritableDatabase returns.
		if (oldVersion < 2) {
			mDb = db; // still null here when this open is the first
			dropTable();
			onCreate(db);
		}
	} 
	
	/**
	 * Whichever branch runs, the new row gets the next _id and so becomes the first item
	 * getResultItems returns.
	 */
	public void insertItem(AutoCompleteRS.ResultItem item) {

		List<AutoCompleteRS.ResultItem> items = getResultItems();
		
		if (items != null && items.size() != 0) {
			if (!isExist(item)) {
				// Up to nine stored entries leaves room, so the item is simply added, e.g. nine
				// stored become ten.
				if (items.size() <= 9) {
					ContentValues initialValues = new ContentValues();

					initialValues.put(KEY_WORDS, item.keywords);
					initialValues.put(KEY_TYPE, item.type);
					initialValues.put(KEY_REFERENCE, item.reference);
					initialValues.put(KEY_LONGITUDE, item.longitude);
					initialValues.put(KEY_LATITUDE, item.latitude);
					mDb.insert(AUTO_TABLE_NAME, null, initialValues);
				} else {
					// keep at most ten entries: drop the oldest one
					AutoCompleteRS.ResultItem oldestItem = items.get(9);
					// With ten stored, index 9 is the last of the newest-first list; deleting it
					// by keyword and then inserting keeps the count at ten.
					deleteItem(oldestItem.keywords);

					ContentValues initialValues = new ContentValues();

					initialValues.put(KEY_WORDS, item.keywords);
					initialValues.put(KEY_TYPE, item.type);
					initialValues.put(KEY_REFERENCE, item.reference);
					initialValues.put(KEY_LONGITUDE, item.longitude);
					initialValues.put(KEY_LATITUDE, item.latitude);
					mDb.insert(AUTO_TABLE_NAME, null, initialValues);
				}
			} else {
				// A repeated keyword is deleted first, removing every row with that text, so
				// re-inserting moves it to the front without growing the list.
				deleteItem(item.keywords);
				ContentValues initialValues = new ContentValues();

				initialValues.put(KEY_WORDS, item.keywords);
				initialValues.put(KEY_TYPE, item.type);
				initialValues.put(KEY_REFERENCE, item.reference);
				initialValues.put(KEY_LONGITUDE, item.longitude);
				initialValues.put(KEY_LATITUDE, item.latitude);
				mDb.insert(AUTO_TABLE_NAME, null, initialValues);
			}
		} else {
			// An empty table needs no duplicate or size check, so the item is inserted directly.
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_WORDS, item.keywords);
			initialValues.put(KEY_TYPE, item.type);
			initialValues.put(KEY_REFERENCE, item.reference);
			initialValues.put(KEY_LONGITUDE, item.longitude);
			initialValues.put(KEY_LATITUDE, item.latitude);
			mDb.insert(AUTO_TABLE_NAME, null, initialValues);
		}

		
	}
	
	
	/**
	 * Matches on keywords only, ignoring type and coordinates, so two suggestions with the same
	 * text count as one.
	 */
	private boolean isExist(AutoCompleteRS.ResultItem item) {
		String queryStr = "";
		queryStr += KEY_WORDS + " =?";
		Cursor cursor = mDb.query(AUTO_TABLE_NAME, new String[] { KEY_ROWID, KEY_WORDS }, queryStr,
				new String[] { String.valueOf(item.keywords) }, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	private boolean deleteItem(String keywords) {
		return mDb != null
				&& mDb.delete(AUTO_TABLE_NAME, KEY_WORDS + "=?", new String[] { String.valueOf(keywords) }) > 0;
	}

	/**
	 * Returns null only when no database is open, otherwise a list that is empty when the table
	 * has no rows. Rows come in descending _id order, which insertItem relies on for its index-9
	 * eviction.
	 */
	public List<AutoCompleteRS.ResultItem> getResultItems() {
		
		if (mDb != null) {
			List<AutoCompleteRS.ResultItem> results = new ArrayList<AutoCompleteRS.ResultItem>();
			
			Cursor cursor = mDb.query(AUTO_TABLE_NAME, new String[] { KEY_ROWID,
					KEY_WORDS, KEY_TYPE, KEY_REFERENCE, KEY_LONGITUDE, KEY_LATITUDE }, null,
					null, null, null, KEY_ROWID + " desc");
			cursor.moveToFirst();
			
			AutoCompleteRS.ResultItem item = null;
			while (cursor.getPosition() != cursor.getCount()) {
				item = new AutoCompleteRS.ResultItem();

				item.keywords = cursor.getString(cursor.getColumnIndex(KEY_WORDS));
				item.type = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
				item.reference = cursor.getString(cursor.getColumnIndex(KEY_REFERENCE));
				item.longitude = cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE));
				item.latitude = cursor.getString(cursor.getColumnIndex(KEY_LATITUDE));
				results.add(item);

				cursor.moveToNext();
			}
			
			cursor.close();
			return results;
		}

		return null;
	}
	
	public void dropTable() {
		if (mDb != null) {
			mDb.execSQL("DROP TABLE IF EXISTS " + AUTO_TABLE_NAME);
		}
	}
	
	/**
	 * Removes all rows but keeps the table, unlike dropTable, which leaves no table until the next
	 * open().
	 */
	public void deleteTable() {
		if (mDb != null) {
			mDb.execSQL("delete from " + AUTO_TABLE_NAME);
		}
	}

}
