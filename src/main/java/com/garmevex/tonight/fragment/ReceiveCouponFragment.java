/*
 * Inflates a single button that either asks an existing GetCouponFragment to show its login
 * fragment or, when none is found, posts GetPushAmountEvent on the event bus.
 */
package com.garmevex.tonight.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseFragment;
import com.garmevex.tonight.domain.event.GetPushAmountEvent;
import com.garmevex.tonight.menu.MenuManager;

public class ReceiveCouponFragment extends BaseFragment {

    private Button receiveCouponButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_receive_coupon, null);
        receiveCouponButton = (Button) view.findViewById(R.id.btn_receive);

        // Looked up once when the view is created, using the GET_COUPON menu title as the tag; the
        // result is null when no such fragment is attached.
        final GetCouponFragment fragment = (GetCouponFragment)getFragmentManager().findFragmentByTag(MenuManager.MenuType.GET_COUPON.getTitle());
        receiveCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragment != null) {
                    //调出登录页面
                    fragment.showLoginFragment();
                } else{
                    eventBus.post(new GetPushAmountEvent());
                }
            }
        });
        return view;
    }
}
