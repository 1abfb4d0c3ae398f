/*
 * Shows a paged hotel list for the selected city and stay dates. It keeps that list in step with
 * pull-to-refresh, load-more, sorting, filtering, keyword search, date choice, the map screen and
 * timed background refreshes. Each trigger adjusts the shared request object dataPost, or a
 * widened copy of it, and starts a GetHotelListTask tagged with a status code. The task POSTs the
 * request and stores the parsed reply in the shared hotelListRS field. Its onPostExecute then uses
 * the status and the request's page number to decide whether to append rows, swap the data in the
 * current adapter, or build a new adapter. Every fetch except the background one first posts
 * StopTimeEvent, and a successful non-background fetch posts StartTimeEvent again. The HotelFilter
 * held on MainActivity is read and replaced by this fragment, the filter screen and the map
 * screen.
 */
package com.garmevex.tonight.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.eventbus.ThreadMode;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;

import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.DateChooseActivity;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.HotelListFilterActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.adapter.HotelListAdapter;
import com.garmevex.tonight.app.BaseFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.Hotel;
import com.garmevex.tonight.domain.HotelFilter;
import com.garmevex.tonight.domain.HotelListDataPost;
import com.garmevex.tonight.domain.HotelListRS;
import com.garmevex.tonight.domain.HotelSort;
import com.garmevex.tonight.domain.TradeAreaData;
import com.garmevex.tonight.domain.event.AutoCompleteEvent;
import com.garmevex.tonight.domain.event.BackendFreshEvent;
import com.garmevex.tonight.domain.event.ClearAutoCompleteEvent;
import com.garmevex.tonight.domain.event.ClearFilterEvent;
import com.garmevex.tonight.domain.event.DisplayMenuFragmentEvent;
import com.garmevex.tonight.domain.event.HotelListFilterEvent;
import com.garmevex.tonight.domain.event.MapFilterEvent;
import com.garmevex.tonight.domain.event.StartTimeEvent;
import com.garmevex.tonight.domain.event.StopTimeEvent;
import com.garmevex.tonight.domain.event.hotellist.HotelListChangeEvent;
import com.garmevex.tonight.domain.event.hotellist.HotelListLoadMoreEvent;
import com.garmevex.tonight.domain.event.hotellist.HotelListRefreshEvent;
import com.garmevex.tonight.domain.event.hotellist.HotelListSortEvent;
import com.garmevex.tonight.domain.event.map.ClearMapEvent;
import com.garmevex.tonight.domain.event.map.JumpToMapEvent;
import com.garmevex.tonight.domain.event.map.MoveToTradeAreaEvent;
import com.garmevex.tonight.domain.event.map.RefreshMapEvent;
import com.garmevex.tonight.domain.event.menu.ControllSlidingMenuEvent;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.PullToRefreshListView;
import com.garmevex.tonight.ui.RotationHelper;
import com.garmevex.tonight.ui.SortPopupWindow;
import com.garmevex.tonight.ui.XListViewFooter;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.DateUtils;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * 酒店列表
 */
