/*
 * Shows the current user's cashback coupons in two swipeable tabs, available and used/expired, and
 * lets a code be redeemed through a dialog. onCreateView builds the themed views. initData then
 * wires one CouponAdapter per tab into a pager of two CouponsFragment pages and starts
 * GetCouponsTask, whose result is split into the two lists and handed to the adapters on the UI
 * thread. AddCouponTask sends an entered code and, on success, posts RefreshCouponListEvent, which
 * onRefreshCouponListEvent answers by clearing both lists and fetching again. The inner classes
 * share the outer fragment's inflater, adapters, page fields and response fields, so mInflater
 * must be set before any row or popup is inflated.
 */
package com.garmevex.tonight.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.SAFUtil;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.CouponDetailActivity;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.AddCouponResponse;
import com.garmevex.tonight.domain.CouponResponse;
import com.garmevex.tonight.domain.CouponResult;
import com.garmevex.tonight.domain.DescriptionManager;
import com.garmevex.tonight.domain.event.RefreshCouponListEvent;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.SAutoBgButton;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class MyCouponsFragment extends BaseMenuFragment {

    /**
     * Tab titles. The array length is the page count, and index 0 is the available list while
     * index 1 is the used/expired list, matching the positions in MyCouponsAdapter.getItem.
     */
    private static final String[] CONTENT = new String[] { "可用返现券", "已用/过期返现券" };

    /**
     * Backs the first tab's list. It is created once in initData and kept across refreshes; only
     * the list it points at is swapped by setCoupons.
     */
    private CouponAdapter couponAdapter;

    /**
     * Created lazily by MyCouponsAdapter.getItem. GetCouponsTask reads it to switch between the
     * list and the empty view, and onDestroyView removes it.
     */
    private CouponsFragment couponsFragment;

    private CouponAdapter oldCouponAdapter;

    private CouponsFragment oldCouponsFragment;

    /**
     * Written on the background thread by GetCouponsTask and read in its onPostExecute on the UI
     * thread.
     */
    private CouponResponse couponResponse;

    private AddCouponResponse addCouponResponse;

    /**
     * The same list object handed to couponAdapter, which is why clearing it in the refresh
     * handler also empties that tab.
     */
    private List<CouponResult> newCoupons;

    private List<CouponResult> oldCoupons;

    private FragmentPagerAdapter adapter;

    private ViewPager pager;

    private TabPageIndicator indicator;

    private TextView titleView;

    private Button couponAddButton;

    /**
     * Themed inflater from onCreateView, used by CouponAdapter rows and by the usage popup of each
     * page.
     */
    private LayoutInflater mInflater;

    /**
     * Add-code dialog, built on the first tap of the add button and reused afterwards.
     * AddCouponTask also reads it to clear the field and dismiss it.
     */
    private Dialog couponDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the context in the indicator style makes every view inflated through
        // localInflater, the TabPageIndicator included, take that theme instead of the activity's.
        Context contextThemeWrapper = new ContextThemeWrapper(mContext, R.style.StyledIndicators);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View v = localInflater.inflate(R.layout.fragment_my_coupons, container, false);
        // Assigned before initData runs, so the adapters and popups always have the themed
        // inflater when they build views.
        mInflater = localInflater;
        titleView = (TextView) v.findViewById(R.id.title);
        pager = (ViewPager) v.findViewById(R.id.coupon_pager);
        indicator = (TabPageIndicator) v.findViewById(R.id.indicator);
        couponAddButton = (Button) v.findViewById(R.id.btn_right);
        // The button starts hidden, but initViews still installs its click handler.
        couponAddButton.setVisibility(View.GONE);
        couponAddButton.setBackgroundResource(R.drawable.selector_btn_black);
        couponAddButton.setText("添加返现券");
        couponAddButton.setMinWidth(180);
        initViews();
        initData();

        return v;
    }

    private void initViews() {
        // The title reflects the login state only at view creation.
        if (User.currentUser().isLoggedIn()) {
            titleView.setText("我的返现券");
        } else {
            titleView.setText("领取返现券");
        }
        updateLeftNaviDrawable(titleView);
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                eventBus.post(new MenuToggleEvent());
            }

        });
        couponAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog and its listeners are built once; later taps just show the same
                // instance again.
                if (couponDialog == null) {
                    couponDialog = new Dialog(mContext, R.style.GoodDialog);
                    couponDialog.setContentView(R.layout.dialog_add_coupon);
                    final Button cancelButton = (Button) couponDialog.findViewById(R.id.cancel);
                    final EditText couponEdit = (EditText) couponDialog.findViewById(R.id.coupon_edit);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel clears the field and hides the keyboard before closing, so
                            // the next opening starts empty.
                            couponEdit.setText("");
                            SAFUtil.hideSoftInputFromWindow(mContext, couponEdit);
                            couponDialog.cancel();
                        }
                    });
                    final Button doneButton = (Button) couponDialog.findViewById(R.id.done);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only an empty field is ignored; whitespace-only text is still sent.
                            // The text becomes params[0] of AddCouponTask.
                            if (couponEdit.getText().toString().length() > 0) {
                                trackEvent("MyTicket_AddTicket", 1);
                                AsyncTaskExecutor.executeAsyncTask(new AddCouponTask(), couponEdit.getText().toString());
                            }
                        }
                    });
                }
                couponDialog.show();
            }
        });
    }

    private void initData() {
        couponAdapter = new CouponAdapter();
        oldCouponAdapter = new CouponAdapter();
        // The pager's pages live in the manager returned by getFragmentManager, which is why
        // onDestroyView removes them explicitly.
        adapter = new MyCouponsAdapter(getFragmentManager());
        pager.setAdapter(adapter);

        indicator.setViewPager(pager);
        // The first load starts as soon as the views exist, and its result fills the two adapters
        // created just above.
        AsyncTaskExecutor.executeAsyncTask(new GetCouponsTask(), new String[0]);
    }

    /**
     * Both lists are the same objects the adapters hold, so clearing them also empties what the
     * adapters report until the reload below replaces them; the adapters are told so.
     */
    @Subscribe
    public void onRefreshCouponListEvent(RefreshCouponListEvent event) {
        if (newCoupons != null) {
            newCoupons.clear();
        }
        if (oldCoupons != null) {
            oldCoupons.clear();
        }
        couponAdapter.notifyDataSetChanged();
        oldCouponAdapter.notifyDataSetChanged();
        AsyncTaskExecutor.executeAsyncTask(new GetCouponsTask(), new String[0]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pages are kept in the activity's fragment manager under the pager's id. They go
        // with this fragment, or a new one would be handed them back without getItem.
        if (isRemoving()) {
            getFragmentManager().beginTransaction().remove(couponsFragment)
                    .remove(oldCouponsFragment).commitAllowingStateLoss();
        }
    }

    class MyCouponsAdapter extends FragmentPagerAdapter {
        public MyCouponsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 returns the used/expired page, so getCount must stay at
            // two.
            if (position == 0) {
                // Each page is built once and cached in an outer field, so GetCouponsTask can
                // reach its views. The empty text is set before the page inflates, because
                // onCreateView reads it then.
                if (couponsFragment == null) {
                    couponsFragment = new CouponsFragment(couponAdapter);
                    couponsFragment.setNoCouponText("没有可用返现券");
                }
                return couponsFragment;
            } else {
                if (oldCouponsFragment == null) {
                    oldCouponsFragment = new CouponsFragment(oldCouponAdapter);
                    oldCouponsFragment.setNoCouponText("没有已用/过期返现券");
                }
                return oldCouponsFragment;
            }
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position];
        }

    }

    @SuppressLint("ValidFragment")
    class CouponsFragment extends Fragment {

        private String noCouponText;

        private TextView noCouponTextView;

        public ListView listView;

        private CouponAdapter adapter;

        public RelativeLayout noCouponParent;

        private Button usageButton;

        private Dialog usageDialog;

        /**
         * Takes effect only if called before onCreateView, which copies the text into the view
         * once.
         */
        public void setNoCouponText(String text) {
            noCouponText = text;
        }

        /**
         * The page is given its tab's shared CouponAdapter, so the page and GetCouponsTask act on
         * the same list data.
         */
        public CouponsFragment(CouponAdapter listAdapter) {
            this.adapter = listAdapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_list, container, false);
            noCouponParent = (RelativeLayout) view.findViewById(R.id.no_coupon_parent);
            listView = (ListView) view.findViewById(R.id.listView);

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    trackPageView("TicketDetailPage");
                    // The clicked coupon is passed whole, as a Serializable extra under the key
                    // coupon, so CouponResult must stay serializable.
                    CouponResult coupon = (CouponResult) adapter.getItem(position);
                    Intent i = new Intent(getActivity(), CouponDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("coupon", coupon);
                    i.putExtras(bundle);
                    startActivity(i);
                }

            });
            noCouponTextView = (TextView) view.findViewById(R.id.no_coupon_text);
            noCouponTextView.setText(noCouponText);
            // The empty view starts hidden. GetCouponsTask.onPostExecute chooses between it and
            // the list after each load.
            noCouponParent.setVisibility(View.GONE);

            usageButton = (Button) view.findViewById(R.id.usage);
            usageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap inflates a new popup with the outer themed inflater and fills it
                    // with the description text from DescriptionManager.
                    View popupView = mInflater.inflate(R.layout.dialog_coupon_intro, null);
                    SAutoBgButton closeButton = (SAutoBgButton) popupView.findViewById(R.id.close);
                    final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView contentView = (TextView) popupView.findViewById(R.id.content);
                    contentView.setText(DescriptionManager.defaultManager().getMyTicketDesc());
                    closeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The isShowing check makes a repeated tap on close do nothing and
                            // track no second event.
                            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                                trackEvent("UseTicket_TicketSpec_Close", 1);
                                mPopupWindow.dismiss();
                            }
                        }
                    });
                    DisplayMetrics metric = new DisplayMetrics();
                    mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
                    float density = metric.density;
                    View parent = getView();
                    // The popup is placed at offset 0,0 from the top-left of the window holding
                    // this page's view; the view only supplies that window. It spans the full
                    // width and is as tall as its content.
                    mPopupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0, 0);
                }
            });

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

    }

    class CouponAdapter extends BaseAdapter {
        private List<CouponResult> coupons;

        public void setCoupons(List<CouponResult> data) {
            this.coupons = data;
        }

        @Override
        public int getCount() {
            // A null list, which is the state before the first load, counts as empty, so the list
            // never calls getItem then.
            return coupons != null ? coupons.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A reused view carries its ViewHolder as its tag, so the child
            // lookups happen only when a row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.cell_coupon, parent, false);
                holder = new ViewHolder();
                holder.contentTextView = (TextView) convertView.findViewById(R.id.coupon_amount);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.date_desc);
                convertView.setTag(holder);
            }
            CouponResult coupon = (CouponResult) getItem(position);
            holder.contentTextView.setText("￥" + coupon.ticketAmt);
            // Status picks the date line: 0 shows the end date with a due suffix, 1 not yet valid,
            // 2 expired and 3 used. Any other value leaves the text the row already had.
            if (coupon.status == 0) {
                holder.dateTextView.setText(coupon.getEndDate() + "到期");
            } else if (coupon.status == 1) {
                holder.dateTextView.setText("未生效");
            } else if (coupon.status == 2) {
                holder.dateTextView.setText("已过期");
            } else if (coupon.status == 3) {
                holder.dateTextView.setText("已使用");
            }

            return convertView;
        }
    }

    class ViewHolder {
        public TextView contentTextView;

        public TextView dateTextView;
    }

    class GetCouponsTask extends AsyncTask<String, String[], Integer> {

        @Override
        protected void onPreExecute() {
            // The progress dialog opened here is closed in onPostExecute whatever the result.
            progressDialog = showProgress(mContext, "正在加载...", null, false, true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Both request tasks follow the same steps. The query map is signed with an MD5
                // key that is added to the URL, and the same map is then posted as the JSON body.
                UrlBuilder builder = new UrlBuilder(APIConstant.GET_COUPON_LIST);
                builder = AppUtil.getUrlBuilder(builder);
                HashMap<String, String> queries = new HashMap<String, String>();
                queries.put("userId", User.currentUser().mobile);
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(queries)));
                String urlString = builder.buildUrl();
                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(queries);
                // Cleared first, so a reply from an earlier run cannot pass the null check below.
                couponResponse = null;
                client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(InputStream response) {
                        try {
                            couponResponse = client.parseAs(CouponResponse.class, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A still-null response means parsing threw inside the listener or nothing was
                // parsed by the time the call returned. Either case is reported as RESULT_IOERROR.
                if (couponResponse == null) {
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
            // On failure the lists and adapters keep what they had. After a refresh, both tabs
            // therefore stay empty.
            if (result == Constant.RESULT_SUCCESS && couponResponse != null) {
                // The adapters receive these exact list objects, which the refresh handler later
                // clears in place.
                newCoupons = couponResponse.getAvailableCoupons();
                oldCoupons = couponResponse.getUnavailableCoupons();
                couponAdapter.setCoupons(newCoupons);
                oldCouponAdapter.setCoupons(oldCoupons);
                couponAdapter.notifyDataSetChanged();
                oldCouponAdapter.notifyDataSetChanged();
                // Skipped when the page has not built its views yet.
                if (couponsFragment.noCouponParent != null) {
                    if (newCoupons != null && newCoupons.size() > 0) {
                        couponsFragment.noCouponParent.setVisibility(View.GONE);
                        couponsFragment.listView.setVisibility(View.VISIBLE);
                    } else {
                        couponsFragment.noCouponParent.setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the list's space in the layout, unlike GONE.
                        couponsFragment.listView.setVisibility(View.INVISIBLE);
                    }
                }

                // The second page is null-checked as well as its views, since the pager may not
                // have created it yet.
                if (oldCouponsFragment != null && oldCouponsFragment.noCouponParent != null) {
                    if (oldCoupons != null && oldCoupons.size() > 0) {
                        oldCouponsFragment.noCouponParent.setVisibility(View.GONE);
                        oldCouponsFragment.listView.setVisibility(View.VISIBLE);
                    } else {
                        oldCouponsFragment.noCouponParent.setVisibility(View.VISIBLE);
                        oldCouponsFragment.listView.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }
    }

    class AddCouponTask extends AsyncTask<String, String[], Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                UrlBuilder builder = new UrlBuilder(APIConstant.ADD_COUPON_URL);
                builder = AppUtil.getUrlBuilder(builder);
                HashMap<String, String> queries = new HashMap<String, String>();
                queries.put("userId", User.currentUser().mobile);
                // params[0] is the code typed in the dialog. The two fixed values go with every
                // request.
                queries.put("packageCode", params[0]);
                queries.put("clientCodeParam", "GARMEVEX");
                queries.put("useCodeParam", "ANDROID");
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(queries)));
                String urlString = builder.buildUrl();
                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(queries);
                addCouponResponse = null;
                client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(InputStream response) {
                        try {
                            addCouponResponse = client.parseAs(AddCouponResponse.class, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (addCouponResponse == null) {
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
            // After an I/O failure no message is shown, and the dialog stays open with the code
            // still typed.
            if (result == Constant.RESULT_SUCCESS && addCouponResponse != null) {
                // Code 200 means success: the field is cleared, the dialog is closed, and two
                // events are sent. One refreshes user info for the coupons menu, and the other
                // makes this fragment reload both lists. Any other code shows the server's message
                // and leaves the dialog open.
                if (addCouponResponse.code == 200) {
                    EditText couponEdit = (EditText) couponDialog.findViewById(R.id.coupon_edit);
                    couponEdit.setText("");
                    if (couponDialog != null) {
                        couponDialog.dismiss();
                    }
                    new GarmeVexToast(mContext).showToast(getResources().getString(R.string.add_coupon_success));
                    eventBus.post(new GetUserInfoEvent(MenuManager.MenuType.MY_COUPONS));
                    eventBus.post(new RefreshCouponListEvent());
                } else {
                    new GarmeVexToast(mContext).showToast(addCouponResponse.message);
                }
            }
        }

    }

}
