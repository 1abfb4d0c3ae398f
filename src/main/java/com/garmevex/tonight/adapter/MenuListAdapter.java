/*
 * Builds the rows of the app's slide-out menu and reacts when a row is tapped. init picks the row
 * set once: a logged-in user gets seven rows, or eight in the caoliu build, and a logged-out user
 * gets two fewer, without coupons and cash back. getView inflates either a normal row (icon, title
 * and count badge) or a caoliu footer row, and draws the selected row with white text and a
 * pressed icon. A tap marks the row in isPressed, posts a ControllSlidingMenuEvent and asks
 * MenuManager to show the matching screen. Then it closes MainActivity's sliding menu 50 ms later
 * and invalidates the list so every row is redrawn.
 */
package com.garmevex.tonight.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.UserInfo.UserInfoResult;
import com.garmevex.tonight.domain.event.menu.ControllSlidingMenuEvent;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.menu.MenuManager.MenuType;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class MenuListAdapter extends BaseAdapter {
	
	/*入口顺序*/
	public static final int MENU_HOTEL_LIST = 0;
	/**
	 * Like MENU_HOTEL_LIST, these are row positions for a logged-in user only; the logged-out list
	 * drops coupons and cash back, so its later rows move up two and that code compares literal
	 * numbers instead.
	 */
	public static final int MENU_MY_ORDERS = 1;
	public static final int MENU_MY_COUPONS = 2;
	public static final int MENU_CASH_BACK = 3;
	public static final int MENU_HOTEL_HISTORY =4;
	public static final int MENU_NOTIFICATION_CENTER = 5;
    public static final int MENU_MORE = 6;	
	/**
	 * Position 7 exists only in the caoliu build, where the logged-in list has eight rows.
	 */
	public static final int MENU_CAOLIU = 7;	

	private LayoutInflater listInflater;
	/**
	 * One MenuType per row in display order; getView reads each row's icon and title from it by
	 * position.
	 */
	private List<MenuType> listItems;
	private Activity context;
	
	/**
	 * Row count fixed by init: COUNT when logged in, COUNT - 2 when logged out; it sizes isPressed
	 * and is what getCount reports.
	 */
	private int itemCount;
	
	/**
	 * One flag per row; init and changeState each leave exactly one flag set, and that row is
	 * drawn as selected.
	 */
	private boolean[] isPressed; 

	/**
	 * Snapshot of the session's user_info entry taken in init; badge numbers come from it and
	 * change only when init runs again.
	 */
	private UserInfoResult userInfoResult;
	
	/**
	 * Static, so once any instance's init sets 8 in the caoliu build, every later instance starts
	 * from 8; in other builds it stays 7.
	 */
	private static int COUNT = 7;
	
	private MenuManager menuManager;
	
	private EventBus eventBus;
	
	/**
	 * The Activity must be a MainActivity, because the delayed menu close after each tap casts it
	 * to one.
	 */
	public MenuListAdapter(Activity context, MenuManager menuManager,EventBus eventBus) {
		this.context = context;
		this.menuManager = menuManager;
		this.eventBus = eventBus;
		init();
	}
	
	/**
	 * Resets pressedId to 0 and rebuilds listItems and isPressed from the current login state and
	 * build; it does not notify the list, so a caller that runs it again must refresh the list
	 * itself.
	 */
	public void init() {
		pressedId = 0;
		// A null entry is allowed: every badge check in getView tests userInfoResult for null and
		// then hides the badge.
		userInfoResult = (UserInfoResult) GarmeVexApp.getInstance().session.get("user_info");
		if(User.currentUser().isLoggedIn()){
			if (AppUtil.isCaoliuApp()) {
				// For example, a logged-in caoliu build gets 8 rows, positions 0 to 7, with CAOLIU
				// last.
				COUNT = 8;
			}
			itemCount = COUNT;
			listItems = new ArrayList<MenuType>();

			isPressed = new boolean[itemCount];
			MenuType menuType = null;
			// Maps each index to its MenuType; outside the caoliu build itemCount is 7, so index 7
			// never comes up.
			for (int i = 0; i < itemCount; i++) {
				if (i == 0)
					menuType = MenuType.HOTEL_LIST;
				else if(i == 1)
					menuType = MenuType.MY_ORDERS;
				else if(i == 2)
					menuType = MenuType.MY_COUPONS;
				else if(i == 3)
					menuType = MenuType.CASH_BACK;
				else if(i == 4)
					menuType = MenuType.HOTEL_HISTORY;
				else if(i==5)
					menuType = MenuType.NOTIFICATION_CENTER;
				else if(i==6){
					menuType = MenuType.MORE;
				} else if (AppUtil.isCaoliuApp() && i == 7) {
					menuType = MenuType.CAOLIU;
				}

				listItems.add(menuType);
				// pressedId is 0 here, so the hotel list row starts selected; each pass of the
				// loop repeats the same write.
				isPressed[pressedId] = true;
			}
			listInflater = LayoutInflater.from(context);
		} else {
			if (AppUtil.isCaoliuApp()) {
				COUNT = 8;
			}
			// Logged out drops MY_COUPONS and CASH_BACK: 7 - 2 = 5 rows, or 8 - 2 = 6 rows with
			// CAOLIU at position 5.
			itemCount = COUNT - 2;
			listItems = new ArrayList<MenuType>();

			isPressed = new boolean[itemCount];
			MenuType menuType = null;
			// Logged-out order: 0 hotel list, 1 orders, 2 history, 3 notifications, 4 more, and 5
			// caoliu in the caoliu build.
			for (int i = 0; i < itemCount; i++) {
				if (i == 0)
					menuType = MenuType.HOTEL_LIST;
				else if(i == 1)
					menuType = MenuType.MY_ORDERS;
				else if(i == 2)
					menuType = MenuType.HOTEL_HISTORY;
				else if(i==3)
					menuType = MenuType.NOTIFICATION_CENTER;
				else if(i==4){
					menuType = MenuType.MORE;
				} else if (AppUtil.isCaoliuApp() && i == 5) {
					menuType = MenuType.CAOLIU;
				}

				listItems.add(menuType);
				isPressed[pressedId] = true;
			}
			listInflater = LayoutInflater.from(context);
		}
	}
	
	/**
	 * Only stores the index; isPressed and the drawn rows change only through changeState and a
	 * redraw, and init sets this field back to 0.
	 */
	public void setPressedId(int pressedId) {
		this.pressedId = pressedId;
	}

	private int pressedId;
	
	/**
	 * Bound to the Looper of the thread that constructs the adapter; the delayed menu close after
	 * each tap runs on it.
	 */
	private Handler handler = new Handler();

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the row's MenuType.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * These hold the holder bound most recently by getView; the click listeners capture position
	 * and do not read these fields.
	 */
	private ViewHolder holder;
	private CaoliuViewHolder caoliuViewHolder;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		// Login state is read again on every call, and the positions used below assume the same
		// row layout that init built.
		if(User.currentUser().isLoggedIn()){
			// In a non-caoliu build the logged-in list has only 7 rows, so position 7 occurs only
			// when CAOLIU was added.
			if (position == MENU_CAOLIU) {
				// A recycled view is reused only when its tag shows it was inflated as a caoliu
				// row; any other view, such as a normal row's, is replaced by a fresh inflation.
				if (convertView != null && convertView.getTag() instanceof CaoliuViewHolder) {
					caoliuViewHolder = (CaoliuViewHolder) convertView.getTag();
				} else {
					caoliuViewHolder = new CaoliuViewHolder();
					convertView = listInflater.inflate(R.layout.menu_caoliu_item, null);
					caoliuViewHolder.menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);
					caoliuViewHolder.caoliuDesc= (ImageView) convertView.findViewById(R.id.caoliuDesc);
					caoliuViewHolder.menuFootLayout = (RelativeLayout) convertView.findViewById(R.id.menu_foot_layout);
					convertView.setTag(caoliuViewHolder);
				}

				caoliuViewHolder.menuIcon.setBackgroundResource(listItems.get(position).getMenuIcon());
				caoliuViewHolder.caoliuDesc.setBackgroundResource(R.drawable.caoliu_desc_2);

				// Only the foot layout takes the tap, and it opens CAOLIU_GRAB directly instead of
				// going through gotoFragment.
				caoliuViewHolder.menuFootLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						changeState(MENU_CAOLIU);
						eventBus.post(new ControllSlidingMenuEvent(true));
						menuManager.show(MenuType.CAOLIU_GRAB);
						// The sliding menu closes 50 ms after the tap, on the handler's thread;
						// the cast throws ClassCastException if context is not a MainActivity.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								((MainActivity) (context)).getSlidingMenu().showContent();
							}
						}, 50);
						
						// Invalidates every row, so getView redraws them all and the new isPressed
						// state shows.
						MenuListAdapter.this.notifyDataSetInvalidated();
					}					
				});

			} else {
				if (convertView != null && convertView.getTag() instanceof ViewHolder) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = listInflater.inflate(R.layout.menu_list_item, null);
					holder.menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);
					holder.menuText = (TextView) convertView.findViewById(R.id.menuText);
					holder.textLayout = (LinearLayout) convertView.findViewById(R.id.textLayout);
					holder.notifyText = (TextView) convertView.findViewById(R.id.notify_text);
					convertView.setTag(holder);
				}
				// Sets the normal icon first; a selected row then swaps in its pressed drawable
				// below.
				holder.menuIcon.setBackgroundResource(listItems.get(position).getMenuIcon());
				holder.menuText.setText(listItems.get(position).getTitle());
				//设置Tab用户点击的不同状态的Icon
				holder.menuText.setTextColor(context.getResources().getColor(R.color.menu_text_color));
				// Example: after a tap on row 2 of the logged-in list, isPressed[2] is the only
				// true flag, so row 2 gets white text and menu_my_coupons_pressed while the other
				// rows keep menu_text_color.
				if (isPressed[position]) {
					holder.menuText.setTextColor(context.getResources().getColor(R.color.white));
					switch (position) {
					case MENU_HOTEL_LIST:
						 holder.menuIcon.setBackgroundResource(R.drawable.menu_hotel_list_pressed);
						 break;
					case MENU_MY_ORDERS:
			             holder.menuIcon.setBackgroundResource(R.drawable.menu_my_orders_pressed);
						 break; 
					case MENU_MY_COUPONS:
						 holder.menuIcon.setBackgroundResource(R.drawable.menu_my_coupons_pressed);
						 break; 
					case MENU_CASH_BACK:
						 holder.menuIcon.setBackgroundResource(R.drawable.menu_cash_back_pressed);
						 break; 
					case MENU_HOTEL_HISTORY:
						 holder.menuIcon.setBackgroundResource(R.drawable.menu_hotel_history_pressed);
						 break;
					case MENU_NOTIFICATION_CENTER:
                         holder.menuIcon.setBackgroundResource(R.drawable.menu_notification_center_pressed);
						 break;
					case MENU_MORE:
						holder.menuIcon.setBackgroundResource(R.drawable.menu_more_pressed);
						break;
					// Positions 0 to 6 are all listed above, and 7 takes the caoliu branch, so no
					// logged-in row lands here.
					default:
						break;
					}
					
				} else {
					holder.menuText.setTextColor(context.getResources().getColor(R.color.menu_text_color));
				}
				
				if(holder.textLayout == null){
					holder.textLayout = (LinearLayout) convertView.findViewById(R.id.textLayout);
				}
				if(holder.notifyText == null){
					holder.notifyText = (TextView) convertView.findViewById(R.id.notify_text);
				}
				// A row shows at most one badge. Each badge needs userInfoResult and its
				// sub-object to be non-null and a positive value. Otherwise the last branch hides
				// the badge, which also clears one left on a recycled view.
				if(position==MENU_MY_ORDERS &&  userInfoResult != null && userInfoResult.orderInfo != null && userInfoResult.orderInfo.uncompleteCount > 0 ){
					holder.textLayout.setVisibility(View.VISIBLE);
					holder.notifyText.setVisibility(View.VISIBLE);
					holder.notifyText.setText(userInfoResult.orderInfo.uncompleteCount + "");
				}else if (position == MENU_MY_COUPONS && userInfoResult != null && userInfoResult.ticketInfo != null && userInfoResult.ticketInfo.availableSum > 0){
					holder.textLayout.setVisibility(View.VISIBLE);
					holder.notifyText.setVisibility(View.VISIBLE);
					holder.notifyText.setText("￥" + userInfoResult.ticketInfo.availableSum);
				}else if (position == MENU_CASH_BACK && userInfoResult != null && userInfoResult.cashInfo != null && userInfoResult.cashInfo.cashBalanceSum > 0.0){
					holder.textLayout.setVisibility(View.VISIBLE);
					holder.textLayout.setBackgroundResource(R.drawable.menu_baloon);
					holder.notifyText.setVisibility(View.VISIBLE);
					// %.0f rounds to a whole number: a balance of 12.6 shows as ￥13.
					holder.notifyText.setText("￥"+ String.format("%.0f", userInfoResult.cashInfo.cashBalanceSum)); 
				}else if (position == MENU_NOTIFICATION_CENTER && userInfoResult != null && userInfoResult.pushInfo != null && userInfoResult.pushInfo.pushCount > 0){
					holder.textLayout.setVisibility(View.VISIBLE);
					holder.notifyText.setVisibility(View.VISIBLE);
					holder.notifyText.setText(userInfoResult.pushInfo.pushCount + "");
				}else{
					holder.textLayout.setVisibility(View.GONE);
					holder.notifyText.setVisibility(View.GONE);
				}
				
				// The listener is set again on every bind, so a recycled view always opens the
				// position it now shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						changeState(position);
						// true makes gotoFragment read the position with the logged-in numbering.
						gotoFragment(position,true);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								((MainActivity) (context)).getSlidingMenu().showContent();
							}
						}, 50);
						
						MenuListAdapter.this.notifyDataSetInvalidated();
					}

				});
			}
		}else{
			// The logged-out caoliu row is the last one, position 5, and uses a different
			// description image.
			if (position == 5) {
				if (convertView != null && convertView.getTag() instanceof CaoliuViewHolder) {
					caoliuViewHolder = (CaoliuViewHolder) convertView.getTag();
				} else {
					caoliuViewHolder = new CaoliuViewHolder();
					convertView = listInflater.inflate(R.layout.menu_caoliu_item, null);
					caoliuViewHolder.menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);
					caoliuViewHolder.caoliuDesc= (ImageView) convertView.findViewById(R.id.caoliuDesc);
					caoliuViewHolder.menuFootLayout = (RelativeLayout) convertView.findViewById(R.id.menu_foot_layout);
					convertView.setTag(caoliuViewHolder);
				}

				caoliuViewHolder.menuIcon.setBackgroundResource(listItems.get(position).getMenuIcon());
				caoliuViewHolder.caoliuDesc.setBackgroundResource(R.drawable.caoliu_desc_1);

				caoliuViewHolder.menuFootLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						changeState(5);
						eventBus.post(new ControllSlidingMenuEvent(true));
						// Logged out, the foot opens CAOLIU rather than CAOLIU_GRAB.
						menuManager.show(MenuType.CAOLIU);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								((MainActivity) (context)).getSlidingMenu().showContent();
							}
						}, 50);
						
						MenuListAdapter.this.notifyDataSetInvalidated();
					}					
				});
			} else {
				if (convertView != null && convertView.getTag() instanceof ViewHolder) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = listInflater.inflate(R.layout.menu_list_item, null);
					holder.menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);
					holder.menuText = (TextView) convertView.findViewById(R.id.menuText);
					holder.textLayout = (LinearLayout) convertView.findViewById(R.id.textLayout);
					holder.notifyText = (TextView) convertView.findViewById(R.id.notify_text);
					convertView.setTag(holder);
				}
				holder.menuIcon.setBackgroundResource(listItems.get(position).getMenuIcon());
				holder.menuText.setText(listItems.get(position).getTitle());
				//设置Tab用户点击的不同状态的Icon
				holder.menuText.setTextColor(context.getResources().getColor(R.color.menu_text_color));
				// Literal positions follow the logged-out order, so position 2 gets the history
				// pressed icon rather than the coupons one.
				if (isPressed[position]) {
					holder.menuText.setTextColor(context.getResources().getColor(R.color.white));
					switch (position) {
					case 0:
						 holder.menuIcon.setBackgroundResource(R.drawable.menu_hotel_list_pressed);
						 break;
					case 1:
			             holder.menuIcon.setBackgroundResource(R.drawable.menu_my_orders_pressed);
						 break; 
					case 2:
						 holder.menuIcon.setBackgroundResource(R.drawable.menu_hotel_history_pressed);
						 break;
					case 3:
                         holder.menuIcon.setBackgroundResource(R.drawable.menu_notification_center_pressed);
						 break;
					case 4:
						holder.menuIcon.setBackgroundResource(R.drawable.menu_more_pressed);
						break;
					default:
						break;
					}
				} else {
					holder.menuText.setTextColor(context.getResources().getColor(R.color.menu_text_color));
				}
				// Logged-out badges: row 1 shows unfinished orders and row 3 shows the push count.
				if(position==1 &&  userInfoResult != null && userInfoResult.orderInfo != null && userInfoResult.orderInfo.uncompleteCount > 0 ){
					holder.textLayout.setVisibility(View.VISIBLE);
					holder.notifyText.setVisibility(View.VISIBLE);
					holder.notifyText.setText(userInfoResult.orderInfo.uncompleteCount + "");
				}else if(position==3 && userInfoResult != null && userInfoResult.pushInfo != null && userInfoResult.pushInfo.pushCount > 0 ){
					holder.textLayout.setVisibility(View.VISIBLE);
					holder.notifyText.setVisibility(View.VISIBLE);
					holder.notifyText.setText(userInfoResult.pushInfo.pushCount + "");
				}else{
					holder.textLayout.setVisibility(View.GONE);
					holder.notifyText.setVisibility(View.GONE);
				}
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						changeState(position);
						// false makes gotoFragment use the logged-out numbering, where 2 means
						// history.
						gotoFragment(position,false);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								((MainActivity) (context)).getSlidingMenu().showContent();
							}
						}, 50);
						MenuListAdapter.this.notifyDataSetInvalidated();
					}

				});
			}
		}
		return convertView;
	}

	/**
	 * Clears every flag and then sets one; position must be below itemCount, or the array write
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void changeState(int position) {
		for(int i=0;i<itemCount;i++){
			isPressed[i] = false;
		}
		isPressed[position] = true;
	}

	/**
	 * Caches the views of menu_list_item, so a recycled normal row skips findViewById.
	 */
	class ViewHolder {
		public ImageView menuIcon;
		public TextView menuText;
		public LinearLayout textLayout;
		public TextView menuAmount;
		public TextView notifyText;
	}
	
	/**
	 * Caches the views of menu_caoliu_item; the class of a view's tag tells getView which layout a
	 * recycled view has.
	 */
	class CaoliuViewHolder{
		public ImageView menuIcon;
		public ImageView caoliuDesc;
		public RelativeLayout menuFootLayout;
	}
	
	/**
	 * Posts a ControllSlidingMenuEvent, built with true or with no arguments depending on the row,
	 * and then asks menuManager to show that row's screen; isLogin picks which position numbering
	 * applies.
	 */
	private void gotoFragment(int position,boolean isLogin){
		if(isLogin) {
			switch (position) {
			case MENU_HOTEL_LIST:
				// The session value is unboxed, so it must be present as a Boolean or this line
				// throws NullPointerException; its value chooses the event constructor.
				if((Boolean)GarmeVexApp.getInstance().session.get("display_hotel_list_fragment")){
					eventBus.post(new ControllSlidingMenuEvent(true));
				} else {
					eventBus.post(new ControllSlidingMenuEvent());
				}
				menuManager.show(MenuType.HOTEL_LIST);
		   	    break;
			case MENU_MY_ORDERS:
		    	eventBus.post(new ControllSlidingMenuEvent());
				menuManager.show(MenuType.MY_ORDERS);
			    break;
			case MENU_MY_COUPONS:
		    	eventBus.post(new ControllSlidingMenuEvent());
				menuManager.show(MenuType.MY_COUPONS);
			    break;
			case MENU_CASH_BACK:
		    	eventBus.post(new ControllSlidingMenuEvent(true));
				menuManager.show(MenuType.CASH_BACK);
			    break;
			case MENU_HOTEL_HISTORY:
		    	eventBus.post(new ControllSlidingMenuEvent(true));
				menuManager.show(MenuType.HOTEL_HISTORY);
				break;	
			case MENU_NOTIFICATION_CENTER://通知中心
		    	eventBus.post(new ControllSlidingMenuEvent(true));
				menuManager.show(MenuType.NOTIFICATION_CENTER);
				break;	
			case MENU_MORE:
		    	eventBus.post(new ControllSlidingMenuEvent(true));
				menuManager.show(MenuType.MORE);
				break;	
			// Other positions do nothing here; the caoliu row has its own tap handler in getView.
			default:
				break;
			}

		}else{
			// Same screens as above minus coupons and cash back, with positions shifted: here 2 is
			// HOTEL_HISTORY, which is MENU_HOTEL_HISTORY = 4 when logged in.
			switch (position) {
			case 0:
				if((Boolean)GarmeVexApp.getInstance().session.get("display_hotel_list_fragment")){
					eventBus.post(new ControllSlidingMenuEvent(true));
				} else {
					eventBus.post(new ControllSlidingMenuEvent());
				}
				menuManager.show(MenuType.HOTEL_LIST);
		   	    break;
			case 1:
		    	eventBus.post(new ControllSlidingMenuEvent());
				menuManager.show(MenuType.MY_ORDERS);
			    break;
			case 2:
		    	eventBus.post(new ControllSlidingMenuEvent(true));
				menuManager.show(MenuType.HOTEL_HISTORY);
				break;	
			case 3://通知中心
		    	eventBus.post(new ControllSlidingMenuEvent(true));
				menuManager.show(MenuType.NOTIFICATION_CENTER);
				break;	
			case 4:
		    	eventBus.post(new ControllSlidingMenuEvent(true));
				menuManager.show(MenuType.MORE);
				break;	
			default:
				break;
			}

		}
		
	}

}
