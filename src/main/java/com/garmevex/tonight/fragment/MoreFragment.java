/*
 * Builds the "more" menu screen: initMoreitems fills a fixed list of six items that MoreAdapter
 * displays, and a tap on an item is dispatched by its position to record a tracking event and open
 * a screen or a call dialog. Tapping the title posts a MenuToggleEvent on the event bus instead of
 * opening anything. The position numbers in onItemClick and the indexes read from mItems depend on
 * the order items are added in initMoreitems, so the two must change together.
 */
package com.garmevex.tonight.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.FeedbackActivity;
import com.garmevex.tonight.activities.LoginActivity;
import com.garmevex.tonight.activities.ShareActivity;
import com.garmevex.tonight.activities.UserInfoActivity;
import com.garmevex.tonight.activities.WebSiteActivity;
import com.garmevex.tonight.adapter.MoreAdapter;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.domain.MoreItem;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.model.User;

import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends BaseMenuFragment{
	private TextView titleView;
	
	private ListView moreListView;
	private MoreAdapter adapter;
	private List<MoreItem> mItems;
	
	public MoreFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_more, container, false);
        
        titleView = (TextView) v.findViewById(R.id.title);
        // Both views are looked up before initViews, which uses them.
        moreListView = (ListView) v.findViewById(R.id.more_list);
        initViews();
		return v;
	}

	private void initViews() {
		titleView.setText("更多");
		this.updateLeftNaviDrawable(titleView);
		titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                // The fragment only posts the event; opening or closing the menu is left to
                // whatever subscribes on eventBus.
                eventBus.post(new MenuToggleEvent());
			}
		});
		
		// mItems must exist before the adapter is built from it and before any click reads it.
		this.initMoreitems();
		adapter = new MoreAdapter(mContext, mItems);
		moreListView.setAdapter(adapter);
		
		moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Positions 0 to 5 follow the order of initMoreitems; any other position matches
				// no case and does nothing.
				switch(position) {
				case 0: {
					// The same row leads to the account screen when a user is logged in and to the
					// login screen otherwise.
					if(User.currentUser().isLoggedIn()) {
						trackPageView("MyAccountPage");
						Intent loginIntent = new Intent(mContext, UserInfoActivity.class);
						startActivity(loginIntent);
					}
					else {
						trackPageView("LoginPage");
						Intent loginIntent = new Intent(mContext, LoginActivity.class);
						loginIntent.putExtra("NeedSuccessMessage", false);
						startActivity(loginIntent);
					}
					break;
				}
				case 1: {
					trackPageView("Feedback");
					Intent intent = new Intent(mContext, FeedbackActivity.class);
					startActivity(intent);
					break;
				}
				case 2: {
					trackPageView("FAQPage");
					Intent qaIntent = new Intent(mContext, WebSiteActivity.class);
					qaIntent.putExtra("web_site", "http://www.travel-site.example/help/FAQ_ANDROIDV30.html");
					// The page title reuses the row's label, so renaming an item renames the page.
					qaIntent.putExtra("title", mItems.get(2).desc);
					startActivity(qaIntent);
					break;
				}
				case 3: {
					trackPageView("ShareToFriendPage");
					Intent shareIntent = new Intent(mContext, ShareActivity.class);
					startActivity(shareIntent);
					break;
				}
				case 4: {
					trackPageView("RecommendAppPage");
					Intent recIntent = new Intent(mContext, WebSiteActivity.class);
					recIntent.putExtra("title", mItems.get(4).desc);
					
					// Only the A28_XX channel gets the alternate recommendation page; every other
					// channel gets the default one.
					if(getString(R.string.channel_id).equals("A28_XX")){
						recIntent.putExtra("web_site", "http://www.travel-site.example/appcopromo/android/REC_ANDROIDV30WDJ.html");
					}
					else{
						recIntent.putExtra("web_site", "http://www.travel-site.example/appcopromo/android/REC_ANDROIDV30.html");
					}
					
					startActivity(recIntent);
					break;
				}
				case 5: {
					trackEvent("More_ContactUs", 1);
				    // Confirming closes the dialog and dials at once with ACTION_CALL, which needs
				    // the CALL_PHONE permission on Android; cancelling only closes it.
				    LightDialog dialog = LightDialog.create(mContext ,
						    R.string.contact_customer_service,
						    R.string.call_customer_service_phone);
					dialog.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.setPositiveButton(getString(R.string.app_confirm), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
							startActivity(intent);
						}
					});
					dialog.show();
				}
				}
					

			}
			
		});
	}
	
	/**
	 * Six items in a fixed order; each list position is the index onItemClick switches on and
	 * reads back from mItems.
	 */
	private void initMoreitems() {
		mItems = new ArrayList<MoreItem>();
		
		MoreItem item = new MoreItem();
		item.drawableid = R.drawable.more_user_info;
		item.desc = "账号信息";
		mItems.add(item);
		
		item = new MoreItem();
		item.drawableid = R.drawable.more_feedback;
		item.desc = "意见反馈";
		mItems.add(item);
		
		item = new MoreItem();
		item.drawableid = R.drawable.more_qa;
		item.desc = "常见问题";
		mItems.add(item);
		
		item = new MoreItem();
		item.drawableid = R.drawable.more_share_friends;
		item.desc = "通知好友";
		mItems.add(item);
		
		item = new MoreItem();
		item.drawableid = R.drawable.more_guess_your_favorite_apps;
		item.desc = "猜你喜欢的应用";
		mItems.add(item);
		
		item = new MoreItem();
		item.drawableid = R.drawable.more_contact_us;
		item.desc = "联系客服";
		mItems.add(item);
	}
	
	

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
