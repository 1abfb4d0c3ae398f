/*
 * Shows a hotel's overall score and comment count above a three-tab pager of good, medium and bad
 * comments. All inputs arrive as intent extras filled in by Injector. initViews reads the
 * per-category counts and comment lists from the HotelCommentRS extra, wraps each list in a
 * CommentAdapter, and HotelCommentAdapter passes each adapter, its count, the hotel id and a
 * category id to a HotelCommentFragment. Each fragment and each styled tab title is built lazily
 * and kept in the activity's fields, so it is created at most once per activity instance. Rows are
 * inflated with mInflater, which initData sets after initViews in onCreate.
 */
package com.garmevex.tonight.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseFragmentActivity;
import com.garmevex.tonight.domain.HotelCommentRS;
import com.garmevex.tonight.domain.HotelCommentRS.CategoryItem;
import com.garmevex.tonight.fragment.HotelCommentFragment;
import com.garmevex.tonight.ui.HotelStarImageView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class HotelCommentActivity extends BaseFragmentActivity {

    /**
     * Tab labels in pager order; the array's length sets the tab count, and indexes 0, 1 and 2 map
     * to good, medium and bad in both getItem and getPageTitle.
     */
    private static final String[] CONTENT = new String[]{"好评", "中评", "差评"};

    @InjectExtra(key = "hotel_id")
    private String hotelId;
    @InjectExtra(key = "hotel_name")
    private String hotelName;
    @InjectExtra(key = "totalScores")
    private double totalScores;
    @InjectExtra(key = "totalCount")
    private int totalCount;
    @InjectExtra(key = "hotel_comment")
    private HotelCommentRS hotelCommentRS;

    /**
     * Category ids given to the fragments for tab positions 0, 1 and 2 in turn.
     */
    public static final String GOOD_CATEGORY_ID = "200";
    public static final String MEDIUM_CATEGORY_ID = "201";
    public static final String BAD_CATEGORY_ID = "202";

    public static final String HOTEL_ID = "hotel_id";
    public static final String HOTEL_NAME = "hotel_name";
    public static final String TOTAL_SCORES = "totalScores";
    public static final String TOTAL_COUNT = "totalCount";
    public static final String HOTEL_COMMENT = "hotel_comment";

    /**
     * The counts stay 0 and the adapters stay null unless the matching part of hotelCommentRS is
     * present.
     */
    private int goodCount;
    private int mediumCount;
    private CommentAdapter goodAdapter;
    private CommentAdapter mediumAdapter;
    private SpannableString goodString;
    private SpannableString mediumString;
    private HotelCommentFragment goodFragment;
    private HotelCommentFragment mediumFragment;


    @InjectView(id = R.id.indicator)
    private TabPageIndicator indicator;
    @InjectView(id = R.id.pager)
    private ViewPager pager;
    @InjectView(id = R.id.title)
    private TextView titleView;
    @InjectView(id = R.id.hotelName)
    private TextView hotelNameView;
    @InjectView(id = R.id.comment_count)
    private TextView commentCountView;
    @InjectView(id = R.id.score)
    private TextView scoreView;
    @InjectView(id = R.id.menuBtn)
    private Button menuBtn;
    @InjectView(id = R.id.comment_star)
    private HotelStarImageView commentStarView;

    private HotelCommentAdapter adapter;
    private int badCount;
    private HotelCommentFragment badFragment;
    private CommentAdapter badAdapter;
    private SpannableString badString;
    private LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_comment);
        // Injection has to come before initViews, which reads both the extras and the views.
        Injector.injectInto(this);
        initViews();
        // initData only sets mInflater, which CommentAdapter.getView needs before any comment row
        // can be drawn.
        initData();
    }

    private void initViews() {

        titleView.setText("用户评价");

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        hotelNameView.setText(hotelName);
        // totalScores is a double, so the score keeps its decimal part; for example, 4.5 shows as
        // "4.5分".
        scoreView.setText(totalScores + "分");
        commentCountView.setText(totalCount + "评论");
        commentStarView.setPositiveNum(totalScores);

        // The counts are read only when the count list exists; otherwise they stay 0 and every tab
        // title shows "(0)".
        if (hotelCommentRS != null && hotelCommentRS.result != null
                && hotelCommentRS.result.categoryCountList != null) {
            goodCount = hotelCommentRS.result.categoryCountList.good.count;
            mediumCount = hotelCommentRS.result.categoryCountList.medium.count;
            badCount = hotelCommentRS.result.categoryCountList.bad.count;
        }

        // Each adapter is built only when its own list is present; a missing list leaves that
        // adapter null, and the null is passed on to the fragment as is.
        if (hotelCommentRS != null && hotelCommentRS.result != null &&
                hotelCommentRS.result.categoryList != null
                && hotelCommentRS.result.categoryList.good != null) {
            goodAdapter = new CommentAdapter(hotelCommentRS.result.categoryList.good);
        }
        if (hotelCommentRS != null && hotelCommentRS.result != null &&
                hotelCommentRS.result.categoryList != null
                && hotelCommentRS.result.categoryList.medium != null) {
            mediumAdapter = new CommentAdapter(hotelCommentRS.result.categoryList.medium);
        }
        if (hotelCommentRS != null && hotelCommentRS.result != null &&
                hotelCommentRS.result.categoryList != null
                && hotelCommentRS.result.categoryList.bad != null) {
            badAdapter = new CommentAdapter(hotelCommentRS.result.categoryList.bad);
        }

        // The pager adapter must be set before setViewPager, because the indicator takes its tabs
        // and titles from that adapter.
        adapter = new HotelCommentAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        indicator.setViewPager(pager);
    }

    private void initData() {
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Lists one category's comments and keeps the list it is given rather than a copy, so add and
     * clear change the list inside hotelCommentRS itself.
     */
    public class CommentAdapter extends BaseAdapter {

        /**
         * The constructor always replaces this initial empty list.
         */
        private List<HotelCommentRS.CategoryItem> mList = new ArrayList<HotelCommentRS.CategoryItem>();
        private ViewHolder holder;
        private CategoryItem item;

        public CommentAdapter(List<CategoryItem> mList) {
            super();
            this.mList = mList;
        }

        public List<CategoryItem> getmList() {
            return mList;
        }

        public void setmList(List<CategoryItem> mList) {
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row already carries its ViewHolder as a tag; a new row is inflated from
         * comment_row, and its two text views are cached in a fresh holder, so findViewById runs
         * once per row view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.comment_row, null);
                holder = new ViewHolder();

                holder.contentText = (TextView) convertView.findViewById(R.id.content);
                holder.createTimeText = (TextView) convertView.findViewById(R.id.createTime);


                convertView.setTag(holder);
            }
            item = mList.get(position);

            //set data
            holder.contentText.setText(item.content);
            holder.createTimeText.setText(item.createTime);

            return convertView;
        }

        /**
         * Both add and clear call notifyDataSetChanged so the list view redraws after the list
         * changes.
         */
        public void add(List<CategoryItem> newlist) {
            this.mList.addAll(newlist);
            notifyDataSetChanged();
        }

        public void clear() {
            this.mList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Serves one fragment per tab; each fragment is created on the first request and cached in an
     * activity field, so later calls return the same instance.
     */
    class HotelCommentAdapter extends FragmentPagerAdapter {

        public HotelCommentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;

            if (position == 0) {
                if (goodFragment == null) {
                    // The second argument is true only when the category has more than 20
                    // comments; for example, 21 gives true and 20 gives false.
                    goodFragment = new HotelCommentFragment(goodAdapter, goodCount > 20, hotelId, GOOD_CATEGORY_ID, goodCount);

                }
                result = goodFragment;

            } else if (position == 1) {
                if (mediumFragment == null) {
                    mediumFragment = new HotelCommentFragment(mediumAdapter, mediumCount > 20, hotelId, MEDIUM_CATEGORY_ID, mediumCount);

                }
                result = mediumFragment;
            } else if (position == 2) {
                if (badFragment == null
                        ) {
                    badFragment = new HotelCommentFragment(badAdapter, badCount > 20, hotelId, BAD_CATEGORY_ID, badCount);

                }
                result = badFragment;
            }

            // Positions past 2 would return null, but getCount keeps the pager to positions 0, 1
            // and 2.
            return result;
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

        /**
         * Each title is built once from the label plus the count in brackets and then cached, so a
         * count that changes after the first call is not shown.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence result = CONTENT[position];

            if (position == 0) {
                if (goodString == null) {
                    goodString = new SpannableString(CONTENT[position] + "(" + goodCount + ")");
                    // With a count of 12 the title is "好评(12)", six characters long; span 1..2
                    // sets only the second character to 15dp, and spans 2..6 give "(12)" 13dp in
                    // the weak text colour, while the first character keeps the default size.
                    goodString.setSpan(new AbsoluteSizeSpan(15, true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    goodString.setSpan(new AbsoluteSizeSpan(13, true), 2, goodString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    goodString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.weak_text_color)), 2, goodString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                result = goodString;

            } else if (position == 1) {
                if (mediumString == null) {
                    mediumString = new SpannableString(CONTENT[position] + "(" + mediumCount + ")");
                    mediumString.setSpan(new AbsoluteSizeSpan(15, true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mediumString.setSpan(new AbsoluteSizeSpan(13, true), 2, mediumString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mediumString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.weak_text_color)), 2, mediumString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                result = mediumString;
            } else if (position == 2) {
                if (badString == null) {
                    badString = new SpannableString(CONTENT[position] + "(" + badCount + ")");
                    badString.setSpan(new AbsoluteSizeSpan(15, true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    badString.setSpan(new AbsoluteSizeSpan(13, true), 2, badString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    badString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.weak_text_color)), 2, badString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                result = badString;
            }

            return result;
        }

    }

    /**
     * Holds a row's two text views so a recycled row does not need to look them up again.
     */
    class ViewHolder {
        TextView contentText;
        TextView createTimeText;
    }

}
