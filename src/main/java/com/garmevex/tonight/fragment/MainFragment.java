/*
 * Runs the top bar of the hotel list screen: the city switcher, the search box and the menu button
 * with its badge. On creation it restores the saved city, or opens the city picker on first use,
 * then posts events so the trade-area, brand, map and user lookups start. Several handlers on this
 * class subscribe to events the class posts itself, so a city change goes from a picker result
 * through executeExchangeCityEvents to the bus and back into GetTradeAreaTask and
 * GetHotelBrandTask. State is shared through MainActivity.selectCityId, the app.session map and
 * the list fragment at R.id.list_fragment. While resumed, a timer posts a backend refresh every
 * three minutes.
 */
package com.garmevex.tonight.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.eventbus.ThreadMode;
import cn.salesuite.saf.http.CommHttpClient.OnResponseReceivedListener;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.amap.api.maps.model.LatLng;
import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.AutoCompleteActivity;
import com.garmevex.tonight.activities.CityListActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.adapter.MenuListAdapter;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.AutoCompleteRS;
import com.garmevex.tonight.domain.CityListRS;
import com.garmevex.tonight.domain.CityListRS.City;
import com.garmevex.tonight.domain.DeviceTokenSavePost;
import com.garmevex.tonight.domain.GetUIDPost;
import com.garmevex.tonight.domain.GetUidRS;
import com.garmevex.tonight.domain.GuestUserInfo;
import com.garmevex.tonight.domain.HotelBrandData;
import com.garmevex.tonight.domain.HotelBrandData.HotelBrandItem;
import com.garmevex.tonight.domain.TradeAreaData;
import com.garmevex.tonight.domain.TradeAreaData.TradeAreaItem;
import com.garmevex.tonight.domain.UserInfo;
import com.garmevex.tonight.domain.UserInfoPost;
import com.garmevex.tonight.domain.event.AddressSearchEvent;
import com.garmevex.tonight.domain.event.AutoCompleteEvent;
import com.garmevex.tonight.domain.event.BackendFreshEvent;
import com.garmevex.tonight.domain.event.ClearAutoCompleteEvent;
import com.garmevex.tonight.domain.event.DisplayMenuFragmentEvent;
import com.garmevex.tonight.domain.event.GeocodeEvent;
import com.garmevex.tonight.domain.event.LogoutEvent;
import com.garmevex.tonight.domain.event.SaveDeviceTokenEvent;
import com.garmevex.tonight.domain.event.StartTimeEvent;
import com.garmevex.tonight.domain.event.StopTimeEvent;
import com.garmevex.tonight.domain.event.hotellist.ClearNotifyEvent;
import com.garmevex.tonight.domain.event.hotellist.HotelBrandChangeEvent;
import com.garmevex.tonight.domain.event.hotellist.HotelListChangeEvent;
import com.garmevex.tonight.domain.event.hotellist.TradeAreaChangeEvent;
import com.garmevex.tonight.domain.event.map.DisplayMapEvent;
import com.garmevex.tonight.domain.event.menu.ControllSlidingMenuEvent;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.location.LocationManager;
import com.garmevex.tonight.menu.MenuManager.MenuType;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.ChineseToString;
import com.garmevex.tonight.utils.Md5Encrypt;
import com.garmevex.tonight.utils.TradeAreaComparator;
import com.igexin.slavesdk.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;

/**
 * Header fragment that drives city selection and keyword search for the HotelListFragment on the
 * same screen. It also owns the background requests for user identity, user info, device token,
 * trade areas and hotel brands, whose results it keeps in fields and in app.session.
 */
public class MainFragment extends BaseMenuFragment {
	
	public static final int AUTO_COMPLETE_REQUEST_CODE = 1;

	public LinearLayout cityLayout;
	public TextView cityNameText;
	public EditText searchEdit;
	public ImageView searchDelete;
	public LinearLayout textLayout;
	public TextView notifyText;
	public RelativeLayout menuBtnParent;

	private String lastSelectCityId;  //防止重复选择同一城市
	
	/**
	 * The timer and its task are created together in startTime and cleared together in stopTime,
	 * so both are null whenever no refresh is scheduled.
	 */
	private Timer getDatatimer;
    private TimerTask dateTask;
    public static final long ONE_MINUTE = 1000 * 60;  //一分钟
    
	/**
	 * Request code for the city picker opened on first use; its results are stored in appPrefs,
	 * unlike picks made from the header's city button.
	 */
	public static int FIRST_SELECT_CITY = 0;
	/**
	 * Result code the first-use picker returns to ask for a logout instead of a city.
	 */
	public static int FIRST_SELECT_CITY_RESULT_CODE = 100;

