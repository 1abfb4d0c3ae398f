/*
 * Lets the user pick check-in and check-out dates on two horizontal galleries and returns them,
 * with the night count, to the calling screen. onCreate injects views and extras and sets the dawn
 * and availability flags. It then builds both date lists around the server date held in the
 * session and preselects the incoming dates by index. The two selection listeners keep checkout
 * after check-in and refresh the night count on the done button. With a room plan, the done button
 * first queries hotel detail in a background task and returns only if that room is still
 * available; without one, the dates are saved to preferences and returned at once.
 */
package com.garmevex.tonight.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.Hotel;
import com.garmevex.tonight.domain.HotelDetailResponse;
import com.garmevex.tonight.ui.CalendarGallery;
import com.garmevex.tonight.ui.CheckInGallery;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The date lists, today and the two flags are read by both adapters and every listener, so they
 * must be set before the galleries first render.
 */
public class DateChooseActivity extends BaseActivity {

	@InjectView(id = R.id.checkin)
	private CheckInGallery checkInGallery;
	@InjectView(id = R.id.checkout)
	private CalendarGallery checkOutGallery;

	/**
	 * Gallery positions index straight into these lists, and initData turns incoming dates into
	 * positions by assuming their exact layout.
	 */
	private ArrayList<Date> checkinDates, checkoutDates;
	/**
	 * Midnight of the server's date from the session, not the device clock; every cell label and
	 * position calculation is measured from it.
	 */
	private Date today;

	private CheckOutAdapter checkOutAdapter;

	@InjectView(id = R.id.button)
	private Button doneButton;
	private LayoutInflater mInflater;
	/**
	 * Day of month only, used as the main number in each cell.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd");

	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	@InjectExtra(key = "room")
	private HotelDetailResponse.RoomPlan room;
	@InjectExtra(key = "hotelInfo")
	private HotelDetailResponse.HotelInfo hotelInfo;
	@InjectExtra(key = "hotel")
	private Hotel hotel;
	/**
	 * Preselected dates from the caller; overwritten as the gallery selections change and sent
	 * back as the result.
	 */
	@InjectExtra(key = "checkinDate")
	private Date checkinDate;
	@InjectExtra(key = "checkoutDate")
	private Date checkoutDate;

	private HotelDetailTask hotelDetailTask;
	private HotelDetailResponse hotelDetailResponse;

	/**
	 * Nights between the selected dates, written only by updateDates; stays 0 until both dates are
	 * known.
	 */
	private long days;

