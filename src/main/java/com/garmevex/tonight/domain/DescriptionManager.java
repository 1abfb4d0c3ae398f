/*
 * Holds server-provided description texts behind one shared instance and falls back to bundled
 * string resources. loadNewDescription starts a DescTask, which builds the description URL, sends
 * the request and stores the parsed DescriptionResponse in the response field. Each getter reads
 * one text from that response and returns the matching string resource from the application's base
 * context while the response, its result or that text is still null. Callers can therefore use the
 * getters before any load, or after a failed one, and get the bundled text until a server text
 * arrives.
 */
package com.garmevex.tonight.domain;

import android.content.Context;
import android.os.AsyncTask;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.utils.AppUtil;

import java.io.IOException;
import java.io.InputStream;

public class DescriptionManager {
      private static final String TAG = "DescriptionManager";
      /**
       * Created lazily by defaultManager; every later call returns the same instance.
       */
      private static DescriptionManager _defaultManager = null;
      /**
       * Set from the HTTP response listener; while it stays null the getters return their resource
       * fallbacks.
       */
      private DescriptionResponse response;
      
      private String orderDetailTicketDesc;
      private String myCashDesc;
      private String myTicketDesc;
      private String guaOrderCanelWarningMsg;
      private String cashInfo;
      private String orderDetailPrepaidTicketDesc;
      private String orderUseTicketDesc;
      private String prepaidOrderUseTicketDesc;
      private String userBzxDescMale;
      private String userBzxDescFemale;
      private String sinaWeiboMessage;
      private String sinaWeiboMessage_garmevexHour;
      private String userBzxWeiboDesc;
      
      public static DescriptionManager defaultManager() {
    	  if (_defaultManager == null) {
    		  _defaultManager = new DescriptionManager();
    	  }
    	  return _defaultManager;
      }
      
      /**
       * 载入最新的描述信息
       */
      public void loadNewDescription() {
    	  // Returns at once; the texts change only after the background request and parse
    	  // complete.
    	  AsyncTaskExecutor.executeAsyncTask(new DescTask());
      }
      
      /**
       * 订单详情页优惠券描述
       * @return
       */
      public String getOrderDetailTicketDesc() {
    	  // The fallback check covers three levels, so a response without a result, or a result
    	  // missing just this text, still yields the bundled string; the other getters follow the
    	  // same pattern.
    	  Context context = GarmeVexApp.getInstance().getBaseContext();
    	  if (response == null || response.result == null || response.result.orderDetailTicketDesc == null) {
    		  return context.getResources().getString(R.string.orderDetailTicketDesc);
    	  }
    	  return response.result.orderDetailTicketDesc;
      }
      
      /**
       * 取消担保订单提示
       * @return
       */
      public String getGuaOrderCanelWarningMsg() {
    	  Context context = GarmeVexApp.getInstance().getBaseContext();
    	  if (response == null || response.result == null || response.result.guaOrderCanelWarningMsg == null) {
    		  return context.getResources().getString(R.string.guaOrderCanelWarningMsg);
    	  }
    	  return response.result.guaOrderCanelWarningMsg;
      }
      
      /**
       * 我的提现页面提示描述
       * @return
       */
      public String getMyCashDesc() {
    	  Context context = GarmeVexApp.getInstance().getBaseContext();
    	  if (response == null || response.result == null || response.result.myCashDesc == null) {
    		  return context.getResources().getString(R.string.myCashDesc);
    	  }
    	  return response.result.myCashDesc;
      }
      
      /**
       * “我的优惠券”页面提示描述
       * @return
       */
      public String getMyTicketDesc() {
    	  Context context = GarmeVexApp.getInstance().getBaseContext();
    	  if (response == null || response.result == null || response.result.myTicketDesc == null) {
    		  return context.getResources().getString(R.string.myTicketDesc);
    	  }
    	  return response.result.myTicketDesc;
      }
      
      public String getUserBzxDescFemale() {
    	  Context context = GarmeVexApp.getInstance().getBaseContext();
    	  if (response == null || response.result == null || response.result.userBzxDescFemale == null) {
    		  return context.getResources().getString(R.string.userBzxDescFemale);
    	  }
    	  return response.result.userBzxDescFemale;
 
      }
      
      public String getUserBzxDescMale() {
    	  Context context = GarmeVexApp.getInstance().getBaseContext();
    	  if (response == null || response.result == null || response.result.userBzxDescMale == null) {
    		  return context.getResources().getString(R.string.userBzxDescMale);
    	  }
    	  return response.result.userBzxDescMale;
      }
      
      
      /*
       * 获取描述任务
       */
      class DescTask extends AsyncTask<String, String[], Integer> {

		/**
		 * Builds the URL from DESC_URL through AppUtil's builder, sends it, and parses the
		 * returned stream into a DescriptionResponse inside the listener.
		 */
		@Override
		protected Integer doInBackground(String... params) {

			try {
				
				UrlBuilder builder = new UrlBuilder(APIConstant.DESC_URL);
				String url = AppUtil.getUrlBuilder(builder).buildUrl();

				final HttpJsonClient client = new HttpJsonClient();
				client.makeHTTPRequest(url, null, new CommHttpClient.OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(InputStream response) {
						try {
							// The parsed object is written straight into the outer field; a parse
							// IOException is only printed, leaving any earlier value in place.
							DescriptionManager.this.response = client.parseAs(DescriptionResponse.class, response);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

				// If response is still null once the request call returns, an IOException is
				// raised so the task reports RESULT_IOERROR rather than RESULT_SUCCESS.
				if (response == null) {
					throw new IOException();
				}
			}
			catch (IOException e) {
				// Request failures and a missing response both end here with RESULT_IOERROR, and
				// the getters keep returning their fallbacks.
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Runs on the main thread after doInBackground; on success it reads the stored result
			// into a local.
			if (result == Constant.RESULT_SUCCESS) {
				DescriptionResponse.DescResult descResult = response.result;
			}
			
		}

      }
 
      
}
