/*
 * Connects Unity calls to the Chartboost SDK for interstitial ads and forwards the SDK's delegate
 * events to a Unity GameObject, each message carrying only the location string. startSession
 * starts the SDK on the UI thread, installs the delegate and turns off automatic caching. The
 * three ad calls all use the fixed location "Main Menu". The public delegate_ flags are read each
 * time the SDK asks, so Unity can change them at any moment without starting a new session.
 */
package com.draderel.unityplugin.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.unity3d.player.UnityPlayer;

public class ChartboostBridgeAndroid {

	public boolean debugLogsEnabled = true;
	
	private final String CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME = "ChartboostBridgeReceiver";
	
	private final String CALLBACK_didCacheInterstitial = "callback_didCacheInterstitial";
	private final String CALLBACK_didFailToLoadInterstitial = "callback_didFailToLoadInterstitial";
	private final String CALLBACK_didDismissInterstitial = "callback_didDismissInterstitial"; 
	private final String CALLBACK_didCloseInterstitial = "callback_didCloseInterstitial"; 
	private final String CALLBACK_didClickInterstitial = "callback_didClickInterstitial"; 
	private final String CALLBACK_didShowInterstitial = "callback_didShowInterstitial";
	
	private String _appId = "";
	private String _appSignature = "";
	
	/**
	 * These are the answers the delegate's should callbacks return to the SDK; setting one to
	 * false makes the delegate decline that step for every location.
	 */
	public boolean delegate_shouldRequestInterstitial = true;
	public boolean delegate_shouldDisplayInterstitial = true;
	public boolean delegate_shouldRequestInterstitialsInFirstSession = true;
	
	/**
	 * Each event is forwarded with only its location. didDisplayInterstitial is sent to Unity
	 * under the show callback name.
	 */
	private ChartboostDelegate delegate = new ChartboostDelegate() {
		@Override
		public void didCacheInterstitial(String location) {
			ChartboostBridgeAndroid.this.log("didCacheInterstital");			
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCacheInterstitial, location);
		}
		
		@Override
		public void didClickInterstitial(String location) {
			ChartboostBridgeAndroid.this.log("didClickInterstital");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didClickInterstitial, location);
		}

		@Override
		public void didCloseInterstitial(String location) {
			ChartboostBridgeAndroid.this.log("didCloseInterstitial");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCloseInterstitial, location);
		}

		@Override
		public void didDismissInterstitial(String location) {
			ChartboostBridgeAndroid.this.log("didDismissInterstitial");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didDismissInterstitial, location);
		}	
		
		@Override
		public void didDisplayInterstitial(String location) {
			ChartboostBridgeAndroid.this.log("didShowInterstitial");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didShowInterstitial, location);
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			ChartboostBridgeAndroid.this.log("didFailToLoadInterstitial");
			// The CBImpressionError is not passed on, so Unity learns only which location failed,
			// not why.
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didFailToLoadInterstitial, location);
		}
		
		@Override
		public boolean shouldDisplayInterstitial(String location) {
			ChartboostBridgeAndroid.this.log("shouldDisplayInterstitial");
			return delegate_shouldDisplayInterstitial;
		}
		
		@Override
		public boolean shouldRequestInterstitial(String location) {
			ChartboostBridgeAndroid.this.log("shouldRequestInterstitial");
			return delegate_shouldRequestInterstitial;
		}		
		
		@Override
		public boolean shouldRequestInterstitialsInFirstSession() {
			ChartboostBridgeAndroid.this.log("shouldRequestInterstitialsInFirstSession");
			return delegate_shouldRequestInterstitialsInFirstSession;
		}
	};
	
	private void log(String message) {
		if (debugLogsEnabled) {
			Log.i("Chartboost Android Bridge", "ChartboostBridgeAndroid: " + message);
		}
	}
	
	
	/**
	 * The cache request is posted to the UI thread and returns at once, so hasCachedInterstitial
	 * may stay false until the SDK reports didCacheInterstitial.
	 */
	public void cacheInterstitial() {
		Log.d("ChartboostBridgeAndroid", "ChartboostBridgeAndroid.cacheInterstitial");
	
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Chartboost.cacheInterstitial("Main Menu");			
			}
		});
		
	
	}

	/**
	 * Queries the SDK directly on the calling thread, unlike cacheInterstitial and
	 * showInterstitial, and checks the same "Main Menu" location they use.
	 */
	public boolean hasCachedInterstitial() {
		log("hasCachedInterstitial");
		return Chartboost.hasInterstitial("Main Menu");
	}

	public void showInterstitial() {
		Log.d("ChartboostBridgeAndroid", "ChartboostBridgeAndroid.showInterstitial");
		log("showInterstitial");
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Chartboost.showInterstitial("Main Menu");				
			}
		});
	}
	
	public void startSession(final String appId, final String appSignature) {
		Log.d("ChartboostBridgeAndroid", "ChartboostBridgeAndroid.startSession");	
	
		this._appId = appId;
		this._appSignature = appSignature;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Chartboost.startWithAppId(UnityPlayer.currentActivity, appId, appSignature);
				Chartboost.setDelegate(delegate);
				
				// With automatic caching off, interstitials are fetched through cacheInterstitial.
				Chartboost.setAutoCacheAds(false);
				// Runs once per startSession call with the current Unity activity; calling
				// startSession again repeats the whole start sequence, including setting the
				// delegate.
				Chartboost.onCreate(UnityPlayer.currentActivity);
				Chartboost.onStart(UnityPlayer.currentActivity);
			}
		});
	}
	
	
}
