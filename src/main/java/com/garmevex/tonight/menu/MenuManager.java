/*
 * Switches the single visible content screen among the menu entries by hiding or removing the
 * previous fragment and then showing, or lazily creating, the next one inside R.id.content_frame.
 * Every fragment is found by its MenuType title, which is used as its fragment tag, so titles must
 * stay unique across entries. curType is the only state and records which entry is on screen.
 * show, hide and showMainFragment all read it and update it through that tag lookup.
 */
package com.garmevex.tonight.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garmevex.tonight.R;
import com.garmevex.tonight.fragment.CaoliuGrabFragment;
import com.garmevex.tonight.fragment.CaoliuLoginFragment;
import com.garmevex.tonight.fragment.CashBackFragment;
import com.garmevex.tonight.fragment.GetCouponFragment;
import com.garmevex.tonight.fragment.HotelHistoryFragment;
import com.garmevex.tonight.fragment.MainFragment;
import com.garmevex.tonight.fragment.MoreFragment;
import com.garmevex.tonight.fragment.MyCouponsFragment;
import com.garmevex.tonight.fragment.MyOrdersFragment;
import com.garmevex.tonight.fragment.NotificationCenterFragment;

public class MenuManager {

	private FragmentManager fragmentManager;
	private MenuType curType;
	/**
	 * Each constant holds a display title that doubles as the fragment tag, a flag deciding
	 * whether its fragment is removed rather than hidden when the user leaves it, and the drawable
	 * id for its menu icon.
	 */
	public enum MenuType {
		HOTEL_LIST("酒店列表", false, R.drawable.menu_hotel_list),
		MY_ORDERS("我的订单", false, R.drawable.menu_my_orders),
		GET_COUPON("领取返现券", false, R.drawable.menu_my_coupons),
		HOTEL_HISTORY("最近浏览", true, R.drawable.menu_hotel_history),
		NOTIFICATION_CENTER("通知中心", true, R.drawable.menu_notification_center),
		MORE("更多", true, R.drawable.menu_more),
		MY_COUPONS("我的返现券", false, R.drawable.menu_my_coupons),
		CASH_BACK("我的现金余额", true, R.drawable.menu_cash_back),
		CAOLIU("草榴", true, R.drawable.menu_caoliu),
		CAOLIU_GRAB("草榴抢码", true, R.drawable.menu_caoliu);

		private final String title;
		private final boolean removed;
		private int menuIcon;

		MenuType(String title, boolean removed,int menuIcon) {
			this.title = title;
			this.removed = removed;
			this.menuIcon = menuIcon;
		}

		public String getTitle() {
			return title;
		}

		public boolean hasRemoved() {
			return removed;
		}

		public int getMenuIcon() {
			return menuIcon;
		}
	}
	
	
	
	public MenuManager(FragmentManager fm){
		fragmentManager = fm;
		// No fragment is created here, so the first switch away hides the hotel list only if a
		// fragment tagged with its title already exists.
		curType = MenuType.HOTEL_LIST;
	}
	
	public MenuType getCurType() {
		return curType;
	}

	/**
	 * Returns true and changes nothing when type is already current. Otherwise the old entry is
	 * hidden or removed first, and then the new fragment is found by tag or created. For example,
	 * going from HOTEL_HISTORY to MY_ORDERS removes the history fragment and reuses a hidden
	 * orders fragment if one exists. curType moves only after the show is committed.
	 */
	public boolean show(MenuType type){
		boolean result = true;
		if(curType != type){
			hide(curType);
			Fragment fragment = fragmentManager.findFragmentByTag(type.getTitle());
			if(fragment == null){
				
				fragment = create(type);
				
				if(fragment == null)
					return false;
			}
			fragmentManager.beginTransaction().show(fragment).commit();
			curType = type;
			
		}
		return result;
	}
	
	private Fragment create(MenuType type){
		
		Fragment fragment = null;
		
		switch (type) {
		case HOTEL_LIST:
			fragment = new MainFragment();
			break;
		case MY_ORDERS:
			fragment = new MyOrdersFragment();
			break;
		case GET_COUPON:
		    fragment = new GetCouponFragment();
			break;
		case HOTEL_HISTORY:
			fragment = new HotelHistoryFragment();
			break;
		case NOTIFICATION_CENTER:
			fragment = new NotificationCenterFragment();
			break;
		case MORE:
			fragment = new MoreFragment();
			break;
			case MY_COUPONS:
			fragment = new MyCouponsFragment();
			break;
		case CASH_BACK:
			fragment = new CashBackFragment();
			break;
        case CAOLIU:
            fragment = new CaoliuLoginFragment();
            	break;
        case CAOLIU_GRAB:
        		fragment = new CaoliuGrabFragment();
        		break;
		default:
			break;
		}
		
		// Attaching under the title tag lets later findFragmentByTag calls in show and hide locate
		// this instance instead of building another.
		fragmentManager.beginTransaction().add(R.id.content_frame, fragment, type.getTitle()).commit();
		
		return fragment;
	}
	
	private void hide(MenuType type){
		
		Fragment fragment = fragmentManager.findFragmentByTag(type.getTitle());
		
		if(fragment != null){
			// Removed entries lose their state and are rebuilt by create on the next visit. Hidden
			// ones keep theirs.
			if(type.hasRemoved())
				fragmentManager.beginTransaction().remove(fragment).commit();
			else {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.hide(fragment);
				ft.commit();
			}
		}
	}

	/**
	 * Uses commitAllowingStateLoss, so it can run after the activity has saved its state. Unlike
	 * hide, it always removes the current fragment, whatever its removed flag says.
	 */
	public boolean showMainFragment() {
		Fragment hidefragment = fragmentManager.findFragmentByTag(curType.getTitle());
		fragmentManager.beginTransaction().remove(hidefragment).commitAllowingStateLoss();
		Fragment fragment = fragmentManager.findFragmentByTag(MenuType.HOTEL_LIST.getTitle());			
		fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
		curType = MenuType.HOTEL_LIST;
		return true;
	}
	
}
