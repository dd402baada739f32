// Stand-in for the Unity Ads SDK (an ad service, not rebuilt): ready once initialised; showing an
// ad logs a line and reports it finished at once to the listener set.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
	public enum FinishState {
		COMPLETED
	}

	public enum UnityAdsError {
	}

	private static String gameId;
	private static IUnityAdsListener listener;

	public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
		UnityAds.gameId = gameId;
		UnityAds.listener = listener;
	}

	public static boolean isReady() {
		return gameId != null;
	}

	public static void setListener(IUnityAdsListener listener) {
		UnityAds.listener = listener;
	}

	public static void show(Activity activity) {
		Log.i("UnityAds", "ad shown: " + gameId);
		if (listener != null)
			listener.onUnityAdsFinish(gameId, FinishState.COMPLETED);
	}
}
