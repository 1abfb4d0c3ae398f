/*
 * Shows the user's push notifications in a list, lets the user open, mark and delete entries, and
 * reports status changes to the server. initData starts GetPushInfoTask, whose onPostExecute
 * stores the returned list in pushInfos and builds NotificationAdapter over it. Clicks, long
 * clicks and onDestroy fill the shared updatePushInfoRQ field and start UpdateStatusTask, which
 * posts whatever that field holds when it runs. selectingNotification carries the chosen row from
 * a click or long click into readedStatus and the delete dialog. A session flag, set when leaving
 * for a detail screen, makes the next onResume reload the list.
 */
package com.garmevex.tonight.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.CashBackDetailActivity;
import com.garmevex.tonight.activities.CouponDetailActivity;
import com.garmevex.tonight.activities.GetCouponActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.activities.WebSiteActivity;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.domain.HttpResponse;
import com.garmevex.tonight.domain.PushInfoPost;
import com.garmevex.tonight.domain.PushInfoResponse;
import com.garmevex.tonight.domain.UpdatePushInfoRQ;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class NotificationCenterFragment extends BaseMenuFragment {

    @InjectView(id = R.id.title)
    private TextView titleView;
    @InjectView(id = R.id.listView)
    private ListView listView;
    @InjectView(id = R.id.empty)
    private LinearLayout emptyView;
    /**
     * Saved in onCreateView for NotificationAdapter.getView, which inflates rows later.
     */
    private LayoutInflater mInflater;
    /**
     * The batch that UpdateStatusTask sends; each caller replaces it with a new request just
     * before starting the task.
     */
    private UpdatePushInfoRQ updatePushInfoRQ;
    /**
     * Set from the network listener in GetPushInfoTask; item clicks are ignored until it has a
     * non-null result.
     */
    private PushInfoResponse pushInfoResponse;
    private PushInfoPost pushInfoPost;
    private HttpResponse updatePushInfoRS;
    /**
     * Once a load succeeds this is the same list object as pushInfoResponse.result, so removing or
     * clearing entries here also changes that response.
     */
    private List<PushInfoResponse.PushInfo> pushInfos;
    /**
     * Must be set before readedStatus or the delete dialog's positive button runs, since both read
     * its pushId and userId.
     */
    private PushInfoResponse.PushInfo selectingNotification;
    private NotificationAdapter notificationAdapter;
    /**
     * Lets onResume skip the reload on the first resume, which follows onCreateView, where
     * initData has already started a load.
     */
    private boolean isFirstResume = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_notification_center, container,false);
		// Injection must come before initViews, which uses the injected title and list views.
		Injector.injectInto(this, v);
		mInflater = inflater;
		initViews();
		initData();
		return v;
	}

	private void initViews(){
		titleView.setText("通知中心");
		updateLeftNaviDrawable(titleView);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title toggles the side menu.
				eventBus.post(new MenuToggleEvent());
			}
		});

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Clicks before a successful load do nothing; after one, pushInfos holds the list
				// the adapter shows, so position indexes it directly.
				if (pushInfoResponse != null && pushInfoResponse.result != null) {
					PushInfoResponse.PushInfo pushInfo = pushInfos.get(position);

					// readedStatus reads selectingNotification, so it is assigned first; every
					// click sends a READED update whatever the row's current status.
					selectingNotification = pushInfo;
					readedStatus();
					Log.i(TAG, "objType=" + pushInfo.objType);

					// objType picks the action: 1 only changes the row locally, while 2, 3, 4, 5,
					// 6 and 8 start WebSiteActivity, CouponDetailActivity, OrderDetailActivity,
					// CashBackDetailActivity (twice) and GetCouponActivity; other values do
					// nothing beyond the READED update.
					switch (pushInfo.objType) {

						case 1:
							// Switching "1" to "2" in place and redrawing gives the row the weak
							// text color without a reload.
							if ("1".equals(pushInfo.status)) {
                                PushInfoResponse.PushInfo notification = (PushInfoResponse.PushInfo)notificationAdapter.getItem(position);
								notification.status = "2";
								notificationAdapter.notifyDataSetChanged();
							}
							break;

						case 2:
							// When the row had status "1", the flag makes onResume reload the list
							// after the opened screen returns, so the row shows its new status.
							if ("1".equals(pushInfo.status)) {
								app.session.put("refresh_notification_list_status", true);
							}
							if (!TextUtils.isEmpty(pushInfo.objUrl) && !pushInfo.objUrl.startsWith("http://") && !pushInfo.objUrl.startsWith("https://")) {
								pushInfo.objUrl = "http://" + pushInfo.objUrl;
							}
							Intent websiteIntent = new Intent(mContext, WebSiteActivity.class);
							websiteIntent.putExtra("web_site", pushInfo.objUrl);
							websiteIntent.putExtra("is_from_notification_center", true);
							startActivity(websiteIntent);
							break;
						case 3:
							if ("1".equals(pushInfo.status)) {
								app.session.put("refresh_notification_list_status", true);
							}
							Intent couponDetailIntent = new Intent(mContext, CouponDetailActivity.class);
							couponDetailIntent.putExtra("ticketUserCode", pushInfo.objLinkId);
							couponDetailIntent.putExtra("is_from_notification_center", true);
							startActivity(couponDetailIntent);
							break;
						case 4:
							if ("1".equals(pushInfo.status)) {
								app.session.put("refresh_notification_list_status", true);
							}
							Intent orderDetailIntent = new Intent(mContext, OrderDetailActivity.class);
							orderDetailIntent.putExtra("orderId", pushInfo.objLinkId);
							orderDetailIntent.putExtra("is_from_notification_center", true);
							startActivity(orderDetailIntent);
							break;
						case 5:
							if("1".equals(pushInfo.status)) {
								app.session.put("refresh_notification_list_status", true);
							}
							Intent cashBackDetailIntent = new Intent(mContext, CashBackDetailActivity.class);
							// The detail screen receives an item that sets only type and sn, with
							// sn taken from objLinkId; case 6 builds the same item with type 1
							// instead of 0.
							CashBackResponse.CashBackItem cashBackItem = new CashBackResponse.CashBackItem();
							cashBackItem.type = 0;
							cashBackItem.sn = pushInfo.objLinkId;
							cashBackDetailIntent.putExtra("cash_back_item", cashBackItem);
							cashBackDetailIntent.putExtra("is_from_notification_center", true);
							startActivity(cashBackDetailIntent);
							break;
						case 6:
							if("1".equals(pushInfo.status)) {
								app.session.put("refresh_notification_list_status", true);
							}
							Intent cashBackDetailIntent2 = new Intent(mContext, CashBackDetailActivity.class);
							CashBackResponse.CashBackItem cashBackItem2 = new CashBackResponse.CashBackItem();
							cashBackItem2.type = 1;
							cashBackItem2.sn = pushInfo.objLinkId;
							cashBackDetailIntent2.putExtra("cash_back_item", cashBackItem2);
							cashBackDetailIntent2.putExtra("is_from_notification_center", true);
							startActivity(cashBackDetailIntent2);
							break;
						case 8:
							if("1".equals(pushInfo.status)) {
								app.session.put("refresh_notification_list_status", true);
							}
							// Unlike the other cases, no is_from_notification_center extra is
							// passed here.
							Intent getCouponIntent = new Intent(mContext, GetCouponActivity.class);
							getCouponIntent.putExtra("push_amount", pushInfo.amount);
							getCouponIntent.putExtra("package_code", pushInfo.objLinkId);
							startActivity(getCouponIntent);
						default:
							break;
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// Returning true consumes the long press, so the item click handler and its READED
				// update do not also run.
				selectingNotification = pushInfos.get(position);
				showDeleteConfirmDialog();
				return true;
			}
		});
	}

	void showDeleteConfirmDialog() {

		LightDialog lightDialog = LightDialog.create(mContext, R.string.app_name, "果真要删除消息?");

		lightDialog.setPositiveButton("要删，你懂的", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				trackEvent("NotificationPage_DeleteNotification", 1);

				UpdatePushInfoRQ.PushInfo pushInfo = new UpdatePushInfoRQ.PushInfo();
				pushInfo.pushId = selectingNotification.pushId;
				pushInfo.status = UpdatePushInfoRQ.DELETE;
				pushInfo.userId = selectingNotification.userId;

				updatePushInfoRQ = new UpdatePushInfoRQ();
				updatePushInfoRQ.updatePushList.add(pushInfo);

				// The delete request is built from selectingNotification first, so removing the
				// row from the list before the server answers keeps the ids it needs.
				pushInfos.remove(selectingNotification);
				notificationAdapter.notifyDataSetChanged();
				AsyncTaskExecutor.executeAsyncTask(new UpdateStatusTask());
            }
        });
		lightDialog.setNegativeButton("不，点错了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Clearing the selection on cancel leaves nothing pending from the long press.
				selectingNotification = null;
				dialog.cancel();
			}
		});
		lightDialog.show();
	}

	public void clearAllStatus() {

		// Collects every row still at status "1" into one READED batch, e.g. rows with statuses
		// "1", "2", "1" give a batch of two; nothing is sent when pushInfos is null or no row
		// qualifies.
		updatePushInfoRQ = new UpdatePushInfoRQ();
		if (pushInfos != null) {
			for (PushInfoResponse.PushInfo pushInfo : pushInfos) {
				if ("1".equals(pushInfo.status)) {
					UpdatePushInfoRQ.PushInfo pushInfoRQ = new UpdatePushInfoRQ.PushInfo();
					pushInfoRQ.pushId = pushInfo.pushId;
					pushInfoRQ.status = UpdatePushInfoRQ.READED;
					pushInfoRQ.userId = pushInfo.userId;
					updatePushInfoRQ.updatePushList.add(pushInfoRQ);
				}
			}

			if (updatePushInfoRQ.updatePushList.size() > 0) {
				AsyncTaskExecutor.executeAsyncTask(new UpdateStatusTask());
			}
		}
	}

	public void readedStatus() {

		// Builds a one-entry READED request; selectingNotification and notificationAdapter must be
		// non-null, which holds when this is called from an item click after a load.
		updatePushInfoRQ = new UpdatePushInfoRQ();
		UpdatePushInfoRQ.PushInfo pushInfoRQ = new UpdatePushInfoRQ.PushInfo();
		pushInfoRQ.pushId = selectingNotification.pushId;
		pushInfoRQ.status = UpdatePushInfoRQ.READED;
		pushInfoRQ.userId = selectingNotification.userId;
		updatePushInfoRQ.updatePushList.add(pushInfoRQ);

		notificationAdapter.notifyDataSetChanged();
		AsyncTaskExecutor.executeAsyncTask(new UpdateStatusTask());
	}

	private void initData(){
		pushInfoPost = new PushInfoPost();
		// Logged-in users are queried by userId; otherwise getOriginalUserId supplies the id.
		if(User.currentUser().isLoggedIn()) {
			pushInfoPost.userId = User.currentUser().userId;
		} else {
			pushInfoPost.userId = User.currentUser().getOriginalUserId();
		}
		// The request status is "0" both here and in onResume.
		pushInfoPost.status = "0";
		AsyncTaskExecutor.executeAsyncTask(new GetPushInfoTask(pushInfoPost));
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!isFirstResume) {
			// The flag is stored in the session as a Boolean, and a missing entry counts as false;
			// resetting it before reloading means one return from a detail screen triggers only
			// one reload.
			if (app.session.get("refresh_notification_list_status") != null && (Boolean) app.session.get("refresh_notification_list_status")) {
				app.session.put("refresh_notification_list_status", false);
				// Empties the list the adapter shows, and tells the adapter, before the new request
				// replaces it.
				pushInfos.clear();
				notificationAdapter.notifyDataSetChanged();
				pushInfoPost = new PushInfoPost();
				if (User.currentUser().isLoggedIn()) {
					pushInfoPost.userId = User.currentUser().userId;
				} else {
					pushInfoPost.userId = User.currentUser().getOriginalUserId();
				}
				pushInfoPost.status = "0";
				AsyncTaskExecutor.executeAsyncTask(new GetPushInfoTask(pushInfoPost));
			}
		}
		if(isFirstResume){
			isFirstResume = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Marks every remaining status "1" row as READED on the server as the fragment goes away.
		clearAllStatus();
	}

	class GetPushInfoTask extends AsyncTask<String, String[], Integer>{
		PushInfoPost pushInfoPost;
		
		public GetPushInfoTask(PushInfoPost pushInfoPost) {
			super();
			this.pushInfoPost = pushInfoPost;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the request and closed in onPostExecute.
			progressDialog = showProgress(mContext, "正在加载", "请稍候...", false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.PUSH_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// signKey is the MD5 that Md5Encrypt computes over the same object that is sent as
				// the body.
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(pushInfoPost));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(pushInfoPost);
				client.makeHTTPRequest(urlString, null, entity,
					new CommHttpClient.OnResponseReceivedListener() {
						@Override
						public void onResponseReceived( final InputStream inputStream ) {
							try {
								// The parsed response goes into the fragment field; a parse
								// failure is only printed and leaves the field as it was.
								pushInfoResponse = client.parseAs(PushInfoResponse.class,inputStream);
							} catch ( IOException e ) {
								e.printStackTrace();
							}
						}
					});
			} catch ( Resources.NotFoundException e ) {
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
				// Only an IOException yields RESULT_IOERROR; a Resources.NotFoundException is
				// printed and still reported as success.
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute( Integer result ) {
			super.onPostExecute( result );
			closeProgressDialog();
			// On RESULT_IOERROR neither view's visibility changes; on success, an empty or missing
			// result shows emptyView instead of the list.
			if(result == Constant.RESULT_SUCCESS) {
				if (pushInfoResponse != null && pushInfoResponse.result != null && pushInfoResponse.result.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					pushInfos = pushInfoResponse.result;
					// Each successful load creates a new adapter, replacing the one that the item
					// handlers and readedStatus notify.
					notificationAdapter = new NotificationAdapter();
					listView.setAdapter(notificationAdapter);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	class UpdateStatusTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.UPDATE_PUSH_STATUS_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// Signs and sends whichever request the updatePushInfoRQ field holds when this
				// runs, so signKey and body come from the same object.
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(updatePushInfoRQ));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(updatePushInfoRQ);
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(final InputStream inputStream) {
								try {
									updatePushInfoRS = client.parseAs(HttpResponse.class, inputStream);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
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
			if (result == Constant.RESULT_SUCCESS) {
				// After a successful update, the user info is refreshed through the event bus.
				eventBus.post(new GetUserInfoEvent());
			}
		}
	}

	class NotificationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until the first successful load sets pushInfos.
			return pushInfos != null ? pushInfos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return pushInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;

			if (convertView != null) {
				// Recycled rows already carry their ViewHolder in the tag, which skips the
				// findViewById lookups.
				holder = (ViewHolder)convertView.getTag();
			}else{
				convertView = mInflater.inflate(R.layout.cell_notification, parent,false);
				holder = new ViewHolder();
				holder.contentTextView = (TextView)convertView.findViewById(R.id.content);
				holder.dateTextView = (TextView)convertView.findViewById(R.id.date);
				holder.arrowView = (ImageView)convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			}
			PushInfoResponse.PushInfo notification = pushInfos.get(position);
			holder.contentTextView.setText(notification.content);
			// Status "1" rows use title_color and status "2" rows use weak_text_color.
			if ("1".equals(notification.status)) {
				holder.contentTextView.setTextColor(getResources().getColor(R.color.title_color));
			} else if ("2".equals(notification.status)) {
				holder.contentTextView.setTextColor(getResources().getColor(R.color.weak_text_color));
			}
			holder.dateTextView.setText(getDate(notification.createTime));
			// The arrow is hidden for objType 1, whose click opens no other screen.
			if (notification.objType == 1) {
				holder.arrowView.setVisibility(View.GONE);
			} else {
				holder.arrowView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	class ViewHolder {
		public TextView contentTextView;
		public TextView dateTextView;
		public ImageView arrowView;
	}

	public String getDate(String dateString) {
		// createTime is parsed as milliseconds since the epoch, e.g. "0" is the start of 1970 UTC;
		// a null or non-numeric string makes Long.parseLong throw NumberFormatException.
		Date date = new Date(Long.parseLong(dateString));
		return DateHelper.formatDate(date);
	}
}
