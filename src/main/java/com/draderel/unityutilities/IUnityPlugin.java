/*
 * Defines the lifecycle hooks a plugin gets; onActivityResult alone also passes the activity that
 * the result arrived at.
 */
package com.draderel.unityutilities;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the lifecycle callbacks that UnityPluginActivity forwards to each registered plugin.
 */
public interface IUnityPlugin
{
	void onActivityResult(Activity parentObject, int requestCode, int resultCode, Intent data);

	void onDestroy();

	void onNewIntent(Intent intent);

	void onPause();

	void onResume();

	void onStart();

	void onStop();
}
