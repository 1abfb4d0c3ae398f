/*
 * Keeps a per-user history of up to twenty hotels, newest first. Rows are tagged with the
 * logged-in user id, or with the original user id when nobody is logged in. getHotels, isExist and
 * deleteHotel all filter on that key through currentUserKey. insertHotel loads the current user's
 * list through getHotels and then inserts, moves a repeated hotel to the front, or evicts the
 * twentieth-newest entry first. Order comes only from the autoincrement _id.
 */
package com.garmevex.tonight.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.Hotel;
import com.garmevex.tonight.model.User;

import java.util.ArrayList;
import java.util.List;

public class HotelTable extends SQLiteOpenHelper {

	protected static final String DATABASE_NAME = "garmevexDB";
	protected static final String HOTEL_TABLE_NAME = "hotel";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_HOTEL_ID = "hotelId";
	public static final String KEY_HOTEL_NAME = "hotelName";
	public static final String KEY_STAR_DESC = "starDesc";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_PRICE = "price";
	
	public static final String KEY_USER_ID = "userId";

	/**
	 * Every data column is not null, so a hotel missing any field is not stored:
	 * SQLiteDatabase.insert returns -1 rather than throwing.
	 */
	private static final String HOTEL_TABLE_CREATE = "create table if not exists " + HOTEL_TABLE_NAME + "(" + 
			KEY_ROWID + " integer primary key autoincrement, " +
			KEY_HOTEL_ID + " TEXT not null ," +
			KEY_HOTEL_NAME  + " TEXT not null ," +
			KEY_STAR_DESC + " TEXT not null," +
			KEY_LATITUDE + " TEXT not null," +
			KEY_LONGITUDE + " TEXT not null," +
			KEY_PRICE + " TEXT not null," +
			KEY_USER_ID + " TEXT not null)";

	private SQLiteDatabase mDb;

	public Context mCtx;

	public HotelTable(Context context) {
		super(context, HotelTable.DATABASE_NAME, null, Constant.GARMEVEX_DB_VERSION);
		this.mCtx = context;
		open();
	}

	/**
	 * The table is created here rather than in the empty onCreate, because the shared file may
	 * already exist from another helper.
	 */
	private void open() {
		mDb = this.getWritableDatabase();
		mDb.execSQL(HOTEL_TABLE_CREATE);
	}

	public boolean isOpen() {
		return mDb.isOpen();
	}

