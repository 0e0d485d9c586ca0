/*
 * Billing stand-in: one purchase. The stand-in store completes none.
 */
package com.android.vending.billing;

public class Purchase {
	private final String mSku;

	/**
	 * The real class reads the SKU from purchase data.
	 */
	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
