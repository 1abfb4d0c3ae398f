// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the API handle.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);
}