	private AutoCompleteRS.ResultItem resultItem;
	private CityListRS.City selectedCity;
	private BDLocation mLocation;
	public LocationManager locationManager;
	private GetUidRS getUidRS;
	private UserInfo userInfo;
	private GuestUserInfo guestUserInfo;
	private List<CityListRS.City> cityList;
	public TradeAreaData tradeAreaData;
	public List<TradeAreaData.TradeAreaItem> tradeAreaResults = new ArrayList<TradeAreaItem>();
	public List<HotelBrandItem> hotelBrandResults = new ArrayList<HotelBrandItem>();
	private String selectCityName;
	public HotelBrandData hotelBrandData;
	/**
	 * A single event instance is reused for every map update, and only its city field is
	 * overwritten before each post.
	 */
	private DisplayMapEvent displayMapEvent = new DisplayMapEvent();
	private String curCity = null;
	/**
	 * Set to false by the first onResume, so the refresh timer starts only from the second resume
	 * onward.
	 */
	private boolean isFirstResume = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main, container, false);
		searchEdit = (EditText) v.findViewById(R.id.searchEdit);
		searchDelete = (ImageView) v.findViewById(R.id.searchDelete);
		cityLayout = (LinearLayout) v.findViewById(R.id.cityLayout);
		cityNameText = (TextView) v.findViewById(R.id.cityName);
		textLayout = (LinearLayout) v.findViewById(R.id.textLayout);
		notifyText = (TextView) v.findViewById(R.id.notify_text);
		menuBtnParent = (RelativeLayout) v.findViewById(R.id.menuBtnParent);
		
		initViews();
		initData();
		return v;
	}
	

	/**
	 * Wires the four header controls; the field views must already be bound by onCreateView.
	 */
	private void initViews() {
		searchEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch delivers several motion events, so the box is disabled at the first one
				// to keep the search screen from opening more than once; onResume enables it
				// again.
				searchEdit.setEnabled(false);
				Intent i = new Intent(getActivity(), AutoCompleteActivity.class);
				i.putExtra("ketword", searchEdit.getText().toString());
				startActivityForResult(i, AUTO_COMPLETE_REQUEST_CODE);
				getActivity().overridePendingTransition(R.anim.slider_in_up, R.anim.stay);  
				// Returning false leaves the touch unconsumed, so the EditText still gets the
				// event.
				return false;
			}
		});
		
		searchDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				searchDelete.setVisibility(View.GONE);
				// Clearing the keyword also tells subscribers to drop any search that was based on
				// it.
				eventBus.post(new ClearAutoCompleteEvent());
			}
		});

		cityLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("HotelList_OpenCityList", 1);
				trackPageView("CityList");
				// Disabled until the picker returns a result or the fragment resumes, so repeated
				// taps open only one picker.
				cityLayout.setEnabled(false);
				Intent i = new Intent(getActivity(), CityListActivity.class);
				startActivityForResult(i, HotelListFragment.CITY_LIST_REQUEST_CODE);
			}
		});

		menuBtnParent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The sliding menu is switched on before the toggle only when the session flag is
				// present and false; a missing flag skips that step.
				if (app.session.get("display_hotel_list_fragment") != null && !(Boolean) app.session.get("display_hotel_list_fragment")) {
					eventBus.post(new ControllSlidingMenuEvent(true));
				}
				eventBus.post(new MenuToggleEvent());
			}
		});
	}
	
	
	/**
	 * Needs the city list that another part of the app placed in app.session under "city_list",
	 * because getCityItem scans it.
	 */
	private void initData() {
		locationManager = LocationManager.getInstance();
		cityList = (List<City>) app.session.get("city_list");
		
		// A saved city that the city list no longer holds opens the first-use picker, as no saved
		// city does.
		if (!TextUtils.isEmpty(appPrefs.getLastCityId()) && getCityItem(appPrefs.getLastCityId()) != null) {
			trackEvent("HotelList", 1);
			trackPageView("HotelList_Page_"+appPrefs.getLastCityId());
			((MainActivity)getActivity()).selectCityId = appPrefs.getLastCityId();
			selectedCity = getCityItem(((MainActivity)getActivity()).selectCityId);
			selectCityName = selectedCity.name;
			
			// The city name is cut before the first full-width opening parenthesis, and only when
			// both full-width parentheses appear: a five-character name "AB（C）" becomes "AB",
			// which is two characters long, so it gets text size 16.
			if (selectCityName.contains("（") && selectCityName.contains("）")) {
				int end = selectCityName.indexOf("（");
				String shortCityName = selectCityName.substring(0, end);
				cityNameText.setText(shortCityName);
				setCityNameTextSize(shortCityName);
			} else {
				cityNameText.setText(selectCityName);
				setCityNameTextSize(selectCityName);
			}
			
			// save some event
			app.session.put("city_id", ((MainActivity)getActivity()).selectCityId);
			app.session.put("selected_city_name", selectCityName);
			displayMapEvent.city = selectedCity;
			eventBus.post(displayMapEvent);
			
			TradeAreaChangeEvent tradeAreaChangeEvent = new TradeAreaChangeEvent();
			HotelBrandChangeEvent hotelBrandChangeEvent = new HotelBrandChangeEvent();
			tradeAreaChangeEvent.cityId = ((MainActivity)getActivity()).selectCityId;
			hotelBrandChangeEvent.cityId = ((MainActivity)getActivity()).selectCityId;
			eventBus.post(tradeAreaChangeEvent);
			eventBus.post(hotelBrandChangeEvent);
		} else {
			Intent i = new Intent(getActivity(), CityListActivity.class);
			i.putExtra("first_use_app", true);
			startActivityForResult(i, FIRST_SELECT_CITY);
		}
		
		// This request and the geocode request are posted whichever branch ran above, so user info
		// and the GPS city are looked up even while the first-use picker is open.
		eventBus.post(new GetUserInfoEvent());
		// The last GPS fix stored in the session; onGeocodeCity ignores the event when this is
		// null.
		mLocation = (BDLocation) app.session.get("gps_cur_location");
		eventBus.post(new GeocodeEvent(mLocation));
		
		// The push SDK is set up only when the session flag is present and true.
		if (app.session.get("isPushNotity") != null && (Boolean) app.session.get("isPushNotity")) {
			Log.d(TAG, "初始化个推的sdk");
			MessageManager.getInstance().initialize(getActivity());
		}
		
	}
	
	//Timer定时刷新
    public void startTime() {  
    	// Cancels any earlier schedule first, so at most one refresh timer from this fragment is
    	// running.
    	stopTime();
    	// A daemon timer, so it does not keep the process alive.
    	getDatatimer = new Timer(true);  
        dateTask = new TimerTask() {  
            @Override  
            public void run() {
            	eventBus.post(new BackendFreshEvent());
            }  
        };  
        // With a delay and period of 3 * 60000 = 180000 ms, the first refresh fires three minutes
        // after the start and then every three minutes, from the timer's own thread.
        getDatatimer.scheduleAtFixedRate(dateTask, 3 * ONE_MINUTE, 3 * ONE_MINUTE);  
    }  
      
    public void stopTime() {  
        if (dateTask != null) {  
        	dateTask.cancel();  
        	dateTask = null;  
        }  
      
        if (getDatatimer != null) {  
        	getDatatimer.cancel();  
        	getDatatimer.purge(); 
        	getDatatimer = null;  
        }  
    }  
	
	/**
	 * Linear search by id that returns the first match, or null when no city has that id.
	 */
	private City getCityItem(String cityId) {
		City cityItem = null;
		for (City item : cityList) {
			if (item.cityId.equals(cityId)) {
				cityItem = item;
				break;
			}
		}
		return cityItem;
	}
	
	/**
	 * Sorts with TradeAreaComparator and then prefixes each tag name in place with the upper-cased
	 * first letter of its pinyin and two spaces, so a name whose pinyin starts with "w" becomes "W
	 * name". Items are changed in place, so a list passed in twice gets two prefixes.
	 */
	public void sortTradeArea(List<TradeAreaData.TradeAreaItem> tradeAreaResults) {
		Collections.sort(tradeAreaResults, new TradeAreaComparator());
		for (TradeAreaData.TradeAreaItem item : tradeAreaResults) {
			item.tagName = ChineseToString.getPingYin(item.tagName).toUpperCase().charAt(0) + "  " + item.tagName;
		}
	}
	
	/**
	 * Shrinks the font as the name gets longer: 2 chars give 16, 3 give 14 and 4 give 12. Any
	 * other length, including 1 or 0, gives 8.
	 */
	private void setCityNameTextSize(String selectCityName) {
		switch (selectCityName.length()) {
		case 2:
			cityNameText.setTextSize(16);
			break;
		case 3:
			cityNameText.setTextSize(14);
			break;
		case 4:
			cityNameText.setTextSize(12);
			break;
		default:
			cityNameText.setTextSize(8);
			break;
		}
	}
	
	@Subscribe(ThreadMode.BackgroundThread)
	public void onGetUser(GetUserInfoEvent event) {
		// Picks the request from what the current user has: no user id and no original id fetches
		// a new id, a user id fetches member info, and an original id alone fetches guest info.
		if (TextUtils.isEmpty(User.currentUser().userId) && TextUtils.isEmpty(User.currentUser().getOriginalUserId())) {
			AsyncTaskExecutor.executeAsyncTask(new GetUserIdTask(), new String[] {null});
		} else if (!TextUtils.isEmpty(User.currentUser().userId)){
			AsyncTaskExecutor.executeAsyncTask(new GetUserInfoTask(event.type), new String[] {null});
		} else if (!TextUtils.isEmpty(User.currentUser().getOriginalUserId())) {
			AsyncTaskExecutor.executeAsyncTask(new GetGuestUserInfoTask(event.type), new String[] {null});
		}
	}
	
	@Subscribe(ThreadMode.BackgroundThread)
	public void onGeocodeCity(GeocodeEvent event) {
		// Sets MainActivity.selectCityId to the city found for the coordinates, which are passed
		// as decimal strings. This is the same field that initData and the picker results write.
		if (event != null && event.location != null) {
			((MainActivity)getActivity()).selectCityId = AppUtil.getLocalCityFromBaidu(event.location.getLatitude()+"", event.location.getLongitude()+"");
		}
	}
	
	@Subscribe(ThreadMode.BackgroundThread)
	public void onTradeAreaChange(TradeAreaChangeEvent event) {
		// The city id is the only parameter of the task and becomes its params[0].
		AsyncTaskExecutor.executeAsyncTask(new GetTradeAreaTask(), new String[] {event.cityId});
	}
	
	@Subscribe(ThreadMode.BackgroundThread)
	public void onSaveDeviceToken(SaveDeviceTokenEvent event) {
		// The token is sent only when a push client id has been stored.
		if (!TextUtils.isEmpty(appPrefs.getClientId())) {
			AsyncTaskExecutor.executeAsyncTask(new SaveDeviceTokenTask(), new String[] {});
		}
	}
	
	@Subscribe
	public void onHotelBrandChange(HotelBrandChangeEvent event) {
		AsyncTaskExecutor.executeAsyncTask(new GetHotelBrandTask(), new String[] {event.cityId});
	}
	
	@Subscribe
	public void onClearNotifyEvent(ClearNotifyEvent event) {
		setNotifyTextGone();
	}
	
	@Subscribe
	public void onStopTimeEvent(StopTimeEvent event) {
		stopTime();
	}
	
	@Subscribe
	public void onStartTimeEvent(StartTimeEvent event) {
		startTime();
	}
	
    @Override  
    public void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);  
        // Marks the session so that the next onResume posts a BackendFreshEvent.
        app.session.put("refresh_status", true);
    }  
	
	@Override
	public void onResume() {
		super.onResume();
		// Undoes the disabling done by the search-box and city-button listeners before they
		// launched their screens.
		searchEdit.setEnabled(true);
		cityLayout.setEnabled(true);
		
		if (((MainActivity) getActivity()).changeUserFlag && TextUtils.isEmpty(appPrefs.getLastCityId())) {
			((MainActivity) getActivity()).changeUserFlag = false;
			Intent i = new Intent(getActivity(), CityListActivity.class);
			i.putExtra("first_use_app", true);
			startActivityForResult(i, FIRST_SELECT_CITY);
		} else {
			// The refresh runs only when the flag is present and true.
			if (app.session.get("refresh_status") != null && (Boolean) app.session.get("refresh_status")) {
				eventBus.post(new BackendFreshEvent());
			}
			// The first resume follows onCreateView right away, so its timer start is skipped.
			if (isFirstResume) {
				isFirstResume = false;
			} else {
				startTime();
			}
		}
	}
	
	@Override
	public void onPause() {
		// Stopped before super.onPause so no refresh is posted while the fragment is in the
		// background.
		stopTime();
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that carry no Intent are ignored, so the city button stays disabled until
		// onResume enables it again.
		if (data != null) {
			// Header city picker returning id and name strings. lastSelectCityId prevents a second
			// reload when the same city is picked again. Unlike the first-use branches, this
			// branch does not write appPrefs.
			if (requestCode == HotelListFragment.CITY_LIST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				cityLayout.setEnabled(true);
				HotelListFragment fragment = (HotelListFragment) getFragmentManager().findFragmentById(R.id.list_fragment);
				fragment.footView.getFootViewLayout().setVisibility(View.VISIBLE);
				
				((MainActivity)getActivity()).selectCityId = data.getStringExtra("select_city_id");
				selectCityName = data.getStringExtra("select_city_name");
				// Both extras must be present. lastSelectCityId below is still updated when they
				// are not, and then takes whatever selectCityId now holds.
				if (((MainActivity)getActivity()).selectCityId != null && selectCityName != null) {
					searchEdit.setText("");
					searchDelete.setVisibility(View.GONE);
					
					// save some event
					app.session.put("city_id", ((MainActivity)getActivity()).selectCityId);
					app.session.put("selected_city_name", selectCityName);
					trackEvent("HotelList", 1);
					trackPageView("HotelList_Page_" + app.session.get("city_id").toString());
					//防止同一城市的重复选择
					if (!((MainActivity)getActivity()).selectCityId.equals(lastSelectCityId) && !TextUtils.isEmpty(selectCityName)) {
						((MainActivity)getActivity()).hotelFilter.clear();
						
						// true makes executeExchangeCityEvents look up the City object in
						// cityList, because this result has only the id.
						executeExchangeCityEvents(fragment, true);
						
						fragment.updateFooter();
					}
				} 
				
				lastSelectCityId = ((MainActivity)getActivity()).selectCityId;
			
			} else if (requestCode == HotelListFragment.CITY_LIST_REQUEST_CODE && resultCode == 1) {
				cityLayout.setEnabled(true);
				HotelListFragment fragment = (HotelListFragment) getFragmentManager().findFragmentById(R.id.list_fragment);
				fragment.footView.getFootViewLayout().setVisibility(View.VISIBLE);
				
				// resultCode 1 means the picker returned a whole serialized City, so the id and
				// name come from that object.
				selectedCity = (CityListRS.City) data.getSerializableExtra("select_city");
				if (selectedCity != null && !TextUtils.isEmpty(selectedCity.name)) {
					searchEdit.setText("");
					searchDelete.setVisibility(View.GONE);
					
					((MainActivity)getActivity()).selectCityId = selectedCity.cityId;
					selectCityName = selectedCity.name;
					
					// save some event
					app.session.put("city_id", ((MainActivity)getActivity()).selectCityId);
					app.session.put("selected_city_name", selectCityName);
					trackEvent("HotelList", 1);
					trackPageView("HotelList_Page_" + app.session.get("city_id").toString());
					//防止同一城市的重复选择
					if (!((MainActivity)getActivity()).selectCityId.equals(lastSelectCityId)) {
						((MainActivity)getActivity()).hotelFilter.clear();
					
						// false because selectedCity already holds the City chosen in the picker,
						// so no lookup is needed.
						executeExchangeCityEvents(fragment, false);
							
						fragment.updateFooter();
					}
				}
				
				lastSelectCityId = ((MainActivity)getActivity()).selectCityId;
				
			} else if (requestCode == AUTO_COMPLETE_REQUEST_CODE) {
				// Accepted with any result code, as long as the Intent carries an item.
				resultItem = (AutoCompleteRS.ResultItem) data.getSerializableExtra("result_item");
				
				if (resultItem != null) {
					searchEdit.setText(resultItem.keywords);
					searchDelete.setVisibility(View.VISIBLE);
					
					((MainActivity)getActivity()).hotelFilter.clear();
					
					// An address event gets coordinates only when both are present; they must be
					// numeric text, or parseDouble throws.
					if (!TextUtils.isEmpty(resultItem.latitude) && !TextUtils.isEmpty(resultItem.longitude)) {
						AddressSearchEvent event = new AddressSearchEvent();
						event.address = resultItem.keywords;
						event.latlng = new LatLng(Double.parseDouble(resultItem.latitude), Double.parseDouble(resultItem.longitude));
						eventBus.post(event);
					} else {
						AddressSearchEvent event = new AddressSearchEvent();
						event.address = resultItem.keywords;
						eventBus.post(event);
					}
					
					// The list fragment must be attached under R.id.list_fragment whenever a
					// result arrives, because all the branches that use it dereference it right
					// away.
					HotelListFragment fragment = (HotelListFragment) getFragmentManager().findFragmentById(R.id.list_fragment);
					fragment.updateFooter();
					
					AutoCompleteEvent autoCompleteEvent = new AutoCompleteEvent();
					autoCompleteEvent.keywords = resultItem.keywords;
					autoCompleteEvent.type = resultItem.type;
					autoCompleteEvent.reference = resultItem.reference;
					eventBus.post(autoCompleteEvent);
					
				}
				
			} else if (requestCode == FIRST_SELECT_CITY && resultCode == Activity.RESULT_OK) {
				// First-use pick with id and name strings. It stores the city in appPrefs so that
				// the next initData restores it, and it has no duplicate check because no city was
				// set before.
				cityLayout.setEnabled(true);
				HotelListFragment fragment = (HotelListFragment) getFragmentManager().findFragmentById(R.id.list_fragment);
				fragment.footView.getFootViewLayout().setVisibility(View.VISIBLE);
				
				((MainActivity)getActivity()).selectCityId = data.getStringExtra("select_city_id");
				selectCityName = data.getStringExtra("select_city_name");
				if (((MainActivity)getActivity()).selectCityId != null && selectCityName != null) {
					
					// save some event
					app.session.put("city_id", ((MainActivity)getActivity()).selectCityId);
					app.session.put("selected_city_name", selectCityName);
					appPrefs.setLastCityId(((MainActivity)getActivity()).selectCityId);
					appPrefs.save();
					trackEvent("HotelList", 1);
					trackPageView("HotelList_Page_" + app.session.get("city_id").toString());
					if (!TextUtils.isEmpty(selectCityName)) {
						executeExchangeCityEvents(fragment, true);
					}
				} 
				
			}  else if (requestCode == FIRST_SELECT_CITY && resultCode == 1) {
				cityLayout.setEnabled(true);
				HotelListFragment fragment = (HotelListFragment) getFragmentManager().findFragmentById(R.id.list_fragment);
				fragment.footView.getFootViewLayout().setVisibility(View.VISIBLE);
				
				// Same as the branch above, but the city arrives as a serialized City, so no
				// cityList lookup is done.
				selectedCity = (CityListRS.City) data.getSerializableExtra("select_city");
				if (selectedCity != null && !TextUtils.isEmpty(selectedCity.name)) {
					((MainActivity)getActivity()).selectCityId = selectedCity.cityId;
					selectCityName = selectedCity.name;
					
					// save some event
					app.session.put("city_id", ((MainActivity)getActivity()).selectCityId);
					app.session.put("selected_city_name", selectCityName);
					appPrefs.setLastCityId(((MainActivity)getActivity()).selectCityId);
					appPrefs.save();
					trackEvent("HotelList", 1);
					trackPageView("HotelList_Page_" + app.session.get("city_id").toString());
					executeExchangeCityEvents(fragment, false);
				}
				
			}  else if (requestCode == FIRST_SELECT_CITY && resultCode == FIRST_SELECT_CITY_RESULT_CODE) {
				// The first-use picker asked for a logout rather than a city.
				eventBus.post(new LogoutEvent());
				
			}
		}
		
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the manager obtained in initData, then nulls it so a second call does nothing.
		if (locationManager != null) {
			locationManager.destory();
			locationManager = null;
		}
	}
	
	
	/**
	 * Shows both the container and the text, because setNotifyTextGone hides only the container.
	 */
	private void setNotifyText(String info) {
		textLayout.setVisibility(View.VISIBLE);
		notifyText.setVisibility(View.VISIBLE);
		notifyText.setText(info);
	}
	
	/**
	 * Only the container is hidden; the text view keeps its last value and visibility.
	 */
	private void setNotifyTextGone() {
		textLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the hotel list for the newly selected city and posts the events that reload its data.
	 * selectCityName must be non-null on entry, and isCurCity chooses whether the map city comes
	 * from cityList or from the City already in selectedCity.
	 */
	private void executeExchangeCityEvents(HotelListFragment fragment, boolean isCurCity) {
		fragment.setLayoutGone();
		fragment.allhotels.clear();
		fragment.clearData();
		
		// Same trimming and sizing as in initData: text before the first full-width parenthesis is
		// shown when both parentheses appear.
		if (selectCityName.contains("（") && selectCityName.contains("）")) {
			int end = selectCityName.indexOf("（");
			String shortCityName = selectCityName.substring(0, end);
			cityNameText.setText(shortCityName);
			setCityNameTextSize(shortCityName);
		} else {
			cityNameText.setText(selectCityName);
			setCityNameTextSize(selectCityName);
		}
		
		// The list query is reset to the new city and page 1 before the reload event goes out.
		fragment.dataPost.clear();
		fragment.dataPost.cityId = ((MainActivity)getActivity()).selectCityId;
		fragment.dataPost.pageNum = 1;
		
		HotelListChangeEvent hotelListChangeEvent = new HotelListChangeEvent();
		hotelListChangeEvent.displayLoading = true;
		eventBus.post(hotelListChangeEvent);
		
		TradeAreaChangeEvent tradeAreaChangeEvent = new TradeAreaChangeEvent();
		tradeAreaChangeEvent.cityId = ((MainActivity)getActivity()).selectCityId;
		eventBus.post(tradeAreaChangeEvent);
		
		HotelBrandChangeEvent hotelBrandChangeEvent = new HotelBrandChangeEvent();
		hotelBrandChangeEvent.cityId = ((MainActivity)getActivity()).selectCityId;
		eventBus.post(hotelBrandChangeEvent);
		
		// When the id is not in cityList the lookup yields null, and the map event is posted with
		// a null city.
		if (isCurCity) {
			selectedCity = getCityItem(((MainActivity)getActivity()).selectCityId);
			displayMapEvent.city = selectedCity;
			eventBus.post(displayMapEvent);
		} else {
			displayMapEvent.city = selectedCity;
			eventBus.post(displayMapEvent);
		}
	}
	
	/**
	 * Asks the server for a new user id for this device, and saves it as the original user id. A
	 * success then posts SaveDeviceTokenEvent, so the push token is registered under the new id.
	 */
	class GetUserIdTask extends AsyncTask<String, String[], Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			GetUIDPost data = new GetUIDPost();
			data.deviceId = app.deviceid;
			data.regChannel = getResources().getString(R.string.channel_id);
			data.useCodeParam = app.useCode;
			data.useCodeVersionParam = app.useCodeVersion;
			
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.GET_UID_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// The request is signed with the URL-encoded MD5 of the same object that is sent
				// as the JSON body.
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(data)));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(data);
				
				client.makeHTTPRequest(urlString, null, entity, new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							getUidRS = client.parseAs(GetUidRS.class, response);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

				// A response that failed to parse leaves the field null, and the task then reports
				// it as an I/O error.
				if (getUidRS == null) {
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
			if (result == Constant.RESULT_SUCCESS) {
				// A reply without a result body is ignored, so no id is saved and no token request
				// follows.
				if (getUidRS.result != null) {
					User.currentUser().setOriginalUserId(getUidRS.result.userId);
					eventBus.post(new SaveDeviceTokenEvent());
				}
			}
		}
	}
	
	
	/**
	 * Fetches account info for a logged-in user, updates the menu badge, and refreshes the menu
	 * entry given by type.
	 */
	class GetUserInfoTask extends AsyncTask<String, String[], Integer> {
		private MenuType type;

		public GetUserInfoTask(MenuType type) {
			this.type = type;
		}

		@Override
		protected Integer doInBackground(String... params) {
			UserInfoPost data = new UserInfoPost();
			data.userId = User.currentUser().userId;
			
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.GET_USER_INFO_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(data)));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(data);
				
				client.makeHTTPRequest(urlString, null, entity, new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							// A parse failure is swallowed here, and the task still returns
							// success; onPostExecute then finds userInfo null and does nothing.
							userInfo = client.parseAs(UserInfo.class, response);
						} catch (IOException e) {
						}
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			
			return Constant.RESULT_SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == Constant.RESULT_SUCCESS) {
				// The session, the badge and the menu are all updated only when both the response
				// and its result are present.
				if (userInfo != null && userInfo.result != null) {
					app.session.put("user_info", userInfo.result);
					
					// The badge shows the first positive value in this order: push count,
					// unfinished orders, coupon sum, cash balance. For example, pushes 0, orders 2
					// and coupons 50 show "2". When none of them is positive the badge is hidden.
					if (userInfo.result.pushInfo != null && userInfo.result.pushInfo.pushCount > 0) {
						setNotifyText(""+userInfo.result.pushInfo.pushCount);
					} else if (userInfo.result.orderInfo != null && userInfo.result.orderInfo.uncompleteCount > 0) {
						setNotifyText(""+userInfo.result.orderInfo.uncompleteCount);
					} else if (userInfo.result.ticketInfo != null && userInfo.result.ticketInfo.availableSum > 0) {
						setNotifyText("￥"+userInfo.result.ticketInfo.availableSum);
					} else if (userInfo.result.cashInfo != null && userInfo.result.cashInfo.cashBalanceSum > 0) {
						setNotifyText("￥"+userInfo.result.cashInfo.cashBalanceSum);
					}else {
						setNotifyTextGone();
					}
					
					// With no type, the whole menu is refreshed; otherwise only the entry for that
					// type is refreshed.
					if (type == null) {
						eventBus.post(new RefreshMenuEvent());
					} else {
						switch (type) {
						case MY_ORDERS:
							eventBus.post(new RefreshMenuEvent(MenuListAdapter.MENU_MY_ORDERS));
							break;
						case MY_COUPONS:
							// For coupons, the coupon screen is opened before its menu entry is
							// refreshed.
							eventBus.post(new DisplayMenuFragmentEvent(MenuType.MY_COUPONS));
							eventBus.post(new RefreshMenuEvent(MenuListAdapter.MENU_MY_COUPONS));
							break;
						case CASH_BACK:
							eventBus.post(new RefreshMenuEvent(MenuListAdapter.MENU_CASH_BACK));
							break;
						default:
							break;
						}
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Same endpoint as GetUserInfoTask, queried with the original (guest) user id. The local order
	 * count is merged in, and the badge considers only pushes and orders.
	 */
	class GetGuestUserInfoTask extends AsyncTask<String, String[], Integer> {
		private MenuType type;

		public GetGuestUserInfoTask(MenuType type) {
			this.type = type;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			UserInfoPost data = new UserInfoPost();
			data.userId = User.currentUser().getOriginalUserId();
			
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.GET_USER_INFO_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(data)));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(data);
				
				client.makeHTTPRequest(urlString, null, entity, new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							userInfo = client.parseAs(UserInfo.class, response);
						} catch (IOException e) {
						}
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			
			return Constant.RESULT_SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == Constant.RESULT_SUCCESS) {
				if (userInfo != null && userInfo.result != null) {
					// Today's locally stored orders replace the server's unfinished count whenever
					// there is at least one; an OrderInfo is created if the server sent none.
					int count = ((MainActivity)getActivity()).ordersTable.getTodayOrderCount();
					if (count > 0) {
						if (userInfo.result.orderInfo == null) {
							userInfo.result.orderInfo = new UserInfo.OrderInfo();
						}
						userInfo.result.orderInfo.uncompleteCount = count;
					}
					
					app.session.put("user_info", userInfo.result);
					
					// Push count comes first, then unfinished orders; otherwise the badge is
					// hidden.
					if (userInfo.result.pushInfo != null && userInfo.result.pushInfo.pushCount > 0) {
						setNotifyText(""+userInfo.result.pushInfo.pushCount);
						
					} else if (userInfo.result.orderInfo != null && userInfo.result.orderInfo.uncompleteCount > 0) {
						setNotifyText(""+userInfo.result.orderInfo.uncompleteCount);
						
					} else {
						setNotifyTextGone();
					}
				}
				
				// Unlike GetUserInfoTask, the menu is refreshed on any success, even when no user
				// info was parsed.
				if (type == null) {
					eventBus.post(new RefreshMenuEvent());
				} else {
					switch (type) {
					case MY_ORDERS:
						// The literal 1 is passed where the member task uses
						// MenuListAdapter.MENU_MY_ORDERS.
						eventBus.post(new RefreshMenuEvent(1));
						break;
					default:
						break;
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Registers the stored push client id with the server for the current user. It has no
	 * onPostExecute, so its result code is not used and the response body is not read.
	 */
	class SaveDeviceTokenTask extends AsyncTask<String, String[], Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.DEVICE_TOKEN_SAVE_URL);
				builder = AppUtil.getUrlBuilder(builder);
				
				DeviceTokenSavePost dataPost = new DeviceTokenSavePost();
				// A logged-in user registers under the account id, and anyone else under the
				// original id from GetUserIdTask.
				if (User.currentUser().isLoggedIn()) {
					dataPost.userId = User.currentUser().userId;
				} else {
					dataPost.userId = User.currentUser().getOriginalUserId();
				}
				dataPost.deviceToken = appPrefs.getClientId();
				// This signature is added without Uri.encode, unlike the ones in the user tasks.
				builder.parameter("signKey",  Md5Encrypt.getInstance().getMd5(dataPost));
				
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(dataPost);
				
				client.makeHTTPRequest(urlString, null, entity, new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						
					}
				});

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			
			// A Resources.NotFoundException is caught above, and the task then still returns
			// success.
			return Constant.RESULT_SUCCESS;
		}
	}
	
	/**
	 * Loads the trade areas for the city id in params[0], then sorts and labels them, with an "all
	 * areas" entry on top.
	 */
	class GetTradeAreaTask extends AsyncTask<String, String[], Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.GET_TRADE_AREA_LIST_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// The city id is sent as a query parameter on a request with no body.
				builder.parameter("cityId", params[0]);
				
				String urlString = builder.buildUrl();
				final HttpJsonClient client = new HttpJsonClient();
				
				client.makeHTTPRequest(urlString, null, new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							tradeAreaData = client.parseAs(TradeAreaData.class, response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Parse errors of any kind are swallowed in the listener, so a null field here is
				// the only sign of failure.
				if (tradeAreaData == null) {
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
			if (result == Constant.RESULT_SUCCESS) {
				// When the reply has no result, the previous list and the session entry stay as
				// they were.
				if (tradeAreaData.result != null) {
					// the previous response may have carried no list
					if (tradeAreaResults != null) {
						tradeAreaResults.clear();
					}
					// The field now refers to the list from the new reply, and the old list was
					// emptied just above.
					tradeAreaResults = tradeAreaData.result.areaList;
					if (tradeAreaResults != null && tradeAreaResults.size() > 0) {
						sortTradeArea(tradeAreaResults);
						
						// The "all" entry is inserted after the sort so it stays at index 0 and
						// gets no letter prefix.
						TradeAreaItem item = new TradeAreaItem();
						item.tagName = getResources().getString(R.string.all_trade_area);
						tradeAreaResults.add(0, item);
						
						// The session entry is updated only when the new list has at least one
						// area.
						app.session.put("trade_area_data", tradeAreaResults);
					}
				}
				
			}
		}
		
	}
	
	/**
	 * Loads the hotel brands for the city id in params[0] and puts an "all brands" entry on top,
	 * without sorting or prefixing.
	 */
	class GetHotelBrandTask extends AsyncTask<String, String[], Integer> {
		
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.GET_HOTEL_BRAND_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("cityId", params[0]);
				
				String urlString = builder.buildUrl();
				final HttpJsonClient client = new HttpJsonClient();
				
				client.makeHTTPRequest(urlString, null, new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							hotelBrandData = client.parseAs(HotelBrandData.class, response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// As in the trade-area task, a swallowed parse error shows up only as a null field
				// here.
				if (hotelBrandData == null) {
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
			if (result == Constant.RESULT_SUCCESS) {
				if (hotelBrandData.result != null) {
					// the previous response may have carried no list
					if (hotelBrandResults != null) {
						hotelBrandResults.clear();
					}
					// Replaces the emptied old list with the new reply's list. When the new list
					// is null or empty, the session entry is not updated.
					hotelBrandResults = hotelBrandData.result.brandList;
					if (hotelBrandResults != null && hotelBrandResults.size() > 0) {
						
						// Added at index 0, so it comes before every brand from the server.
						HotelBrandItem item = new HotelBrandItem();
						item.brandName = getResources().getString(R.string.all_hotel_brand);
						hotelBrandResults.add(0, item);
						
						app.session.put("hotel_brand_data", hotelBrandResults);
					}
				}
				
			}
		}
		
	}

}
