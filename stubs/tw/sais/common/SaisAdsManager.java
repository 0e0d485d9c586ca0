/*
 * Stand-in for the maker's shared library, which no registry serves. exec() is an ad stand-in: premium
 * users get no ads, and there is no ad network here for the others. showMoreApps() opens the store's
 * listing of the maker's apps.
 */
package tw.sais.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SaisAdsManager {
	public static void exec(Activity activity, boolean premium) {
		if (!premium) {
			SLog.d("No ad network here: no ad for " + activity.getClass().getSimpleName());
		}
	}

	public static void showMoreApps(Activity activity, String from) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:sais&referrer=" + from)));
	}
}
