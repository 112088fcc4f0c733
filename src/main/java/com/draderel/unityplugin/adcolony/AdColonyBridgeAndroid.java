/*
 * Connects calls from Unity scripts to the AdColony SDK and sends SDK events back to a Unity
 * GameObject as string messages. Calls that change SDK state are posted to the current activity's
 * UI thread, while the query methods run on the caller's thread. The bridge tracks a single ad at
 * a time in _currentAd and _currentZoneID. playVideoAdForZoneWithPopups sets them,
 * onAdColonyAdAttemptFinished clears them, and the start and reward callbacks read them. configure
 * takes effect only once; later calls are logged and ignored.
 */
package com.draderel.unityplugin.adcolony;

import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.unity3d.player.UnityPlayer;

public class AdColonyBridgeAndroid implements AdColonyAdListener, AdColonyV4VCListener {

	private final static String ADCOLONY_ANDROID_BRIDGE = "AdColony Android Bridge";
	
	
	// Unity GameObject to send callbacks to
	private final String ADCOLONY_CALLBACK_RECEIVER_NAME = "AdColonyBridgeReceiver";
	/**
	 * Joins the fields of each callback payload into one string, because UnitySendMessage carries
	 * a single string argument.
	 */
	private final String PARAMETER_SEPARATOR = ";";
	
	// AdColony Callbacks to send to Unity
	private final String CALLBACK_onAdAttemptFinished = "_callback_onAdAttemptFinished";
	private final String CALLBACK_onAdStartedInZone = "_callback_onAdStartedInZone";
	private final String CALLBACK_onV4VCReward = "_callback_onV4VCReward";
	private final String CALLBACK_onAdAvailabilityChange = "_callback_onAdAvailabilityChange";
	
	
	// Currently running ad
	private AdColonyAd _currentAd = null;
	/**
	 * Holds an empty string rather than null when no ad runs, so callbacks that append it send an
	 * empty field instead of the text null.
	 */
	private String _currentZoneID = "";
	
	/**
	 * Returns true, if bridge allows another ad to be shown. Only one ad may be shown at a time.
	 * 
	 * @return whether or not another entity may play an ad.
	 */
	private boolean canShowNewAd() {
		return (_currentAd == null);
	}
	
	/**
	 * Ensure configure() is only called once.
	 */
	private boolean _configured = false;
	
	/**
	 * Sets whether confirmation and results popup dialogs are shown.
	 */
	public boolean activatePopups = true;
	
	
	
	// Logging
	public boolean debugLogEnabled = true;
	public boolean errorLogEnabled = true;
	
	private void log(String message) {
		if (debugLogEnabled) {
			Log.i(ADCOLONY_ANDROID_BRIDGE, "AdColonyBridgeAndroid: " + message);
		}
	}
	
	private void logErr(String message) {
		if (errorLogEnabled) {
			Log.e(ADCOLONY_ANDROID_BRIDGE, "AdColonyBridgeAndroid: " + message);
		}
	}
	
	public String getCustomID() {
		log("getCustomID");
		
		return AdColony.getCustomID();
	}
	
	public String getDeviceID() {
		log("getDeviceID");
		
		return AdColony.getDeviceID();
	}
	

	/**
	 * Builds a fresh V4VC ad object for the zone only to read its counters. The result is the
	 * number of views already made toward the next reward: 5 views per reward with 2 remaining
	 * gives 3.
	 */
	public int getVideoCreditBalance(String zoneID) {
		log("getVideoCreditBalance");
		logErr("This implementation is questionable.");
		
		AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
		return (ad.getViewsPerReward() - ad.getRemainingViewsUntilReward());
	}

	
	public int getVideosPerReward(String zoneID) {
		log("getVideosPerReward");
		logErr("This implementation is questionable.");
		
		AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
		return ad.getViewsPerReward();
	}


	public String getVirtualCurrencyNameForZone(String zoneID) {
		log("getVirtualCurrencyNameForZone");
		
		AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
		return ad.getRewardName();
	}


	public int getVirtualCurrencyRewardAmountForZone(String zoneID) {
		log("getVirtualCurrencyRewardAmountForZone");
		logErr("This implementation is questionable.");
		
		AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
		return ad.getRewardAmount();
	}


	public int getVirtualCurrencyRewardsAvailableTodayForZone(String zoneID) {
		log("getVirtualCurrencyRewardsAvailableTodayForZone");
		logErr("This implementation is questionable.");
		
		AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
		return ad.getAvailableViews();
	}


	/**
	 * A zone with zero available views gives false. This is the same test
	 * playVideoAdForZoneWithPopups uses to choose between a rewarded ad and a plain video ad.
	 */
	public boolean isVirtualCurrencyRewardAvailableForZone(String zoneID) {
		log("isVirtualCurrencyRewardAvailableForZone");
		
		AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
		return ad.getAvailableViews() > 0;
	}

	
	/**
	 * Payload is the shown flag, the zone, then a free-text detail string, for example "1;zoneA;
	 * Shown:true NotShown:false Skipped:false Cancelled:false NoFill:false".
	 */
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		log("onAdColonyAdAttemptFinished");
		
