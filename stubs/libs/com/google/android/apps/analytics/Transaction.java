// Stand-in for Google Analytics for Android v1 (com.google.android.apps.analytics): an e-commerce
// transaction handed to the tracker.
package com.google.android.apps.analytics;

public class Transaction {

	private Transaction() {
	}

	public static class Builder {

		public Builder(String orderId, double totalCost) {
		}

		public Builder setStoreName(String storeName) {
			return this;
		}

		public Builder setTotalTax(double totalTax) {
			return this;
		}

		public Builder setShippingCost(double shippingCost) {
			return this;
		}

		public Transaction build() {
			return new Transaction();
		}
	}
}
