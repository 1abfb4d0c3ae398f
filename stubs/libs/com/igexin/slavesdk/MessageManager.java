// Stand-in for the Getui push SDK (com.igexin.slavesdk): there is no push service here, so
// initialize() connects nowhere and no client id or message is ever broadcast.
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {

	private static final MessageManager INSTANCE = new MessageManager();

	public static MessageManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}
}
