/*
 * Shows one hotel's detail screen, looked up by the hotel id passed in the launching intent.
 * onCreate injects views and that id, builds the description panel, wires click handlers and
 * starts two background tasks: one fetches hotel details and one fetches comment totals. When
 * details arrive, the screen fills in the address, name, star text, distance from the GPS location
 * kept in the app session, services, description, image pager and one row per room plan. The
 * comment task fills in the rating summary. Taps lead on to share, booking, comment-list and map
 * screens, and a description panel slides over the image pager.
 */
package com.garmevex.tonight.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;

import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.adapter.HotelImagePagerAdapter;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.HotelCommentRS;
import com.garmevex.tonight.domain.HotelDetailResponse;
import com.garmevex.tonight.domain.HotelDetailResponse.RoomPlan;
import com.garmevex.tonight.ui.HotelStarImageView;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.ImageViewPager;
import com.garmevex.tonight.ui.StrikethroughTextView;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HotelDetailActivity extends BaseActivity {
	public static final String HOTEL_ID = "hotelId";
	@InjectView(id = R.id.image_pager)
	private ImageViewPager viewPager;
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	@InjectView(id = R.id.hotelDescLayout)
	private LinearLayout hotelDescLayout;
	@InjectView(id = R.id.hotelDescBottom)
	private RelativeLayout hotelDescBottom;
	@InjectView(id = R.id.coverLayout)
	private LinearLayout coverLayout;
	@InjectView(id = R.id.hotelName)
	private TextView hotelName;
	private TextView hotelService;
	@InjectView(id = R.id.star_desc)
	private TextView starDesc;
	@InjectView(id = R.id.distance)
	private TextView distanceView;
	@InjectView(id = R.id.address)
	private TextView addressView;
	private TextView simpleDesc;
	@InjectView(id = R.id.comment_star)
	private HotelStarImageView commentStarView;
	@InjectView(id = R.id.comment_count)
	private TextView commentCountView;
	@InjectView(id = R.id.comment_arrow)
	private ImageView commentArrow;
	/**
	 * Filled by Injector from the launching intent's HOTEL_ID extra; both tasks send it as the
	 * hotelId parameter.
	 */
	@InjectExtra(key = HOTEL_ID)
	private String hotelId;

	/**
	 * Read again from the session key gps_cur_location each time updateViews runs; null or (0,0)
	 * means the distance is unknown.
	 */
	private BDLocation mLocation;
	private HotelDetailResponse hotelDetailResponse;
	private HotelCommentRS hotelCommentRS;
	private HotelDetailResponse.HotelInfo hotelInfo;
	private HotelDetailTask hotelDetailTask;
	private GetHotelCommentsTask getHotelCommentsTask;
	private EventBus eventBus;

	/**
	 * Slides the description panel down from one of its own heights above its resting place to
	 * that place.
	 */
	private Animation showAction = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.00f);
	/**
	 * X stays at minus one of the view's own width for the whole run and Y stays at zero.
	 */
	private Animation hideAction = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, -1.f, Animation.RELATIVE_TO_SELF, -1.f,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.00f);
	@InjectView(id = R.id.btn_right)
	private LinearLayout rightBtn;
	private TextView hotelDescTop;
	private ScrollView childScrollView;
	@InjectView(id = R.id.comment_parent)
	private LinearLayout commentParent;
	@InjectView(id = R.id.address_parent)
	private LinearLayout addressParent;

	private LayoutInflater inflater;
	/**
	 * Both dates are set by updateDates and only read by setRoomShow to choose the sold-out label.
	 */
	private Date lastSelectedCheckInDate;
	private Date baseDate;

	/**
	 * The order matters: injection must come before findViews, because findViews inflates into the
	 * injected hotelDescLayout. findViews must come before initViews, which sets listeners on
	 * views found there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_detail);
		Injector.injectInto(this);
		findViews();
		initViews();
		initData();
	}

	/**
	 * hotel_desc_layout is inflated into hotelDescLayout, so its children are looked up from that
	 * layout and not through the activity's own injection.
	 */
	private void findViews() {
		hotelDescLayout.addView(LayoutInflater.from(this).inflate(
				R.layout.hotel_desc_layout, null));
		hotelDescTop = (TextView) hotelDescLayout
				.findViewById(R.id.hotelDescTop);
		hotelService = (TextView) hotelDescLayout
				.findViewById(R.id.hotelService);
		simpleDesc = (TextView) hotelDescLayout.findViewById(R.id.simpleDesc);
		childScrollView = (ScrollView) hotelDescLayout
				.findViewById(R.id.childScrollView);
	}

	private void initViews() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The description toggle stays disabled until HotelDetailTask succeeds and enables it.
		hotelDescBottom.setEnabled(false);
		hotelName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both tasks are cancelled before finishing, so no result arrives for a closed
				// screen; the session flag is cleared the same way the back key clears it.
				if (hotelDetailTask != null) {
					hotelDetailTask.cancel(true);
				}
				if (getHotelCommentsTask != null) {
					getHotelCommentsTask.cancel(true);
				}
				app.session.put("refresh_status", false);
				finish();
			}
		});
		rightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hotelInfo != null) {
					trackEvent("HotelDetail_Share", 1);
					StringBuilder sb = new StringBuilder();
					// Builds the share text as name|star|price per night|address; for example, a
					// lowestRate of 388.6 is formatted with %.0f as ￥389/晚.
					sb.append(hotelInfo.hotelName).append("|")
							.append(hotelInfo.starDesc).append("|")
							.append("￥"+String.format("%.0f", hotelInfo.lowestRate) + "/晚")
							.append("|").append(hotelInfo.hotelAddr);

					// Most channels get a plain system chooser; the one channel named here gets a
					// chooser built from one intent per installed share target.
					if (!getString(R.string.channel_id).equals("A17_XX")) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_SUBJECT, hotelInfo.hotelName);
						intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
						startActivity(Intent.createChooser(intent, "分享"));
					} else {
						final Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						List<ResolveInfo> resInfo = getPackageManager()
								.queryIntentActivities(intent, 0);
						if (!resInfo.isEmpty()) {
							List<Intent> targetedShareIntents = new ArrayList<Intent>();
							int j = -1;
							int size = resInfo.size();
							for (int i = 0; i < size; i++) {
								Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
								targetedShareIntent.setType("image/*");
								ActivityInfo activityInfo = resInfo.get(i).activityInfo;
								// A target whose package starts with com.qzone is flagged so it is
								// inserted at the front of the list instead of appended. For
								// example, packages [a, com.qzone.x, b] give the order
								// [com.qzone.x, a, b].
								if (activityInfo.packageName.startsWith("com.qzone")) {
									j = i;
								}
								targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, hotelInfo.hotelName);
								targetedShareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
								targetedShareIntent.setPackage(activityInfo.packageName);
								if (j > -1) {
									targetedShareIntents.add(0, targetedShareIntent);
									j = -1;
								} else {
									targetedShareIntents.add(targetedShareIntent);
								}
							}
							// The last list entry becomes the chooser's base intent, and the rest
							// are passed as EXTRA_INITIAL_INTENTS; with the example above, b is
							// the base and com.qzone.x and a are the extras.
							Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(size - 1), "分享");
							if (chooserIntent != null) {
								chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
								try {
									startActivity(chooserIntent);
								} catch (ActivityNotFoundException ex) {
								}
							}
						}
					}

				}

			}
		});
		// The cover's background alpha is set to 80 out of 255, so the images show through dimly
		// behind the open panel.
		coverLayout.getBackground().setAlpha(80);

		viewPager.setScrollEnable(true);

		hotelDescBottom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the panel shows the dim cover and turns off pager swiping, so drags
				// inside the panel do not flip images.
				hotelDescLayout.startAnimation(showAction);
				hotelDescLayout.setVisibility(View.VISIBLE);
				coverLayout.setVisibility(View.VISIBLE);
				hotelDescBottom.setVisibility(View.GONE);
				viewPager.setScrollEnable(false);
			}
		});
		// Closing the panel reverses every step of the open handler and turns pager swiping back
		// on.
		hotelDescTop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hotelDescLayout.startAnimation(hideAction);
				hotelDescLayout.setVisibility(View.GONE);
				coverLayout.setVisibility(View.GONE);
				hotelDescBottom.setVisibility(View.VISIBLE);
				viewPager.setScrollEnable(true);
			}
		});
		commentParent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The comment list opens only after both tasks have succeeded, because it needs
				// the hotel id and name plus the loaded comment totals.
				if (hotelInfo != null && hotelCommentRS != null
						&& hotelCommentRS.result != null) {
					Intent i = new Intent(HotelDetailActivity.this,
							HotelCommentActivity.class);
					i.putExtra("hotel_id", hotelInfo.hotelId);
					i.putExtra("hotel_name", hotelInfo.hotelName);
					i.putExtra("totalScores", hotelCommentRS.result.totalScores);
					i.putExtra("totalCount", hotelCommentRS.result.totalCount);
					i.putExtra("hotel_comment", hotelCommentRS);
					startActivity(i);
				}
			}
		});
		addressParent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map screen receives the hotel info and the detail response's destinations
				// list, so it waits until details have loaded.
				if (hotelDetailResponse != null && hotelDetailResponse.result != null) {
					trackPageView("MapViewPage");
					Intent intent = new Intent(HotelDetailActivity.this,
							HotelDetailMapActivity.class);
					intent.putExtra("hotel", hotelInfo);
					intent.putExtra("hotel_destinations",
							(Serializable) hotelDetailResponse.result.destinations);
					startActivity(intent);
				}
			}
		});

		/**
		 * 滑动酒店描述时阻止父视图拦截触摸事件
		 */
		childScrollView.setOnTouchListener(new View.OnTouchListener() {

			// Returning false still lets the ScrollView handle the touch itself; only the parent's
			// intercepting is blocked.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	private void initData() {
		// The activity registers on the shared event bus here and unregisters in onDestroy.
		eventBus = EventBusManager.getInstance();
		eventBus.register(this);

		// Neither task waits for the other; each writes only its own response field, and the
		// handles are kept so back or the name tap can cancel them.
		hotelDetailTask = new HotelDetailTask();
		AsyncTaskExecutor.executeAsyncTask(hotelDetailTask);
		getHotelCommentsTask = new GetHotelCommentsTask();
		AsyncTaskExecutor.executeAsyncTask(getHotelCommentsTask);
	}

	private void updateViews() {
		if (hotelInfo != null) {
			hotelName.setText(hotelInfo.hotelName);
			starDesc.setText(hotelInfo.starDesc);

			mLocation = (BDLocation) app.session.get("gps_cur_location");
			// A location of exactly (0,0) is treated the same as having no location.
			if (mLocation == null || (mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0)) {
				distanceView.setText("距离未知");
			} else {
				float result = AppUtil.distanceBetween(
						Double.parseDouble(hotelInfo.hotelLatitude),
						Double.parseDouble(hotelInfo.hotelLongitude),
						mLocation.getLatitude(), mLocation.getLongitude());
				// The distance result is treated as metres. For example, 800 shows as 距我800 m,
				// 1530 as 距我1.5 km, and 250000 as 距我250 km, since distances of 100 km or more drop
				// the decimal.
				if (result >= 1000) {
					float kmDistance = result / 1000;
					if (kmDistance<100) {
						distanceView.setText("距我" + String.format("%.1f km", kmDistance));
					} else {
						distanceView.setText("距我" + String.format("%.0f km", kmDistance));
					}

				} else {
					distanceView.setText("距我" + String.format("%.0f m", result));
				}
			}

			List<HotelDetailResponse.HotelServiceItem> service = hotelDetailResponse.result.hotelService;
			// Service names are joined with " | "; for example, [WiFi, Parking] becomes "WiFi |
			// Parking". If the list is null or empty, the field keeps its previous text.
			if (service != null && service.size() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(service.get(0).nameZh);
				if (service.size() > 1) {
					for (int i = 1; i < service.size(); i++) {
						sb.append(" | ").append(service.get(i).nameZh);
					}
				}
				hotelService.setText(sb.toString());
			}
			simpleDesc.setText(hotelInfo.simpleDesc);
			// The room rows get the server's operation time, but setRoomShow reads the date back
			// from the session through updateDates, not from this argument.
			setRoomShow(hotelDetailResponse.result.roomPlans,
					hotelDetailResponse.foot.operationTime);

			HotelImagePagerAdapter adapter = new HotelImagePagerAdapter(
					hotelDetailResponse.result.images);
			viewPager.setAdapter(adapter);
		}

	}

	private void updateDates() {
		lastSelectedCheckInDate = appPrefs.getSelectedCheckInDate();
		String baseDateStr = (String) app.session.get("server_date");
		baseDate = DateHelper.parseDate(baseDateStr);
	}

	/**
	 * One cell_room row is inflated per room plan and appended to general_info_part; nothing is
	 * cleared first, so each call adds rows.
	 */
	private void setRoomShow(List<RoomPlan> rooms, String operationTime) {
		LinearLayout roomInfo = (LinearLayout) findViewById(R.id.general_info_part);
		// A hotel with no room plans shows no rows; onPostExecute tells the user.
		if (rooms == null) {
			return;
		}
		// The dates are read only when at least one row will need them for the sold-out label.
		if (rooms.size() > 0) {
			updateDates();
		}
		for (final RoomPlan room : rooms) {
			View v = inflater.inflate(R.layout.cell_room, roomInfo, false);
			ImageView moon = (ImageView) v.findViewById(R.id.moon);
			if (room.isLmRoom) {
				moon.setVisibility(View.VISIBLE);
			} else {
				moon.setVisibility(View.GONE);
			}

			TextView fullroom = (TextView) v.findViewById(R.id.full);
			if (room.status) {
				fullroom.setVisibility(View.INVISIBLE);
			} else {
				// A sold-out room shows 满房 (full) when the chosen check-in date is after the
				// server date or the room is a last-minute one; otherwise it shows 今晚满房 (full
				// tonight).
				if ((lastSelectedCheckInDate != null && lastSelectedCheckInDate
						.getTime() > baseDate.getTime()) || room.isLmRoom) {
					fullroom.setVisibility(View.VISIBLE);
					fullroom.setText("满房");
				} else {
					fullroom.setVisibility(View.VISIBLE);
					fullroom.setText("今晚满房");
				}
			}
			TextView priceView = (TextView) v.findViewById(R.id.price);
			// Prices are rounded with %.0f; a thirdPrice of zero or less hides the struck-through
			// comparison price.
			priceView.setText(String.format("¥%.0f", room.price));
			StrikethroughTextView thirdPrice = (StrikethroughTextView) v
					.findViewById(R.id.third_price);
			if (room.thirdPrice > 0.0) {
				thirdPrice.setVisibility(View.VISIBLE);
				thirdPrice.setText(String.format("¥%.0f", room.thirdPrice));
			} else {
				thirdPrice.setVisibility(View.GONE);
			}
			TextView roomNameView = (TextView) v.findViewById(R.id.roomName);
			roomNameView.setText(room.roomName);
			TextView guaView = (TextView) v.findViewById(R.id.gua_desc);
			setGuaDesc(room, guaView);
			if (guaView.getVisibility() == View.VISIBLE) {
			}
			TextView instructionView = (TextView) v
					.findViewById(R.id.instruction);

			// The detail line joins bed, breakfast and broadband; for example, bed 大床, two
			// breakfasts and free net give "大床 | 双早 | 免费宽带". With an empty bed name, the line
			// starts with " | ".
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(room.bedName)) {
				sb.append(room.bedName);
			}
			if (room.hasBreakfast && room.breakfastNum > 0) {
				sb.append(" | ");
				if (room.breakfastNum == 1) {
					sb.append("单早");
				} else if (room.breakfastNum == 2) {
					sb.append("双早");
				} else {
					sb.append("早餐");
				}
			}
			if (room.hasNet) {
				sb.append(" | ");
				sb.append("免费宽带");
			}
			instructionView.setText(sb.toString());
			// A row is bookable if the room is available or is not a last-minute room, so only
			// sold-out last-minute rows get no click handler.
			if (room.status || !room.isLmRoom) {
				v.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						trackEvent("HotelDetail_BookNow", 1);
						Intent i = new Intent(HotelDetailActivity.this,
								HotelBookingActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("hotel", hotelInfo);
						bundle.putSerializable("room", room);
						bundle.putBoolean("status", room.status);
						if (hotelInfo != null) {
							bundle.putSerializable("hotelInfo", hotelInfo);
						}
						i.putExtras(bundle);
						startActivity(i);
					}
				});
			}
			roomInfo.addView(v);
		}
	}

	/**
	 * The checks run in priority order: forced card guarantee, then a guarantee after a hold time,
	 * then a room-count rule for counts 1 to 2. For example, a count of 2 gives 预订2间需担保. Any other
	 * count hides the view.
	 */
	private void setGuaDesc(RoomPlan room, TextView guaView) {
		if (room.guaInfo.isForceGua) {
			guaView.setText("需信用卡担保");
		} else if (room.guaInfo.isArriveTimeGua) {
			guaView.setText(new StringBuilder().append(
					room.guaInfo.resvGuaHoldTime).append("后需担保").toString());
		} else if (room.guaInfo.roomCount > 0
				&& room.guaInfo.roomCount <= 2) {
			guaView.setText("预订" + room.guaInfo.roomCount + "间需担保");
		} else if (room.guaInfo.roomCount > 2) {
			guaView.setVisibility(View.GONE);
		} else {
			guaView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is reported as handled without calling super; every other key goes to
		// the default handling.
		boolean handled = true;
		// Back is consumed here and behaves like tapping the hotel name.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			app.session.put("refresh_status", false);
			if (hotelDetailTask != null) {
				hotelDetailTask.cancel(true);
			}
			if (getHotelCommentsTask != null) {
				getHotelCommentsTask.cancel(true);
			}
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	class HotelDetailTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected void onPreExecute() {
			// The progress dialog opened here is closed in onPostExecute; a task cancelled with
			// cancel(true) runs onCancelled instead of onPostExecute.
			progressDialog = showProgress(HotelDetailActivity.this, "正在加载",
					"请稍候...", false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {

			try {
				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_HOTEL_DETAIL_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// The request always sends image size 400, the isToday and test flags from
				// resources, and allowDawn true.
				builder.parameter("imgSize", "400");
				builder.parameter("hotelId", hotelId);
				builder.parameter("isToday",getResources().getBoolean(R.bool.isToday));
				builder.parameter("isTest",getResources().getBoolean(R.bool.test));  // 做测试
				builder.parameter("allowDawn", true);
				//传递入离日期
				if (appPrefs.getSelectedCheckInDate() != null && appPrefs.getSelectedCheckOutDate() != null) {
					builder.parameter("inDate", DateHelper.formatDate(appPrefs.getSelectedCheckInDate()));
					builder.parameter("outDate", DateHelper.formatDate(appPrefs.getSelectedCheckOutDate()));
				}
				
				String urlString = builder.buildUrl();
				final HttpJsonClient client = new HttpJsonClient();
				// The null check after this call relies on the listener having set the field by
				// the time makeHTTPRequest returns. A parse failure is only printed, which leaves
				// the field null, so it ends as RESULT_IOERROR.
				client.makeHTTPRequest(urlString, null,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(
									final InputStream response) {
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
				// 服务器访问异常
				if (hotelDetailResponse == null) {
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			// Success needs both the task result and a response code of 200; otherwise the screen
			// stays empty and the panel toggle stays disabled.
			if (result == Constant.RESULT_SUCCESS && hotelDetailResponse.code == 200) {
				hotelInfo = hotelDetailResponse.result.hotelInfo;
				addressView.setText(Html.fromHtml("<u>" + hotelInfo.hotelAddr + "</u>"));
				// Stores the server date in the session before updateViews, whose room rows read
				// it back through updateDates as baseDate.
				app.session.put("server_date", hotelDetailResponse.foot.operationTime);
				updateViews();
				hotelDescBottom.setEnabled(true);
				//判断房态是否为空
				if (hotelDetailResponse.result.roomPlans ==null || hotelDetailResponse.result.roomPlans.size() == 0){
					// An empty room list is reported with a toast ("not on sale yet, check back
					// later").
					new GarmeVexToast(HotelDetailActivity.this).showToast("还没开卖呢，过会儿再来看看吧");
				}
			}
		}
	}

	class GetHotelCommentsTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			try {
				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_HOTEL_COMMENT_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("hotelId", hotelId);
				String urlString = builder.buildUrl();
				final HttpJsonClient client = new HttpJsonClient();
				client.makeHTTPRequest(urlString, null,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(
									final InputStream response) {
								try {
									hotelCommentRS = client.parseAs(
											HotelCommentRS.class, response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				// 服务器访问异常
				if (hotelCommentRS == null) {
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A null result section leaves the rating views unchanged. Otherwise, for example, a
			// totalCount of 35 shows as 35评论.
			if (result == Constant.RESULT_SUCCESS && hotelCommentRS.result != null) {
				commentStarView.setPositiveNum(hotelCommentRS.result.totalScores);
				commentCountView.setText(new StringBuilder()
						.append(hotelCommentRS.result.totalCount).append("评论").toString());
			}
		}
	}
}
