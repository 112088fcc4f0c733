/*
 * Gives each IUnityPlugin callback an empty body; a plugin that extends it and is registered with
 * the activity reacts to nothing until it overrides a method.
 */
package com.draderel.unityutilities;

import android.app.Activity;
import android.content.Intent;

/**
 * Ignores every callback, so a plugin overrides only those it needs.
 */
public class BaseUnityPlugin implements IUnityPlugin
{
	public void onActivityResult(Activity parentObject, int requestCode, int resultCode, Intent data)
	{
	}

	public void onDestroy()
	{
	}

	public void onNewIntent(Intent intent)
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}
}
