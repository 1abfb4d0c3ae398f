/*
 * Shows a paged list of past orders through an adapter handed in by the caller, and lets the user
 * remove an order after confirming in a dialog. When the list footer asks for more, GetOrderTask
 * posts a signed JSON request to the member or visitor order endpoint, chosen by login state, and
 * appends any non-empty page to the shared adapter. A logged-in deletion goes to the server
 * through DeleteOrderTask, and the row is removed only after a 200 reply. A guest deletion removes
 * the row and the local guest-orders record at once. The field deletingOrder carries the chosen
 * order from the long press, through the dialog, into both delete paths, so it must be set before
 * the confirm button runs.
 */
package com.garmevex.tonight.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.app.BaseFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.db.GuestOrdersTable;
import com.garmevex.tonight.domain.DeleteOrderRQ;
import com.garmevex.tonight.domain.HttpResponse;
import com.garmevex.tonight.domain.MyOrderResponse;
import com.garmevex.tonight.domain.OrderListPost;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.PullToRefreshListView;
import com.garmevex.tonight.ui.XListViewFooter;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;

/**
 * 历史订单页面
 *
 */
@SuppressLint("ValidFragment")
public class HistoryOrdersFragment extends BaseFragment {

	private PullToRefreshListView listView;
	/**
	 * Held by reference from the constructor; this fragment only adds or removes rows on it and
	 * never creates its own.
	 */
	private MyOrdersFragment.OrderAdapter adapter;
	private GetOrderTask task;
	private MyOrderResponse myOrderResponse;
	private XListViewFooter footView;
	private boolean hasNext = false;
	private HttpResponse deleteResponse;
	private LinearLayout emptyView;
	private Handler handler = new Handler();
	/**
	 * Page last requested; starts at 1 and is bumped before each load-more, so the first load-more
	 * asks for page 2.
	 */
	private int pageNo = 1;
	/**
	 * Order picked by the last long press; the confirm button and DeleteOrderTask read it, and the
	 * cancel button clears it.
	 */
	private MyOrderResponse.OrderListResult deletingOrder;


