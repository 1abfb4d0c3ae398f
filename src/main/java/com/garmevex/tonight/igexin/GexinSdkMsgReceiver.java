/*
 * Handles broadcasts from the push SDK, branching on the integer action extra. Action 10001
 * carries a payload that is parsed as JSON into a PushObject and turned into one status bar
 * notification chosen by objType; 10002 carries a client id that is saved in the app preferences,
 * after which SaveDeviceTokenEvent is posted; 10006 is only logged. The receiver registers on the
 * event bus at the start of each onReceive and unregisters at its end. Every notify helper builds
 * its notification the same way and posts it with id 0 and a pending intent with request code 0,
 * so each push replaces the previous one.
 */
package com.garmevex.tonight.igexin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.salesuite.saf.eventbus.EventBus;

import com.alibaba.fastjson.JSON;
import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.CashBackDetailActivity;
import com.garmevex.tonight.activities.CouponDetailActivity;
import com.garmevex.tonight.activities.GetCouponActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.activities.WebSiteActivity;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.domain.PushObject;
import com.garmevex.tonight.domain.event.SaveDeviceTokenEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;

import java.io.IOException;

/**
 * 为了观察透传数据变化.
 */
public class GexinSdkMsgReceiver extends BroadcastReceiver {
	/**
	 * These fields are reassigned on every onReceive; the notify helpers use nm and rely on that
	 * call having set it first.
	 */
	private EventBus eventBus;
	private NotificationManager nm;
	private AppPrefs appPrefs;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		eventBus = EventBusManager.getInstance();
		// Registration lasts only for this call; the matching unregister is the last step of
		// onReceive.
		eventBus.register(this);
		nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		appPrefs = AppPrefs.get(context);
		Bundle bundle = intent.getExtras();
		Log.d("GexinSdkDemo", "onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// The payload bytes are decoded with the platform's default charset.
				String data = new String(payload);
				
				Log.d("GexinSdkDemo", "Got Payload:" + data);
				// Posted for every non-null payload, before parsing, so a refresh is asked for
				// even when no notification is shown.
				eventBus.post(new GetUserInfoEvent());
				PushObject pushObject = null;
				try {
					// On a parse error pushObject stays null and no notification is shown.
					pushObject = parseAs(PushObject.class, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (pushObject != null) {
					// objType values without a case, such as 7, fall to default and show no
					// notification.
					switch (pushObject.objType) {
					case 1:
						//通知栏显示文本
						notifyInfoText(context, pushObject.title, pushObject.content);
						break;
					case 2:
						//通知栏显示链接
						notifyInfoUrl(context, pushObject.title, pushObject.content, pushObject.objUrl);
						break;
					case 3:
						//通知栏显示优惠券详情
						notifyInfoCouponDetail(context, pushObject.title, pushObject.content, pushObject.objLinkId);
						break;
					case 4:
						//通知栏显示订单详情
						notifyInfoOrderDetail(context, pushObject.title, pushObject.content, pushObject.objLinkId);
						break;
					case 5:
						//通知栏显示返现详情
						notifyInfoCashBack(context, pushObject.title, pushObject.content, pushObject.objLinkId);
						break;
					case 6:
						//通知栏显示返现申请
						notifyInfoCashApply(context, pushObject.title, pushObject.content, pushObject.objLinkId);
						break;
					case 8:
						//通知栏显示领取优惠券
						notifyInfoGetCoupon(context, pushObject.title, pushObject.content, pushObject.amount, pushObject.objLinkId);
						break;
					default:
						break;
					}
				}
			}
			break;
		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			Log.i("+++++++++++++++++", "++++++++++++++++cid=" + cid);
			// The id is saved to preferences before the event is posted, so a subscriber handling
			// SaveDeviceTokenEvent can read it from there.
			appPrefs.setClientId(cid);
			appPrefs.save();
			eventBus.post(new SaveDeviceTokenEvent());
			break;
		case 10006:
			// For action 10006 the fields are only logged; nothing is stored or posted.
			String appid = bundle.getString("appid");
			String taskid = bundle.getString("taskid");
			String actionid = bundle.getString("actionid");
			String result = bundle.getString("result");
			long timestamp = bundle.getLong("timestamp");

			Log.d("GexinSdkDemo", "appid:" + appid);
			Log.d("GexinSdkDemo", "taskid:" + taskid);
			Log.d("GexinSdkDemo", "actionid:" + actionid);
			Log.d("GexinSdkDemo", "result:" + result);
			Log.d("GexinSdkDemo", "timestamp:" + timestamp);
			break;
		default:
			break;
		}
		// Skipped if anything above throws, which would leave this instance registered on the bus.
		eventBus.unregister(this);
	}
	
