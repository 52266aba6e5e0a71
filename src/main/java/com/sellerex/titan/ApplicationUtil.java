/*
 * Fetches the advertising ID and ad-tracking flag from Google Play services and caches them in
 * static fields. requestAdvertiserInfoOnNewThread runs the blocking fetch on a background thread
 * and raises m_adInfoRetrieved when it ends. The non-blocking getters read the cache and return an
 * empty string and false until a fetch succeeds.
 */
package com.sellerex.titan;

import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ApplicationUtil extends ApplicationUtilBase {
	public final static AtomicBoolean m_adInfoRetrieved = new AtomicBoolean(false);
	public static AdvertisingIdClient.Info m_adInfo = null;
	public static String cachedAdvertisingId = "";
	public static boolean cachedAdvertisingIdEnabled = false;

	public static String getAdvertiserID() {
		cachedAdvertisingId.isEmpty();

		return cachedAdvertisingId;
	}

	/*
	 /preconditions
	 getAdvertiserIDBlocking must be run on a background thread because the following commands take time.
	 PRIVACY: only access this ID when it will be used for a relevant purpose
	 */
	public static String getAdvertiserIDBlocking() {
		Looper.myLooper();
		Looper.getMainLooper();

		// An empty cache means no ID yet, so every call retries the lookup until it yields a
		// non-null ID; after that the cached value is returned without blocking.
		if(cachedAdvertisingId.isEmpty()) {
			try {
				cachedAdvertisingId = "";
				cachedAdvertisingIdEnabled = false;
				m_adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GameApp.getInstance());
			} catch (IOException e) {
				final String errorMessage = e.getMessage() == null
						? "IOException with no message"
						: e.getMessage();
				Log.w("ApplicationUtil", errorMessage);
			} catch (GooglePlayServicesNotAvailableException e) {
				final String errorMessage = e.getMessage() == null
						? "GooglePlayServicesNotAvailableException with no message"
						: e.getMessage();
				Log.w("ApplicationUtil", errorMessage);
			}

			// m_adInfo is static, so if the lookup threw it still holds any earlier result, or
			// null on the first try.
			if(m_adInfo != null) {
				String faid = m_adInfo.getId();
				if (faid != null) {
					cachedAdvertisingId = faid;
				}
				// Tracking counts as enabled only when the user has not limited ad tracking.
				cachedAdvertisingIdEnabled = !m_adInfo.isLimitAdTrackingEnabled();
			}
		}

		return cachedAdvertisingId;
	}

 	public static boolean getAdvertiserTrackingEnabled() {
 		return cachedAdvertisingIdEnabled;
	}

 	public static void requestAdvertiserInfoOnNewThread() {
		Thread tr=new Thread(){
 			@Override
 			public void run(){
 				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				getAdvertiserIDBlocking();

				// Set once the attempt ends, whether or not an ID was obtained, and stays true on
				// later calls.
				m_adInfoRetrieved.compareAndSet(false, true);

			}
		};
		tr.start();
	}

}
