// Stand-in for the Appnext SDK's Interstitial (an ad service, not rebuilt): ready once loaded;
// showing it logs a line and reports it closed at once.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

import com.appnext.core.callbacks.OnAdClosed;

public class Interstitial {
	private final String placementId;
	private boolean loaded;
	private OnAdClosed onAdClosed;

	public Interstitial(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void loadAd() {
		loaded = true;
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public void setOnAdClosedCallback(OnAdClosed onAdClosed) {
		this.onAdClosed = onAdClosed;
	}

	public void showAd() {
		loaded = false;
		Log.i("Appnext", "interstitial shown: " + placementId);
		if (onAdClosed != null)
			onAdClosed.onAdClosed();
	}
}