	/**
	 * 解析json到实体对象
	 */
	public <T> T parseAs(Class<T> type, String data) throws IOException {
		// fastjson maps JSON fields by name onto a new instance of type; the caller catches any
		// Exception, not only IOException.
		return JSON.parseObject(data, type);
	}
	
	/**
	 * 通知栏显示文本
	 */
	@SuppressWarnings("deprecation")
	private void notifyInfoText(Context context, String title, String content) {
		Notification n ;
		// isCaoliuApp picks the launcher icon; every helper below repeats this choice, DEFAULT_ALL
		// for sound, vibration and lights, and auto cancel so a tap dismisses it.
		if (AppUtil.isCaoliuApp()) {
			n = new Notification(R.drawable.cl_ic_launcher, title,
					System.currentTimeMillis());
		} else {
			n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
		}
	    n.defaults = Notification.DEFAULT_ALL;   
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    Intent intent = new Intent(context, MainActivity.class);  
	    //在from_push标识中放入true  
	    intent.putExtra("is_from_push", true);  
	    PendingIntent pt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    
	    n.setLatestEventInfo(context, title, content, pt);
        // With id 0, posting this replaces any notification this receiver showed before.
        nm.notify(0, n);
	}
	
	/**
	 * 通知栏显示链接
	 */
	@SuppressWarnings("deprecation")
	private void notifyInfoUrl(Context context, String title, String content, String objUrl) {
		Notification n ;
		if (AppUtil.isCaoliuApp()) {
			n = new Notification(R.drawable.cl_ic_launcher, title,
					System.currentTimeMillis());
		} else {
			n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
		}
	    n.defaults = Notification.DEFAULT_ALL;   
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    Intent intent = new Intent(context, WebSiteActivity.class);
	    if (!TextUtils.isEmpty(objUrl) && !objUrl.startsWith("http://") && !objUrl.startsWith("https://")) {
			objUrl = "http://" + objUrl;
		}
	    intent.putExtra("web_site", objUrl);
	    PendingIntent pt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    
	    n.setLatestEventInfo(context, title, content, pt);
        nm.notify(0, n);
	}
	
	/**
	 * 通知栏显示优惠券详情
	 */
	@SuppressWarnings("deprecation")
	private void notifyInfoCouponDetail(Context context, String title, String content, String objLinkId) {
		Notification n ;
		if (AppUtil.isCaoliuApp()) {
			n = new Notification(R.drawable.cl_ic_launcher, title,
					System.currentTimeMillis());
		} else {
			n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
		}
	    n.defaults = Notification.DEFAULT_ALL;   
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    Intent intent;
	    // A guest cannot open the coupon detail, so tapping opens MainActivity with no extras.
	    if (User.currentUser().isLoggedIn()) {
	    	intent = new Intent(context, CouponDetailActivity.class);
		    intent.putExtra("ticketUserCode", objLinkId);
		} else {
		    intent = new Intent(context, MainActivity.class);  
		}
	    PendingIntent pt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    
	    n.setLatestEventInfo(context, title, content, pt);
        nm.notify(0, n);
	}
	
