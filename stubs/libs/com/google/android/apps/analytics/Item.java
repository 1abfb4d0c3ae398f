// Stand-in for Google Analytics for Android v1 (com.google.android.apps.analytics): an item of an
// e-commerce transaction handed to the tracker.
package com.google.android.apps.analytics;

public class Item {

	private Item() {
	}

	public static class Builder {

		public Builder(String orderId, String itemSku, double itemPrice, long itemCount) {
		}

		public Builder setItemName(String itemName) {
			return this;
		}

		public Builder setItemCategory(String itemCategory) {
			return this;
		}

		public Item build() {
			return new Item();
		}
	}
}
