/*
 * Shows the result screen after a hotel booking. It reads the order result, a coupon flag and
 * optional title texts from the launching intent. It then closes any open booking screen and
 * chooses between a confirmed layout and a pending layout. The done button opens the order detail
 * screen with the order's cnfnum and the coupon flag, then finishes this screen. The title bar and
 * the menu button simply finish it.
 */
package com.garmevex.tonight.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.domain.OrderResponse;

import java.util.List;

public class OrderSuccessActivity extends BaseActivity {
	@InjectView(id = R.id.title) private TextView titleBarView;
	@InjectView(id = R.id.success_title) private TextView titleView;
	@InjectView(id = R.id.success_subtitle) private TextView subtitleView;
	@InjectView(id = R.id.warrant) private TextView warrantyView;
	@InjectView(id = R.id.done) private Button doneButton ;
	@InjectView(id = R.id.imageView) private ImageView imageView;
	@InjectView(id = R.id.menuBtn) private Button menuBtn;
	
	private OrderResponse.OrderResult orderResult;
	/**
	 * Read from the "usingCoupon" extra, which defaults to false, and passed on unchanged to the
	 * order detail screen.
	 */
	boolean usingCoupon;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_success);
		Injector.injectInto(this);
		// Finishing the booking screen here means pressing back from this screen or the detail
		// screen cannot return to it.
		killBookingActivity();

		titleBarView.setText("预订成功");
		titleBarView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Used below with no null check, so callers must put an OrderResult under "orderResult".
		orderResult = (OrderResponse.OrderResult) getIntent().getSerializableExtra("orderResult");
		usingCoupon = getIntent().getBooleanExtra("usingCoupon",false);
		String successTitle = getIntent().getStringExtra("success_title");
		String successSubtitle = getIntent().getStringExtra("success_subtitle");

		titleBarView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// set title and subtitle
		if (successTitle != null) {
			titleView.setText(successTitle);
		}
		if (successSubtitle != null) {
			subtitleView.setText(successSubtitle);
		}

		// Only status "s" together with priceCode "LMBAR2" and a resvStatus other than "0" counts
		// as confirmed; for example status "s" with resvStatus "0" shows the pending layout. All
		// three fields must be non-null because equals is called on them.
		if(orderResult.status.equals("s") && orderResult.priceCode.equals("LMBAR2") && !orderResult.resvStatus.equals("0")){
			titleView.setText("预订成功");
			subtitleView.setText("确认短信已发送到您手机，凭短信至酒店前台办理入住。");

		} else {
			titleView.setText("订单已提交");
			subtitleView.setText("正在与酒店确认，30分钟内短信通知您\n");

			// Only guaranteed orders get the warning text; otherwise the text is cleared.
			if(orderResult.isGua){
				warrantyView.setText("订单确认后，如未能如约入住，担保金额会被酒店扣除");
			} else {
				warrantyView.setText("");
			}
			imageView.setImageResource(R.drawable.order_wait_confirm);
		}

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackPageView("OrderDetailPage");
				Intent i = new Intent(OrderSuccessActivity.this, OrderDetailActivity.class);
				// The confirmation number becomes the detail screen's "orderId".
				i.putExtra("orderId", orderResult.cnfnum);
				i.putExtra("usingCoupon", usingCoupon);
				startActivity(i);
				finish();
			}
		});
	}


    void killBookingActivity() {
        // Walks the activity list held by app, which BaseActivity code shares across screens.
        List<Activity> activityList = app.activityManager;
        for (Activity a : activityList) {
            if (a instanceof HotelBookingActivity) {
                a.finish();
	    		// Stops at the first match, so at most one HotelBookingActivity is finished.
	    		break;
            }
        }
    }
}
