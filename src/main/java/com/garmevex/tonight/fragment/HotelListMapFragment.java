/*
 * Shows hotels on an AMap map around the camera center and reloads them as the user pans, filters,
 * searches or locates themselves. Nearly every path ends by posting a MoveMapEvent. onMoveMap then
 * copies the camera target, dates and range into the shared dataPost and starts a
 * GetHotelListTask, whose onPostExecute hands new hotels to showPOIS to build OverlayItemData
 * entries and draw markers. Buttons, filter results and search events all edit that same dataPost
 * before posting, so its fields carry over from one request to the next until a handler resets
 * them. The held lists allHotelList, overlayItemDatas and markerList move together, are capped at
 * 30 hotels, and are drawn as large price tags or small dots depending on how many fall in view.
 */
package com.garmevex.tonight.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.eventbus.ThreadMode;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.utils.SAFUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.HotelListFilterActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.BaseFragment;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.Hotel;
import com.garmevex.tonight.domain.HotelFilter;
import com.garmevex.tonight.domain.HotelListDataPost;
import com.garmevex.tonight.domain.HotelListRS;
import com.garmevex.tonight.domain.OverlayItemData;
import com.garmevex.tonight.domain.TradeAreaData;
import com.garmevex.tonight.domain.event.AddressSearchEvent;
import com.garmevex.tonight.domain.event.ClearAutoCompleteEvent;
import com.garmevex.tonight.domain.event.HotelListFilterEvent;
import com.garmevex.tonight.domain.event.MapFilterEvent;
import com.garmevex.tonight.domain.event.map.ClearMapEvent;
import com.garmevex.tonight.domain.event.map.DisplayLMOnlyEvent;
import com.garmevex.tonight.domain.event.map.DisplayMapEvent;
import com.garmevex.tonight.domain.event.map.JumpToMapEvent;
import com.garmevex.tonight.domain.event.map.MoveMapEvent;
import com.garmevex.tonight.domain.event.map.MoveToTradeAreaEvent;
import com.garmevex.tonight.domain.event.map.RefreshMapEvent;
import com.garmevex.tonight.domain.event.menu.ControllSlidingMenuEvent;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.RotationHelper;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * Receives location updates itself as an AMapLocationListener; only
 * onLocationChanged(AMapLocation) does any work, and the other listener callbacks are empty.
 */
public class HotelListMapFragment extends BaseFragment implements AMapLocationListener{

	/**
	 * Passed as the task status only for keyword searches, so that an empty result can raise the
	 * no-results toast; it shares the value 1 with HOTEL_FILTER_REQUEST_CODE, but the two are used
	 * in separate places.
	 */
	public static final int SEARCH_STATUS = 1;
	public static final int HOTEL_FILTER_REQUEST_CODE = 1;
	/**
	 * Intent extra key under which the filter goes to HotelListFilterActivity and comes back in
	 * onActivityResult.
	 */
	public static final String HOTEL_FILTER = "hotel_filter";
	public static final String TRADE_AREA = "trade_area";
	private AMap aMap;
	private UiSettings mUiSettings;
	private LatLng centerPoint;
	/**
	 * Single request body reused for every fetch. Handlers edit it in place, and each
	 * GetHotelListTask holds this same object, so edits made before a task's doInBackground runs
	 * reach that request.
	 */
	private HotelListDataPost dataPost = new HotelListDataPost();
	private LocationManagerProxy mAMapLocationManager;
	public  ImageView mapNavView, mapFilterView, mapLMView;
	private LinearLayout mapNavLayout, mapFilterLayout, mapLMLayout, backToList;
	private View mWindow;
	/**
	 * myLocationMarker marks the user's position from onLocationChanged; locationMarker is the pin
	 * for an address search or trade area, and it is excluded from hotel lookups and detail
	 * clicks.
	 */
	private Marker myLocationMarker, locationMarker;
	private BDLocation mLocation;
	private GetHotelListTask getHotelListTask;
	/**
	 * Written by the response listener of whichever task ran last and read in onPostExecute, so
	 * overlapping tasks share it.
	 */
	private HotelListRS hotelListRS;
	/**
	 * overlayItemDatas holds display data for every hotel drawn, markerList the matching markers,
	 * and allHotelList the raw items in arrival order, oldest first; markers are tied to their
	 * data only by equal positions.
	 */
	private ArrayList<OverlayItemData> overlayItemDatas = new ArrayList<OverlayItemData>();
	private ArrayList<Marker> markerList = new ArrayList<Marker>();
	private ArrayList<HotelListRS.HotelListItem> allHotelList = new ArrayList<HotelListRS.HotelListItem>();
	/**
	 * Scratch lists, filled only while showPOIS trims the held hotels back to 30.
	 */
	private ArrayList<HotelListRS.HotelListItem> removeHotelList;
	private ArrayList<OverlayItemData> removeOverlayItemData;
	private Handler mHandler = new Handler();
	/**
	 * True while location tracking is on; flipped by the navigation button.
	 */
	private boolean locationFlag = false;
	public RelativeLayout root;
	private RotationHelper rotateHelper;
	/**
	 * displayPOIFlag records whether the latest draw used big price tags, and preDisplayPOIFlag
	 * the previous draw's choice, so showPOIS can tell when every marker must be redrawn in the
	 * other style.
	 */
	private boolean displayPOIFlag = false, preDisplayPOIFlag = false;
	/**
	 * Whether the request is limited to type 1 hotels; toggled by the LM button and reset on a
	 * city change or a refresh.
	 */
	private boolean displayLMFlag = false;
	private ArrayList<OverlayItemData> newOverlayItemDatas;
	private boolean lmButtonSet = false;
	/**
	 * Number of held hotels inside the visible region; reset by showPOIS and advanced by
	 * displayBigPOIIcon.
	 */
	private int mCount = 0;

