// Stand-in for the AdMob banner view: no ad service is reached here. It only takes the banner's
// place in the layout, so that the app's own code runs.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
