/*
 * Listens for the end of a flip animation and, based on the order code given at construction,
 * posts a task to the root view of the hotel list or map fragment that switches to the other
 * fragment. The fragment passed in must be the type that matches its code, or the casts fail.
 */
package com.garmevex.tonight.ui;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;

import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.fragment.HotelListFragment;
import com.garmevex.tonight.fragment.HotelListMapFragment;

public class DisplayNextView implements Animation.AnimationListener {
	int order;
	Fragment fragment;
	Object obj;
	public DisplayNextView(Fragment fragment, int _order) {
		this.fragment = fragment;
		order = _order;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		doSomethingOnEnd(order);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	public void doSomethingOnEnd(int _order) {
		switch (_order)
		{
		case Constant.KEY_FIRST_INVERSE:
			((HotelListFragment)fragment).root.post(new SwapViews());
			break;
		case Constant.KEY_SECOND_CLOCKWISE:
			((HotelListMapFragment)fragment).root.post(new SwapViews());
			break;
		default:
			break;
		}
    }
	
	/**
	 * Runs later from the root view's message queue, so the fragment switch happens after the
	 * animation callback has returned. Codes other than the two known ones do nothing.
	 */
	private final class SwapViews implements Runnable{  
        public void run()  
        {
            switch (order)
            {
            case Constant.KEY_FIRST_INVERSE:
    		((HotelListFragment)fragment).jumpToMapFragment();
    		break;
            case Constant.KEY_SECOND_CLOCKWISE:
    		((HotelListMapFragment)fragment).jumpToHotelListFragment();
    		break;
    		default:
    			break;
    		}
        }  
    }  
}
