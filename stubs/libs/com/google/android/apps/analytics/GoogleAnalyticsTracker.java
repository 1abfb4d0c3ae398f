// Stand-in for Google Analytics for Android v1 (com.google.android.apps.analytics): nothing is
// sent anywhere; every call is accepted and dropped.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}

	public void addTransaction(Transaction transaction) {
	}

	public void addItem(Item item) {
	}

	public void trackTransactions() {
	}
}
