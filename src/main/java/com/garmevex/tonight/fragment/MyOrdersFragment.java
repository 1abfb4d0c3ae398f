/*
 * Shows the user's orders in two swipeable tabs, one for tonight's orders and one for earlier
 * ones, all fed from a single order-list request. onCreateView inflates the layout through a
 * themed inflater, and initData then wires two OrderAdapter lists into the pages that
 * MyOrdersAdapter creates and starts a GetOrderTask. That task sends a signed JSON post in the
 * background and keeps the parsed reply in myOrderResponse. Its onPostExecute splits the orders by
 * booking date into tonightOrderList and historyOrderList, which the adapters hold by reference.
 * Every resume after the first, and any RefreshOrderListEvent, clears both lists and reloads them
 * without a progress dialog.
 */
package com.garmevex.tonight.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseFragment;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.db.GuestOrdersTable;
import com.garmevex.tonight.domain.MyOrderResponse;
import com.garmevex.tonight.domain.MyOrderResponse.OrderListResult;
import com.garmevex.tonight.domain.OrderListPost;
import com.garmevex.tonight.domain.event.RefreshOrderListEvent;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class MyOrdersFragment extends BaseMenuFragment {

    private TextView titleView;

    private ViewPager pager;

    private TabPageIndicator indicator;

    private FragmentPagerAdapter adapter;

    /**
     * Holds the tab titles. Its length is also the number of pages MyOrdersAdapter reports.
     */
    private static final String[] CONTENT = new String[]{"今夜订单", "历史订单"};

    /**
     * Cloned with the StyledIndicators theme. OrderAdapter inflates its rows through it too, so
     * the list rows share that theme.
     */
    private LayoutInflater mInflater;

    private TonightOrdersFragment tonightOrdersFragment;

    private HistoryOrdersFragment historyOrdersFragment;

    private OrderAdapter tonightOrderAdapter;

    private OrderAdapter historyOrderAdapter;

    private MyOrderResponse myOrderResponse;

    private List<OrderListResult> tonightOrderList = new ArrayList<OrderListResult>();

    private List<OrderListResult> historyOrderList = new ArrayList<OrderListResult>();

    /**
     * Taken from the last reply that carried page data. If a reply has no page, the previous value
     * is kept.
     */
    private boolean hasNext = false;

    /**
     * Parses each order's bookDate. Both formats are used only in onPostExecute, which runs on the
     * main thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Parses the server's foot.operationTime, which includes a time of day.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Is true until the first onResume. It lets that resume skip a reload, because initData has
     * already started one.
     */
    private boolean isFirstResume = true ;

    private GetOrderTask getOrderTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mContext, R.style.StyledIndicators);
        mInflater = inflater.cloneInContext(contextThemeWrapper);

        View v = mInflater.inflate(R.layout.fragment_my_orders, container, false);

        titleView = (TextView) v.findViewById(R.id.title);

        pager = (ViewPager) v.findViewById(R.id.order_pager);

        indicator = (TabPageIndicator) v.findViewById(R.id.indicator);

        // initViews and initData both need titleView, pager and indicator, so the views are looked
        // up before either runs.
        initViews();

        initData();

        return v;
    }

    private void initViews() {
        titleView.setText("我的订单");
        updateLeftNaviDrawable(titleView);
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the title posts a MenuToggleEvent.
                eventBus.post(new MenuToggleEvent());
            }

        });

    }

    private void initData() {

        tonightOrderAdapter = new OrderAdapter();
        historyOrderAdapter = new OrderAdapter();

        // Uses the no-argument constructor, so the first load shows a progress dialog.
        getOrderTask = new GetOrderTask();

        adapter = new MyOrdersAdapter(getFragmentManager());

        pager.setAdapter(adapter);

        // The indicator draws its tabs from the pager's adapter, which is why the adapter is set
        // on the pager first.
        indicator.setViewPager(pager);

        AsyncTaskExecutor.executeAsyncTask(getOrderTask, new String[0]);
    }

    @Subscribe
    public void onRefreshOrderListEvent(RefreshOrderListEvent event) {
        // A true flag re-arms isFirstResume, so the next onResume skips its reload instead of
        // posting another refresh.
        if(event.flag)
            isFirstResume = true ;

        // onPostExecute appends to these lists, so they must be cleared before reloading or
        // entries would repeat; the adapters are told so the lists show no rows that are gone.
        // History paging restarts, and pull-load stays off until the response reports another
        // page.
        tonightOrderList.clear();
        historyOrderList.clear();
        tonightOrderAdapter.notifyDataSetChanged();
        historyOrderAdapter.notifyDataSetChanged();
        historyOrdersFragment.initPageNo();
        historyOrdersFragment.setPullLoadEnable(false);

        // Passing false reloads silently, with no progress dialog over the page.
        getOrderTask = new GetOrderTask(false);

        AsyncTaskExecutor.executeAsyncTask(getOrderTask, new String[0]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pages are kept in the activity's fragment manager under the pager's id. They go
        // with this fragment, or a new one would be handed them back without getItem.
        if (isRemoving()) {
            getFragmentManager().beginTransaction().remove(tonightOrdersFragment)
                    .remove(historyOrdersFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        
        super.onResume();

        // Only resumes after the first one trigger a reload. That happens, for example, when the
        // user returns to this screen, and it goes through the same handler as an external
        // refresh.
        if(isFirstResume){
            isFirstResume = false ;
        }else{
            eventBus.post(new RefreshOrderListEvent());
        }

    }

    /**
     * Maps a status code to a color resource id, not a resolved color. The codes wc, w, o and pc
     * give orange, s gives green, and os, c, any other code or null give the weak text color.
     */
    int colorFromStatus(String status) {
        int colorId = R.color.weak_text_color;

        if (status != null) {
            if (status.equals("wc")) {

                colorId = R.color.app_orange;

            } else if (status.equals("w")) {

                colorId = R.color.app_orange;

            } else if (status.equals("o")) {

                colorId = R.color.app_orange;

            } else if (status.equals("pc")) {

                colorId = R.color.app_orange;

            } else if (status.equals("s")) {

                // 使用绿色
                colorId = R.color.app_green;

            } else if (status.equals("os")) {

                colorId = R.color.weak_text_color;

            }else if (status.equals("c")) {

                colorId = R.color.weak_text_color;

            }else {
                colorId = R.color.weak_text_color;
            }

        }

        return colorId;
    }

    /**
     * Loads the order list off the main thread. doInBackground fills the shared myOrderResponse
     * field, and onPostExecute reads it to fill both tabs. The Integer result is one of the
     * Constant result codes.
     */
    class GetOrderTask extends AsyncTask<String, String[], Integer> {

        /**
         * Defaults to true. The refresh path passes false.
         */
        private boolean showProgressDialog = true ;

        public GetOrderTask() {}

        public GetOrderTask(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog ;
        }


        @Override
        protected void onPreExecute() {

            if(showProgressDialog){
                // progressDialog is a field this class does not declare. closeProgressDialog in
                // onPostExecute runs whether or not a dialog was shown here.
                progressDialog = showProgress(mContext, "正在加载", "请稍候...", false,
                        true);
            }

        }

        @Override
        protected Integer doInBackground(String... params) {

            UrlBuilder builder;

            try {

                OrderListPost postdata = new OrderListPost();

                postdata.loginMobile = User.currentUser().getMobile();

                // Guests use the visitor URL and send the order numbers stored in the local
                // GuestOrdersTable. Logged-in users send only the mobile number.
                if (!User.currentUser().isLoggedIn()) {
                    builder = new UrlBuilder(
                            APIConstant.GET_VISITOR_ORDER_LIST_URL);
                    postdata.userId = User.currentUser().getOriginalUserId();
                    GuestOrdersTable ordersTable = new GuestOrdersTable(mContext);
                    postdata.orderNums = ordersTable.getOrders();
                    ordersTable.close();

                    // A guest with no stored orders gets no request at all. The task reports
                    // success with a null response, and onPostExecute shows both tabs as empty.
                    if (TextUtils.isEmpty(postdata.orderNums)) {
                        myOrderResponse = null;
                        return Constant.RESULT_SUCCESS;
                    }
                } else {
                    builder = new UrlBuilder(APIConstant.GET_ORDER_LIST_URL);
                }

                builder = AppUtil.getUrlBuilder(builder);

                // The MD5 is computed over postdata after every field is set. The same object is
                // then serialized as the body, so changing postdata after this line would make the
                // signature and the body disagree.
                builder.parameter("signKey",
                        Uri.encode(Md5Encrypt.getInstance().getMd5(postdata)));

                final String url = builder.buildUrl();

                final HttpJsonPost client = new HttpJsonPost();

                final StringEntity entity = client.objToEntity(postdata);

                myOrderResponse = null;
                // The listener gets the response stream and parses it. A parse failure is only
                // printed, which leaves myOrderResponse null.
                client.makeHTTPRequest(url, null, entity,
                        new CommHttpClient.OnResponseReceivedListener() {

                            @Override
                            public void onResponseReceived(InputStream response) {
                                try {
                                    myOrderResponse = client.parseAs(
                                            MyOrderResponse.class, response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                // myOrderResponse is cleared before the request and assigned only inside the
                // listener. A null here is turned into IOException, so the task returns -2 and
                // onPostExecute leaves both tabs as they were.
                if (myOrderResponse == null) {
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

            // Any other result, such as an I/O error, leaves the lists and their visibility
            // untouched.
            if (result == Constant.RESULT_SUCCESS) {

                // A null reply, a null result list or an empty result list all show the empty view
                // in both tabs. hasNext and the pull-load setting are not changed in that case.
                if (myOrderResponse == null ||
                    myOrderResponse.result == null ||
                    myOrderResponse.result.size() <= 0   ) {

                	 	tonightOrdersFragment.setListViewVisibility(View.GONE);
                         tonightOrdersFragment.setEmptyViewVisibility(View.VISIBLE);
                	 	
                         historyOrdersFragment.setListViewVisibility(View.GONE);
                         historyOrdersFragment.setEmptyViewVisibility(View.VISIBLE);
                	
                    return;
                }

                if (myOrderResponse.page != null) {
                    hasNext = myOrderResponse.page.hasNext;
                }

                // Stores the server's operation time in the app session under "server_date".
                app.session.put("server_date",
                        myOrderResponse.foot.operationTime);

                String operationTime = myOrderResponse.foot.operationTime;

                Date dayBeforeNow = null;
                try {
                    // Moves the cutoff back exactly 24 hours from the server time, keeping the
                    // time of day. For example, a server time of 10:00 gives a cutoff of 10:00 the
                    // previous day.
                    dayBeforeNow = DateHelper.addDay(
                            dateTimeFormat.parse(operationTime), -1);

                } catch (ParseException e) {

                    e.printStackTrace();
                }

                for (OrderListResult orderItem : myOrderResponse.result) {

                    try {
                        // A bookDate is parsed as midnight and then moved to 23:59 of that day.
                        // With the cutoff at yesterday 10:00, an order booked for yesterday
                        // reaches yesterday 23:59, which is later, so it goes to tonight. An order
                        // booked two days ago reaches only 23:59 that day, which is before the
                        // cutoff, so it goes to history.
                        Date date = dateFormat.parse(orderItem.bookDate);
                        date.setHours(23);
                        date.setMinutes(59);
                        if (date.compareTo(dayBeforeNow) >= 0) {

                            tonightOrderList.add(orderItem);

                        } else {

                            historyOrderList.add(orderItem);
                        }
                    } catch (ParseException e) {

                        // An order with an unparseable bookDate is skipped and lands in neither
                        // list.
                        e.printStackTrace();
                    }

                }

                if (tonightOrderList.size() > 0) {

                    // Hands the adapter the fragment's own list. Later appends to tonightOrderList
                    // show up after notifyDataSetChanged without another setData.
                    tonightOrderAdapter.setData(tonightOrderList);
                    tonightOrderAdapter.notifyDataSetChanged();
                    tonightOrdersFragment.setListViewVisibility(View.VISIBLE);
                    tonightOrdersFragment.setEmptyViewVisibility(View.GONE);
                } else {

                    tonightOrdersFragment.setListViewVisibility(View.GONE);
                    tonightOrdersFragment.setEmptyViewVisibility(View.VISIBLE);
                }

                if (historyOrderList.size() > 0) {

                    historyOrderAdapter.setData(historyOrderList);
                    historyOrderAdapter.notifyDataSetChanged();
                    historyOrdersFragment.setListViewVisibility(View.VISIBLE);
                    historyOrdersFragment.setEmptyViewVisibility(View.GONE);
                } else {

                    historyOrdersFragment.setListViewVisibility(View.GONE);
                    historyOrdersFragment.setEmptyViewVisibility(View.VISIBLE);
                }

                // The history page learns whether more pages exist, and pull-to-load is turned on
                // only when they do.
                historyOrdersFragment.setHasNext(hasNext);
                historyOrdersFragment.setPullLoadEnable(hasNext);

            }

        }
    }

    /**
     * Backs one tab's list. setData stores the caller's list by reference, so add and remove
     * change tonightOrderList or historyOrderList directly, and clearing those lists empties this
     * adapter.
     */
    public class OrderAdapter extends BaseAdapter {
        private List<OrderListResult> data;
        ViewHolder holder;

        public void setData(List<OrderListResult> data) {
            this.data = data;
        }

        /**
         * Requires setData to have been called first, because data is still null before that.
         */
        public void add(List<OrderListResult> newlist) {
            data.addAll(newlist);
            notifyDataSetChanged();
        }

        public void remove(OrderListResult order) {
            data.remove(order);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports zero rows until setData is called, so getItem and getView are not reached
            // with null data.
            return (data != null) ? data.size() : 0;
        }

        @Override
        public OrderListResult getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since the rows carry no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null) {

                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.order_list_item,
                        parent, false);

                holder = new ViewHolder();
                holder.hotelNameView = (TextView) convertView
                        .findViewById(R.id.hotelName);
                holder.roomDescView = (TextView) convertView
                        .findViewById(R.id.roomDesc);
                holder.checkInView = (TextView) convertView
                        .findViewById(R.id.checkIn);
                holder.statusDescView = (TextView) convertView
                        .findViewById(R.id.statusDesc);
                convertView.setTag(holder);
            }

            final OrderListResult item = getItem(position);

            holder.hotelNameView.setText(item.hotelName);
            holder.roomDescView.setText(item.roomName);
            // Shows the booking date followed by a check-in suffix.
            holder.checkInView.setText(item.bookDate + "入住");
            holder.statusDescView.setText(item.statusDesc);
            
            int colorId = colorFromStatus(item.status);
            

            // colorFromStatus returns a resource id, so it is resolved to an actual color here.
            holder.statusDescView.setTextColor(getResources().getColor(colorId));

            return convertView;
        }
    }

    /**
     * Caches the four text views of one order row so that recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView hotelNameView;
        public TextView roomDescView;
        public TextView checkInView;
        public TextView statusDescView;

    }

    /**
     * Serves the two tabs in the order of CONTENT. Position 0 is tonight's orders, and any other
     * position is history.
     */
    class MyOrdersAdapter extends FragmentPagerAdapter {
        public MyOrdersAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

        /**
         * Each page is created only once and kept in a field, because the refresh handler and
         * GetOrderTask call these fragments directly. Every page is built with the adapter made in
         * initData.
         */
        @Override
        public Fragment getItem(int position) {

            BaseFragment f;

            if (position == 0) {
                if (tonightOrdersFragment == null) {
                    tonightOrdersFragment = new TonightOrdersFragment(
                            tonightOrderAdapter);
                }

                f = tonightOrdersFragment;

            } else {
                if (historyOrdersFragment == null) {
                    historyOrdersFragment = new HistoryOrdersFragment(
                            historyOrderAdapter);
                }
                f = historyOrdersFragment;
            }

            return f;
        }
    }
}
