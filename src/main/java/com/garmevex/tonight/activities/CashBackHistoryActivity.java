/*
 * Shows the current user's cash-back history as a list. onCreate injects the views, wires the two
 * back controls and row clicks, then initData starts GetCashBackHistoryTask with a request holding
 * the user's mobile number. The task posts that request with an MD5 signKey query parameter and
 * stores the parsed reply in the activity's cashBackResponse field. onPostExecute then either
 * reveals the empty view or installs an adapter over the result list. Tapping a row opens
 * CashBackDetailActivity with that item.
 */
package com.garmevex.tonight.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.adapter.CashBackHistoryAdapter;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CashBackPost;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;

public class CashBackHistoryActivity extends BaseActivity {
	
	@InjectView(id = R.id.title)
	private TextView titleView;
	
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;

	@InjectView(id = R.id.cash_back_historty_list)
	private ListView listView;

	@InjectView(id = R.id.empty)
	private LinearLayout emptyView;
	
	private CashBackPost cashBackPost;
	
	/**
	 * Written by the response listener inside doInBackground and read in onPostExecute; it stays
	 * null when parsing fails, which doInBackground turns into RESULT_IOERROR.
	 */
	private CashBackResponse cashBackResponse;
	
	private CashBackHistoryAdapter adapter;
	
	/**
	 * Kept so both back controls can cancel the running request before finishing; a cancelled
	 * AsyncTask skips onPostExecute, so no views are touched after the screen closes.
	 */
	private GetCashBackHistoryTask task;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_back_history);
		Injector.injectInto(this);
		initViews();
		initData();
	}

	private void initViews() {
		titleView.setText("历史记录");
		titleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(task != null) {
					task.cancel(true);
				}
				CashBackHistoryActivity.this.finish();
			}});
		menuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(task != null) {
					task.cancel(true);
				}
				CashBackHistoryActivity.this.finish();
			}});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CashBackResponse.CashBackItem item = (CashBackResponse.CashBackItem) CashBackHistoryActivity.this.listView.getItemAtPosition(position);
				if(item.type == 0) {
					trackPageView("BackCashHistoryDetailPage");
				} else {
					trackPageView("ApplyCashHistoryDetailPage");
				}
				Intent i = new Intent(CashBackHistoryActivity.this, CashBackDetailActivity.class);
				// The item travels as an intent extra, so CashBackResponse.CashBackItem must be
				// Serializable or Parcelable for this call to compile.
				i.putExtra("cash_back_item", item);
				CashBackHistoryActivity.this.startActivity(i);
			}
			
		});
		// With no adapter set yet, the ListView would show the empty view at once; hiding it keeps
		// the empty message off screen while the request is still loading.
		listView.setEmptyView(emptyView);
		emptyView.setVisibility(View.GONE);
	}

	private void initData() {
		cashBackPost = new CashBackPost();
		cashBackPost.loginMobile = User.currentUser().mobile;
		task = new GetCashBackHistoryTask(cashBackPost);
		// One null parameter is passed only to satisfy the varargs; the task ignores params and
		// uses the CashBackPost given to its constructor.
		AsyncTaskExecutor.executeAsyncTask(task, new String[]{null});
	}
	
	class GetCashBackHistoryTask extends AsyncTask<String,String[],Integer> {
		
		private CashBackPost cashBackPost;
		
		public GetCashBackHistoryTask(CashBackPost cashBackPost) {
			this.cashBackPost = cashBackPost;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				//url
				UrlBuilder builder =new UrlBuilder(APIConstant.GET_USER_CASH_LIST_URL);
				builder=AppUtil.getUrlBuilder(builder);
				// signKey is the MD5 of the same post object that is serialized as the JSON body
				// below.
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(cashBackPost));
				String urlString = builder.buildUrl();
				//http
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(cashBackPost);
				// The null check after this call relies on the listener having already run by the
				// time makeHTTPRequest returns.
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							cashBackResponse = client.parseAs(CashBackResponse.class, response);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				// Parse errors are only printed inside the listener, so a missing reply is turned
				// into an IOException here to reach RESULT_IOERROR.
				if(cashBackResponse == null){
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
			// On RESULT_IOERROR nothing changes, so the list stays blank and the empty view stays
			// hidden.
			if(result == Constant.RESULT_SUCCESS) {
				// A null or zero-size result shows the empty view; for example, a reply with
				// result of size 3 gets an adapter with 3 rows instead.
				if(cashBackResponse.result == null || cashBackResponse.result.size() <= 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					adapter = new CashBackHistoryAdapter(CashBackHistoryActivity.this, cashBackResponse.result);
					listView.setAdapter(adapter);
				}
			}
		}
	}

}