public class HotelListFragment extends BaseFragment{
    /**
     * Status codes handed to GetHotelListTask. onPostExecute branches on them to choose how the
     * reply replaces or extends the list. A task built with the one-argument constructor keeps
     * status 0, which matches none of these codes and takes the default branches.
     */
    public static final int HOTEL_LIST_REFRESH_STATUS = 1;
    public static final int HOTEL_LIST_LOAD_STATUS = 2;
    public static final int HOTEL_LIST_SORT_STATUS = 3;
    public static final int HOTEL_LIST_FILTER_STATUS = 4;
    public static final int BACKEND_REFRESH_STATUS = 5;
    public static final int CLEAR_AUTOCOMPLETE_STATUS = 6;
    public static final int AUTOCOMPLETE_STATUS = 7;
    /**
     * Request codes for startActivityForResult. onActivityResult acts on the filter, map and
     * date-selection codes.
     */
    public static final int AUTO_COMPLETE_REQUEST_CODE = 1;
    public static final int CITY_LIST_REQUEST_CODE = 2;
    public static final int HOTEL_FILTER_REQUEST_CODE = 3;
    public static final int MAP_REQUEST_CODE = 4;
    public static final int SELECT_DATE_REQUEST_CODE = 5;
    public RelativeLayout root;
    private GetHotelListTask getHotelListTask;
    /**
     * Request body shared by most fetches; its pageNum records the last page asked for, load-more
     * advances it, and onAutoComplete replaces the whole object.
     */
    public HotelListDataPost dataPost = new HotelListDataPost();
    /**
     * Single sort object reused across sort events; onHotelListSort leaves at most one of
     * distance, starCode and lowestPrice set.
     */
    private HotelListDataPost.Sort hotelsort = new HotelListDataPost.Sort();
    private HotelListAdapter hotelListAdapter;
    private int pageNum = 1;
    /**
     * Written by the running task's response listener and read in onPostExecute, onRefreshEnd and
     * updateBanner, so it holds the reply of whichever task wrote last.
     */
    private HotelListRS hotelListRS;
    public PullToRefreshListView hotelListView;
    private BDLocation mLocation;
    /**
     * Handed to every SortPopupWindow this fragment creates, so the popup works on this same
     * object.
     */
    private HotelSort sort = new HotelSort();
    private RelativeLayout selectDateBtn;
    public SortPopupWindow sortPopupWindow;
    private TextView selectDateText1, selectDateText2;
    private ImageView selectDateView;
    private RelativeLayout mapBtn;
    private RelativeLayout loadingLayout;
    private RelativeLayout sortBtn;
    private RelativeLayout filterBtn;
    private RelativeLayout bannerPositionHolderLayout;
    private RelativeLayout guestBannerLayout;
    private RelativeLayout hotelListBannerLayout;
    public TextView filterText;
    public TextView sortText;
    public TextView guestBannerText;
    public TextView hotelListBannerText;
    public TextView registerCoupon1;
    public TextView registerCoupon2;
    public TextView emptyText;
    public XListViewFooter footView;
    private RelativeLayout emptyView;
    /**
     * Guards against posting a second refresh or load-more event while one is in flight; see the
     * listener and the end of onPostExecute.
     */
    private boolean refreshFlag = false;
    private boolean loadFlag = false;
    /**
     * Turns stay dates into the two-digit month/day strings shown in the date box and compared in
     * onActivityResult.
     */
    private static final DateFormat displayDateFormat = new SimpleDateFormat("MM/dd");
    /**
     * Display strings for the current stay; a null value makes the next date choice count as a
     * change.
     */
    private String checkIn;
    private String checkOut;
    /**
     * Server time parsed from the session's server_date, which onPostExecute overwrites with each
     * successful reply's operationTime.
     */
    private Date baseDate;
    private Date checkInDate;
    private Date checkOutDate;
    private boolean hasNext;
    /**
     * Rows the adapter shows; a page-1 reply replaces its contents and a load-more reply is
     * appended to it.
     */
    public List<HotelListRS.HotelListItem> allhotels = new ArrayList<HotelListRS.HotelListItem>();
    private RotationHelper rotateHelper;
    private TextView staticCouponTextView;
    /**
     * Copy of dataPost asking for page 1 with a page size covering every page loaded so far; used
     * so that a re-fetch keeps the same number of rows.
     */
    private HotelListDataPost dataPostClone;
    /**
     * The "second" extra from the map screen's result; the value "Second" makes the list rotate
     * back into view.
     */
    private String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up every view first, because initViews attaches listeners to them and initData writes
     * the date box and starts the first fetch through them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hotel_list, container, false);
        root = (RelativeLayout) v.findViewById(R.id.list_root);
        mapBtn = (RelativeLayout) v.findViewById(R.id.mapBtn);
        sortBtn = (RelativeLayout) v.findViewById(R.id.sortBtn);
        filterBtn = (RelativeLayout) v.findViewById(R.id.filterBtn);
        selectDateBtn = (RelativeLayout) v.findViewById(R.id.selectDateBtn);
        loadingLayout = (RelativeLayout) v.findViewById(R.id.loadingLayout);
        sortText = (TextView) v.findViewById(R.id.sortText);
        filterText = (TextView) v.findViewById(R.id.filterText);
        selectDateText1 = (TextView) v.findViewById(R.id.select_date_text1);
        selectDateText2 = (TextView) v.findViewById(R.id.select_date_text2);
        selectDateView = (ImageView) v.findViewById(R.id.select_date_view);
        hotelListBannerLayout = (RelativeLayout) v.findViewById(R.id.hotel_list_banner);
        hotelListBannerText = (TextView) v.findViewById(R.id.hotel_list_banner_text);
        guestBannerLayout = (RelativeLayout) v.findViewById(R.id.guest_banner);
        bannerPositionHolderLayout = (RelativeLayout) v.findViewById(R.id.guest_banner_base);
        staticCouponTextView = (TextView) v.findViewById(R.id.static_coupon);
        guestBannerText = (TextView) v.findViewById(R.id.guest_banner_text);
        registerCoupon1= (TextView) v.findViewById(R.id.register_coupon1);
        registerCoupon2 = (TextView) v.findViewById(R.id.register_coupon2);
        hotelListView = (PullToRefreshListView) v.findViewById(R.id.hotel_list);
        // The footer is created in code and handed to the list rather than found in the layout;
        // setLayoutGone and onPostExecute toggle its inner layout.
        footView = new XListViewFooter(getActivity());
        hotelListView.setFooterView(footView);
        emptyView = (RelativeLayout) v.findViewById(R.id.empty);
        emptyText = (TextView) v.findViewById(R.id.emptyText);
        initViews();
        initData();
        return v;
    }

    private void initViews() {
        // Both pull-down refresh and pull-up load-more start enabled; onPostExecute turns
        // load-more off once the server reports no next page.
        hotelListView.setPullLoadEnable(true);
        hotelListView.setPullRefreshEnable(true);
        // 设置监听器
        hotelListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Shows the last refresh time that onRefreshEnd saved from the server's
                // operationTime.
                if (appPrefs.getFreshHotelListTime() != null)
                    hotelListView.setRefreshTime(appPrefs.getFreshHotelListTime());
                // refreshFlag stops repeated pulls from posting more refresh events while one is
                // pending. It is cleared in onPostExecute once the refresh's answer, or its failure,
                // comes back.
                if (!refreshFlag) {
                    trackEvent("HotelList_DragRefresh", 1);
                    refreshFlag = true;
                    eventBus.post(new HotelListRefreshEvent());
                }
            }

            @Override
            public void onLoadMore() {
                // loadFlag works the same way for load-more.
                if (!loadFlag) {
                    trackEvent("HotelList_ClickNextPage", 1);
                    loadFlag = true;
                    eventBus.post(new HotelListLoadMoreEvent());
                }
            }

        });
        hotelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row can be null, for example for the footer, and then the tap does nothing.
                HotelListRS.HotelListItem hotelItem = (HotelListRS.HotelListItem) hotelListView.getItemAtPosition(position);
                Intent i;

                if (hotelItem != null) {
                    // The tapped hotel's id, Chinese name, coordinates, lowest price as text and
                    // star text go into the activity's hotel table before the detail screen opens
                    // with only the hotel id.
                    Hotel hotel = new Hotel();
                    hotel.hotelId = hotelItem.hotelId;
                    hotel.hotelName = hotelItem.hotelNameZh;
                    hotel.latitude = hotelItem.hotelLatitude;
                    hotel.longitude = hotelItem.hotelLongitude;
                    hotel.price = "" + hotelItem.lowestPrice;
                    hotel.starDesc = hotelItem.starDesc;
                    ((MainActivity) getActivity()).mHotelTable.insertHotel(hotel);

                    // hotelType 1 and 3 are tracked under the LM event and page names; every other
                    // type is tracked under Normal.
                    if (hotelItem.hotelType == 1 || hotelItem.hotelType == 3) {
                        trackEvent("HotelList_SelectLMHotel", 1);
                        trackPageView("HotelDetail_LM_" + app.session.get("city_id").toString() + "_" + hotel.hotelName);
                    } else {
                        trackEvent("HotelList_SelectNormalHotel", 1);
                        trackPageView("HotelDetail_Normal_" + app.session.get("city_id").toString() + "_" + hotel.hotelName);
                    }
                    i = new Intent(mContext, HotelDetailActivity.class);
                    i.putExtra("hotelId", hotel.hotelId);

                    startActivity(i);
                }

            }
        });
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("HotelList_Map", 1);
                trackPageView("HotelListMap");
                // Rotates the root from 0 to -90 degrees with the inverse key; jumpToMapFragment
                // runs the matching -90 to 0 rotation with the clockwise key.
                rotateHelper = new RotationHelper(HotelListFragment.this, Constant.KEY_FIRST_INVERSE);
                rotateHelper.applyFirstRotation(root, 0, -90);
            }
        });

        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap, sharing the sort object and the event bus; the
                // popup posts HotelListSortEvent, which onHotelListSort handles.
                sortPopupWindow = new SortPopupWindow(mContext, sort, eventBus);
                // Offsets are 50 and 40 density-independent units turned into pixels with the
                // system density; at density 2.0 the popup sits 100 px from the left and 80 px
                // from the bottom of the activity root.
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                float density = dm.density;
                int xoff = (int) (50 * density);
                int yoff = (int) (40 * density);
                sortPopupWindow.showAtLocation((View) mContext.findViewById(R.id.root),
                        Gravity.BOTTOM | Gravity.LEFT, xoff, yoff);
            }
        });

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("HotelList_Filter", 1);
                trackPageView("Filter");
                // Disabled so a second tap cannot open another filter screen; onResume and a
                // result carrying data enable it again.
                filterBtn.setEnabled(false);
                Intent i = new Intent(mContext, HotelListFilterActivity.class);
                i.putExtra("hotel_filter", ((MainActivity) getActivity()).hotelFilter);
                i.putExtra("trade_area", (Serializable) app.session.get("trade_area_data"));
                i.putExtra("hotel_brand", (Serializable) app.session.get("hotel_brand_data"));
                startActivityForResult(i, HOTEL_FILTER_REQUEST_CODE);
                getActivity().overridePendingTransition(R.anim.slider_in_up, R.anim.stay);
            }
        });
        selectDateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same double-tap guard as the filter button, undone in onResume.
                selectDateBtn.setEnabled(false);
                Intent  i = new Intent(mContext, DateChooseActivity.class);
                // Sends the stay held in the fields. When either is missing, it loads both from
                // preferences and keeps them in the fields before sending.
                if (checkInDate != null && checkOutDate != null) {
                    i.putExtra("checkinDate", checkInDate);
                    i.putExtra("checkoutDate", checkOutDate);
                } else {
                    checkInDate = appPrefs.getSelectedCheckInDate();
                    checkOutDate = appPrefs.getSelectedCheckOutDate();
                    i.putExtra("checkinDate", checkInDate);
                    i.putExtra("checkoutDate", checkOutDate);
                }
                // Tells the date screen whether the current time counts as before dawn.
                i.putExtra("isDawnTime", AppUtil.checkBeforeDawn());
                startActivityForResult(i, SELECT_DATE_REQUEST_CODE);
                getActivity().overridePendingTransition(R.anim.slider_in_up, R.anim.stay);
            }
        });
        // The guest banner always opens the coupon menu; the placeholder below does so only for a
        // user who is not logged in.
        guestBannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("HotelList_GetTicket", 1);
                eventBus.post(new DisplayMenuFragmentEvent(MenuManager.MenuType.GET_COUPON));
                eventBus.post(new RefreshMenuEvent(2));
            }
        });
        bannerPositionHolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("HotelList_GetTicket", 1);
                if (!User.currentUser().isLoggedIn()) {
                    eventBus.post(new DisplayMenuFragmentEvent(MenuManager.MenuType.GET_COUPON));
                    eventBus.post(new RefreshMenuEvent(2));
                }
            }
        });
    }

    /**
     * Marks the list as the visible fragment and sets the default stay. It restores the last city
     * when one was saved. It then posts HotelListChangeEvent with displayLoading, so
     * onHotelListChange shows the loading layout and runs the first fetch with status 0.
     */
    private void initData() {
        app.session.put("display_hotel_list_fragment", true);
        setInitDates();
        updateSelectDate();
        if (!TextUtils.isEmpty(appPrefs.getLastCityId())) {
            dataPost.cityId = appPrefs.getLastCityId();
        }
        HotelListChangeEvent hotelListChangeEvent = new HotelListChangeEvent();
        hotelListChangeEvent.displayLoading = true;
        eventBus.post(hotelListChangeEvent);
    }

    /**
     * Both branches replace the dates read from preferences, so the result depends only on
     * server_date. Before dawn the stay runs from the previous day to the server day; otherwise it
     * runs from the server day to the next day.
     */
    private void setInitDates() {
        checkInDate = appPrefs.getSelectedCheckInDate();
        checkOutDate = appPrefs.getSelectedCheckOutDate();

        baseDate = DateHelper.parseDate((String)app.session.get("server_date"), "yyyy-MM-dd HH:mm:ss");
        if (DateUtils.isDawn(baseDate)) {
            checkInDate = DateHelper.addDay(baseDate, -1);
            checkOutDate = baseDate;
        } else {
            checkInDate = baseDate;
            checkOutDate = DateHelper.addDay(baseDate, 1);
        }
        // The request gets DateHelper's date format, while the display fields get the month/day
        // form.
        dataPost.checkInDate = DateHelper.formatDate(checkInDate);
        dataPost.checkOutDate = DateHelper.formatDate(checkOutDate);

        checkIn = displayDateFormat.format(checkInDate);
        checkOut = displayDateFormat.format(checkOutDate);
    }

    /**
     * Hides both banners, their placeholder, the list and the footer; the loading and empty views
     * are left as they are.
     */
    public void setLayoutGone() {
        hotelListBannerLayout.setVisibility(View.GONE);
        guestBannerLayout.setVisibility(View.GONE);
        bannerPositionHolderLayout.setVisibility(View.GONE);
        hotelListView.setVisibility(View.GONE);
        footView.getFootViewLayout().setVisibility(View.GONE);
    }

    /**
     * Takes the stay from preferences only when both dates are saved. Otherwise it nulls every
     * date field, so updateSelectDate falls back to setInitDates and the next date choice counts
     * as changed.
     */
    public void clearData() {
        if (appPrefs.getSelectedCheckInDate() != null && appPrefs.getSelectedCheckOutDate() != null) {
            checkInDate = appPrefs.getSelectedCheckInDate();
            checkOutDate = appPrefs.getSelectedCheckOutDate();
            dataPost.checkInDate = DateHelper.formatDate(checkInDate);
            dataPost.checkOutDate = DateHelper.formatDate(checkOutDate);
            checkIn = displayDateFormat.format(checkInDate);
            checkOut = displayDateFormat.format(checkOutDate);
        } else {
            dataPost.checkInDate = null;
            dataPost.checkOutDate = null;
            checkIn = null;
            checkOut = null;
            checkInDate = null;
            checkOutDate = null;
        }
    }

    /**
     * Hands the screen over to the map. It marks the list as hidden in the session, locks the
     * sliding menu, swaps the two fragment containers, rotates the root back from -90 to 0 and
     * posts JumpToMapEvent.
     */
    public void jumpToMapFragment() {
        app.session.put("display_hotel_list_fragment", false);
        eventBus.post(new ControllSlidingMenuEvent(false));
        getActivity().findViewById(R.id.list_fragment).setVisibility(View.GONE);
        getActivity().findViewById(R.id.map_fragment).setVisibility(View.VISIBLE);
        rotateHelper = new RotationHelper(this, Constant.KEY_FIRST_CLOCKWISE);
        rotateHelper.applyLastRotation(root, -90, 0);
        eventBus.post(new JumpToMapEvent());
    }

    /**
     * Reports whether the activity's filter differs from its default state. That state is a price
     * range of 0 to 100000, no star codes, and no trade area, location range bound or brand. A
     * filter with range 0..100000, an empty star list and nulls elsewhere gives false; raising the
     * lower price to 100 gives true.
     */
    private boolean whetherNeedHotelFilter() {
        return ((MainActivity)getActivity()).hotelFilter.priceRange.from != 0 ||
                ((MainActivity)getActivity()).hotelFilter.priceRange.to != 100000 ||
                ((MainActivity)getActivity()).hotelFilter.starCode.size() != 0 ||
                ((MainActivity)getActivity()).hotelFilter.tradeArea != null ||
                ((MainActivity)getActivity()).hotelFilter.location.range.from != null ||
                ((MainActivity)getActivity()).hotelFilter.location.range.to != null ||
                ((MainActivity)getActivity()).hotelFilter.hotelBrand != null;
    }

    /**
     * Puts the filter and sort buttons back to their unselected icon and white text and clears the
     * popup's selected mark, if a popup exists.
     */
    public void updateFooter() {
        Resources res = getResources();
        Drawable img_off = res.getDrawable(R.drawable.hotel_list_filter);
        img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
        filterText.setCompoundDrawables(img_off, null, null, null);
        filterText.setTextColor(getResources().getColor(R.color.white));

        sortText.setText("排序");
        sortText.setTextColor(getResources().getColor(R.color.white));
        Drawable img_off2 = res.getDrawable(R.drawable.hotel_list_sort);
        img_off2.setBounds(0, 0, img_off2.getMinimumWidth(), img_off2.getMinimumHeight());
        sortText.setCompoundDrawables(img_off2, null, null, null);

        if (sortPopupWindow != null)
            sortPopupWindow.clearSortRight();
    }

    /**
     * Drops every request condition except the session's city and refetches with status 0. That
     * status builds a new adapter, but on an empty reply it leaves the list views untouched.
     */
    @Subscribe
    public void onClearFilterEvent(ClearFilterEvent event) {
        stopBackendRefresh();
        updateFooter();
        dataPost.clear();
        dataPost.cityId = app.session.get("city_id").toString();

        getHotelListTask = new GetHotelListTask(dataPost);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * Same reset as a filter clear, but with a progress dialog and CLEAR_AUTOCOMPLETE_STATUS, so
     * the reply builds a fresh adapter and an empty reply shows the no-hotels text.
     */
    @Subscribe
    public void onClearAutoComplete(ClearAutoCompleteEvent event) {
        progressDialog = showProgress(mContext,
                "正在加载", "请稍候...", false, true);
        stopBackendRefresh();
        dataPost.clear();
        dataPost.cityId = app.session.get("city_id").toString();
        getHotelListTask = new GetHotelListTask(dataPost, CLEAR_AUTOCOMPLETE_STATUS);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * Sets exactly one sort key from the event, checked in the order distance, star, price. If the
     * event carries none, the request's sort is removed.
     */
    @Subscribe
    public void onHotelListSort(HotelListSortEvent event) {
        progressDialog = showProgress(mContext,
                "正在加载", "请稍候...", false, true);
        stopBackendRefresh();
        if (!TextUtils.isEmpty(event.distance)) {
            trackEvent("HotelList_Sort_距离", 1);
            hotelsort.distance = event.distance;
            hotelsort.starCode = null;
            hotelsort.lowestPrice = null;
            // Distance sorting takes its origin from the session's GPS location and writes it into
            // the activity filter's location, which dataPost then shares.
            mLocation = (BDLocation)app.session.get("gps_cur_location");
            ((MainActivity)getActivity()).hotelFilter.location.latitude = "" + mLocation.getLatitude();
            ((MainActivity)getActivity()).hotelFilter.location.longitude = "" + mLocation.getLongitude();
            dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
            dataPost.sort = hotelsort;
        } else if (!TextUtils.isEmpty(event.starCode)) {
            trackEvent("HotelList_Sort_星级", 1);
            hotelsort.starCode = event.starCode;
            hotelsort.distance = null;
            hotelsort.lowestPrice = null;
            dataPost.sort = hotelsort;
        } else if (!TextUtils.isEmpty(event.lowestPrice)) {
            trackEvent("HotelList_Sort_价格", 1);
            hotelsort.lowestPrice = event.lowestPrice;
            hotelsort.distance = null;
            hotelsort.starCode = null;
            dataPost.sort = hotelsort;
        } else {
            hotelsort.distance = null;
            hotelsort.starCode = null;
            hotelsort.lowestPrice = null;
            dataPost.sort = null;
        }
        // Re-sorts every loaded row at once. With pageNum 3 and pageSize 20, the clone asks for
        // page 1 of size 60, while dataPost stays on page 3, so the next load-more asks for page
        // 4.
        dataPostClone = dataPost.clone();
        dataPostClone.pageSize = dataPost.pageNum * dataPost.pageSize;
        dataPostClone.pageNum = 1;
        getHotelListTask = new GetHotelListTask(dataPostClone, HOTEL_LIST_SORT_STATUS);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * Plain list reload. It shows the loading layout when asked and stamps the GPS position into
     * the filter and request only when the selected city is the current city. It sends dataPost
     * itself, so callers reset pageNum to 1 first.
     */
    @Subscribe
    public void onHotelListChange(HotelListChangeEvent event) {
        stopBackendRefresh();
        if (event.displayLoading) {
            hotelListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else
            loadingLayout.setVisibility(View.GONE);
        mLocation = (BDLocation)app.session.get("gps_cur_location");
        if (mLocation != null && app.session.get("cur_cityid") != null &&
                app.session.get("city_id") != null && app.session.get("city_id").toString().equals(app.session.get("cur_cityid").toString())) {
            if (((MainActivity)getActivity()).hotelFilter == null)
                ((MainActivity)getActivity()).hotelFilter = HotelFilter.getInstance();
            ((MainActivity)getActivity()).hotelFilter.location.latitude = "" + mLocation.getLatitude();
            ((MainActivity)getActivity()).hotelFilter.location.longitude = "" + mLocation.getLongitude();
            dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
        }
        getHotelListTask = new GetHotelListTask(dataPost);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * Before refetching, drops an ascending distance sort when the current city's name does not
     * contain the selected city's name. A distance origin from another city would not fit, and the
     * sort button and popup are reset the same way updateFooter does.
     */
    @Subscribe
    public void onHotelListFilter(HotelListFilterEvent event) {
        progressDialog = showProgress(mContext,
                "正在加载", "请稍候...", false, true);
        stopBackendRefresh();
        if (dataPost.sort != null && !TextUtils.isEmpty(dataPost.sort.distance) && dataPost.sort.distance.equals("asc")
                && app.session.get("cur_cityname") != null && app.session.get("selected_city_name") != null
                && !app.session.get("cur_cityname").toString().contains(app.session.get("selected_city_name").toString())) {
            dataPost.sort.clearSort();
            Resources res = getResources();
            sortText.setText("排序");
            sortText.setTextColor(getResources().getColor(R.color.white));
            Drawable img_off2 = res.getDrawable(R.drawable.hotel_list_sort);
            img_off2.setBounds(0, 0, img_off2.getMinimumWidth(), img_off2.getMinimumHeight());
            sortText.setCompoundDrawables(img_off2, null, null, null);

            if (sortPopupWindow != null)
                sortPopupWindow.clearSortRight();
        }
        // Filters over all loaded pages through the widened clone, as in onHotelListSort; FILTER
        // status gives the no-filter-result text on an empty reply.
        dataPostClone = dataPost.clone();
        dataPostClone.pageSize = dataPost.pageNum * dataPost.pageSize;
        dataPostClone.pageNum = 1;
        getHotelListTask = new GetHotelListTask(dataPostClone, HOTEL_LIST_FILTER_STATUS);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * Starts from a brand-new request, so nothing from the previous dataPost is copied over; only
     * city, keywords, keyword type and reference are set here.
     */
    @Subscribe
    public void onAutoComplete(AutoCompleteEvent event) {
        progressDialog = showProgress(mContext,
                "正在加载", "请稍候...", false, true);
        stopBackendRefresh();
        dataPost = new HotelListDataPost();
        dataPost.cityId = (String)app.session.get("city_id");
        dataPost.keywords = event.keywords;
        dataPost.keywordsType = event.type;
        dataPost.reference = event.reference;
        getHotelListTask = new GetHotelListTask(dataPost, AUTOCOMPLETE_STATUS);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * When the map reports a change and some filter field is set, it copies the filter into the
     * request and posts HotelListFilterEvent. A change that leaves every field at default only
     * resets the button look and fetches nothing. No change resets the button, clears the request
     * to the city alone and refetches.
     */
    @Subscribe
    public void onMapFilter(MapFilterEvent event) {
        if (((MainActivity)getActivity()).hotelFilter == null)
            ((MainActivity)getActivity()).hotelFilter = HotelFilter.getInstance();
        if (event.changed) {
            if (whetherNeedHotelFilter()) {
                Drawable img_on = getResources().getDrawable(R.drawable.hotel_list_filter_pressed);
                img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
                filterText.setCompoundDrawables(img_on, null, null, null);
                filterText.setTextColor(getResources().getColor(R.color.hotel_sort));
                dataPost.priceRange = ((MainActivity)getActivity()).hotelFilter.priceRange;
                dataPost.starCode = ((MainActivity)getActivity()).hotelFilter.starCode;
                dataPost.tradeArea = ((MainActivity)getActivity()).hotelFilter.tradeArea;
                dataPost.brandName = ((MainActivity)getActivity()).hotelFilter.hotelBrand;
                dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
                HotelListFilterEvent filterEvent = new HotelListFilterEvent();
                eventBus.post(filterEvent);
            } else {
                Resources res = getResources();
                Drawable img_off = res.getDrawable(R.drawable.hotel_list_filter);
                img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
                filterText.setCompoundDrawables(img_off, null, null, null);
                filterText.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            Resources res = getResources();
            Drawable img_off = res.getDrawable(R.drawable.hotel_list_filter);
            img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
            filterText.setCompoundDrawables(img_off, null, null, null);
            filterText.setTextColor(getResources().getColor(R.color.white));
            dataPost.clear();
            dataPost.cityId = app.session.get("city_id").toString();
            HotelListFilterEvent filterEvent = new HotelListFilterEvent();
            eventBus.post(filterEvent);
        }
    }

    /**
     * Runs on a background thread for the periodic refresh and does not post StopTimeEvent. It
     * reuses the mLocation already held instead of reading the session again, and refetches all
     * loaded pages with BACKEND_REFRESH_STATUS.
     */
    @Subscribe(ThreadMode.BackgroundThread)
    public void onBackendFresh(BackendFreshEvent event) {
        Log.i("BackendFreshEvent", "+++++++++BackendFreshEvent+++++++");
        if (mLocation != null && app.session.get("cur_cityid") != null &&
                app.session.get("city_id").toString().equals(app.session.get("cur_cityid").toString())) {
            if (((MainActivity)getActivity()).hotelFilter == null)
                ((MainActivity)getActivity()).hotelFilter = HotelFilter.getInstance();
            ((MainActivity)getActivity()).hotelFilter.location.latitude = "" + mLocation.getLatitude();
            ((MainActivity)getActivity()).hotelFilter.location.longitude = "" + mLocation.getLongitude();
            dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
        }
        dataPostClone = dataPost.clone();
        dataPostClone.pageSize = dataPost.pageNum * dataPost.pageSize;
        dataPostClone.pageNum = 1;
        getHotelListTask = new GetHotelListTask(dataPostClone, BACKEND_REFRESH_STATUS);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * Pull-to-refresh handler: the same widened re-fetch as the background one. Its status makes
     * onPostExecute save the refresh time, clear refreshFlag and restart the background timer.
     */
    @Subscribe(ThreadMode.BackgroundThread)
    public void onHotelListRefresh(HotelListRefreshEvent event) {
        stopBackendRefresh();
        if (mLocation != null && app.session.get("cur_cityid") != null &&
                app.session.get("city_id").toString().equals(app.session.get("cur_cityid").toString())) {
            if (((MainActivity)getActivity()).hotelFilter == null)
                ((MainActivity)getActivity()).hotelFilter = HotelFilter.getInstance();
            ((MainActivity)getActivity()).hotelFilter.location.latitude = "" + mLocation.getLatitude();
            ((MainActivity)getActivity()).hotelFilter.location.longitude = "" + mLocation.getLongitude();
            dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
        }
        dataPostClone = dataPost.clone();
        dataPostClone.pageSize = dataPost.pageNum * dataPost.pageSize;
        dataPostClone.pageNum = 1;
        getHotelListTask = new GetHotelListTask(dataPostClone, HOTEL_LIST_REFRESH_STATUS);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    @Subscribe(ThreadMode.BackgroundThread)
    public void onHotelListLoadMore(HotelListLoadMoreEvent event) {
        stopBackendRefresh();
        // The next page after the one dataPost last asked for (a reset dataPost starts again at
        // 1) is copied into dataPost. The widened re-fetches multiply by that value.
        pageNum = dataPost.pageNum + 1;
        dataPost.pageNum = pageNum;
        // Sends dataPost itself rather than a clone, so onPostExecute sees pageNum above 1 and
        // appends. A failed load can then step this same object's pageNum back.
        getHotelListTask = new GetHotelListTask(dataPost, HOTEL_LIST_LOAD_STATUS);
        AsyncTaskExecutor.executeAsyncTask(getHotelListTask,
                new String[] {null});
    }

    /**
     * Reads operationTime from the last reply, for example "2-digit year-month-day
     * hour:minute:second", and reformats it as "MM-dd HH:mm". It stores the result in preferences
     * and shows it as the list's refresh time.
     */
    private void onRefreshEnd() {
        hotelListView.stopRefresh();
        hotelListView.stopLoadMore();
        String serverTime = DateHelper.format(DateHelper.parseDate(hotelListRS.foot.operationTime, "yyyy-MM-dd HH:mm:ss"), "MM-dd HH:mm");
        appPrefs.setFreshHotelListTime(serverTime);
        appPrefs.save();
        hotelListView.setRefreshTime(serverTime);
    }

    /**
     * Stops both indicators without touching the saved refresh time; the failure path in
     * onPostExecute also uses it to end a refresh.
     */
    private void onLoadMoreEnd() {
        hotelListView.stopRefresh();
        hotelListView.stopLoadMore();
    }

    /**
     * Posts StopTimeEvent; every fetch started by a user action or a change event calls this
     * before starting its task.
     */
    private void stopBackendRefresh() {
        eventBus.post(new StopTimeEvent());
    }

    /**
     * Posts StartTimeEvent; called after a successful fetch whose status is not the background
     * one.
     */
    private void startBackendRefresh() {
        eventBus.post(new StartTimeEvent());
    }

    /**
     * Results without data are ignored entirely, so in that case the filter button stays disabled
     * until onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == HOTEL_FILTER_REQUEST_CODE) {
                // Adopts the filter returned by the filter screen and clears the map. A non-null
                // filter lights the button and copies price, stars, trade area, location and brand
                // into the request. A null filter resets to HotelFilter.getInstance() with the
                // plain button look. Both paths stamp the GPS position when one is known.
                filterBtn.setEnabled(true);
                ((MainActivity)getActivity()).hotelFilter = (HotelFilter)data.getSerializableExtra("hotel_filter");
                eventBus.post(new ClearMapEvent());
                if (((MainActivity)getActivity()).hotelFilter != null) {
                    Drawable img_on = getResources().getDrawable(R.drawable.hotel_list_filter_pressed);
                    img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
                    filterText.setCompoundDrawables(img_on, null, null, null);
                    filterText.setTextColor(getResources().getColor(R.color.hotel_sort));
                    dataPost.priceRange = ((MainActivity)getActivity()).hotelFilter.priceRange;
                    dataPost.starCode = ((MainActivity)getActivity()).hotelFilter.starCode;
                    dataPost.tradeArea = ((MainActivity)getActivity()).hotelFilter.tradeArea;
                    mLocation = (BDLocation)app.session.get("gps_cur_location");
                    if (mLocation != null) {
                        ((MainActivity)getActivity()).hotelFilter.location.latitude = "" + mLocation.getLatitude();
                        ((MainActivity)getActivity()).hotelFilter.location.longitude = "" + mLocation.getLongitude();
                    }
                    dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
                    dataPost.brandName = ((MainActivity)getActivity()).hotelFilter.hotelBrand;
                } else {
                    Drawable img_off = getResources().getDrawable(R.drawable.hotel_list_filter);
                    img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
                    filterText.setCompoundDrawables(img_off, null, null, null);
                    filterText.setTextColor(getResources().getColor(R.color.white));
                    ((MainActivity)getActivity()).hotelFilter = HotelFilter.getInstance();
                    dataPost.priceRange = ((MainActivity)getActivity()).hotelFilter.priceRange;
                    dataPost.starCode = ((MainActivity)getActivity()).hotelFilter.starCode;
                    dataPost.tradeArea = ((MainActivity)getActivity()).hotelFilter.tradeArea;
                    mLocation = (BDLocation)app.session.get("gps_cur_location");
                    if (mLocation != null) {
                        ((MainActivity)getActivity()).hotelFilter.location.latitude = "" + mLocation.getLatitude();
                        ((MainActivity)getActivity()).hotelFilter.location.longitude = "" + mLocation.getLongitude();
                    }
                    dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
                    dataPost.brandName = ((MainActivity)getActivity()).hotelFilter.hotelBrand;
                }
                // After either branch the activity filter is non-null, so the trade-area check
                // below can read it. A chosen trade area also moves the map to that area's
                // coordinates.
                HotelListFilterEvent filterEvent = new HotelListFilterEvent();
                eventBus.post(filterEvent);
                if (!TextUtils.isEmpty(((MainActivity)getActivity()).hotelFilter.tradeArea)) {
                    MoveToTradeAreaEvent tradeAreaEvent = new MoveToTradeAreaEvent();
                    tradeAreaEvent = getTradeAreaEvent(tradeAreaEvent, ((MainActivity) getActivity()).hotelFilter.tradeArea);
                    eventBus.post(tradeAreaEvent);
                }
            } else if (requestCode == MAP_REQUEST_CODE && resultCode == 1) {
                // Accepted only with result code 1. The returned filter replaces the activity's
                // and lights or resets the filter button, but unlike the filter screen's path it
                // copies no brand and no GPS position.
                tag = data.getStringExtra("second");
                ((MainActivity)getActivity()).hotelFilter = (HotelFilter)data.getSerializableExtra("hotel_filter");
                if (tag.equals("Second")) {
                    rotateHelper = new RotationHelper(this, Constant.KEY_FIRST_CLOCKWISE);
                    rotateHelper.applyLastRotation(root, -90, 0);
                }

                if (((MainActivity)getActivity()).hotelFilter != null) {
                    Drawable img_on = getResources().getDrawable(R.drawable.hotel_list_filter_pressed);
                    img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
                    filterText.setCompoundDrawables(img_on, null, null, null);
                    filterText.setTextColor(getResources().getColor(R.color.hotel_sort));
                    dataPost.priceRange = ((MainActivity)getActivity()).hotelFilter.priceRange;
                    dataPost.starCode = ((MainActivity)getActivity()).hotelFilter.starCode;
                    dataPost.tradeArea = ((MainActivity)getActivity()).hotelFilter.tradeArea;
                    dataPost.location = ((MainActivity)getActivity()).hotelFilter.location;
                } else {
                    Drawable img_off = getResources().getDrawable(R.drawable.hotel_list_filter);
                    img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
                    filterText.setCompoundDrawables(img_off, null, null, null);
                    filterText.setTextColor(getResources().getColor(R.color.white));
                }
                // onHotelListChange sends dataPost as is, so the page goes back to 1 to get a
                // fresh first page.
                dataPost.pageNum = 1;
                HotelListChangeEvent hotelListChangeEvent = new HotelListChangeEvent();
                eventBus.post(hotelListChangeEvent);
            } else if (requestCode == SELECT_DATE_REQUEST_CODE) {
                // Fetches only when the new stay formats to a different month/day pair than
                // before, or when there was no earlier pair, and both new strings are non-empty.
                // Choosing the same stay again fetches nothing.
                app.session.put("refresh_status", false);
                String tempCheckIn = null;
                String tempCheckOut = null;
                checkInDate = (Date) data.getSerializableExtra("checkin");
                checkOutDate = (Date) data.getSerializableExtra("checkout");
                if (checkInDate != null)
                    tempCheckIn = displayDateFormat.format(checkInDate);
                if (checkOutDate != null)
                    tempCheckOut = displayDateFormat.format(checkOutDate);
                if (checkIn == null || checkOut == null || !checkIn.equals(tempCheckIn) || !checkOut.equals(tempCheckOut)) {
                    checkIn = tempCheckIn;
                    checkOut = tempCheckOut;
                    if (!TextUtils.isEmpty(checkIn) && !TextUtils.isEmpty(checkOut)) {
                        progressDialog = showProgress(mContext,
                                "正在加载", "请稍候...", false, true);
                        // The request gets the new dates and page 1; the list and the map are then
                        // both refreshed through their events.
                        dataPost.checkInDate = DateHelper.formatDate(checkInDate);
                        dataPost.checkOutDate = DateHelper.formatDate(checkOutDate);
                        dataPost.pageNum = 1;
                        HotelListChangeEvent hotelListChangeEvent = new HotelListChangeEvent();
                        eventBus.post(hotelListChangeEvent);
                        RefreshMapEvent refreshMapEvent = new RefreshMapEvent();
                        eventBus.post(refreshMapEvent);
                    }
                }
            }
        }
    }

    /**
     * Fills the event from the first session trade area whose tagId equals the given id. The name
     * loses every upper-case ASCII letter and outer spaces, so "A 国贸" becomes "国贸". With no list
     * or no match, the event is returned unfilled.
     */
    private MoveToTradeAreaEvent getTradeAreaEvent(MoveToTradeAreaEvent event, String tradeArea) {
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
    /**
     * Enables the filter and date buttons again, since their click handlers disabled them before
     * opening another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        filterBtn.setEnabled(true);
        selectDateBtn.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels only the most recently started task; earlier ones are no longer referenced.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getHotelListTask != null)
            getHotelListTask.cancel(true);
    }

    /**
     * Refreshes the date box from checkInDate and checkOutDate, falling back to setInitDates when
     * both are null. Nights are counted between the two dates cut to midnight, so a check-in at
     * 22:00 and a check-out at 10:00 the next day give 1.
     */
    private void updateSelectDate() {
        baseDate = DateHelper.parseDate((String)app.session.get("server_date"), "yyyy-MM-dd HH:mm:ss");
        selectDateText1.setTextSize(13);
        selectDateText2.setTextSize(13);
        if (checkInDate == null && checkOutDate == null)
            setInitDates();
        if (checkInDate != null && checkOutDate != null) {
            Date checkOut0, checkIn0;
            int days;
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(checkOutDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            checkOut0 = calendar.getTime();

            calendar.setTime(checkInDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            checkIn0 = calendar.getTime();
            days = (int) Math.floor((checkOut0.getTime() - checkIn0.getTime()) / (1000 * 60 * 60 * 24));

            Log.d(TAG, "baseDate: " + baseDate.toString());
            Log.d(TAG, "checkIn: " + checkInDate.toString());
            Log.d(TAG, "checkOut: " + checkOutDate.toString());
            Log.d(TAG, "check isDawn: " + DateUtils.isDawn(baseDate));
            Log.d(TAG, "check days: " + days);
            Log.d(TAG, "check SERVER_DATE: " + app.session.get("server_date"));

            selectDateText1.setText(checkIn);
            selectDateText2.setText(checkOut);

            // A one-night stay that starts on the server's day, or before dawn on the previous
            // day, is labelled "订今晚" or "订凌晨" in size 15 with the date below. Only the day of the
            // month is compared.
            if (!DateUtils.isDawn(baseDate)) {
                if (baseDate.getDate() == checkInDate.getDate()) {
                    if (days == 1) {
                        selectDateText1.setText("订今晚");
                        selectDateText1.setTextSize(15);
                        selectDateText2.setText(checkIn);
                    }
                    else
                        selectDateText1.setText(checkIn);
                }
            } else {
                if (DateHelper.addDay(baseDate, -1).getDate() == checkInDate.getDate()) {
                    if (days == 1) {
                        selectDateText1.setText("订凌晨");
                        selectDateText1.setTextSize(15);
                        selectDateText2.setText(checkIn);
                    }
                    else
                        selectDateText1.setText(checkIn);
                }
            }
        }
        // Detects the size-15 label by comparing its pixel size with 15 × Constant.density. That
        // label gives the white, unpressed box; any other stay gives the highlighted box.
        if (selectDateText1.getTextSize() == (15 * Constant.density))
            setDateBoxStatus(false);
        else setDateBoxStatus(true);
    }

    /**
     * true gives the highlighted text colour and the pressed background; false gives white text
     * and the normal background.
     */
    private void setDateBoxStatus(boolean status) {
        if (status) {
            selectDateText1.setTextColor(getResources().getColor(R.color.hotel_sort));
            selectDateText2.setTextColor(getResources().getColor(R.color.hotel_sort));
            selectDateView.setBackgroundResource(R.drawable.select_date_pressed);
        } else {
            selectDateText1.setTextColor(getResources().getColor(R.color.white));
            selectDateText2.setTextColor(getResources().getColor(R.color.white));
            selectDateView.setBackgroundResource(R.drawable.select_date);
        }
    }

    /**
     * Reads unopenText from the shared reply. For a logged-in user, text shows the list banner and
     * its placeholder, and no text hides both. For a guest, all three banner layouts are hidden
     * either way; the text, or without it the register-coupon value, goes into the static coupon
     * view.
     */
    private void updateBanner(HotelListRS.HotelListResult result) {
        String text = hotelListRS.result.unopenText;
        boolean hasText = true;
        if (TextUtils.isEmpty(text))
            hasText = false;
        if (User.currentUser().isLoggedIn()) {
            if (hasText) {
                bannerPositionHolderLayout.setVisibility(View.VISIBLE);
                hotelListBannerLayout.setVisibility(View.VISIBLE);
                hotelListBannerText.setText(text);
                guestBannerLayout.setVisibility(View.GONE);
            } else {
                bannerPositionHolderLayout.setVisibility(View.GONE);
                hotelListBannerLayout.setVisibility(View.GONE);
                guestBannerLayout.setVisibility(View.GONE);
            }
        } else {
            if (hasText){
                bannerPositionHolderLayout.setVisibility(View.GONE);
                guestBannerLayout.setVisibility(View.GONE);
                staticCouponTextView.setText(text);
                hotelListBannerLayout.setVisibility(View.GONE);
                guestBannerText.setText(text);
                registerCoupon2.setText("" + app.getRegisterCoupon());
            } else {
                bannerPositionHolderLayout.setVisibility(View.GONE);
                hotelListBannerLayout.setVisibility(View.GONE);
                guestBannerLayout.setVisibility(View.GONE);
                staticCouponTextView.setText("" + app.getRegisterCoupon());
            }
        }
    }

    /**
     * Inner task, so it reads and writes the fragment's fields. It carries its own request and
     * status, and inside it dataPost means that request, not the fragment's.
     */
    class GetHotelListTask extends AsyncTask<String, String[], Integer> {
        private HotelListDataPost dataPost;
        /**
         * Stays 0 when the one-argument constructor is used.
         */
        private int status = 0;

        public GetHotelListTask(HotelListDataPost dataPost){
            this.dataPost = dataPost;
        }

        public GetHotelListTask(HotelListDataPost dataPost, int status){
            this.dataPost = dataPost;
            this.status = status;
        }

        /**
         * Builds the URL from the API base plus AppUtil's common parameters, the isToday and
         * isTest resource flags, and a signKey. The signKey is the URL-encoded MD5 of the same
         * request object that is sent as the JSON body.
         */
        @Override
        protected Integer doInBackground(String... params) {
            try {
                UrlBuilder builder = new UrlBuilder(APIConstant.GET_HOTEL_LIST_URL);
                builder = AppUtil.getUrlBuilder(builder);
                builder.parameter("isToday", getResources().getBoolean(R.bool.isToday));
                builder.parameter("isTest", getResources().getBoolean(R.bool.test));
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(dataPost)));
                String urlString = builder.buildUrl();
                final HttpJsonPost client = new HttpJsonPost();
                final StringEntity entity = client.objToEntity(dataPost);
                client.makeHTTPRequest(urlString,
                        null,
                        entity, new CommHttpClient.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(InputStream response) {
                                try {
                                    hotelListRS = client.parseAs(HotelListRS.class,
                                            response);
                                } catch (Exception e) {
                                    hotelListRS = null;
                                    e.printStackTrace();
                                }
                            }
                        });
                // The listener stores the parsed response, or null when it does not parse, in the
                // shared hotelListRS field. A null there is turned into an IOException, so the task
                // returns -2, and onPostExecute then only closes the progress dialog and ends a
                // pull or load-more.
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

        /**
         * Closes the progress dialog on every outcome. On success it stores the reply's
         * operationTime as the session's server_date before anything reads it.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            closeProgressDialog();
            if (result == Constant.RESULT_SUCCESS) {
                app.session.put("server_date", hotelListRS.foot.operationTime);
                // A reply with at least one hotel shows the list; a missing result or an empty
                // list goes to the empty branch below.
                if (hotelListRS.result != null && hotelListRS.result.hotelList.size() > 0) {
                    loadingLayout.setVisibility(View.GONE);
                    hotelListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    app.session.put("hotel_list_type", hotelListRS.result.hotelListType);
                    updateBanner(hotelListRS.result);
                    // With no next page, pull-up load-more is turned off and the footer hidden;
                    // otherwise both are shown.
                    hasNext = hotelListRS.page.hasNext;
                    if (!hasNext) {
                        hotelListView.setPullLoadEnable(false);
                        footView.getFootViewLayout().setVisibility(View.GONE);
                    } else {
                        hotelListView.setPullLoadEnable(true);
                        footView.getFootViewLayout().setVisibility(View.VISIBLE);
                        footView.show();
                    }
                    // pageNum above 1 comes only from load-more, which sends dataPost uncloned;
                    // rows are appended only when the status is LOAD too.
                    if (dataPost.pageNum > 1) {
                        if (status == HOTEL_LIST_LOAD_STATUS) {
                            allhotels.addAll(hotelListRS.result.hotelList);
                            hotelListAdapter.setData(allhotels, dataPost);
                        }
                    } else {
                        // Refreshes swap the rows inside the existing adapter. With no adapter
                        // yet, only allhotels changes. A detached fragment returns here, which
                        // also skips the flag resets below.
                        if (status == HOTEL_LIST_REFRESH_STATUS || status == BACKEND_REFRESH_STATUS) {
                            allhotels.clear();
                            allhotels.addAll(hotelListRS.result.hotelList);
                            if (hotelListAdapter != null) {
                                if (getActivity() == null)
                                    return;
                                if (((MainActivity)getActivity()).hotelFilter == null)
                                    ((MainActivity)getActivity()).hotelFilter = HotelFilter.getInstance();
                                hotelListAdapter.setData(allhotels, dataPost);
                            }
                        } else if (status == HOTEL_LIST_SORT_STATUS || status == HOTEL_LIST_FILTER_STATUS || status == AUTOCOMPLETE_STATUS) {
                            allhotels.clear();
                            allhotels.addAll(hotelListRS.result.hotelList);
                            hotelListAdapter = new HotelListAdapter(mContext, allhotels, dataPost);
                            hotelListView.setAdapter(hotelListAdapter);
                        } else if (status == CLEAR_AUTOCOMPLETE_STATUS) {
                            allhotels.clear();
                            allhotels.addAll(hotelListRS.result.hotelList);
                            hotelListAdapter = new HotelListAdapter(mContext, hotelListRS.result.hotelList, dataPost);
                            hotelListView.setAdapter(hotelListAdapter);
                        } else {
                            updateSelectDate();
                            allhotels.clear();
                            allhotels.addAll(hotelListRS.result.hotelList);
                            hotelListAdapter = new HotelListAdapter(mContext, hotelListRS.result.hotelList, dataPost);
                            hotelListView.setAdapter(hotelListAdapter);
                        }
                    }
                    Log.i(TAG, "hasNext=" + hasNext);
                    // Success ends the matching gesture and clears its flag; only a refresh saves
                    // the new refresh time.
                    if (status == HOTEL_LIST_REFRESH_STATUS) {
                        onRefreshEnd();
                        refreshFlag = false;
                    } else if (status == HOTEL_LIST_LOAD_STATUS) {
                        onLoadMoreEnd();
                        loadFlag = false;
                    }
                    // A non-background fetch restarts the background timer; a background fetch
                    // instead refreshes the date box against the new server time.
                    if (status != BACKEND_REFRESH_STATUS)
                        startBackendRefresh();
                    else updateSelectDate();
                } else {
                    // On an empty reply the date box is refreshed. With a non-zero status the
                    // empty view replaces the list and shows a filter, keyword or general message.
                    updateSelectDate();
                    if (status > 0) {
                        loadingLayout.setVisibility(View.GONE);
                        hotelListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        if (status == HOTEL_LIST_FILTER_STATUS)
                            emptyText.setText(R.string.no_filter_result);
                        else if (status == AUTOCOMPLETE_STATUS)
                            emptyText.setText(R.string.no_autocomplete_result);
                        else
                            emptyText.setText(R.string.no_hotels);
                    }
                }
            }
            // A pull or load-more that failed or brought no hotels is ended here, so the next one
            // can start; a failed load-more asks for the same page again.
            if (status == HOTEL_LIST_REFRESH_STATUS && refreshFlag) {
                // Reached only when the success path did not clear the flag, that is, after a
                // failure or an empty reply; the refresh time is not saved then.
                onLoadMoreEnd();
                refreshFlag = false;
            } else if (status == HOTEL_LIST_LOAD_STATUS && loadFlag) {
                onLoadMoreEnd();
                loadFlag = false;
                // If loading page 3 fails, pageNum returns to 2, so the next load-more computes
                // page 3 again.
                dataPost.pageNum--;
            }
        }
    }
}
