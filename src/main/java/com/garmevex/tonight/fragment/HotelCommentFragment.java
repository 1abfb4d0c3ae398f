/*
 * Shows one category of hotel reviews through an adapter handed in by the caller, and fetches
 * later pages with a GET request when the list footer asks for more. The constructor fixes the
 * hotel, the category, whether more pages exist and the expected total count. Each load-more bumps
 * pageNo and runs GetMoreCommentsTask. That task picks the good, medium or bad list from the
 * response by matching categoryId to the three constants and appends it. Load-more is turned off
 * once the adapter holds exactly count items.
 */
package com.garmevex.tonight.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.HotelCommentActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.HotelCommentRS;
import com.garmevex.tonight.ui.PullToRefreshListView;
import com.garmevex.tonight.ui.XListViewFooter;
import com.garmevex.tonight.utils.AppUtil;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ValidFragment")
public class HotelCommentFragment extends Fragment {
	
	/**
	 * Compared with categoryId when a page arrives; any value other than the first two is treated
	 * as the bad list.
	 */
	public static final String GOOD_CATEGORY_ID = "200";
	public static final String MEDIUM_CATEGORY_ID = "201";
	public static final String BAD_CATEGORY_ID = "202";
	
	private HotelCommentActivity.CommentAdapter adapter;
	private PullToRefreshListView listView;
	private XListViewFooter footView;
	private GetMoreCommentsTask task;
	private LinearLayout emptyView;
	private boolean hasNext = false;
	private String hotelId;
	private String categoryId;
	/**
	 * Expected total of reviews in this category; when the adapter's count equals it after a load,
	 * load-more is disabled.
	 */
	private int count;
	private HotelCommentRS hotelCommentRS;
	private Handler handler = new Handler();
	private int pageNo = 1;
	
	@SuppressLint("ValidFragment")
	public HotelCommentFragment(HotelCommentActivity.CommentAdapter adapter, boolean hasNext, String hotelId, String categoryId, int count) {
		this.adapter = adapter;
		this.hasNext = hasNext;
		this.hotelId = hotelId;
		this.categoryId = categoryId;
		this.count = count;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_list, container, false);
		listView = (PullToRefreshListView) view.findViewById(R.id.comment_list);
		footView = new XListViewFooter(getActivity());
		listView.setFooterView(footView);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		emptyView = (LinearLayout) view.findViewById(R.id.empty);

		listView.setAdapter(adapter);
		listView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {

				
			}
			
			@Override
			public void onLoadMore() {
				
				// hasNext is set only in the constructor, so its first value alone decides whether
				// load-more ever fetches.
				if(hasNext){
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							String pageNum ="";
							// With pageNo at 1, the first load-more sends pageNum "2".
							pageNo =pageNo +1;
							pageNum += pageNo;
							task = new GetMoreCommentsTask();
							AsyncTaskExecutor.executeAsyncTask(task, pageNum);
						}
					}, 1000);
					
					
				}else {
					listView.setPullLoadEnable(false);
				}
			}
		});
		// The empty layout shows in place of the list while the adapter has no rows.
		listView.setEmptyView(emptyView);
		if(!hasNext){
			listView.setPullLoadEnable(false);
		}
		return view;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Stops both the refresh and load-more animations; it is called only after a successful page
	 * load.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	class GetMoreCommentsTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {

				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_HOTEL_COMMENT_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("hotelId", hotelId);
				builder.parameter("categoryId", categoryId);
				builder.parameter("pageNum", params[0]);
				String urlString = builder.buildUrl();

				final HttpJsonClient client = new HttpJsonClient();
				client.makeHTTPRequest(urlString, null,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream response) {
								try {
									hotelCommentRS = client.parseAs(
											HotelCommentRS.class, response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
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
			// Nothing is added, and the footer is not stopped, when the request failed or the
			// response has no result.
			if (result == Constant.RESULT_SUCCESS && hotelCommentRS.result != null) {
				if(GOOD_CATEGORY_ID.equals(categoryId)){
					adapter.add(hotelCommentRS.result.categoryList.good);
				}else if(MEDIUM_CATEGORY_ID.equals(categoryId)){
					adapter.add(hotelCommentRS.result.categoryList.medium);
				}else{
					adapter.add(hotelCommentRS.result.categoryList.bad);
				}
				
				// Equality test: with count 25, the page that brings the adapter to 25 rows turns
				// load-more off.
				if(count == adapter.getCount()){
					listView.setPullLoadEnable(false);
				}
				adapter.notifyDataSetChanged();
				onLoad();
			}
		}
	}


}
