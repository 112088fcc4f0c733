/*
 * Extends Unity's player activity to fan Android lifecycle callbacks out to registered
 * IUnityPlugin objects, and to load and show an interstitial ad. Plugins join and leave through
 * addPlugin and removePlugin. They receive each lifecycle event after the superclass call, except
 * onDestroy, where they run first. onCreate starts the ad request through showme, and onReceiveAd
 * shows the ad once it arrives. Static helpers let other code find this activity and send messages
 * to Unity objects.
 */
package com.draderel.unityutilities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashSet;

public class UnityPluginActivity extends UnityPlayerActivity implements AdListener
{
	private static final String TAG = "UnityPluginActivity";
	private static final String LOG_TAG = "Interstitial";
	/**
	 * A HashSet, so adding the same plugin twice registers it once and the call order across
	 * plugins is not fixed; adding or removing a plugin from inside one of the loops below would
	 * make that loop throw ConcurrentModificationException.
	 */
	private HashSet<IUnityPlugin> _plugins = new HashSet<IUnityPlugin>();

	private InterstitialAd interstitialAd;

	/**
	 * Each call replaces interstitialAd with a new ad object, so onReceiveAd shows only the ad
	 * from the latest request; the readiness check right after loadAd only logs.
	 */
	public void showme()
	{
		interstitialAd = new InterstitialAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Listen to any events that the ad may have.
		interstitialAd.setAdListener(this);

		// Initiate a generic request to load it with an ad.
		AdRequest request = new AdRequest();
		interstitialAd.loadAd(request);

		if (interstitialAd.isReady())
		{
			Log.d(LOG_TAG, "ready");
		}
		else
		{
			Log.d(LOG_TAG, "not ready");
		}
	}

	@Override
	public void onReceiveAd(Ad ad)
	{
		// Identity check against the field, so an ad object from an earlier showme call is not
		// shown.
		if (ad == interstitialAd)
		{
			interstitialAd.show();
		}
	}

	@Override
	public void onDismissScreen(Ad ad)
	{
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
	{
	}

	@Override
	public void onLeaveApplication(Ad ad)
	{
	}

	@Override
	public void onPresentScreen(Ad ad)
	{
	}

	public static UnityPluginActivity getCurrent()
	{
		UnityPluginActivity result = null;
		// Yields null when the current activity is another type or is null, since instanceof is
		// false for null.
		if (UnityPlayer.currentActivity instanceof UnityPluginActivity)
		{
			result = (UnityPluginActivity) UnityPlayer.currentActivity;
		}
		return result;
	}

	public static void unitySendMessage(String objectName, String message, String param)
	{
		Log.d(TAG, "unitySendMessage(objectName = \"" + objectName + "\", message = \"" + message + "\", param = \"" + param + "\")");
		UnityPlayer.UnitySendMessage(objectName, message, param);
	}

	public void addPlugin(IUnityPlugin plugin)
	{
		_plugins.add(plugin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		for (final IUnityPlugin plugin : _plugins)
		{
			plugin.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		showme();

		super.onCreate(savedInstanceState);
		// Routes the launch intent through onNewIntent, so plugins registered by then handle it
		// the same way as later intents.
		onNewIntent(getIntent());
	}

	@Override
	protected void onDestroy()
	{
		// Plugins are told before super.onDestroy, while the activity is still intact, the reverse
		// of the other lifecycle methods.
		Log.d(TAG, "onDestroy");

		for (final IUnityPlugin plugin : _plugins)
		{
			
			plugin.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);

		for (final IUnityPlugin plugin : _plugins)
		{
			plugin.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause()
	{
		 MobclickAgent.onPause(this);
		Log.d(TAG, "onPause");
		 
		super.onPause();
		for (final IUnityPlugin plugin : _plugins)
		{
			plugin.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		 MobclickAgent.onResume(this);
		Log.d(TAG, "onResume");

		super.onResume();
		for (final IUnityPlugin plugin : _plugins)
		{
			plugin.onResume();
		}
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart");
		super.onStart();
		for (final IUnityPlugin plugin : _plugins)
		{
			plugin.onStart();
		}
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");
		super.onStop();
		for (final IUnityPlugin plugin : _plugins)
		{
			plugin.onStop();
		}
		
	}

	public void removePlugin(IUnityPlugin plugin)
	{
		_plugins.remove(plugin);
	}
}
