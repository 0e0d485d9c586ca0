/*
 * Holds process-wide state set up once at start: the backup folder path and a billing helper whose
 * setup is followed by an inventory query that marks the user premium when a "noads" purchase is
 * owned. Whether setup fails or the query ends, the same checkiap broadcast goes out. On success
 * it is sent only after the premium flag is settled, so any receiver reads a final isPremium.
 */
package org.norlara.globaltagfixer;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;

import tw.sais.common.SLog;

public class ApplicationInstance extends Application {
	private static final String BASE64_PUBLIC_KEY = "YOUR_LICENSE_KEY";

	/**
	 * The backup folder on external storage. It has no trailing slash, since WriteTask appends each
	 * file's full path to it.
	 */
	public static String BACKUP_ROOT;

	private static ApplicationInstance sInstance;

	/** Kept in memory only: the purchase listener and the start-up check alone set it. */
	private boolean mPremium = false;
	private IabHelper mIabHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		BACKUP_ROOT = Environment.getExternalStorageDirectory().getPath() + "/TagFixerBackup";
		mIabHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					SLog.w("Problem setting up In-app Billing: " + result);
					sendBroadcast(new Intent("tw.sais.tagfixer.checkiap"));
					return;
				}
				mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						// A failed query or a missing purchase leaves mPremium false, and the
						// broadcast below is still sent.
						if (result.isSuccess() && inv.hasPurchase("noads")) {
							authPremium();
						}
						sendBroadcast(new Intent("tw.sais.tagfixer.checkiap"));
					}
				});
			}
		});
	}

	public static boolean isPremium() {
		// False until onCreate has stored the instance.
		return sInstance != null && sInstance.mPremium;
	}

	public void authPremium() {
		mPremium = true;
	}

	public IabHelper getIabHelper() {
		return mIabHelper;
	}
}
