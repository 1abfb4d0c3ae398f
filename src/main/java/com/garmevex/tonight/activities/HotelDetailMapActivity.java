/*
 * Shows one hotel on an AMap map with nearby transport points passed in as intent extras, and lets
 * the user copy the hotel address or open the hotel in an external map app. onCreate injects views
 * and extras, then initViews wires the click handlers and sorts the destinations into four
 * per-type lists; initData then places the hotel marker, centres the camera and draws the bus
 * markers as the default. Each transport button destroys the drawn transport markers and redraws
 * only its own type from the lists filled in initViews. Marker snippets carry distances from
 * Location.distanceBetween: the hotel's uses a location read from the app session, and a separate
 * marker follows live AMap location updates until onDestroy stops them.
 */
package com.garmevex.tonight.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseFragmentActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.HotelDetailResponse.Destination;
import com.garmevex.tonight.domain.HotelDetailResponse.HotelInfo;
import com.garmevex.tonight.ui.GarmeVexToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 酒店详情地图 Activity
 */
public class HotelDetailMapActivity extends BaseFragmentActivity implements
		AMapLocationListener {

	/**
	 * Extra key under which callers pass the HotelInfo injected into hotelInfo.
	 */
	public static final String HOTEL = "hotel";
	/**
	 * Extra key for the destination list injected into destinations.
	 */
	public static final String HOTEL_DESTINATIONS = "hotel_destinations";

	@InjectView(id = R.id.title)
	private TextView title;

	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;

	@InjectExtra(key = HOTEL)
	public HotelInfo hotelInfo;

	@InjectView(id = R.id.hotel_address)
	private TextView hotelAddress;

	@InjectView(id = R.id.copy_btn)
	private Button copyBtn;

	/**
	 * Assigned in initData, after initViews attaches the copy listener that uses it; a click can
	 * only arrive once onCreate has finished.
	 */
	private ClipboardManager cmb;

	@InjectView(id = R.id.bus_layout)
	private RelativeLayout busLayout;

	@InjectView(id = R.id.metro_layout)
	private RelativeLayout metroLayout;

	@InjectView(id = R.id.fly_layout)
	private RelativeLayout flyLayout;

	@InjectView(id = R.id.train_layout)
	private RelativeLayout trainLayout;

	@InjectView(id = R.id.bus_icon)
	private ImageView busIcon;

	@InjectView(id = R.id.metro_icon)
	private ImageView metroIcon;

	@InjectView(id = R.id.fly_icon)
	private ImageView flyIcon;

	@InjectView(id = R.id.train_icon)
	private ImageView trainIcon;

	@InjectView(id = R.id.destinations_layout)
	private LinearLayout destinationsLayout;

	/**
	 * May be null or empty, in which case initViews hides destinationsLayout and no transport
	 * buttons are shown.
	 */
	@InjectExtra(key = HOTEL_DESTINATIONS)
	public List<Destination> destinations;

	/**
	 * Filled once in initViews from destinations by typeId; read by the button handlers and by
	 * initData for the default bus display.
	 */
	public List<Destination> busDestinations = new ArrayList<Destination>();
	public List<Destination> metroDestinations = new ArrayList<Destination>();
	public List<Destination> flyDestinations = new ArrayList<Destination>();
	public List<Destination> trainDestinations = new ArrayList<Destination>();

	/**
	 * Fetched from the map fragment in initViews; initData and the location callback use it, which
	 * is why initViews must run first.
	 */
	private AMap aMap;
	/**
	 * One popup view shared by every marker; renderInfoWindow rewrites its contents each time a
	 * window is shown.
	 */
	private View mWindow;
	private UiSettings mUiSettings;
	/**
	 * Last known position from the app session, used only by getSnippet(HotelInfo) for the
	 * user-to-hotel distance.
	 */
	private BDLocation mLocation;

	/**
	 * Replaced on every AMap location update so only one position marker is on the map.
	 */
	private Marker myLocationMarker;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Compared by the info window click and render code to tell the hotel from transport markers.
	 */
	private Marker hotelMarker;

	/**
	 * Markers currently drawn for each type, kept so clearMap can destroy them.
	 */
	private ArrayList<Marker> busMarkerList = new ArrayList<Marker>();
	private ArrayList<Marker> metroMarkerList = new ArrayList<Marker>();
	private ArrayList<Marker> flyMarkerList = new ArrayList<Marker>();
	private ArrayList<Marker> trainMarkerList = new ArrayList<Marker>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_detail_map);
		// Must follow setContentView so the InjectView fields can be found in the inflated layout,
		// and precede initViews, which reads hotelInfo and those views.
		Injector.injectInto(this);
		initViews();
		// Runs after initViews because it needs aMap and the per-type lists that initViews fills.
		initData();
	}

	private void initViews() {
		// Inflated once with no parent; getInfoWindow hands back this same view for every marker.
		mWindow = getLayoutInflater().inflate(R.layout.hotel_map_popup_item,
				null);
		title.setText(hotelInfo.hotelName);
		title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		menuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Fetches the map only on the first call, and hides its zoom controls.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
		}
		aMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true marks the click as handled, so the map's default marker-click
				// behaviour is skipped and the window is opened here explicitly.
				marker.showInfoWindow();
				return true;
			}
		});
		aMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Only the hotel's info window opens an external map; clicks on transport windows
				// do nothing.
				if (marker.equals(hotelMarker)) {
					trackEvent("HotelDetail_ViewPath", 1);
					try {// 调用Google地图
						// Builds a geo URI with a label, e.g. a hotel at 31.2,121.4 named X gives
						// "geo:0,0?q=31.2,121.4(X)".
						String uriString = "geo:0,0?q=" + hotelInfo.hotelLatitude
								+ "," + hotelInfo.hotelLongitude + "("
								+ hotelInfo.hotelName + ")";
						Intent intentMap = new Intent(Intent.ACTION_VIEW,
								Uri.parse(uriString));
						intentMap.addFlags(0);
						startActivity(intentMap);
					} catch (ActivityNotFoundException e) {
						// 调用网页版本
						String uriString = "http://maps.google.com/maps?"
								+ String.format(
										"q=%s&z=%s&cbp=%s",
										Uri.encode(hotelInfo.hotelLatitude
												+ "," + hotelInfo.hotelLongitude),
										21, 1);
						// Reached when no installed app handles the geo URI; opens a web map query
						// on the hotel coordinates instead, with the comma escaped by Uri.encode.
						Intent intentMap = new Intent(Intent.ACTION_VIEW,
								Uri.parse(uriString));
						startActivity(intentMap);
					}
				}
			}
		});
		aMap.setInfoWindowAdapter(new InfoWindowAdapter() {

			@Override
			public View getInfoContents(Marker marker) {
				// getInfoWindow returns a non-null view every time, so this contents callback has
				// nothing to supply.
				return null;
			}

			@Override
			public View getInfoWindow(Marker marker) {
				// Refills the shared view for this marker before it is returned.
				renderInfoWindow(marker, mWindow);
				return mWindow;
			}

		});

		hotelAddress.setText(hotelInfo.hotelAddr);
		copyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("HotelDetail_CopyAddress", 1);
				cmb.setText(hotelInfo.hotelAddr);
				new GarmeVexToast(HotelDetailMapActivity.this)
						.showToast(R.string.copy_success);
			}
		});

		if (destinations != null && destinations.size() > 0) {
			destinationsLayout.setVisibility(View.VISIBLE);
			for (Destination item : destinations) {
				// Sorts by typeId: "7" to bus, "6" to metro, "4" to fly, "5" to train; items with
				// any other typeId are dropped.
				if ("7".equals(item.typeId)) {
					busDestinations.add(item);
				} else if ("6".equals(item.typeId)) {
					metroDestinations.add(item);
				} else if ("4".equals(item.typeId)) {
					flyDestinations.add(item);
				} else if ("5".equals(item.typeId)) {
					trainDestinations.add(item);
				}
			}
			// Buttons are only made visible here, never hidden, so a type with no items keeps the
			// visibility set in the layout.
			if (busDestinations.size() > 0) {
				busLayout.setVisibility(View.VISIBLE);
			}
			if (metroDestinations.size() > 0) {
				metroLayout.setVisibility(View.VISIBLE);
			}
			if (flyDestinations.size() > 0) {
				flyLayout.setVisibility(View.VISIBLE);
			}
			if (trainDestinations.size() > 0) {
				trainLayout.setVisibility(View.VISIBLE);
			}
		} else {
			destinationsLayout.setVisibility(View.GONE);
		}

		busLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("HotelDetail_TrafficBus", 1);
				// Removing the markers of all four types first leaves only the tapped type on the
				// map; the icon calls then mark only this button as pressed.
				clearMap();

				busIcon.setBackgroundResource(R.drawable.busstation_icon_pressed);
				metroIcon.setBackgroundResource(R.drawable.metro_icon);
				flyIcon.setBackgroundResource(R.drawable.fly_icon);
				trainIcon.setBackgroundResource(R.drawable.train_icon);

				for (Destination item : busDestinations) {
					// Latitude and longitude are strings parsed with Double.parseDouble; the title
					// is the trimmed nameCn and the snippet the distance to the hotel.
					Marker marker = aMap.addMarker(new MarkerOptions()
							.position(

							new LatLng(Double.parseDouble(item.latitude),
									Double.parseDouble(item.longitude)))
							.title(item.nameCn.trim())
							.snippet(getSnippet(item))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.bus_marker)));
					// Recorded so the next clearMap removes it.
					busMarkerList.add(marker);
				}
			}
		});
		// Same flow as the bus handler, using the metro list, icon and marker.
		metroLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("HotelDetail_TrafficSubway", 1);
				clearMap();

				busIcon.setBackgroundResource(R.drawable.busstation_icon);
				metroIcon.setBackgroundResource(R.drawable.metro_icon_pressed);
				flyIcon.setBackgroundResource(R.drawable.fly_icon);
				trainIcon.setBackgroundResource(R.drawable.train_icon);

				for (Destination item : metroDestinations) {
					Marker marker = aMap
							.addMarker(new MarkerOptions()
									.position(
											new LatLng(Double
													.parseDouble(item.latitude),
													Double.parseDouble(item.longitude)))
									.title(item.nameCn.trim())
									.snippet(getSnippet(item))
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.metro_marker)));
					metroMarkerList.add(marker);
				}
			}
		});
		// Same flow as the bus handler, using the fly list, icon and marker.
		flyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("HotelDetail_TrafficPlane", 1);
				clearMap();

				busIcon.setBackgroundResource(R.drawable.busstation_icon);
				metroIcon.setBackgroundResource(R.drawable.metro_icon);
				flyIcon.setBackgroundResource(R.drawable.fly_icon_pressed);
				trainIcon.setBackgroundResource(R.drawable.train_icon);

				for (Destination item : flyDestinations) {
					Marker marker = aMap.addMarker(new MarkerOptions()
							.position(

							new LatLng(Double.parseDouble(item.latitude),
									Double.parseDouble(item.longitude)))
							.title(item.nameCn.trim())
							.snippet(getSnippet(item))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.fly_marker)));
					flyMarkerList.add(marker);
				}
			}
		});
		// Same flow as the bus handler, using the train list, icon and marker.
		trainLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("HotelDetail_TrafficTrain", 1);
				clearMap();

				busIcon.setBackgroundResource(R.drawable.busstation_icon);
				metroIcon.setBackgroundResource(R.drawable.metro_icon);
				flyIcon.setBackgroundResource(R.drawable.fly_icon);
				trainIcon.setBackgroundResource(R.drawable.train_icon_pressed);

				for (Destination item : trainDestinations) {

					Marker marker = aMap.addMarker(new MarkerOptions()
							.position(

							new LatLng(Double.parseDouble(item.latitude),
									Double.parseDouble(item.longitude)))
							.title(item.nameCn.trim())
							.snippet(getSnippet(item))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.train_marker)));
					trainMarkerList.add(marker);
				}
			}
		});

	}

	private void initData() {
		// The session value may be absent; getSnippet(HotelInfo) then reports the distance as
		// unknown.
		mLocation = (BDLocation) app.session.get("gps_cur_location");

		// Starts location updates, delivered to onLocationChanged(AMapLocation) below.
		enableMyLocation();

		// mLocation must already be read here, since this snippet is the user-to-hotel distance.
		hotelMarker = aMap.addMarker(new MarkerOptions()
				.position(new LatLng(Double.parseDouble(hotelInfo.hotelLatitude), Double.parseDouble(hotelInfo.hotelLongitude)))
				.title(hotelInfo.hotelName)
				.snippet(getSnippet(hotelInfo))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.hotel_marker_icon)));

		// Centres on the hotel at zoom level 12.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(hotelInfo.hotelLatitude), Double.parseDouble(hotelInfo.hotelLongitude)), 12));

		cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		// 默认显示bus
		if (busDestinations.size() > 0) {
			busIcon.setBackgroundResource(R.drawable.busstation_icon_pressed);

			for (Destination item : busDestinations) {

				Marker marker = aMap.addMarker(new MarkerOptions()
						.position(

						new LatLng(Double.parseDouble(item.latitude),
								Double.parseDouble(item.longitude)))
						.title(item.nameCn.trim())
						.snippet(getSnippet(item))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.bus_marker)));
				busMarkerList.add(marker);
			}
		}
	}

	/**
	 * 酒店到我当前位置的距离
	 *
	 */
	private String getSnippet(HotelInfo hotelInfo) {

		// Formats the hotel's distance from mLocation: 850.4 m gives "距我850 m", 2345 m gives 2.345
		// km and "距我2.3 km", 123456 m gives "距我123 km".
		StringBuilder builder = new StringBuilder();

		float[] results = new float[1];
		// A location of exactly 0,0 is treated the same as no location.
		if (mLocation == null
				|| (mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0)) {
			builder.append("距离未知");
		} else {
			Location.distanceBetween(Double.parseDouble(hotelInfo.hotelLatitude),
					Double.parseDouble(hotelInfo.hotelLongitude), mLocation.getLatitude(),
					mLocation.getLongitude(), results);

			// Below 1000 m shows whole metres; from 1 km up to 100 km shows one decimal; from 100
			// km shows whole kilometres.
			if (results[0] >= 1000f) {
				float kmf = results[0] / 1000f;
				if (kmf < 100f) {
					builder.append("距我" + String.format("%.1f km", kmf));
				} else {
					builder.append("距我" + String.format("%.0f km", kmf));
				}
			} else {
				builder.append("距我" + String.format("%.0f m", results[0]));
			}
		}
		return builder.toString();
	}

	/**
	 * 目的地到酒店的距离
	 *
	 */
	private String getSnippet(Destination item) {
		// Same thresholds and format as getSnippet(HotelInfo), but measures hotel-to-destination
		// with the "距酒店" prefix; both points are parsed strings, so there is no unknown case.
		StringBuilder builder = new StringBuilder();

		float[] results = new float[1];
		Location.distanceBetween(Double.parseDouble(hotelInfo.hotelLatitude),
				Double.parseDouble(hotelInfo.hotelLongitude), Double.parseDouble(item.latitude),
				Double.parseDouble(item.longitude), results);
		if (results[0] >= 1000f) {
			float kmf = results[0] / 1000f;
			if (kmf < 100f) {
				builder.append("距酒店" + String.format("%.1f km", kmf));
			} else {
				builder.append("距酒店" + String.format("%.0f km", kmf));
			}
		} else {
			builder.append("距酒店" + String.format("%.0f m", results[0]));
		}

		return builder.toString();
	}

	public void renderInfoWindow(Marker marker, View view) {

		// The hotel marker shows all three controls; for other markers navBtn and divider are GONE
		// and take no space, while mapBnt is INVISIBLE and keeps its space.
		ImageView navBtn = ((ImageView) view.findViewById(R.id.navBtn));
		ImageView divider = ((ImageView) view.findViewById(R.id.divider));
		TextView titleUi = ((TextView) view.findViewById(R.id.hotel_name));
		titleUi.setText(marker.getTitle());

		TextView snippetUi = ((TextView) view.findViewById(R.id.desc));
		snippetUi.setText(marker.getSnippet());

		ImageView mapBnt = ((ImageView) view.findViewById(R.id.mapBnt));
		if (marker.equals(hotelMarker)) {
			navBtn.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			mapBnt.setVisibility(View.VISIBLE);
		} else {
			navBtn.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			mapBnt.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Destroys the drawn markers of every transport type so a button handler can draw a single
	 * type afresh.
	 */
	private void clearMap() {
		if (busMarkerList.size() > 0)
			for (Marker marker : busMarkerList) {
				marker.destroy();
			}

		if (metroMarkerList.size() > 0)
			for (Marker marker : metroMarkerList) {
				marker.destroy();
			}

		if (flyMarkerList.size() > 0)
			for (Marker marker : flyMarkerList) {
				marker.destroy();
			}

		if (trainMarkerList.size() > 0)
			for (Marker marker : trainMarkerList) {
				marker.destroy();
			}
	}
	
	/**
	 * The Android Location listener callbacks are left empty; only the AMapLocation overload acts
	 * on updates.
	 */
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
	 * 激活定位
	 */
	public void enableMyLocation() {
		// The manager is created once and reused until closeMyLocation releases it.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
		}
		// Uses the "lbs" provider with GarmeVexApp.FIVE_MINUTES as the minimum interval and 10 as
		// the minimum distance, with this activity as listener.
		mAMapLocationManager.requestLocationUpdates("lbs", GarmeVexApp.FIVE_MINUTES, 10, this);
	}

	/**
	 * 停止定位
	 */
	public void closeMyLocation() {
		// Unregisters this listener before destroying the manager, then nulls the field so a later
		// enableMyLocation creates a new one.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * 定位完成时，此方法执行
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null) {
			// The old marker is destroyed first so successive updates do not leave a trail of
			// markers.
			if (myLocationMarker != null) {
				myLocationMarker.destroy();
				myLocationMarker = null;
			}
			
			myLocationMarker = aMap.addMarker(new MarkerOptions()
					.position(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.mylocation_marker_icon)));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location updates once the activity is torn down.
		closeMyLocation();
	}
}
