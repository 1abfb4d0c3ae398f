/*
 * Shows a list of orders held by an adapter passed in through the constructor, opens an order's
 * detail on tap, and deletes an order after a long press and a confirm dialog. The long press
 * stores the chosen row in deletingOrder, and the dialog, the guest delete path, the background
 * task and orderDeleteSuccess all read that field. For a logged-in user a background task posts a
 * signed JSON request and removes the row only when the server answers code 200. For a guest the
 * row is removed at once, the local guest orders table is updated and a user info event is posted.
 * onCreateView must run before delete, since it creates the views and fetches the event bus that
 * delete uses.
 */
package com.garmevex.tonight.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.salesuite.saf.eventbus.EventBus;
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
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;

/**
 * The lint check is silenced because the only constructor takes the adapter that the list uses as
 * its data source.
 */
@SuppressLint("ValidFragment")
public class TonightOrdersFragment extends BaseFragment{
    private ListView listView;
    private LinearLayout emptyView;
    private EventBus eventBus;
    /**
     * Shared with whoever constructs the fragment; the list rows, the tap handler and both delete
     * paths all go through this adapter.
     */
    private MyOrdersFragment.OrderAdapter adapter;
    /**
     * Set on long press, cleared when the dialog is cancelled, and read later by delete,
     * DeleteOrderTask and orderDeleteSuccess; a successful delete does not clear it.
     */
    private MyOrderResponse.OrderListResult deletingOrder;

    /**
     * Written by the response listener inside doInBackground and read in onPostExecute to decide
     * between removing the row and showing a toast.
     */
    private HttpResponse deleteResponse;

    @SuppressLint("ValidFragment")
    public TonightOrdersFragment(MyOrdersFragment.OrderAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    private View getEmptyView() {
        return emptyView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// The bus is fetched here rather than in onCreate, so the guest delete path, which posts
    	// on it, relies on the view having been created.
    	eventBus = EventBusManager.getInstance();
		eventBus.register(this);
        View view = inflater.inflate(R.layout.fragment_order_list,
                container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        emptyView = (LinearLayout) view.findViewById(R.id.empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                MyOrderResponse.OrderListResult item = adapter
                        .getItem(position);
                Intent i = new Intent(getActivity(), OrderDetailActivity.class);
                // The order's cnfnum is what the detail screen receives as its order id.
                i.putExtra("orderId", item.cnfnum);
                i.putExtra("isFromMyOrders", true);
                startActivity(i);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MyOrderResponse.OrderListResult order = adapter.getItem(position);
                // Stored in the field because the dialog's positive button deletes deletingOrder,
                // not the order argument it was shown for.
                deletingOrder = order;
                showDeleteConfirmDialog(order);
                // Returning true consumes the long press, so the tap listener does not also open
                // the detail screen.
                return true;
            }
        });
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	eventBus.unregister(this);
    }

    /**
     * The null check lets a caller set visibility before onCreateView has built the list; flag is
     * a View visibility constant such as View.GONE.
     */
    public void setListViewVisibility(int flag) {
        if (listView != null) {
            listView.setVisibility(flag);
        }
    }

    public void setEmptyViewVisibility(int flag) {
        if (emptyView != null) {
            emptyView.setVisibility(flag);
        }
    }

    /**
     * Confirming tracks the OrderList_HideOrder event and deletes the stored order; cancelling
     * clears deletingOrder so no later path acts on it.
     */
    void showDeleteConfirmDialog(MyOrderResponse.OrderListResult order) {
        LightDialog lightDialog = LightDialog.create(getActivity(), R.string.app_name, "果真要删除订单?");
        lightDialog.setPositiveButton("要删，你懂的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                trackEvent("OrderList_HideOrder", 1);
                delete(deletingOrder);
            }
        });
        lightDialog.setNegativeButton("不，点错了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deletingOrder = null;
                dialog.cancel();
            }
        });
        lightDialog.show();
    }

    void delete(MyOrderResponse.OrderListResult order) {
        if (User.currentUser().isLoggedIn()) {
            // The task takes no parameters; it reads deletingOrder itself when it builds the
            // request.
            AsyncTaskExecutor.executeAsyncTask(new DeleteOrderTask(), new String[0]);
        } else {
            adapter.remove(order);
            // Example: with one row left, removing it makes the count 0, so the list is hidden and
            // the empty view shown.
            if (adapter.getCount() == 0) {
            	listView.setVisibility(View.GONE);
        		emptyView.setVisibility(View.VISIBLE);
            } else {
            	listView.setVisibility(View.VISIBLE);
        		emptyView.setVisibility(View.GONE);
            }
            /** 删除数据库表中相应数据 */
            GuestOrdersTable ordersTable = new GuestOrdersTable(getActivity());
            // The local table is keyed by the order's cnfnum, the same value the detail screen
            // uses as its id.
            ordersTable.deleteOrder(deletingOrder.cnfnum);
            ordersTable.close();
            eventBus.post(new GetUserInfoEvent(MenuManager.MenuType.MY_ORDERS));
        }
    }
    
    /**
     * Reached only from onPostExecute after a code 200 reply, so the row disappears only once the
     * server has accepted the delete.
     */
    void orderDeleteSuccess() {
    	adapter.remove(deletingOrder);
    	if (adapter.getCount() == 0) {
        	listView.setVisibility(View.GONE);
    		emptyView.setVisibility(View.VISIBLE);
        } else {
        	listView.setVisibility(View.VISIBLE);
    		emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the server delete off the main thread and reports back through deleteResponse and an
     * Integer result code.
     */
    class DeleteOrderTask extends AsyncTask<String, String[], Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try {
                UrlBuilder builder = new UrlBuilder(APIConstant.DELETE_ORDER_URL);
                builder = AppUtil.getUrlBuilder(builder);
                DeleteOrderRQ orderRQ = new DeleteOrderRQ();
                if (orderRQ.orderNums == null) {
                    // The list is created if the request object does not supply one, so the add
                    // below has a target.
                    orderRQ.orderNums = new ArrayList<String>();
                }
                // If the user is no longer logged in when the task runs, the request goes out with
                // no mobile and an empty order list.
                if (User.currentUser().isLoggedIn()) {
                    orderRQ.loginMobile = User.currentUser().getMobile();
                    orderRQ.orderNums.add(deletingOrder.cnfnum);
                }
                // The signature is an MD5 of the same request object that is serialized as the
                // body below, URI-encoded and added as the signKey query parameter.
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(orderRQ)));
                String urlString = builder.buildUrl();
                HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(orderRQ);
                // Cleared first so a reply from an earlier delete cannot be mistaken for this one.
                deleteResponse = null;
                client.makeHTTPRequest(urlString, null, entity,
                        new CommHttpClient.OnResponseReceivedListener() {
							@Override
                    		public void onResponseReceived(InputStream response) {
	                            try {
	                                deleteResponse = client.parseAs(HttpResponse.class, response);
	                            } catch (Exception e) {
	                            	e.printStackTrace();
	                            }
	                        }
                });
                // A failed parse only prints the stack trace and leaves deleteResponse as cleared
                // above, so a null here becomes the -2 result.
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
            // An IO error result shows nothing; a reply with any code other than 200 shows the
            // server's message, or a fixed failure text when the message is null.
            if (result == Constant.RESULT_SUCCESS && deleteResponse != null) {
                if (deleteResponse.code == 200) {
                	orderDeleteSuccess();
                } else {
                    String message = deleteResponse.message;
                    if (message == null) {
                        message = "删除失败";
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
