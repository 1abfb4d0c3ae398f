/*
 * Caches a list of cities in the city table. The constructor opens the shared database and creates
 * the table if it is absent. insertCitys appends rows and getCitys reads them all back as City
 * objects. Calling dropTable and then createTable empties the cache before a new list is stored;
 * inserting again without them adds duplicates.
 */
package com.garmevex.tonight.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CityListRS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cached city list in the shared garmevexDB file. The table enforces no ordering and no uniqueness.
 */
public class CityTable extends SQLiteOpenHelper {

	protected static final String DATABASE_NAME = "garmevexDB";
	protected static final String CITY_TABLE_NAME = "city";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CITY_ID = "cityId";
	public static final String KEY_NAME_EN = "nameEn";
	public static final String KEY_CITY_TYPE = "cityType";
	public static final String KEY_NAME = "name";
	public static final String KEY_NAME_CN = "nameCn";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_IS_HOT = "isHot";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_AREA_ID = "areaId";

	/**
	 * Every column but the coordinates is declared not null, so a city missing any other field
	 * fails to insert.
	 */
	private static final String CITY_TABLE_CREATE = "create table if not exists " + CITY_TABLE_NAME + "(" + 
			KEY_ROWID  + " integer primary key autoincrement, " +
			KEY_CITY_ID + " TEXT not null ," +
			KEY_NAME_EN + " TEXT not null ," +
			KEY_CITY_TYPE  + " TEXT not null," +
			KEY_NAME + " TEXT not null," +
			KEY_NAME_CN + " TEXT not null," +
			KEY_LONGITUDE + " TEXT," +
			KEY_IS_HOT + " TEXT not null," +
			KEY_LATITUDE + " TEXT," +
			KEY_AREA_ID + " TEXT not null)";

	private SQLiteDatabase mDb;

	public Context mCtx;


	public CityTable(Context context) {
		super(context, CityTable.DATABASE_NAME, null, Constant.GARMEVEX_DB_VERSION);
		this.mCtx = context;
		open();
	}

	/**
	 * The create statement runs on each construction because onCreate is empty and the shared file
	 * may have been created by another helper.
	 */
	private void open() {
		mDb = this.getWritableDatabase();
		mDb.execSQL(CITY_TABLE_CREATE);
	}

	public boolean isOpen() {
		return mDb.isOpen();
	}

	/**
	 * Re-creates the table after dropTable; on an existing table it does nothing.
	 */
	public void createTable() {
		if (mDb != null) {
			mDb.execSQL(CITY_TABLE_CREATE);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Empty, so a version change leaves the cached cities in place.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	} 

	/**
	 * Each city is a separate insert with no transaction. SQLiteDatabase.insert returns -1 instead
	 * of throwing when a not-null column gets null, so such a city is skipped silently and the
	 * rest still go in. The list itself must not be null.
	 */
	public void insertCitys(List<CityListRS.City> citys) {

		Iterator<CityListRS.City> iter = citys.iterator();	

		while (iter.hasNext()) {
			CityListRS.City city = iter.next();
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_CITY_ID, city.cityId);
			initialValues.put(KEY_NAME_EN, city.nameEn);
			initialValues.put(KEY_CITY_TYPE, city.cityType);
			initialValues.put(KEY_NAME, city.name);
			initialValues.put(KEY_NAME_CN, city.nameCn);
			initialValues.put(KEY_LONGITUDE, city.longitude);
			initialValues.put(KEY_IS_HOT, city.isHot);
			initialValues.put(KEY_LATITUDE, city.latitude);
			initialValues.put(KEY_AREA_ID, city.areaId);

			mDb.insert(CITY_TABLE_NAME, null, initialValues);
		}
	}
	
	/**
	 * Returns null only when no database is open. Columns are read by name, so the order of the
	 * projection does not matter; _id is fetched but not copied into the City.
	 */
	public List<CityListRS.City> getCitys() {
		
		if (mDb != null) {
			List<CityListRS.City> results = new ArrayList<CityListRS.City>();
			
			Cursor cursor = mDb.query(CITY_TABLE_NAME, new String[] { KEY_ROWID,
					KEY_CITY_ID, KEY_NAME_EN, KEY_CITY_TYPE, KEY_NAME, KEY_NAME_CN, KEY_LONGITUDE, KEY_IS_HOT, 
					KEY_LATITUDE, KEY_AREA_ID }, null, 
					null, null, null, null);
			cursor.moveToFirst();
			
			CityListRS.City item = null;
			// Stops once moveToNext passes the last row, where the position equals getCount.
			while (cursor.getPosition() != cursor.getCount()) {
				
				item = new CityListRS.City();
				item.cityId = cursor.getString(cursor.getColumnIndex(KEY_CITY_ID));
				item.nameEn = cursor.getString(cursor.getColumnIndex(KEY_NAME_EN));
				item.cityType = cursor.getString(cursor.getColumnIndex(KEY_CITY_TYPE));
				item.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
				item.nameCn = cursor.getString(cursor.getColumnIndex(KEY_NAME_CN));
				item.longitude = cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE));
				item.isHot = cursor.getString(cursor.getColumnIndex(KEY_IS_HOT));
				item.latitude = cursor.getString(cursor.getColumnIndex(KEY_LATITUDE));
				item.areaId = cursor.getString(cursor.getColumnIndex(KEY_AREA_ID));
				results.add(item);

				cursor.moveToNext();
			}
			
			cursor.close();
			return results;
		}

		return null;
	}
	
	/**
	 * Leaves no city table until createTable or a new instance re-creates it.
	 */
	public void dropTable() {
		if (mDb != null) {
			mDb.execSQL("DROP TABLE IF EXISTS " + CITY_TABLE_NAME);
		}
	}
	
}
