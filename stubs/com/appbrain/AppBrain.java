// Stand-in for the AppBrain ad service: no ad service is reached here, and the interstitial
// shows nothing, so that the app's own code runs.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class AppBrain {
	private static final Ads ADS = new Ads();

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	public static class Ads {
		public void showInterstitial(Activity activity) {
		}
	}
}
