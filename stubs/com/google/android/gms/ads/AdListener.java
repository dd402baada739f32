// Stand-in for the AdMob SDK's AdListener (an ad service, not rebuilt): told when an ad closes.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdClosed() {
	}
}