	public HotelListMapFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment system adds the returned view itself.
		View v = inflater.inflate(R.layout.fragment_map, container ,false);
		root = (RelativeLayout) v.findViewById(R.id.map_root);
		backToList = (LinearLayout) v.findViewById(R.id.back_to_list);
		mapNavLayout = (LinearLayout) v.findViewById(R.id.map_nav_layout);
		mapFilterLayout = (LinearLayout) v.findViewById(R.id.map_filter_layout);
		mapLMLayout = (LinearLayout) v.findViewById(R.id.map_lm_layout);
		mapFilterView = (ImageView) v.findViewById(R.id.map_filter);
		mapNavView = (ImageView) v.findViewById(R.id.map_nav);
		mapLMView = (ImageView) v.findViewById(R.id.map_lm);
		initViews();
		
		return v;
	}

	private void initViews() {

		// One popup view is inflated once and refilled by renderInfoWindow for every marker that
		// opens a window.
		mWindow = mContext.getLayoutInflater().inflate(R.layout.poi_popup_item, null);
		
		// The map comes from a SupportMapFragment found through the activity's fragment manager,
		// not from this fragment's own view, and it is looked up only when aMap is still null.
		if (aMap == null ) {
			aMap = ((SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setCompassEnabled(true);
		}
		//设置marker图标
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_location));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.strokeWidth(5.0f);// 设置圆形的边框粗细

		aMap.setMyLocationStyle(myLocationStyle);

		// A manager is fetched here, but updates start only in enableMyLocation, which fetches a
		// new one if closeMyLocation has nulled this one.
		mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());

		// Returning true marks the click as handled, so opening the window here is the whole
		// response to a marker tap.
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				marker.showInfoWindow();
				return true;
			}
		});

		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The search or trade-area pin opens no detail page.
				if (!marker.equals(locationMarker)) {

					OverlayItemData item = findOverlayItemData(marker);
					// The own-position marker, and a hotel marker dragged off its place, match no
					// hotel, so clicking their window does nothing either.
					if (item == null) {
						return;
					}
					// A minimal Hotel is built from the marker's data and inserted into the
					// activity's hotel table before the detail page opens with just the hotel id.
					Hotel hotel = new Hotel();

					hotel.hotelId = item.hotelId;
					hotel.hotelName = item.hotelName;
					hotel.latitude = item.latitude;
					hotel.longitude = item.longitude;
					hotel.price = "" + item.price;
					hotel.starDesc = item.starDesc;

					((MainActivity) getActivity()).mHotelTable.insertHotel(hotel);
					
					// A pending fetch is cancelled; a cancelled AsyncTask skips onPostExecute, so
					// it cannot redraw the map behind the detail page.
					if (getHotelListTask != null) {
						getHotelListTask.cancel(true);
					}
					
					// Types 1 and 3 are tracked as LM hotels and every other type as normal;
					// drawMarkers splits the icons the same way.
					if (item.hotelType == 1 || item.hotelType == 3) {
						
						trackEvent("HotelListMap_SelectLMHotel", 1);
						trackPageView("HotelDetail_LM_" + app.session.get("city_id").toString() 
								+ "_" + hotel.hotelName);
						
					} else {

						trackEvent("HotelListMap_SelectNormalHotel", 1);
						trackPageView("HotelDetail_Normal_" + app.session.get("city_id").toString() 
								+ "_" + hotel.hotelName);
					}

					Intent i = new Intent(mContext, HotelDetailActivity.class);
					i.putExtra("hotelId", hotel.hotelId);
					startActivity(i);
				}
			}
		});

		// getInfoWindow supplies the whole window, so getInfoContents is not needed and returns
		// null.
		aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				renderInfoWindow(marker, mWindow);
				return mWindow;
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}

		});
		
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Every finished pan or zoom triggers a new fetch around the new center through
                // onMoveMap, which runs on a background thread.
                eventBus.post(new MoveMapEvent());
                eventBus.post(new ControllSlidingMenuEvent(false));
            }
            
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
              
            }
        });
		
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			
			public void onMapClick(LatLng arg0) {
								
				// Tapping empty map closes any open hotel window; the search pin is not in
				// markerList, so its window stays open.
				if ((markerList != null)&&(markerList.size() > 0) ) {
					
					for (Marker marker : markerList) {
						marker.hideInfoWindow();
					}
				}
			}
			
		});
		
		backToList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				trackEvent("HotelListMap_HotelList", 1);
				trackPageView("HotelList_Page_" + app.session.get("city_id").toString());

				if (locationMarker != null) {

					locationMarker.hideInfoWindow();
				}

				if ((markerList != null)&&(markerList.size() > 0) ) {

					for (Marker marker : markerList) {
						marker.hideInfoWindow();
					}
				}

				// Windows are closed first, then the view turns from 0 to 90 degrees;
				// jumpToHotelListFragment completes the turn from 90 back to 0 after swapping in
				// the list.
				rotateHelper = new RotationHelper(HotelListMapFragment.this, Constant.KEY_SECOND_CLOCKWISE);
				rotateHelper.applyFirstRotation(root, 0, 90);
			}
		});
		
		mapNavLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!SAFUtil.checkNetworkStatus(mContext)) {
					new GarmeVexToast(mContext).showNetErrorToast();
					
				} else {

					// Turning tracking on clears markers and pins and shows a progress dialog,
					// which onPostExecute closes. onLocationChanged later moves the camera and
					// posts the fetch.
					if (!locationFlag) {
						
						trackEvent("HotelListMap_CurrentLocation", 1);

						clearData();
						progressDialog = showProgress(mContext, "正在定位中", "请稍候...", false, true);
						mapNavView.setBackgroundResource(R.drawable.map_nav_icon_pressed);
						enableMyLocation();

					} else if (locationFlag && myLocationMarker != null) {

						closeMyLocation();
						myLocationMarker.destroy();
						myLocationMarker = null;
					}

					locationFlag = !locationFlag;
				}
			}
		});
		
		mapFilterLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				trackEvent("HotelListMap_Filter", 1);
				trackPageView("Filter");
						
				
				// Disabled so that a second tap cannot start another filter screen;
				// onActivityResult and onResume enable it again.
				mapFilterLayout.setEnabled(false);
				
				Intent i = new Intent(mContext, HotelListFilterActivity.class);
				// The current filter and the session's cached trade-area and brand lists go to the
				// filter screen, whose result returns under HOTEL_FILTER_REQUEST_CODE.
				i.putExtra(HOTEL_FILTER, ((MainActivity)mContext).hotelFilter);
				i.putExtra(TRADE_AREA, (Serializable)app.session.get("trade_area_data"));
				i.putExtra("hotel_brand", (Serializable)app.session.get("hotel_brand_data"));
				startActivityForResult(i, HOTEL_FILTER_REQUEST_CODE);
				getActivity().overridePendingTransition(R.anim.slider_in_up, R.anim.stay);
			}
		});
		
		mapLMLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!SAFUtil.checkNetworkStatus(mContext)) {
					new GarmeVexToast(mContext).showNetErrorToast();
					
				} else {
					// Only hotel markers are removed, so an address or trade-area pin survives the
					// switch.
					clearDataWithoutLocationMarker();
					// Turning on posts an event with displayLM true, which makes onDisplayLMOnly
					// request type 1 only; the plain event in the other branch drops that type.
					// Either way the fetch follows from that handler.
					if (!displayLMFlag) {

						mapLMView.setBackgroundResource(R.drawable.map_lm_icon_pressed);
						progressDialog = showProgress(mContext, "正在加载", "请稍候...", false, true);
						DisplayLMOnlyEvent event = new DisplayLMOnlyEvent();
						event.displayLM = true;
						eventBus.post(event);

					} else {

						mapLMView.setBackgroundResource(R.drawable.map_lm_icon);
						progressDialog = showProgress(mContext, "正在加载", "请稍候...", false, true);
						eventBus.post(new DisplayLMOnlyEvent());
					}

					displayLMFlag = !displayLMFlag;
				}
			}
		});
		
	}
	
	/**
	 * Fills the shared popup from the marker's title and snippet. The search pin has only a title,
	 * so its snippet line and button are hidden; they are shown again for hotel markers because
	 * the same view is reused.
	 */
	public void renderInfoWindow(Marker marker, View view) {

		TextView titleUi = ((TextView) view.findViewById(R.id.hotel_name));
		titleUi.setText(marker.getTitle());
		TextView snippetUi = ((TextView) view.findViewById(R.id.desc));
		snippetUi.setText(marker.getSnippet());
		ImageView mapBnt = ((ImageView) view.findViewById(R.id.mapBnt));

		if (marker.equals(locationMarker)) {
			
			snippetUi.setVisibility(View.GONE);
			mapBnt.setVisibility(View.GONE);

		} else {
			
			snippetUi.setVisibility(View.VISIBLE);
			mapBnt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when any part of the activity's filter differs from its defaults: price 0 to 100000, no
	 * star codes, trade area, distance range or brand. onJumpToMap uses it to pick the pressed
	 * filter icon.
	 */
	private boolean whetherNeedHotelFilter() {
		
		return (((MainActivity)getActivity()).hotelFilter.priceRange.from != 0.0
				|| ((MainActivity)getActivity()).hotelFilter.priceRange.to != 100000.0
				|| ((MainActivity)getActivity()).hotelFilter.starCode.size() != 0
				|| ((MainActivity)getActivity()).hotelFilter.tradeArea != null
				|| ((MainActivity)getActivity()).hotelFilter.location.range.from != null
				|| ((MainActivity)getActivity()).hotelFilter.location.range.to != null
				|| ((MainActivity)getActivity()).hotelFilter.hotelBrand != null);
	}

	/**
	 * Records in the session that the list is showing, posts ControllSlidingMenuEvent(true), the
	 * counterpart of the false posted after each camera move, swaps the list and map containers,
	 * and plays the second half of the turn.
	 */
	public void jumpToHotelListFragment () {
			
		app.session.put("display_hotel_list_fragment", true);
		eventBus.post(new ControllSlidingMenuEvent(true));
		getActivity().findViewById(R.id.list_fragment).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.map_fragment).setVisibility(View.GONE);
		rotateHelper = new RotationHelper(HotelListMapFragment.this, Constant.KEY_SECOND_INVERSE);
		rotateHelper.applyLastRotation(root, 90, 0);
	}

	/**
	 * Runs on the posting thread, the main thread, as it clears the markers and moves the map. The
	 * button changes below are posted through mHandler, which is bound to that thread too.
	 */
	@Subscribe
	public void onDisplayMap(DisplayMapEvent e) {
		
		// A null city leaves the map untouched. Otherwise the LM state is reset, the markers and
		// their data lists are dropped, and the camera jumps to the city center at zoom 15.
		if (e.city != null) {
			preDisplayPOIFlag = false;
			displayLMFlag = false;
			lmButtonSet = false;
			overlayItemDatas.clear();
			markerList.clear();
			aMap.clear();
			// The city's coordinates are strings; parseDouble throws on non-numeric text.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					Double.parseDouble(e.city.latitude), Double.parseDouble(e.city.longitude)), 15.0f));

			// The request is reset to the city: no type, trade area or brand, a range of 0 to 3
			// around the city center, and nearest-first sorting.
			dataPost.type = null;
			dataPost.tradeArea = null;
			dataPost.brandName = null;
			dataPost.cityId = e.city.cityId;
			
			if (dataPost.location != null) {
				// range.clear() runs only on an existing Location, before from and to are set
				// again.
				dataPost.location.range.clear();
				dataPost.location.latitude = e.city.latitude;
				dataPost.location.longitude = e.city.longitude;
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "3";

			} else {
				
				dataPost.location = new HotelFilter.Location();
				dataPost.location.latitude = e.city.latitude;
				dataPost.location.longitude = e.city.longitude;
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "3";
			}
			
			if (dataPost.sort != null) {
				
				dataPost.sort.distance = "asc";
				
			} else {
				
				dataPost.sort = new HotelListDataPost.Sort();
				dataPost.sort.distance = "asc";
			}
			
			mHandler.post(new Runnable() {
				public void run() {
					mapLMLayout.setEnabled(true);
					mapLMView.setBackgroundResource(R.drawable.map_lm_icon);
					mapFilterView.setBackgroundResource(R.drawable.map_filter_icon);
					
					// The navigation button is enabled only when the shown city_id equals the
					// session's cur_cityid; with no current city it is disabled.
					if (app.session.get("cur_cityid") == null) {
						
						mapNavLayout.setEnabled(false);
						mapNavView.setBackgroundResource(R.drawable.map_nav_unable);

					} else if (app.session.get("cur_cityid") != null
							&& app.session.get("city_id").toString().equals(app.session.get("cur_cityid").toString())
							) {

						mapNavLayout.setEnabled(true);
						mapNavView.setBackgroundResource(R.drawable.map_nav_icon);
						
					} else {
						
						mapNavLayout.setEnabled(false);
						mapNavView.setBackgroundResource(R.drawable.map_nav_unable);
					}
				}
			});
		}
	}
	
	@Subscribe(ThreadMode.BackgroundThread)
	public void onMoveMap(MoveMapEvent e) {
		
		
		// Runs on a background thread. The camera target becomes the request center, and a null
		// target skips the fetch.
		centerPoint = aMap.getCameraPosition().target;
		
		if (centerPoint != null) {

			if (dataPost.location != null) {
				dataPost.location.latitude = "" + centerPoint.latitude;
				dataPost.location.longitude = "" + centerPoint.longitude;
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "3";

			} else {
				dataPost.location = new HotelFilter.Location();
				dataPost.location.latitude = "" + centerPoint.latitude;
				dataPost.location.longitude = "" + centerPoint.longitude;
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "3";
			}
			
			// A brand search widens the default range of 0 to 3 to 0 to 20; for example, any
			// non-empty brandName sends a range of 0 to 20.
			if (!TextUtils.isEmpty(dataPost.brandName)) {
				
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "20";
			}
			
			// Dates are sent only when both check-in and check-out are chosen; otherwise both are
			// cleared, so old dates do not linger in the shared request.
			if (appPrefs.getSelectedCheckInDate() != null && appPrefs.getSelectedCheckOutDate() != null) {
				
				dataPost.checkInDate = DateHelper.formatDate(appPrefs.getSelectedCheckInDate());
				dataPost.checkOutDate = DateHelper.formatDate(appPrefs.getSelectedCheckOutDate());
				
			} else {

				dataPost.checkInDate = null;
				dataPost.checkOutDate = null;
			}
			
			// A keyword search posts MoveMapEvent(true), which tags the task so that an empty
			// result can show the no-results toast.
			if (e.isSearch) {
				getHotelListTask = new GetHotelListTask(dataPost, SEARCH_STATUS);
				
			} else {
				getHotelListTask = new GetHotelListTask(dataPost);
			}
			
			// One null argument is passed; doInBackground ignores its params.
			AsyncTaskExecutor.executeAsyncTask(getHotelListTask, new String[]{null});
		}
	}
	
	@Subscribe
	public void onClearAutoComplete(ClearAutoCompleteEvent event) {
		
		// Clearing the search box resets the whole request except the city and fetches again
		// around the current center.
		progressDialog = showProgress(mContext, "正在加载", "请稍候...", false, true);
		dataPost.clear();
		dataPost.cityId = app.session.get("city_id").toString();
		eventBus.post(new MoveMapEvent());
	}
	
	@Subscribe
	public void onClearMap(ClearMapEvent event) {
		
		clearData();
	}
	
	@Subscribe
	public void onRefreshMap(RefreshMapEvent event) {
		
		// Drops the LM-only type, then posts the clear before the fetch, so that the map and held
		// lists are emptied ahead of the new request.
		dataPost.type = null;
		displayLMFlag = false;
		eventBus.post(new ClearMapEvent());
		eventBus.post(new MoveMapEvent());
	}
	
	@Subscribe
	public void onHotelListFilter(HotelListFilterEvent event) {
		
		// Copies the activity's filter into the request and fetches around the camera center with
		// a range of 0 to 2, or 0 to 20 with a brand; unlike onMoveMap it leaves dates and search
		// status as they are.
		dataPost.cityId = app.session.get("city_id").toString();
		dataPost.priceRange = ((MainActivity)getActivity()).hotelFilter.priceRange;
		dataPost.starCode = ((MainActivity)getActivity()).hotelFilter.starCode;
		dataPost.tradeArea = ((MainActivity)getActivity()).hotelFilter.tradeArea;
		dataPost.brandName = ((MainActivity)getActivity()).hotelFilter.hotelBrand;
		
		centerPoint = aMap.getCameraPosition().target;
		
		if (centerPoint != null) {

			if (dataPost.location != null) {
				dataPost.location.latitude = "" + centerPoint.latitude;
				dataPost.location.longitude = "" + centerPoint.longitude;
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "2";

			} else {
				dataPost.location = new HotelFilter.Location();
				dataPost.location.latitude = "" + centerPoint.latitude;
				dataPost.location.longitude = "" + centerPoint.longitude;
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "2";
			}
			
			if (!TextUtils.isEmpty(dataPost.brandName)) {
				
				dataPost.location.range.from = "0";
				dataPost.location.range.to = "20";
			}
			
			
			getHotelListTask = new GetHotelListTask(dataPost);
			
			AsyncTaskExecutor.executeAsyncTask(getHotelListTask, new String[]{null});
		}
	}
	
	@Subscribe
	public void onJumpToMap(JumpToMapEvent e) {
		
		// The activity's filter is created on first use, so the checks below have a filter to
		// read.
		if (((MainActivity)getActivity()).hotelFilter == null) {
		
			((MainActivity)getActivity()).hotelFilter = HotelFilter.getInstance();
		}
		
		if (whetherNeedHotelFilter()) {
			
			mapFilterView.setBackgroundResource(R.drawable.map_filter_icon_pressed);

		} else {
			
			mapFilterView.setBackgroundResource(R.drawable.map_filter_icon);
		}
		
		if (app.session.get("cur_cityid") == null) {

			mapNavLayout.setEnabled(false);
			mapNavView.setBackgroundResource(R.drawable.map_nav_unable);

		} else if (app.session.get("cur_cityid") != null 
				&& app.session.get("city_id").toString().equals(app.session.get("cur_cityid").toString())) {

			mapNavLayout.setEnabled(true);
			mapNavView.setBackgroundResource(R.drawable.map_nav_icon);

		} else {
			mapNavLayout.setEnabled(false);
			mapNavView.setBackgroundResource(R.drawable.map_nav_unable);
		}
		
		// The LM button is set here only while no type limit is active; a hotel_list_type of "T"
		// or "TE" enables it and any other value disables it.
		if (dataPost.type == null) {
			
			if (app.session.get("hotel_list_type") != null 
					&& (app.session.get("hotel_list_type").toString().equals("T") 
							|| app.session.get("hotel_list_type").toString().equals("TE"))) {
				
				mapLMLayout.setEnabled(true);
				mapLMView.setBackgroundResource(R.drawable.map_lm_icon);
				
			} else {
				
				mapLMLayout.setEnabled(false);
				mapLMView.setBackgroundResource(R.drawable.map_lm_icon_disable);
			}
		}
	}
	
	@Subscribe
	public void onAddressSearch(AddressSearchEvent event) {
		
		progressDialog = showProgress(mContext, "正在加载", "请稍候...", false, true);
		// With coordinates, the old pin is replaced by one at the address, its window is opened
		// and the camera moves there at zoom 15. Without coordinates, the text becomes the keyword
		// of a search fetch around the current center.
		if (event.latlng != null) {
			
			if (locationMarker != null) {
				
				locationMarker.destroy();
			}
			clearData();
			locationMarker = aMap.addMarker(new MarkerOptions()
			.position(event.latlng)
			.title(event.address + " ")
			.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.location_android)));
			locationMarker.showInfoWindow();
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(event.latlng, 15.0f));
			
		} else {
			
			if (locationMarker != null) {
				
				locationMarker.destroy();
			}
			clearData();
			dataPost.keywords = event.address;
			eventBus.post(new MoveMapEvent(true));
		}
		// The dialog opened at the top closes when this handler ends, even while a fetch it
		// started is still running.
		closeProgressDialog();
	}
	
	@Subscribe
	public void onMoveToTradeAreaEvent(MoveToTradeAreaEvent event) {
		
		// Replaces the pin with one at the trade area and centers the camera there at zoom 15;
		// hotel markers are not touched.
		if (locationMarker != null) {
			
			locationMarker.destroy();
		}
		locationMarker = aMap.addMarker(new MarkerOptions()
		.position(new LatLng(event.latitude, event.longitude))
		.title(event.tradeAreaName + "  ")
		.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_android)));
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(event.latitude, event.longitude), 15.0f));
	}
	
	@Subscribe
	public void onMapFilter(MapFilterEvent event) {
		
		// When the filter changed and carries a location, the camera moves. A latitude or
		// longitude of exactly 0.0 counts as no location, and the current request is fetched at
		// once. An unchanged filter refetches through MoveMapEvent, which also resets range and
		// dates.
		if (event.changed) {
			
			if (event.latitude != 0.0 && event.longitude != 0.0) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(event.latitude,
						event.longitude), 15.0f));
			} else {
				
				getHotelListTask = new GetHotelListTask(dataPost);
				AsyncTaskExecutor.executeAsyncTask(getHotelListTask, new String[]{null});
			}
			
		} else {
			eventBus.post(new MoveMapEvent());
			
		}
	}
	
	@Subscribe
	public void onDisplayLMOnly(DisplayLMOnlyEvent event) {
		
		// Type "1" limits the request to LM hotels and null lifts the limit; the city is refreshed
		// from the session either way.
		if (event.displayLM) {
			
			dataPost.cityId = app.session.get("city_id").toString();
			dataPost.type = "1";
			
		} else {
			
			dataPost.cityId = app.session.get("city_id").toString();
			dataPost.type = null;
		}
		
		eventBus.post(new MoveMapEvent());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent skips all handling here; onResume still re-enables the filter button.
		if (data != null) {
			
			if (requestCode == HOTEL_FILTER_REQUEST_CODE) {
				
				mapFilterLayout.setEnabled(true);

				((MainActivity)getActivity()).hotelFilter = (HotelFilter) data.getSerializableExtra(HOTEL_FILTER);
				if (((MainActivity)getActivity()).hotelFilter != null) {
				
					clearData();
					mapFilterView.setBackgroundResource(R.drawable.map_filter_icon_pressed);
					dataPost.priceRange = ((MainActivity)getActivity()).hotelFilter.priceRange;
					dataPost.starCode = ((MainActivity)getActivity()).hotelFilter.starCode;
					dataPost.brandName = ((MainActivity)getActivity()).hotelFilter.hotelBrand;
					String tradeArea = ((MainActivity)getActivity()).hotelFilter.tradeArea;
					HotelFilter.Location location = ((MainActivity)getActivity()).hotelFilter.location;
					// Four cases by trade area and distance range. With a trade area, with or
					// without a range, the camera moves there and the filter is applied. With only
					// a range, that range is copied into the request. With neither, the filter is
					// applied as it stands.
					if (!TextUtils.isEmpty(tradeArea) 
							&& !TextUtils.isEmpty(location.range.from) && !TextUtils.isEmpty(location.range.to)) {
						MoveToTradeAreaEvent event = new MoveToTradeAreaEvent();
						event = getTradeAreaEvent(event, tradeArea);
						eventBus.post(event);
						MapFilterEvent mapFilterEvent = new MapFilterEvent();
						mapFilterEvent.changed = true;
						eventBus.post(mapFilterEvent);
						
					} else if (!TextUtils.isEmpty(tradeArea) 
							&& (TextUtils.isEmpty(location.range.from) && TextUtils.isEmpty(location.range.to))) {
						MoveToTradeAreaEvent event = new MoveToTradeAreaEvent();
						event = getTradeAreaEvent(event, tradeArea);
						eventBus.post(event);
						MapFilterEvent mapFilterEvent = new MapFilterEvent();
						mapFilterEvent.changed = true;
						eventBus.post(mapFilterEvent);
						
					} else if (TextUtils.isEmpty(((MainActivity)getActivity()).hotelFilter.tradeArea) 
							&& (!TextUtils.isEmpty(location.range.from) 
									&& !TextUtils.isEmpty(location.range.to))) {
						MapFilterEvent event = new MapFilterEvent();
						event.changed = true;
						dataPost.location.range.from = location.range.from;
						dataPost.location.range.to = location.range.to;
						eventBus.post(event);
						
					} else {
						MapFilterEvent event = new MapFilterEvent();
						event.changed = true;
						eventBus.post(event);
					}
					
				} else {
					
					// A null filter resets the request but keeps the city and LM type, then
					// refetches through the unchanged-filter path.
					String tempType = dataPost.type;
					dataPost.clear();
					dataPost.cityId = app.session.get("city_id").toString();
					dataPost.type = tempType;
					mapFilterView.setBackgroundResource(R.drawable.map_filter_icon);
					MapFilterEvent event = new MapFilterEvent();
					event.changed = false;
					eventBus.post(event);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Each update replaces the position marker, animates the camera to it at zoom 15, restores
		// the normal nav icon and fetches hotels around it.
		if (aLocation != null) {

			if (myLocationMarker != null) {
				myLocationMarker.destroy();
				myLocationMarker = null;
			}
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aLocation.getLatitude(),
					aLocation.getLongitude()), 15.0f));
			myLocationMarker = aMap.addMarker(new MarkerOptions()
					.position(new LatLng(aLocation.getLatitude(), aLocation
							.getLongitude())).icon(BitmapDescriptorFactory
							.fromResource(R.drawable.my_location)));
			mapNavView.setBackgroundResource(R.drawable.map_nav_icon);
			eventBus.post(new MoveMapEvent());
		}
	}

	public void enableMyLocation() {

		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy
					.getInstance(getActivity());
		}
		// Asks the "lbs" provider for updates no more often than every 300000 ms (five minutes)
		// and 10 m of movement, delivered to onLocationChanged(AMapLocation).
		mAMapLocationManager.requestLocationUpdates(
				"lbs", 300 * 1000, 10, this);
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Updates are removed before the manager is destroyed, and the field is nulled in every case,
	 * so enableMyLocation fetches a fresh manager.
	 */
	public void closeMyLocation() {
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}
	
	/**
	 * Finds the trade area by tag id in the session's cached list and copies its coordinates and
	 * its name with uppercase Latin letters removed and the ends trimmed; for example "AB east"
	 * becomes "east". With no match the event comes back unchanged.
	 */
	private MoveToTradeAreaEvent getTradeAreaEvent(MoveToTradeAreaEvent event, String tradeArea) {
		
		// Whatever the session holds under trade_area_data must be this list type, or the loop
		// fails with a ClassCastException.
		List<TradeAreaData.TradeAreaItem> tradeAreaResults = (List<TradeAreaData.TradeAreaItem>) app.session.get("trade_area_data"); 

		if (tradeAreaResults != null && tradeAreaResults.size() > 0) {
			
			for (TradeAreaData.TradeAreaItem item : tradeAreaResults) {
				
				if (tradeArea.equals(item.tagId)) {
					
					event.latitude = item.latitude;
					event.longitude = item.longitude;
					event.tradeAreaName = item.tagName.replaceAll("[A-Z]", "").trim();
					break;
				}
			}
		}
		
		return event;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the filter button disabled by its click, in case no result came back through
		// onActivityResult.
		mapFilterLayout.setEnabled(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		// Stops location updates and cancels any running fetch, so no result is drawn after
		// destruction.
		closeMyLocation();
		if (getHotelListTask != null) {
			getHotelListTask.cancel(true);
		}
	}
	
	/**
	 * aMap.clear() removes every overlay, including the search pin and the position marker,
	 * although their fields still refer to them. The hotel lists and the big-icon state are reset,
	 * so the next draw starts afresh.
	 */
	private void clearData() {

		aMap.clear();
		markerList.clear();
		allHotelList.clear();
		overlayItemDatas.clear();
		preDisplayPOIFlag = false;
	}
	
	private void clearDataWithoutLocationMarker() {

		// Destroys only the hotel markers, one by one, so pins kept outside markerList stay on the
		// map.
		for (Marker marker : markerList) {
			
			marker.destroy();
		}
		
		markerList.clear();
		allHotelList.clear();
		overlayItemDatas.clear();
		preDisplayPOIFlag = false;
	}

	/**
	 * Posts the request body to the hotel-list URL and, on the main thread, hands the hotels to
	 * showPOIS; status stays 0 except for keyword searches.
	 */
	class GetHotelListTask extends AsyncTask<String, String[], Integer> {
		
		private HotelListDataPost dataPost;
		private int status = 0;

		public GetHotelListTask(HotelListDataPost dataPost) {
			this.dataPost = dataPost;
		}
		
		public GetHotelListTask(HotelListDataPost dataPost, int status) {
			this.dataPost = dataPost;
			this.status = status;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The URL carries common parameters from AppUtil, the isToday and test flags from
				// resources, and a signKey made from an MD5 of the same dataPost that forms the
				// body.
				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_HOTEL_LIST_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("isToday", getResources().getBoolean(
						R.bool.isToday));
				builder.parameter("isTest",
						getResources().getBoolean(R.bool.test));
				builder.parameter("signKey", Uri.encode(Md5Encrypt
						.getInstance().getMd5(dataPost)));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(dataPost);
				// The listener writes hotelListRS, and the check after the call reads it, so a
				// parse failure, which leaves it null, ends as RESULT_IOERROR.
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream response) {
								try {
									hotelListRS = client.parseAs(
											HotelListRS.class, response);
								} catch (Exception e) {
									hotelListRS = null;
									e.printStackTrace();
								}
							}
						});
				if (hotelListRS == null) {
					throw new IOException();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Every task that completes closes the progress dialog, whatever the outcome.
			closeProgressDialog();
			if (result == Constant.RESULT_SUCCESS) {

				// An empty list destroys the hotel markers; for a keyword search, a toast appears
				// as well, but only while the session says the list fragment is hidden.
				if (hotelListRS.result != null && hotelListRS.result.hotelList.size() > 0) {
					showPOIS(hotelListRS.result.hotelList);
					
				} else if (hotelListRS.result != null && hotelListRS.result.hotelList.size() == 0){	
					
					for (Marker marker : markerList) {
						marker.destroy();
					}
					markerList.clear();
					
					if (status == SEARCH_STATUS && app.session.get("display_hotel_list_fragment")
							!= null && !(Boolean)app.session.get("display_hotel_list_fragment")) {
						new GarmeVexToast(mContext).showToast("没有搜索到结果");
					}
				}
				
				// Runs once per city, because onDisplayMap resets lmButtonSet.
				if (!lmButtonSet) {
					if (app.session.get("hotel_list_type") != null 
							&& (app.session.get("hotel_list_type").toString().equals("T") 
									|| app.session.get("hotel_list_type").toString().equals("TE"))) {
						
						mapLMLayout.setEnabled(true);
						mapLMView.setBackgroundResource(R.drawable.map_lm_icon);
						
					} else {
						
						mapLMLayout.setEnabled(false);
						mapLMView.setBackgroundResource(R.drawable.map_lm_icon_disable);
					}
					lmButtonSet = true;
				}
			}
		}

	}

	private synchronized void showPOIS (List<HotelListRS.HotelListItem> hotelList) {

		// Synchronized, since tasks from several camera moves can each deliver results. New items
		// are gathered first so that only unseen hotels get data and markers.
		ArrayList<HotelListRS.HotelListItem> newHotelList = new ArrayList<HotelListRS.HotelListItem>();
		newOverlayItemDatas = new ArrayList<OverlayItemData>();
		
		for (HotelListRS.HotelListItem item : hotelList) {

			// Depends on HotelListItem equality. Hotels already shown from an earlier response are
			// skipped, so panning does not stack duplicate markers. A hotel without coordinates has
			// no place on the map and is skipped too.
			if (!allHotelList.contains(item) && !TextUtils.isEmpty(item.hotelLatitude)
					&& !TextUtils.isEmpty(item.hotelLongitude)) {

				newHotelList.add(item);
			} 
		}
		
		// mCount must start at zero, because displayBigPOIIcon adds to it.
		mCount = 0;
		displayPOIFlag = false;
		for (HotelListRS.HotelListItem hotel : newHotelList) {
			OverlayItemData item = new OverlayItemData(); 
			item.hotelId = hotel.hotelId;
			item.hotelName = hotel.hotelNameZh;
			item.starDesc = hotel.starDesc;
			item.latitude = hotel.hotelLatitude;
			item.longitude = hotel.hotelLongitude;
			item.positiveCode = hotel.positiveCode;
			item.price = hotel.lowestPrice;
			item.hotelType = hotel.hotelType;
			item.hasRoom = hotel.hasRoom;
			item.positiveNum = hotel.positiveNum;
			// The coordinates were checked non-empty above, but parseDouble still throws on
			// non-numeric text.
			item.latlng = new LatLng(Double.parseDouble(hotel.hotelLatitude), 
					Double.parseDouble(hotel.hotelLongitude));
			item.hasRoom = hotel.hasRoom;
			overlayItemDatas.add(item);
			newOverlayItemDatas.add(item);
		}
		
		if (overlayItemDatas.size() > 0) {	
			
			// Example: 3 hotels were drawn big, then 9 new ones arrive and 11 of the 12 lie in
			// view. displayBigPOIIcon returns false, which differs from the previous true, so all
			// 12 markers are destroyed and redrawn small; had the style stayed the same, only the
			// 9 new ones would be drawn.
			displayPOIFlag = displayBigPOIIcon();
			if(displayPOIFlag != preDisplayPOIFlag) {
				for (Marker marker : markerList) {
					marker.destroy();
				}
				markerList.clear();
				drawMarkers(overlayItemDatas, displayPOIFlag);
						
			} else {
				drawMarkers(newOverlayItemDatas, displayPOIFlag);
			}
		}
		
		allHotelList.addAll(newHotelList);
		
		// keep at most 30 hotels on the map, dropping the oldest ones
		if (allHotelList.size() > 30) {
			
			// Example: 25 held plus 12 new gives 37, so removeNum is 7 and the first 7 items, the
			// oldest, leave along with their markers and data.
			int removeNum = allHotelList.size() - 30;
			removeHotelList = new ArrayList<HotelListRS.HotelListItem>();
			removeOverlayItemData = new ArrayList<OverlayItemData>();
			for (int i=0; i<removeNum; i++) {
				removeHotelList.add(allHotelList.get(i));	
			}
			
			for (HotelListRS.HotelListItem removeItem : removeHotelList) {
				// Lookups go by exact position: if no marker sits at the hotel's coordinates, null
				// is added as its data and nothing on the map changes.
				Marker marker = findMarker(removeItem);
				OverlayItemData overlayItemData = findOverlayItemData(marker);
				removeOverlayItemData.add(overlayItemData);
				if (marker != null) {
					markerList.remove(marker);
					marker.destroy();
				}
				
			}
			
			allHotelList.removeAll(removeHotelList);
			overlayItemDatas.removeAll(removeOverlayItemData);
			        
			removeHotelList = null;
		}
		
		preDisplayPOIFlag = displayPOIFlag;
	}
	
	/**
	 * Adds each held hotel inside the visible region to mCount and returns false once 10 are
	 * reached, true otherwise; mCount is not reset here, so showPOIS zeroes it first.
	 */
	public boolean displayBigPOIIcon () {
		
		boolean result = true;
		for (OverlayItemData overlayItemData : overlayItemDatas) {
			
			if (isInMap(overlayItemData.latlng)) {
				
				mCount++;
			}
			
			if (mCount >= 10) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	public boolean isInMap(LatLng latlng) {

		// True when the point lies within the bounds of the map's current visible region.
		return aMap.getProjection().getVisibleRegion().latLngBounds
				.contains(latlng);
	}

	/**
	 * Big mode turns a price-tag view from getView into a bitmap icon; small mode uses fixed
	 * drawables, one for types 1 and 3 and one for type 2. Every marker is added as draggable and
	 * appended to markerList in draw order.
	 */
	private void drawMarkers(ArrayList<OverlayItemData> overlayItemDatas, boolean displayPOIFlag) {
		for (OverlayItemData item : overlayItemDatas) {
			MarkerOptions mOptions = new MarkerOptions();
			
			if (displayPOIFlag) {
				
				if (item.hotelType == 1 || item.hotelType == 3) {
					
					mOptions.position(item.latlng);
					mOptions.title(item.hotelName).snippet(getSnippet(item));
					mOptions.icon(BitmapDescriptorFactory
							.fromBitmap(getViewBitmap(getView(item))));
					
				} else if (item.hotelType == 2) {
					mOptions.position(item.latlng);
					mOptions.title(item.hotelName).snippet(getSnippet(item));
					mOptions.icon(BitmapDescriptorFactory
							.fromBitmap(getViewBitmap(getView(item))));
				}
				
			} else {
				
				if (item.hotelType == 1 || item.hotelType == 3) {
					
					mOptions.position(item.latlng);
					mOptions.title(item.hotelName).snippet(getSnippet(item));
					mOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.small_lm_poi_bg));
				} else if (item.hotelType == 2){
					mOptions.position(item.latlng);
					mOptions.title(item.hotelName).snippet(getSnippet(item));
					mOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.small_poi_bg));
				}
				
			}
			mOptions.perspective(true).draggable(true);
			markerList.add(aMap.addMarker(mOptions));
		}
	}
	
	public static Bitmap getViewBitmap(View view) {

		// Measuring with UNSPECIFIED specs lets the detached view take its natural size, and it is
		// then laid out at that size; without both steps its drawing cache would have nothing to
		// draw.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	public View getView(OverlayItemData item) {
		// Hotels with rooms show a rating icon: positiveCode "1", "2" or "3" picks the fair, good
		// or excellent drawable, and any other code leaves the icon visible but blank. Hotels
		// without rooms show the full-room label instead.
		View view = mContext.getLayoutInflater().inflate(R.layout.list_poi_item, null);
		TextView priceView = (TextView) view.findViewById(R.id.price);
		ImageView phiz = (ImageView) view.findViewById(R.id.phiz);
		TextView fullView = (TextView) view.findViewById(R.id.full_room);
		
		if (displayPOIFlag) {
		
			priceView.setVisibility(View.VISIBLE);
			if (item.hasRoom) {
				
				phiz.setVisibility(View.VISIBLE);
				fullView.setVisibility(View.GONE);
				if ("1".equals(item.positiveCode)) {
					phiz.setBackgroundResource(R.drawable.fair_icon);
					
				} else if ("2".equals(item.positiveCode)) {
					phiz.setBackgroundResource(R.drawable.good_icon);
					
				} else if ("3".equals(item.positiveCode)) {
					phiz.setBackgroundResource(R.drawable.excellent_icon);
					
				}
				
			} else {
				
				phiz.setVisibility(View.GONE);
				fullView.setVisibility(View.VISIBLE);
			}
			
			// "%.0f" rounds to a whole number, so a price of 328.6 shows as 329.
			priceView.setText("￥" + String.format("%.0f", item.price));
			
			if (item.hotelType == 1 || item.hotelType == 3) {
				
				view.setBackgroundResource(R.drawable.lm_poi_bg);
				
			} else if (item.hotelType == 2) {
				
				view.setBackgroundResource(R.drawable.poi_bg);
			}
			
		} else {
			
			phiz.setVisibility(View.GONE);
			priceView.setVisibility(View.GONE);
			fullView.setVisibility(View.GONE);
		}
		
		
		
		return view;
	}
	
	private String getSnippet(OverlayItemData item) {

		StringBuilder sb = new StringBuilder();
		// Builds price, star, rating and distance separated by bars, with the price rounded to a
		// whole number.
		sb.append("￥" + String.format("%.0f", item.price)).append(" | ")
			.append(item.starDesc).append(" | ").append(item.positiveNum).append("分").append(" | ");

		BDLocation mLocation = (BDLocation) GarmeVexApp.getInstance().session.get("gps_cur_location");

		// The distance from the cached GPS location is in metres below 1000 m, in km with one
		// decimal below 100 km, and in whole km beyond; for example 850.4 m gives 850 m, 2360 m
		// gives 2.4 km and 123456 m gives 123 km. No location, or one at exactly 0,0, gives an
		// unknown-distance note instead.
		if (mLocation != null && !(mLocation.getLatitude() == 0.0 && mLocation.getLongitude() == 0.0) ) {

			float[] results = new float[1];
			
			Location.distanceBetween(Double.parseDouble(item.latitude), 
					Double.parseDouble(item.longitude), mLocation.getLatitude(), mLocation.getLongitude(), results);
			
			if (results[0] >= 1000) {
				
				float kmDistance = results[0]/1000;
				if (kmDistance < 100) {
					sb.append("距我" + String.format("%.1f km", kmDistance));
					
				} else {
					
					sb.append("距我" + String.format("%.0f km", kmDistance));

				}
			} else {
				
				sb.append("距我" + String.format("%.0f m", results[0]));
			}

		} else {

			sb.append("距离未知");
		}

		return sb.toString();
	}

	/**
	 * Returns the first marker whose position exactly equals the hotel's parsed coordinates, or
	 * null when none matches or the list is empty.
	 */
	private Marker findMarker(HotelListRS.HotelListItem hotelListItem) {
		if (markerList != null && markerList.size() != 0) {
			LatLng hotelLatLng = new LatLng(Double.parseDouble(hotelListItem.hotelLatitude), 
					Double.parseDouble(hotelListItem.hotelLongitude));
			for (Marker marker : markerList) {
				if (hotelLatLng.equals(marker.getPosition())) {
					return marker;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the first data item at the marker's position, or null for a null marker, an empty
	 * list or no match; hotels sharing coordinates always resolve to the earliest one.
	 */
	private OverlayItemData findOverlayItemData(Marker marker) {
		if (marker == null) {
			return null;
		} else {
			if (overlayItemDatas != null && overlayItemDatas.size() != 0) {
				for (OverlayItemData item : overlayItemDatas) {
					if (marker.getPosition().equals(item.latlng)) {
						return item;
					}
				}
				return null;
			} else {
				return null;
			}

		}

	}
	
}