	/**
	 * 通知栏显示订单详情
	 */
	@SuppressWarnings("deprecation")
	private void notifyInfoOrderDetail(Context context, String title, String content, String objLinkId) {
		Notification n ;
		if (AppUtil.isCaoliuApp()) {
			n = new Notification(R.drawable.cl_ic_launcher, title,
					System.currentTimeMillis());
		} else {
			n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
		}
	    n.defaults = Notification.DEFAULT_ALL;   
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    // No login check here, unlike the coupon and cash back helpers: the order detail opens for
	    // guests too.
	    Intent intent = new Intent(context, OrderDetailActivity.class);
	    // PendingIntent matching ignores extras, so FLAG_UPDATE_CURRENT puts this push's extras
	    // into a pending intent already made for this activity.
	    intent.putExtra("orderId", objLinkId);
	    PendingIntent pt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    
	    n.setLatestEventInfo(context, title, content, pt);
        nm.notify(0, n);
	}
	
	/**
	 * 通知栏显示返现详情
	 */
	@SuppressWarnings("deprecation")
	private void notifyInfoCashBack(Context context, String title, String content, String objLinkId) {
		Notification n ;
		if (AppUtil.isCaoliuApp()) {
			n = new Notification(R.drawable.cl_ic_launcher, title,
					System.currentTimeMillis());
		} else {
			n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
		}
	    n.defaults = Notification.DEFAULT_ALL;   
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    Intent intent;
	    if (User.currentUser().isLoggedIn()) {
	    	intent = new Intent(context, CashBackDetailActivity.class);
	    	// The item carries only type 0 and the serial number; CashBackDetailActivity is given
	    	// this stub rather than a fetched item.
	    	CashBackResponse.CashBackItem cashBackItem = new CashBackResponse.CashBackItem();
	    	cashBackItem.type = 0;
	    	cashBackItem.sn = objLinkId;
		    intent.putExtra("cash_back_item", cashBackItem);
		} else {
		    intent = new Intent(context, MainActivity.class);  
		}
	    PendingIntent pt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    
	    n.setLatestEventInfo(context, title, content, pt);
        nm.notify(0, n);
	}
	
	/**
	 * 通知栏显示返现申请
	 */
	@SuppressWarnings("deprecation")
	private void notifyInfoCashApply(Context context, String title, String content, String objLinkId) {
		Notification n ;
		if (AppUtil.isCaoliuApp()) {
			n = new Notification(R.drawable.cl_ic_launcher, title,
					System.currentTimeMillis());
		} else {
			n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
		}
	    n.defaults = Notification.DEFAULT_ALL;   
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    Intent intent;
	    if (User.currentUser().isLoggedIn()) {
	    	intent = new Intent(context, CashBackDetailActivity.class);
	    	CashBackResponse.CashBackItem cashBackItem = new CashBackResponse.CashBackItem();
	    	// Same screen as the cash back detail; type 1 instead of 0 is the only difference
	    	// between the two helpers.
	    	cashBackItem.type = 1;
	    	cashBackItem.sn = objLinkId;
		    intent.putExtra("cash_back_item", cashBackItem);
		} else {
		    intent = new Intent(context, MainActivity.class);  
		}
	    PendingIntent pt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    
	    n.setLatestEventInfo(context, title, content, pt);
        nm.notify(0, n);
	}
	
	/**
	 * 通知栏显示领取优惠券
	 */
	@SuppressWarnings("deprecation")
	private void notifyInfoGetCoupon(Context context, String title, String content, String amount, String objLinkId) {
		Notification n ;
		if (AppUtil.isCaoliuApp()) {
			n = new Notification(R.drawable.cl_ic_launcher, title,
					System.currentTimeMillis());
		} else {
			n = new Notification(R.drawable.ic_launcher, title,
					System.currentTimeMillis());
		}
	    n.defaults = Notification.DEFAULT_ALL;   
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    // Opened without a login check; the pushed amount and objLinkId travel as push_amount and
	    // package_code.
	    Intent intent = new Intent(context, GetCouponActivity.class);
	    intent.putExtra("push_amount", amount);
	    intent.putExtra("package_code", objLinkId);
	    PendingIntent pt = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    
	    n.setLatestEventInfo(context, title, content, pt);
        nm.notify(0, n);
	}
}