	/**
	 * The limit and the duplicate check are per user: another user's rows are neither counted nor
	 * evicted.
	 */
	public void insertHotel(Hotel hotel) {

		List<Hotel> items = getHotels();

		if (items != null && items.size() != 0) {
			if (!isExist(hotel)) {
				// Up to nineteen entries leaves room, so nineteen stored become twenty.
				if (items.size() <= 19) {
					ContentValues initialValues = new ContentValues();

					initialValues.put(KEY_HOTEL_ID, hotel.hotelId);
					initialValues.put(KEY_HOTEL_NAME, hotel.hotelName);
					initialValues.put(KEY_STAR_DESC, hotel.starDesc);
					initialValues.put(KEY_LATITUDE, hotel.latitude);
					initialValues.put(KEY_LONGITUDE, hotel.longitude);
					initialValues.put(KEY_PRICE, hotel.price);
					// The user key is chosen the same way as in currentUserKey, so the stored row
					// matches later lookups.
					if(User.currentUser().isLoggedIn()) {
						initialValues.put(KEY_USER_ID, User.currentUser().userId);
					} else {
						initialValues.put(KEY_USER_ID, User.currentUser().getOriginalUserId());
					}
					mDb.insert(HOTEL_TABLE_NAME, null, initialValues);
				} else {
					// keep at most twenty entries per user: drop the oldest one
					Hotel hotelItem = items.get(19);
					// With twenty stored, index 19 is the last of the newest-first list; deleting
					// it and then inserting keeps the count at twenty.
					deleteHotel(hotelItem.hotelId);

					ContentValues initialValues = new ContentValues();

					initialValues.put(KEY_HOTEL_ID, hotel.hotelId);
					initialValues.put(KEY_HOTEL_NAME, hotel.hotelName);
					initialValues.put(KEY_STAR_DESC, hotel.starDesc);
					initialValues.put(KEY_LATITUDE, hotel.latitude);
					initialValues.put(KEY_LONGITUDE, hotel.longitude);
					initialValues.put(KEY_PRICE, hotel.price);
					if(User.currentUser().isLoggedIn()) {
						initialValues.put(KEY_USER_ID, User.currentUser().userId);
					} else {
						initialValues.put(KEY_USER_ID, User.currentUser().getOriginalUserId());
					}
					mDb.insert(HOTEL_TABLE_NAME, null, initialValues);
				}
			} else {
				// A hotel already saved for this user is deleted and re-inserted. That gives it a
				// new _id, moves it to the front and refreshes its name, stars and price.
				deleteHotel(hotel.hotelId);
				ContentValues initialValues = new ContentValues();

				initialValues.put(KEY_HOTEL_ID, hotel.hotelId);
				initialValues.put(KEY_HOTEL_NAME, hotel.hotelName);
				initialValues.put(KEY_STAR_DESC, hotel.starDesc);
				initialValues.put(KEY_LATITUDE, hotel.latitude);
				initialValues.put(KEY_LONGITUDE, hotel.longitude);
				initialValues.put(KEY_PRICE, hotel.price);
				if(User.currentUser().isLoggedIn()) {
					initialValues.put(KEY_USER_ID, User.currentUser().userId);
				} else {
					initialValues.put(KEY_USER_ID, User.currentUser().getOriginalUserId());
				}
				mDb.insert(HOTEL_TABLE_NAME, null, initialValues);
			}
		} else {
			// An empty history needs no duplicate or size check.
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_HOTEL_ID, hotel.hotelId);
			initialValues.put(KEY_HOTEL_NAME, hotel.hotelName);
			initialValues.put(KEY_STAR_DESC, hotel.starDesc);
			initialValues.put(KEY_LATITUDE, hotel.latitude);
			initialValues.put(KEY_LONGITUDE, hotel.longitude);
			initialValues.put(KEY_PRICE, hotel.price);
			if(User.currentUser().isLoggedIn()) {
				initialValues.put(KEY_USER_ID, User.currentUser().userId);
			} else {
				initialValues.put(KEY_USER_ID, User.currentUser().getOriginalUserId());
			}
			mDb.insert(HOTEL_TABLE_NAME, null, initialValues);
		}

	}

	/**
	 * Matches on hotel id and current user key together, so the same hotel saved under another key
	 * does not count.
	 */
	private boolean isExist(Hotel hotel) {
		String queryStr = "";
		queryStr += KEY_HOTEL_ID + " =? AND ";
		queryStr += KEY_USER_ID + " =?";
		
		Cursor cursor = mDb.query(HOTEL_TABLE_NAME, new String[] { KEY_ROWID,
				KEY_HOTEL_ID }, queryStr, new String[] { String.valueOf(hotel.hotelId), currentUserKey() },
				null, null, null);
		cursor.moveToFirst();
		return cursor.getCount() > 0;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	} 

	private boolean deleteHotel(String hotelId) {
		boolean status = false;
		if (mDb != null) {
			String queryStr = KEY_HOTEL_ID + "=? AND ";
			queryStr += KEY_USER_ID + " =?";
			status = mDb.delete(HOTEL_TABLE_NAME, queryStr,
					new String[] { String.valueOf(hotelId), currentUserKey() }) > 0;

		}
		return status;
	}

	/**
	 * Returns null only when no database is open. Only rows of the current user key come back, in
	 * descending _id order, which insertHotel's index-19 eviction relies on; userId is not read
	 * into the Hotel.
	 */
	public List<Hotel> getHotels() {
		
		if (mDb != null) {
			String queryStr = "";
			queryStr += KEY_USER_ID + " =?";
			List<Hotel> results = new ArrayList<Hotel>();
			Cursor cursor = mDb.query(HOTEL_TABLE_NAME, new String[] { KEY_ROWID,
					KEY_HOTEL_ID, KEY_HOTEL_NAME, KEY_STAR_DESC, KEY_LATITUDE, 
					KEY_LONGITUDE, KEY_PRICE }, queryStr, new String[] { currentUserKey() },
					null, null, KEY_ROWID + " desc");
			cursor.moveToFirst();
			Hotel item = null;
			while (cursor.getPosition() != cursor.getCount()) {
				item = new Hotel();

				item.hotelId = cursor.getString(cursor.getColumnIndex(KEY_HOTEL_ID));
				item.hotelName = cursor.getString(cursor.getColumnIndex(KEY_HOTEL_NAME));
				item.starDesc = cursor.getString(cursor.getColumnIndex(KEY_STAR_DESC));
				item.latitude = cursor.getString(cursor.getColumnIndex(KEY_LATITUDE));
				item.longitude = cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE));
				item.price = cursor.getString(cursor.getColumnIndex(KEY_PRICE));
				results.add(item);

				cursor.moveToNext();
			}
			
			cursor.close();
			return results;
		}

		return null;
	}

	/**
	 * A logged-in user is keyed by userId, otherwise by getOriginalUserId, so rows are filtered by
	 * whichever id applies at the time of the call.
	 */
	private String currentUserKey() {
		if(User.currentUser().isLoggedIn()) {
			return String.valueOf(User.currentUser().userId);
		}
		return String.valueOf(User.currentUser().getOriginalUserId());
	}

	public void dropTable() {
		if (mDb != null) {
			mDb.execSQL("DROP TABLE IF EXISTS " + HOTEL_TABLE_NAME);
		}
	}
	
	/**
	 * Clears every user's rows but keeps the table; dropTable removes the table, which only a new
	 * instance re-creates.
	 */
	public void deleteTable() {
		if (mDb != null) {
			mDb.execSQL("delete from " + HOTEL_TABLE_NAME);
		}
	}

}