	/**
	 * Takes the adapter at construction; the annotation silences the lint check for fragments
	 * built through a non-default constructor.
	 */
	@SuppressLint("ValidFragment")
	public HistoryOrdersFragment(MyOrdersFragment.OrderAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_order_list,
				container, false);
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		footView = new XListViewFooter(getActivity());
		listView.setFooterView(footView);
		// Only the load-more footer is active; onRefresh below is empty, so pull-to-refresh stays
		// off.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		emptyView = (LinearLayout) view.findViewById(R.id.empty);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				// The list position is shifted down by one before indexing the adapter, so
				// position 1 maps to adapter item 0.
				MyOrderResponse.OrderListResult item = adapter.getItem(position - 1);
				Intent i = new Intent(getActivity(), OrderDetailActivity.class);
				i.putExtra("orderId", item.cnfnum);
				startActivity(i);
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyOrderResponse.OrderListResult order = adapter.getItem(position - 1);
				// Stored before the dialog opens because the dialog's confirm handler deletes this
				// field, not the parameter.
				deletingOrder = order;
				showDeleteConfirmDialog(order);
				// Returning true consumes the long press, so the item click handler does not also
				// open the detail screen.
				return true;
			}
		});

		listView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// Waits one second before starting the next page load.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						String pageNum ="";
						// Increment first, then turn it into the task's string parameter: with
						// pageNo at 1 this sends "2".
						pageNo ++;
						pageNum += pageNo;
						task = new GetOrderTask();
						AsyncTaskExecutor.executeAsyncTask(task,pageNum);
					}
				}, 1000);
			}

		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Resets paging so the next load-more requests page 2 again.
	 */
	public void initPageNo(){
		pageNo = 1;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}
	/**
	 * No null check, unlike the visibility setters below, so this must only be called after
	 * onCreateView has set listView.
	 */
	public void setPullLoadEnable(boolean enable){
		listView.setPullLoadEnable(enable);
	}

	public void setListViewVisibility(int flag){
		if(listView != null){
			listView.setVisibility(flag);
		}
	}

	public void setEmptyViewVisibility(int flag){
		if(emptyView != null){
			emptyView.setVisibility(flag);
		}
	}

	void showDeleteConfirmDialog(MyOrderResponse.OrderListResult order) {
		LightDialog lightDialog = LightDialog.create(getActivity(),
				R.string.app_name, "果真要删除订单?");
		lightDialog.setPositiveButton("要删，你懂的",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						trackEvent("OrderList_HideOrder", 1);
						// Deletes the stored deletingOrder; the order argument of this method is
						// used only for the dialog call.
						delete(deletingOrder);
					}
				});
		lightDialog.setNegativeButton("不，点错了",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						deletingOrder = null;
						dialog.cancel();
					}
				});
		lightDialog.show();
	}

	/**
	 * Logged-in users go through the server, and the row disappears in orderDeleteSuccess only on
	 * a 200 reply. Guests lose the row and the local record immediately. The guest path removes
	 * order from the adapter but deletes deletingOrder's number from the table; from the dialog
	 * these are the same object.
	 */
	void delete(MyOrderResponse.OrderListResult order) {
		if (User.currentUser().isLoggedIn()) {
			AsyncTaskExecutor.executeAsyncTask(new DeleteOrderTask());
		} else {
			adapter.remove(order);
			GuestOrdersTable ordersTable = new GuestOrdersTable(getActivity());
			ordersTable.deleteOrder(deletingOrder.cnfnum);
			ordersTable.close();
		}
	}

	void orderDeleteSuccess() {
		adapter.remove(deletingOrder);
	}

	class GetOrderTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Members and visitors use different list endpoints; the visitor request also
				// carries the locally stored order numbers.
				UrlBuilder builder = new UrlBuilder(User.currentUser().isLoggedIn()
						? APIConstant.GET_ORDER_LIST_URL : APIConstant.GET_VISITOR_ORDER_LIST_URL);
				builder = AppUtil.getUrlBuilder(builder);
				OrderListPost postdata = new OrderListPost();
				postdata.loginMobile = User.currentUser().mobile;
				postdata.pageNo = params[0];
				if (!User.currentUser().isLoggedIn()) {
					postdata.userId = User.currentUser().getOriginalUserId();
					GuestOrdersTable ordersTable = new GuestOrdersTable(getActivity());
					postdata.orderNums = ordersTable.getOrders();
					ordersTable.close();
				}
				// The MD5 sign key is computed over the fully filled post object, so every field
				// must be set before this line or the signature would not cover it.
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(postdata)));
				String urlString = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(postdata);
				// Cleared before the request so that a failed or unparsed reply leaves it null and
				// is caught by the check below.
				myOrderResponse = null;
				client.makeHTTPRequest(urlString, null, entity,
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
				// A missing or unparseable reply is turned into an IOException, so the task
				// reports RESULT_IOERROR.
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
			// An empty or null result page adds nothing and leaves the pull-load setting
			// unchanged; otherwise page.hasNext decides whether the footer stays active.
			if (result == Constant.RESULT_SUCCESS) {
				if (myOrderResponse.result != null
						&& myOrderResponse.result.size() > 0) {
					hasNext = myOrderResponse.page.hasNext;
					adapter.add(myOrderResponse.result);
					if (!hasNext) {
						listView.setPullLoadEnable(false);
					}else {
						listView.setPullLoadEnable(true);
					}
				}
			}
		}
	}

	/**
	 * Sends a signed request that names the selected order for the logged-in user; the caller
	 * removes the row when the server replies.
	 */
	class DeleteOrderTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(
						APIConstant.DELETE_ORDER_URL);
				builder = AppUtil.getUrlBuilder(builder);
				DeleteOrderRQ orderRQ = new DeleteOrderRQ();
				// Makes sure the list exists before an order number is added to it.
				if (orderRQ.orderNums == null) {
					orderRQ.orderNums = new ArrayList<String>();
				}
				// Mobile and order number are filled only for a logged-in user, which is the only
				// case in which delete() starts this task.
				if (User.currentUser().isLoggedIn()) {
					orderRQ.loginMobile = User.currentUser().getMobile();
					orderRQ.orderNums.add(deletingOrder.cnfnum);
				}
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(orderRQ)));
				String urlString = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(orderRQ);
				deleteResponse = null;
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream response) {
								try {
									deleteResponse = client.parseAs(HttpResponse.class,
											response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				if (deleteResponse == null) {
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
			// Code 200 removes the row; any other code shows the server's message, or a default
			// failure text when it is null.
			if (result == Constant.RESULT_SUCCESS && deleteResponse != null) {
				if (deleteResponse.code == 200) {
					orderDeleteSuccess();
				} else {
					String message = deleteResponse.message;
					if (message == null) {
						message = "删除失败";
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

}
