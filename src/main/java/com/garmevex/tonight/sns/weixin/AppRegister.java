/*
 * Broadcast receiver that, on each broadcast it receives, creates a WeChat SDK API object and
 * registers the app's id string with it.
 */
package com.garmevex.tonight.sns.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null);
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
	}
}
