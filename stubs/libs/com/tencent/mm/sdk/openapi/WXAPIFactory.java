// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): no WeChat app is installed here, so
// registering an app id fails, as the SDK does without WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}
		};
	}
}
