/*
 * Stand-in for the maker's shared library, which no registry serves: a screen that shows ads.
 */
package tw.sais.common;

import android.view.View;

public interface HasAds {
	void showMoreApps(View v);

	void loadAds();

	/** Called once the start-up purchase check has arrived. */
	void onIAPChecked();
}
