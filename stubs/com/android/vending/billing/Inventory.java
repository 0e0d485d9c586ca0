/*
 * Billing stand-in: what the user owns. There is no store here, so nothing is owned.
 */
package com.android.vending.billing;

public class Inventory {
	/**
	 * Always false; the real one checks its purchases.
	 */
	public boolean hasPurchase(String sku) {
		return false;
	}
}