	/**
	 * When set, the check-in list starts one day before today and the checkout list starts at
	 * today, shifting both lists back one day.
	 */
	boolean isDawnTime;
	/**
	 * Only changes how the earliest check-in cell is labelled and coloured.
	 */
	boolean hasRoom;
	public final static int DateChooseRequestCode = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_choose);
		Injector.injectInto(this);
		// Injection must come first so room and the date extras are set; preInitData fills the
		// flags that initViews reads, and initData needs today and the adapters that initViews
		// creates.
		preInitData();
		initViews();
		initData();
	}

	private void initViews() {
		titleView.setText("选择入住天数");
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancelling stops a running availability query, so its onPostExecute does not act
				// after the screen is gone.
				if (hotelDetailTask != null) {
					hotelDetailTask.cancel(true);
				}
				close();
			}
		});

		menuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (hotelDetailTask != null) {
					hotelDetailTask.cancel(true);
				}
				// Unlike the title and back key, this finishes without setting a result or the
				// slide-out animation.
				finish();

			}
		});
		doneButton = (Button) findViewById(R.id.button);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				trackEvent("ChangeCheckOutDate_Submit", 1);
				// With a room plan, the dates are checked on the server and the result is sent
				// from backAction; without one, they go back right away.
				if (room != null) {

					hotelDetailTask = new HotelDetailTask();
					AsyncTaskExecutor
							.executeAsyncTask(hotelDetailTask, new String[0]);
				} else {
					// This path returns Date objects with result code 1, while backAction returns
					// epoch millis with RESULT_OK, so receivers must read each path accordingly.
					Intent i = new Intent();
					if (checkinDate != null) {

						i.putExtra("checkin", checkinDate);
						appPrefs.setSelectedCheckInDate(checkinDate);
						appPrefs.save();
					}
					if (checkoutDate != null) {
						i.putExtra("checkout", checkoutDate);
						appPrefs.setSelectedCheckOutDate(checkoutDate);
						appPrefs.save();
					}
					// days is omitted until a range has been picked, so the receiver falls back to
					// its own default.
					if (days > 0) {
						i.putExtra("days", (int) days);
					}
					setResult(1, i);
					finish();
					overridePendingTransition(R.anim.nothing,
							R.anim.slide_out_to_bottom);
				}
			}
		});

		mInflater = getLayoutInflater();
		// Needs the session to already hold the server date string; HotelDetailTask refreshes it
		// after each successful query.
		today = DateHelper.parseDate((String) app.session.get("server_date"));

		checkinDates = new ArrayList<Date>();
		checkoutDates = new ArrayList<Date>();

		// Dawn lists: check-in runs from today-1 to today+27 (29 entries after the removal below)
		// and checkout from today to today+29 (30 entries).
		if (isDawnTime) {
			for (int i = -1; i < 30; i++) {
				Date nextDate = DateHelper.addDay(today, i);
				if (i < 29) {
					checkinDates.add(nextDate);
				}
				if (i != -1) {
					checkoutDates.add(nextDate);
				}
			}
			// Drops today+28, which the i < 29 test let in, leaving check-in one entry shorter
			// than checkout.
			checkinDates.remove(checkinDates.size() - 1);
		} else {
			// Normal lists: check-in from today to today+29 and checkout from today+1 to today+30,
			// 30 entries each, so check-in position k pairs with the next day at checkout position
			// k.
			for (int i = 1; i < 30; i++) {
				Date nextDate = DateHelper.addDay(today, i);
				checkoutDates.add(nextDate);
				checkinDates.add(nextDate);
			}
			checkinDates.add(0, today);
			Date nextDate = DateHelper.addDay(today, 30);
			checkoutDates.add(nextDate);
		}

		// Cells are recycled through the ViewHolder tag, so a reused view keeps any size, colour
		// or visibility that the current branch does not set.
		checkInGallery.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {

				return checkinDates.size();
			}

			@Override
			public Object getItem(int position) {

				return checkinDates.get(position);
			}

			@Override
			public long getItemId(int position) {

				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				ViewHolder holder;
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.cell_date, parent,
							false);
					holder = new ViewHolder();
					holder.titleView = (TextView) convertView
							.findViewById(R.id.title);
					holder.subtitleView = (TextView) convertView
							.findViewById(R.id.subtitle);
					holder.bigTitleView = (TextView) convertView
							.findViewById(R.id.big);
					convertView.setTag(holder);
				}

				Date date = (Date) getItem(position);

				holder.titleView.setText(dateFormat.format(date));
				if (isDawnTime) {
					// The first dawn entry, today-1, gets a two-line early-hours label: orange
					// when the room is available, grey when it is full.
					if (date.getTime() == DateHelper.addDay(today, -1)
							.getTime()) {
						if (hasRoom) {
							holder.titleView.setText("凌晨\n入住");
							holder.titleView.setTextSize(20);
							holder.subtitleView.setText(dateFormat
									.format(date)
									+ "/"
									+ DateHelper.getWeek(date));
							holder.bigTitleView.setVisibility(View.INVISIBLE);
							holder.titleView.setVisibility(View.VISIBLE);
							holder.subtitleView.setVisibility(View.VISIBLE);
							holder.titleView.setTextColor(getResources()
									.getColor(R.color.app_orange));
							holder.subtitleView.setTextColor(getResources()
									.getColor(R.color.app_orange));
						} else {
							holder.titleView.setText("凌晨\n满房");
							holder.titleView.setTextSize(20);
							holder.subtitleView.setText(dateFormat
									.format(date)
									+ "/"
									+ DateHelper.getWeek(date));
							holder.bigTitleView.setVisibility(View.INVISIBLE);
							holder.titleView.setVisibility(View.VISIBLE);
							holder.subtitleView.setVisibility(View.VISIBLE);
							holder.titleView.setTextColor(getResources()
									.getColor(R.color.weak_text_color));
							holder.subtitleView.setTextColor(getResources()
									.getColor(R.color.weak_text_color));
						}

					} else if (date.getTime() == today.getTime()) {
						holder.titleView.setText("今天\n中午");
						holder.titleView.setTextSize(20);
						holder.subtitleView.setText(dateFormat.format(date)
								+ "/" + DateHelper.getWeek(date));
						holder.bigTitleView.setVisibility(View.INVISIBLE);
						holder.titleView.setVisibility(View.VISIBLE);
						holder.subtitleView.setVisibility(View.VISIBLE);
						holder.titleView.setTextColor(getResources().getColor(
								R.color.app_orange));
						holder.subtitleView.setTextColor(getResources()
								.getColor(R.color.app_orange));

					} else if (date.getTime() == today.getTime()) {
						holder.titleView.setTextSize(30);
						holder.subtitleView.setText(DateHelper.getWeek(date));
					} else {

						holder.subtitleView.setText(DateHelper.getWeek(date));
						holder.titleView.setTextSize(30);
					}
				} else {

					// Normal mode: today shows the large single label when the room is free, or a
					// grey two-line label with day and weekday when it is full.
					if (date.getTime() == today.getTime()) {
						holder.titleView.setTextSize(30);
						holder.subtitleView.setText(dateFormat.format(date));
						if (!hasRoom) {
							holder.bigTitleView.setVisibility(View.INVISIBLE);
							holder.titleView.setText("今晚\n满房");
							holder.titleView.setTextSize(20);
							holder.titleView.setVisibility(View.VISIBLE);
							holder.subtitleView.setText(dateFormat
									.format(date)
									+ "/"
									+ DateHelper.getWeek(date));
							holder.subtitleView.setVisibility(View.VISIBLE);
							holder.titleView.setTextColor(getResources()
									.getColor(R.color.weak_text_color));
							holder.subtitleView.setTextColor(getResources()
									.getColor(R.color.weak_text_color));
						} else {
							holder.bigTitleView.setText("今天");
							holder.bigTitleView.setVisibility(View.VISIBLE);
							holder.titleView.setVisibility(View.INVISIBLE);
							holder.subtitleView.setVisibility(View.INVISIBLE);
							holder.titleView.setTextColor(getResources()
									.getColor(R.color.app_orange));
							holder.subtitleView.setTextColor(getResources()
									.getColor(R.color.app_orange));
						}

					} else {
						holder.titleView.setTextSize(30);
						holder.bigTitleView.setVisibility(View.INVISIBLE);
						holder.titleView.setVisibility(View.VISIBLE);
						holder.subtitleView.setVisibility(View.VISIBLE);
						if (!isDawnTime) {
							// 86400000 and 172800000 are one and two days in milliseconds; entries
							// exactly that far after today get relative-day labels instead of the
							// weekday.
							if (date.getTime() == today.getTime() + 86400000) {
								holder.subtitleView.setText("明天");
							} else if (date.getTime() == today.getTime() + 172800000) {
								holder.subtitleView.setText("后天");
							} else {
								holder.subtitleView.setText(DateHelper
										.getWeek(date));
							}
						} else {
							holder.subtitleView.setText(DateHelper
									.getWeek(date));
						}
					}

				}

				return convertView;
			}
		});
		// The adapter shares this same checkoutDates list, so notifyDataSetChanged after a
		// check-in change recolours cells without rebuilding anything.
		checkOutAdapter = new CheckOutAdapter(checkoutDates);
		checkOutGallery.setAdapter(checkOutAdapter);
		checkOutGallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Swallow drags while the stay is at most one night
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Whole nights, truncated; e.g. check-in on the 10th and checkout on the 11th
					// give 86,400,000 / 86,400,000 = 1, so the move is consumed and the gallery
					// does not scroll.
					long nights = (checkoutDate.getTime() - checkinDate.getTime())
							/ (1000 * 60 * 60 * 24);
					if (nights <= 1) {
						return true;
					}
				}
				return false;
			}
		});
		checkOutGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				checkoutDate = checkoutDates.get(position);
				// A checkout on or before the check-in day snaps to the check-in gallery's
				// position, which in both layouts is the day after check-in; e.g. in normal mode
				// check-in index 3 is today+3 and checkout index 3 is today+4.
				if (DateHelper.compareIsBefore(checkoutDate, checkinDate, 2)
						|| DateHelper.formatDate(checkoutDate).equals(
								DateHelper.formatDate(checkinDate))) {
					checkOutGallery.setSelection(checkInGallery
							.getSelectedItemPosition());
				} else {
					updateDates();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		checkInGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				checkinDate = checkinDates.get(position);
				// Nothing is adjusted until a checkout date exists.
				if (checkoutDate != null) {
					if (checkinDate.getTime() >= checkoutDate.getTime()) {

						// Moves checkout to the day after the new check-in. indexOf is -1 when
						// check-in is not in the checkout list (today in normal mode, today-1 in
						// dawn mode), giving index 0, which is again the next day. E.g. in normal
						// mode check-in today+3 sits at checkout index 2, so toIndex 3 is today+4.
						int toIndex = checkoutDates.indexOf(checkinDate) + 1;
						checkOutGallery.setSelection(toIndex, true);
					}
					// Recolours the checkout cells against the new check-in date.
					checkOutAdapter.notifyDataSetChanged();
					updateDates();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Without a room plan, the room is assumed available and dawn mode comes from the caller's
	 * isDawnTime extra, false if absent.
	 */
	private void preInitData() {

		if (room != null) {

			isDawnTime = room.isDawnTime;
			hasRoom = room.status;
		} else {
			isDawnTime = getIntent().getBooleanExtra("isDawnTime", false);
			hasRoom = true;

		}
	}

	/**
	 * Turns each passed date into a gallery position by its whole-day distance from a list's first
	 * entry; integer division truncates, so the dates should sit at the same time of day as today.
	 */
	private void initData() {

		if (checkinDate != null) {
			if (room != null) {
				if (room.isDawnTime) {
					if (room.status) {
						// The dawn check-in list starts at today-1, so check-in today gives (today
						// - (today-1)) / one day = 1.
						Date nextDate = DateHelper.addDay(today, -1);
						long interval = (this.checkinDate.getTime() - nextDate
								.getTime())
								/ (1000 * 60 * 60 * 24);
						checkInGallery.setSelection((int) interval);
					} else {
						// Gives the same index as the available case; e.g. check-in today gives 0
						// + 1 = position 1.
						long interval = (this.checkinDate.getTime() - today
								.getTime())
								/ (1000 * 60 * 60 * 24) + 1;
						checkInGallery.setSelection((int) interval);
					}
				} else {
					if (!room.status) {
						// Distance from today plus one; check-in today gives position 1, which in
						// the normal list is today+1.
						long interval = (this.checkinDate.getTime() - today
								.getTime())
								/ (1000 * 60 * 60 * 24) + 1;
						checkInGallery.setSelection((int) interval);
					} else {
						// Distance from today is the position; check-in today+2 gives position 2.
						long interval = (this.checkinDate.getTime() - today
								.getTime()) / (1000 * 60 * 60 * 24);
						checkInGallery.setSelection((int) interval);
					}
				}
			} else {
				// Without a room plan, the offset follows AppUtil.checkBeforeDawn() at this moment
				// rather than the isDawnTime flag the lists were built with.
				if (AppUtil.checkBeforeDawn()) {
					Date nextDate = DateHelper.addDay(today, -1);
					long interval = (this.checkinDate.getTime() - nextDate
							.getTime()) / (1000 * 60 * 60 * 24);
					checkInGallery.setSelection((int) interval);
				} else {
					long interval = (this.checkinDate.getTime() - today
							.getTime()) / (1000 * 60 * 60 * 24);
					checkInGallery.setSelection((int) interval);
				}

			}
		}
		if (checkoutDate != null) {
			// The dawn checkout list starts at today: checkout today+2 gives 3 - 1 = position 2.
			if (isDawnTime) {
				Date nextDate = DateHelper.addDay(today, -1);
				long interval = (this.checkoutDate.getTime() - nextDate
						.getTime()) / (1000 * 60 * 60 * 24);
				checkOutGallery.setSelection((int) interval - 1);
			} else {
				// The normal checkout list starts at today+1: checkout today+2 gives 2 - 1 =
				// position 1.
				long interval = (this.checkoutDate.getTime() - today.getTime())
						/ (1000 * 60 * 60 * 24);
				checkOutGallery.setSelection((int) interval - 1);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back cancels any pending query and closes through close(), returning true so the default
		// back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hotelDetailTask != null) {
				hotelDetailTask.cancel(true);
			}
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Without a room plan this returns result code 1 with no extras and slides down; with one it
	 * just finishes.
	 */
	private void close() {

		if (room != null) {
			finish();
		} else {
			Intent i = new Intent();
			setResult(1, i);
			finish();
			overridePendingTransition(R.anim.nothing,
					R.anim.slide_out_to_bottom);
		}
	}

	/**
	 * Both dates are required; e.g. the 10th to the 13th gives 259,200,000 / 86,400,000 = 3
	 * nights, stored in days and shown on the done button.
	 */
	private void updateDates() {

		if (checkoutDate != null && checkinDate != null) {
			long nights = (checkoutDate.getTime() - checkinDate.getTime())
					/ (1000 * 60 * 60 * 24);
			this.days = nights;
			doneButton.setText("入住" + nights + "晚");
		}
	}

	/**
	 * Called from onPostExecute once the server reports the room available.
	 */
	private void backAction() {

		Intent backIntent = new Intent();
		setResult(Activity.RESULT_OK, backIntent);

		if (checkinDate != null) {
			backIntent.putExtra("checkin", checkinDate.getTime());
			if (room == null) {
				appPrefs.setSelectedCheckInDate(checkinDate);
				appPrefs.save();
			}
		}
		if (checkoutDate != null) {
			backIntent.putExtra("checkout", checkoutDate.getTime());
			if (room == null) {
				appPrefs.setSelectedCheckOutDate(checkoutDate);
				appPrefs.save();
			}
		}
		// room here is the plan returned by the server in onPostExecute, not the one passed in.
		backIntent.putExtra("room", room);
		backIntent.putExtra("days", (int) days);

		if (room != null) {
			finish();
		} else {
			finish();
			overridePendingTransition(R.anim.nothing, R.anim.slide_in_from_top);
		}

	}

	/**
	 * Renders the checkout dates and greys every day on or before the current check-in date,
	 * reading today, the flags and checkinDate from the activity.
	 */
	class CheckOutAdapter extends BaseAdapter {

		private ArrayList<Date> checkoutDates;

		public CheckOutAdapter(ArrayList<Date> checkoutDates) {
			this.checkoutDates = checkoutDates;
		}

		@Override
		public int getCount() {

			return checkoutDates.size();
		}

		@Override
		public Object getItem(int position) {

			return checkoutDates.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.cell_date, parent,
						false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.title);
				holder.subtitleView = (TextView) convertView
						.findViewById(R.id.subtitle);
				holder.bigTitleView = (TextView) convertView
						.findViewById(R.id.big);
				convertView.setTag(holder);
			}

			Date date = (Date) getItem(position);

			holder.titleView.setText(dateFormat.format(date));
			if (isDawnTime) {

				// In dawn mode today is a valid checkout and gets a two-line same-day label with
				// day and weekday.
				if (date.getTime() == today.getTime()) {
					holder.titleView.setText("当天\n离店");
					holder.titleView.setTextSize(20);
					holder.subtitleView.setText(dateFormat.format(date) + "/"
							+ DateHelper.getWeek(date));
					holder.bigTitleView.setVisibility(View.INVISIBLE);
					holder.titleView.setVisibility(View.VISIBLE);
					holder.subtitleView.setVisibility(View.VISIBLE);
				} else {
					holder.titleView.setTextSize(30);
					holder.bigTitleView.setVisibility(View.INVISIBLE);
					holder.titleView.setVisibility(View.VISIBLE);
					holder.subtitleView.setVisibility(View.VISIBLE);
					holder.subtitleView.setText(DateHelper.getWeek(date));
				}

			} else {

				if (date.getTime() == today.getTime()) {
					holder.titleView.setTextSize(30);
					holder.subtitleView.setText(dateFormat.format(date));
					holder.bigTitleView.setText("今天");
					holder.bigTitleView.setVisibility(View.VISIBLE);
					holder.titleView.setVisibility(View.INVISIBLE);
					holder.subtitleView.setVisibility(View.INVISIBLE);
				} else {
					holder.titleView.setTextSize(30);
					holder.bigTitleView.setVisibility(View.INVISIBLE);
					holder.titleView.setVisibility(View.VISIBLE);
					holder.subtitleView.setVisibility(View.VISIBLE);
					if (!isDawnTime) {
						if (date.getTime() == today.getTime() + 86400000) {
							holder.subtitleView.setText("明天");
						} else if (date.getTime() == today.getTime() + 172800000) {
							holder.subtitleView.setText("后天");
						} else {
							holder.subtitleView.setText(DateHelper.getWeek(date));
						}
					} else {
						holder.subtitleView.setText(DateHelper.getWeek(date));
					}
				}

			}
			// Dates not after the check-in date are greyed out
			if (DateHelper.compareIsBefore(date, checkinDate, 2)
					|| DateHelper.formatDate(date).equals(
							DateHelper.formatDate(checkinDate))) {
				holder.titleView.setTextColor(getResources().getColor(
						R.color.weak_text_color));
				holder.subtitleView.setTextColor(getResources().getColor(
						R.color.weak_text_color));
			} else {
				holder.titleView.setTextColor(getResources().getColor(
						R.color.app_orange));
				holder.subtitleView.setTextColor(getResources().getColor(
						R.color.app_orange));
			}
			return convertView;
		}
	}

	/**
	 * Caches a cell's three text views in its tag so getView skips repeated lookups; both adapters
	 * use it because they inflate the same cell layout.
	 */
	class ViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public TextView bigTitleView;
	}

	/**
	 * Shown when the server reports the chosen room full for the selected dates.
	 */
	private void showNoRoomDialog() {

		LightDialog lightDialog = LightDialog.create(this,
				R.string.app_name,
				"果真要删除消息?");
		// The title and message set here replace the ones passed to create.
		lightDialog.setTitle("抱歉啦～");
		lightDialog.setMessage("该段时间房间都满啦");
		// The positive button only dismisses, leaving the user here to pick other dates.
		lightDialog.setPositiveButton("更改时间", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});
		lightDialog.setNegativeButton("重选酒店",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						Intent intent = new Intent(DateChooseActivity.this,
								MainActivity.class);
						// CLEAR_TOP brings back an existing MainActivity in the task and closes
						// every activity above it, this screen included.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
		lightDialog.show();

	}

	/**
	 * Queries hotel detail for the selected range and checks that the passed room plan is still
	 * available before the dates are returned.
	 */
	class HotelDetailTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected void onPreExecute() {
			progressDialog = showProgress(DateChooseActivity.this, "正在查询",
					"请稍候...", false, true);
		}

		protected Integer doInBackground(String... params) {

			// Cleared first so a response from an earlier run cannot pass the null check below.
			hotelDetailResponse = null;
			try {

				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_HOTEL_DETAIL_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("imgSize", "400");
				builder.parameter("inDate",
						DateHelper.formatDate(checkinDate));
				builder.parameter("outDate",
						DateHelper.formatDate(checkoutDate));
				builder.parameter("hotelId", hotelInfo.hotelId);
				builder.parameter("isToday",
						getResources().getBoolean(R.bool.isToday));
				builder.parameter("isTest",
						getResources().getBoolean(R.bool.test));
				builder.parameter("allowDawn", false);

				String urlString = builder.buildUrl();
				HttpJsonClient client = new HttpJsonClient();
				// Parse failures are only printed, which leaves hotelDetailResponse null.
				client.makeHTTPRequest(urlString, null,
						new CommHttpClient.OnResponseReceivedListener() {

							@Override
							public void onResponseReceived(InputStream response) {

								try {
									hotelDetailResponse = client.parseAs(
											HotelDetailResponse.class, response);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				// A missing response becomes an IOException, so both failure kinds return
				// RESULT_IOERROR.
				if (hotelDetailResponse == null) {
					throw new IOException();
				}

			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
			closeProgressDialog();
			// On RESULT_IOERROR only the progress dialog is closed and the user stays on the
			// screen.
			if (result == Constant.RESULT_SUCCESS) {

				if (hotelDetailResponse.code == 200) {
					boolean roomStatus = false;
					List<HotelDetailResponse.RoomPlan> rooms = hotelDetailResponse.result.roomPlans;
					// Finds the passed plan by roomCode and replaces room with the server's copy;
					// if none matches, roomStatus stays false and the full-room dialog appears.
					for (HotelDetailResponse.RoomPlan r : rooms) {
						if (r.roomCode.equals(room.roomCode)) {
							roomStatus = r.status;
							room = r;
							break;
						}
					}

					if (roomStatus) {
						new GarmeVexToast(DateChooseActivity.this)
								.showToast("有房哦");
						DateChooseActivity.this.backAction();
					} else {

						showNoRoomDialog();
					}
					// Stores the server's operation time as the session's server date, which later
					// date screens read as today.
					app.session.put("server_date",
							hotelDetailResponse.foot.operationTime);
				} else {
					// A non-200 code shows the server's message and keeps the screen open.
					new GarmeVexToast(DateChooseActivity.this)
							.showToast(hotelDetailResponse.message);
				}
			}
		}
	}
}