		// Reference comparison: only the exact ad object recorded by playVideoAdForZoneWithPopups
		// is reported, and any other ad leaves the slot held.
		if (ad == _currentAd) {
			StringBuilder callbackData = new StringBuilder();
			callbackData.append( (ad.shown()?1:0) ).append(PARAMETER_SEPARATOR);
			callbackData.append( _currentZoneID ).append(PARAMETER_SEPARATOR);
			
			//Detailed Event Information
			callbackData.append(" Shown:" + ad.shown());
			callbackData.append(" NotShown:" + ad.notShown());
			callbackData.append(" Skipped:" + ad.skipped());
			callbackData.append(" Cancelled:" + ad.canceled());
			callbackData.append(" NoFill:" + ad.noFill());
			
			// Clearing here is what lets canShowNewAd accept the next request.
			_currentAd = null;
			_currentZoneID = "";
			
			UnityPlayer.UnitySendMessage(ADCOLONY_CALLBACK_RECEIVER_NAME, CALLBACK_onAdAttemptFinished, callbackData.toString());
			
			log(callbackData.toString());
		} else {
			logErr("Received onAdColonyAdAttemptFinished for a different ad than expected.");
		}
	}
	

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		Log.i(ADCOLONY_ANDROID_BRIDGE, "onAdColonyAdStarted");
		log("onAdColonyAdStarted");
		
		// Unlike the finish callback, a mismatched ad is only logged, and the message is still
		// sent with whatever zone is recorded, which may be empty.
		if (_currentAd != ad) {
			logErr("Received onAdColonyAdStarted for a different ad than expected.");
		}
		
		UnityPlayer.UnitySendMessage(ADCOLONY_CALLBACK_RECEIVER_NAME, CALLBACK_onAdStartedInZone, _currentZoneID);
	}
	
	
    /**
     * This listener is registered globally in configure, so it can fire when no V4VC ad is
     * tracked. In that case the name field is empty, and so is the zone field if nothing is
     * tracked. Payload example: "1;gold;10;zoneA".
     */
    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward)
    {
    	log("onAdColonyV4VCReward");
    	
    	AdColonyV4VCAd castedAd = _currentAd instanceof AdColonyV4VCAd ? (AdColonyV4VCAd) _currentAd : null;
    			
		UnityPlayer.UnitySendMessage(ADCOLONY_CALLBACK_RECEIVER_NAME, CALLBACK_onV4VCReward, 
				(reward.success()?1:0) + PARAMETER_SEPARATOR
				+ (castedAd != null ? castedAd.getRewardName() : "") + PARAMETER_SEPARATOR
				+ reward.amount() + PARAMETER_SEPARATOR
				+ _currentZoneID
		);
    }

	/**
	 * Plays a rewarded V4VC ad when the zone has views left, otherwise a plain video ad. The early
	 * check on the calling thread avoids posting work while an ad is recorded. The check inside
	 * the runnable is the one that holds, because _currentAd is assigned there.
	 */
	public void playVideoAdForZoneWithPopups(final String zoneID, final boolean prePopupV4VC, final boolean postPopupV4VC) {
    	log("playVideoAdForZoneWithPopups");
    	
		if (canShowNewAd()) {
		
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
					
					@Override
					public void run() {
						// A second request queued before the first ad was recorded is refused here.
						if (!canShowNewAd()) {
							logErr("Already showing an ad.");
							return;
						}
						AdColonyV4VCAd v4vcAd = new AdColonyV4VCAd(zoneID).withListener(AdColonyBridgeAndroid.this);
						
						if (v4vcAd.getAvailableViews() > 0) {
							_currentAd = v4vcAd;
							_currentZoneID = zoneID;
							
				            // Each dialog appears only when both its per-call flag and
				            // activatePopups are true. For example, prePopupV4VC true with
				            // activatePopups false shows no confirmation dialog.
				            v4vcAd.withConfirmationDialog(prePopupV4VC && activatePopups).withResultsDialog(postPopupV4VC && activatePopups).show();
						} else {
							// The plain video ad is recorded without an availability check, so the
							// slot stays held until its attempt-finished callback arrives.
							AdColonyVideoAd videoAd = new AdColonyVideoAd(zoneID).withListener(AdColonyBridgeAndroid.this);
							
							_currentAd = videoAd;
							_currentZoneID = zoneID;
							
							videoAd.show();
						}
					}
				}
			);	
		} else {
			logErr("Already showing an ad.");
		}
    }

	
	/**
	 * The change is posted to the UI thread, so getCustomID called right afterwards may still
	 * return the old value.
	 */
	public void setCustomID(final String customID) {
		log("setCustomID");
		
		UnityPlayer.currentActivity.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					AdColony.setCustomID(customID);
				}
			}
		);
	}
	
	
	public void setDeviceID(final String deviceID) {
		log("setDeviceID");
		
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						AdColony.setDeviceID(deviceID);
					}
				}
			);
	}
	
	/**
	 * True from the moment an ad is recorded on the UI thread until its attempt-finished callback
	 * clears it, which includes the time before it starts playing.
	 */
	public boolean videoAdCurrentlyRunning() {
		log("videoAdCurrentlyRunning");
		logErr("This implementation is questionable.");
		
		return _currentAd != null;
	}
	
	
	public void configure(final String appId, final String[] zoneIDs) {
		Log.i("AdColonyBridgeAndroid", "AdColonyBridgeAndroid.configure");	
		
		// _configured is set on the calling thread before the UI-thread work runs, so a second
		// call is refused even if the first has not executed yet.
		if (_configured) {
			Log.w(ADCOLONY_ANDROID_BRIDGE, "AdColonyBridgeAndroid has already been configured. Ignoring new parameters.");
			Log.w(ADCOLONY_ANDROID_BRIDGE, "Do not call configure() more than once.");
		} else {
			_configured = true;
			
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
					
					@Override
					public void run() {
						// Configure AdColony with the app id and every zone id.
			    		AdColony.configure(UnityPlayer.currentActivity, "", appId, zoneIDs);
			    		
			    		// Unlike the per-ad listeners set in playVideoAdForZoneWithPopups, this
			    		// listener is global, so reward events reach the bridge even when no ad is
			    		// tracked.
			    		AdColony.addV4VCListener(AdColonyBridgeAndroid.this);
					}
				}
			);
		}
		
	}
}
