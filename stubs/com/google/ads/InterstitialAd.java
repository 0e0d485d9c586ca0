/*
 * Ad stand-in for the ad network's full-screen ad. There is no ad network here, so no ad is ever
 * received, and show() and stopLoading() do what they do for an ad that has not loaded: nothing.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * Drops the listener, so no event is ever reported.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}

	public void stopLoading() {
	}
}
