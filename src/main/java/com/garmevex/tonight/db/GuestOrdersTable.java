/*
 * Records orders placed under the current user's original id so they can be counted per day and
 * listed. insertOrder stores the confirmation number with a date string from the caller.
 * getTodayOrderCount matches that string against today's date, and getOrders joins the stored ids.
 * Unlike the other helpers on this file, onCreate creates the table and onUpgrade drops it, so an
 * upgrade handled by this helper discards recorded orders.
 */
package com.garmevex.tonight.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.OrderResponse;
import com.garmevex.tonight.model.User;

import java.util.Date;

public class GuestOrdersTable extends SQLiteOpenHelper {

	public final static String DATABASE_NAME = "garmevexDB";
	protected final static String TABLE_NAME = "GUEST_ORDERS";
	protected final static String GUEST_ID = "GUEST_ID";
	protected final static String ORDER_ID = "ORDER_ID";
	protected final static String ORDER_DATE = "ORDER_DATE";

	private final static String TABLE = "create table if not exists " + TABLE_NAME + "(" + 
			GUEST_ID + " TEXT not null ," +
			ORDER_ID + " TEXT not null ," +
			ORDER_DATE + " TEXT not null)";

	private SQLiteDatabase mDb;
	public Context mCtx;

	public GuestOrdersTable(Context context) {
		super(context, DATABASE_NAME, null, Constant.GARMEVEX_DB_VERSION);
		this.mCtx = context;
		open();
	}

	private void open() {
		mDb = this.getWritableDatabase();
		mDb.execSQL(TABLE);
	}

	public boolean isOpen() {
		return mDb.isOpen();
	}

	public int getTodayOrderCount() {
		String serverDate = (String) GarmeVexApp.getInstance().session.get("server_date");
		// A session date longer than ten characters is cut to its first ten, e.g. a yyyy-MM-dd
		// HH:mm:ss value keeps yyyy-MM-dd. A missing value, or one of ten characters or fewer,
		// falls back to the device's date.
		if (null != serverDate && serverDate.length() > 10) {
			serverDate = serverDate.substring(0, 10);
		} else {
			serverDate = DateHelper.format(new Date(), "yyyy-MM-dd");
		}
		String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + ORDER_DATE + " LIKE ? AND " +
				GUEST_ID + " = ?";

		// The date is wrapped in % wildcards, so it matches anywhere in ORDER_DATE; stored dates
		// must contain the same yyyy-MM-dd text to be counted.
		Cursor cursor = mDb.rawQuery(sql, new String[] { "%" + serverDate + "%",
				String.valueOf(User.currentUser().getOriginalUserId()) });
		int result = 0;
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	public String getOrders() {
		String sql = "SELECT " + ORDER_ID + " FROM " + TABLE_NAME + " WHERE " + GUEST_ID + " = ?";
		StringBuilder orderIds = new StringBuilder();
		// Two stored ids 11 and 12 give "11,12"; no orders give an empty string.
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(User.currentUser().getOriginalUserId()) });
		while (cursor.moveToNext()) {
			if (orderIds.length() > 0) {
				orderIds.append(",");
			}
			orderIds.append(cursor.getString(0));
		}
		cursor.close();
		return orderIds.toString();
	}

	public void insertOrder(OrderResponse.OrderResult order, String orderDate) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(GUEST_ID, User.currentUser().getOriginalUserId());
		initialValues.put(ORDER_ID, order.cnfnum);
		initialValues.put(ORDER_DATE, orderDate);
		mDb.insert(TABLE_NAME, null, initialValues);
	}

	/**
	 * Deletes every row with that order id, whatever its guest id; returns true if at least one
	 * row was removed.
	 */
	public boolean deleteOrder(String orderId) {
		return mDb != null
				&& mDb.delete(TABLE_NAME, ORDER_ID + "=?", new String[] { String.valueOf(orderId) }) > 0;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE); 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	} 
}
