/*
 * Popup with distance, star and price sort rows for the hotel list. Picking an unselected row
 * shows its check image, sets only its flag in the shared HotelSort, restyles the list fragment's
 * sort label and posts a HotelListSortEvent with one ordering field set. Picking the selected row
 * again resets everything and posts an event with no field set. Every row first requires a network
 * connection. The Activity must be a MainActivity holding a HotelListFragment at list_fragment,
 * because every label update looks it up there.
 */
package com.garmevex.tonight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.utils.SAFUtil;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.HotelSort;
import com.garmevex.tonight.domain.event.hotellist.HotelListSortEvent;
import com.garmevex.tonight.fragment.HotelListFragment;

/**
 * 类说明：  	排序PopupWindow
 */
public class SortPopupWindow extends PopupWindow {
	private Activity mActivity;
	private GarmeVexApp app;
	private View mPopupView;
	private LayoutInflater inflater;
	/**
	 * Shared with the caller. Its flags decide which check image shows when the popup is built,
	 * and each click changes them in place.
	 */
	private HotelSort sort;
	private HotelListSortEvent event;
	
    private RelativeLayout starLayout;
    private RelativeLayout priceLayout;
	private RelativeLayout distanceLayout;
	
    private ImageView starRight;
    private ImageView priceRight;
    private ImageView distanceRight;
    private HotelListFragment listFragment;
    private String curCityName;
    private String selectedCityName;

	/**
	 * All three check images are found in this constructor before any click can run. That is why
	 * each listener can use all three, even though starRight and priceRight are assigned after the
	 * distance listener is created.
	 */
	public SortPopupWindow(final Activity context, final HotelSort sort, final EventBus eventBus) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopupView = inflater.inflate(R.layout.sort_popup_window, null);
		this.sort = sort;
		app = GarmeVexApp.getInstance();
		mActivity = context;
		setContentView(mPopupView);
		
		distanceLayout = (RelativeLayout) mPopupView.findViewById(R.id.distance_layout);
		distanceRight = (ImageView) mPopupView.findViewById(R.id.distance_right);
		if(sort.clickDistance) {
			distanceRight.setVisibility(View.VISIBLE);
		} else {
			distanceRight.setVisibility(View.INVISIBLE);
		}
		distanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!SAFUtil.checkNetworkStatus(context)) {
					new GarmeVexToast(context).showNetErrorToast();
				} else if (app.session.get("cur_cityname") == null) {
					// If the session has no current city yet, distance sorting is refused with a
					// toast and the popup closes.
					new GarmeVexToast(context).showToast("正在定位中，无法按距离排序");
					dismiss();
				} else {
					if (app.session.get("cur_cityname") != null) {
						curCityName = app.session.get("cur_cityname").toString();
						selectedCityName = app.session.get("selected_city_name").toString();
						// If the current city name does not contain the selected one, and a hotel
						// filter exists with no trade area, distance sorting is refused. The
						// return skips the dismiss below, so dismiss is called here first.
						if (!curCityName.contains(selectedCityName) && ((MainActivity) context).hotelFilter != null) {
							if(TextUtils.isEmpty(((MainActivity) context).hotelFilter.tradeArea)) {
								new GarmeVexToast(context).showToast("咦，您不在\"" + selectedCityName + "\"，无法排序哦");
								dismiss();
								return;
							}
						}
					}
					 // The flag was false, so the toggle sets it to true and the other two flags
					 // are cleared, which keeps at most one flag set.
					 if(!sort.clickDistance) {
							distanceRight.setVisibility(View.VISIBLE);
							starRight.setVisibility(View.INVISIBLE);
							priceRight.setVisibility(View.INVISIBLE);
							sort.clickDistance = !sort.clickDistance;
							sort.clickPrice = false;
							sort.clickStar = false;
							
						    HotelListFragment listFragment = (HotelListFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.list_fragment);
							listFragment.sortText.setText("距离");
							listFragment.sortText.setTextColor(context.getResources().getColor(R.color.hotel_sort));
							changeLeftIcon(context, R.drawable.hotel_list_sort_pressed);
							
							event = new HotelListSortEvent();
							// Distance sorts ascending. The other event fields are left unset.
							event.distance = "asc";
				    		eventBus.post(event);
					} else {
							// Tapping the active row again clears the sort and posts an event with
							// no order set.
							defaultSort(context, sort);
						
							event = new HotelListSortEvent();
				    		eventBus.post(event);
					}
					dismiss();
				}
			}
		});
		
		starLayout = (RelativeLayout) mPopupView.findViewById(R.id.star_layout);
		starRight = (ImageView) mPopupView.findViewById(R.id.star_right);
		if(sort.clickStar) {
			starRight.setVisibility(View.VISIBLE);
		} else {
			starRight.setVisibility(View.INVISIBLE);
		}
		starLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!SAFUtil.checkNetworkStatus(context)) {
					new GarmeVexToast(context).showNetErrorToast();
				} else {
					if(!sort.clickStar) {
						starRight.setVisibility(View.VISIBLE);
						distanceRight.setVisibility(View.INVISIBLE);
						priceRight.setVisibility(View.INVISIBLE);
						sort.clickStar = !sort.clickStar;
						sort.clickPrice = false;
						sort.clickDistance = false;
						
						listFragment = (HotelListFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.list_fragment);
						listFragment.sortText.setText("星级");
						listFragment.sortText.setTextColor(context.getResources().getColor(R.color.hotel_sort));
						changeLeftIcon(context, R.drawable.hotel_list_sort_pressed);
						
						event = new HotelListSortEvent();
						// Star rating sorts descending, unlike distance and price.
						event.starCode = "desc";
			    		eventBus.post(event);
					} else {
							defaultSort(context, sort);
							
							event = new HotelListSortEvent();
				    		eventBus.post(event);
					}
					dismiss();
				}
			}
		});
		
		priceLayout = (RelativeLayout) mPopupView.findViewById(R.id.price_layout);
		priceRight = (ImageView) mPopupView.findViewById(R.id.price_right);
		if(sort.clickPrice) {
			priceRight.setVisibility(View.VISIBLE);
		} else {
			priceRight.setVisibility(View.INVISIBLE);
		}
		priceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!SAFUtil.checkNetworkStatus(context)) {
					new GarmeVexToast(context).showNetErrorToast();
				} else {
					if(!sort.clickPrice) {
						priceRight.setVisibility(View.VISIBLE);
						distanceRight.setVisibility(View.INVISIBLE);
						starRight.setVisibility(View.INVISIBLE);
						sort.clickPrice = !sort.clickPrice;
						sort.clickStar = false;
						sort.clickDistance = false;
						
						listFragment = (HotelListFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.list_fragment);
						listFragment.sortText.setText("价格");
						listFragment.sortText.setTextColor(context.getResources().getColor(R.color.hotel_sort));
						changeLeftIcon(context, R.drawable.hotel_list_sort_pressed);
						
						event = new HotelListSortEvent();
						// Price sorts by lowest price, ascending.
						event.lowestPrice = "asc";
			    		eventBus.post(event);
					} else {
							defaultSort(context, sort);
							
							event = new HotelListSortEvent();
				    		eventBus.post(event);
					}
					dismiss();
				}
			}
		});
	
		// 弹出窗体的宽
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// The width is 150 density-independent pixels, based on the system display metrics: 300 px
		// at density 2.0. The int cast drops any fraction.
		float density = dm.density;
		int width =  (int) (150 * density);
		setWidth(width);
		// 弹出窗体的高
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Lets the popup take focus from the window beneath it.
		setFocusable(true);
		
		// 透明背景
		ColorDrawable dw = new ColorDrawable(0);
		setBackgroundDrawable(dw);
		// 点击弹出布局上方的区域时关闭
		mPopupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only an ACTION_UP whose y lies above the top of pop_layout, in the root view's
				// coordinates, dismisses the popup. Returning true consumes every touch that
				// reaches this listener.
				int top = mPopupView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Reset used when the active row is tapped again. It hides all check images, clears the
	 * HotelSort, and restores the list label's text, white color and unpressed icon.
	 */
	private void defaultSort(Context context, HotelSort sort) {
		distanceRight.setVisibility(View.INVISIBLE);
		starRight.setVisibility(View.INVISIBLE);
		priceRight.setVisibility(View.INVISIBLE);
		sort.clear();
		
		listFragment = (HotelListFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		listFragment.sortText.setText("排序");
		listFragment.sortText.setTextColor(context.getResources().getColor(R.color.white));
		changeLeftIcon(context, R.drawable.hotel_list_sort);
	}
	
	/**
	 * The icon's bounds are set to its minimum size because setCompoundDrawables draws nothing for
	 * a drawable without bounds. The icon is placed to the left of the sort label.
	 */
	private void changeLeftIcon(Context context, int drawableId) {
		Resources res = context.getResources();
		Drawable icon = res.getDrawable(drawableId);
    	icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		listFragment = (HotelListFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		listFragment.sortText.setCompoundDrawables(icon, null, null, null);
	}
	
	/**
	 * Resets only the check images and the HotelSort flags. Unlike defaultSort, it leaves the list
	 * label alone and posts no event.
	 */
	public void clearSortRight() {
		distanceRight.setVisibility(View.INVISIBLE);
		starRight.setVisibility(View.INVISIBLE);
		priceRight.setVisibility(View.INVISIBLE);
		sort.clear();
	}
}
