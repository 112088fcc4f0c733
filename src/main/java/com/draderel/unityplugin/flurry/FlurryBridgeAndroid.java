/*
 * Forwards analytics calls from Unity-side code to FlurryAgent, one public method per agent call,
 * and writes trace lines to the Android log first. Sessions open and close against
 * UnityPlayer.currentActivity. Events with parameters go through makeParamMap, which turns
 * parallel name and value arrays into a map. The debugLogEnabled flag is shared state: log() reads
 * it on every call, but startSession copies it into the agent's log settings only once, so it must
 * be set before startSession to affect the agent.
 */
package com.draderel.unityplugin.flurry;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class FlurryBridgeAndroid
{
	/**
	 * Public so the caller can toggle it directly; the TAG lines always print, but messages
	 * through log() appear only while this is true.
	 */
	public boolean debugLogEnabled = false;

	private String TAG = "_FlurryBridgeAndroid";

	private void log( String msg )
	{
		if( debugLogEnabled ) {
			Log.i( "Flurry Android Bridge", "FlurryBridgeAndroid: " + msg );
		}
	}

	/**
	 * Pairs names[i] with values[i]. A null array on either side gives an empty map, and values
	 * past the names' length are ignored. A shorter value array makes indexing throw
	 * ArrayIndexOutOfBoundsException, and a repeated name keeps its last value. Example:
	 * {"level","score"} with {"3","90"} gives level=3, score=90.
	 */
	private HashMap<String,String> makeParamMap( String nameArray[], String valueArray[] )
	{
		HashMap<String, String> paramMap = new HashMap<String, String>();
		if( nameArray != null && valueArray != null ) {
			for( int i = 0; i < nameArray.length; ++i ) {
				paramMap.put( nameArray[i], valueArray[i] );
			}
		}
		
		return paramMap;
	}

	public void endSession()
	{
		log( "endSession" );
		Log.i( TAG, "endSession" );

		FlurryAgent.onEndSession( UnityPlayer.currentActivity );
	}

	public void endTimedEventWithParameters(String eventName, String[] paramNames, String[] paramValues)
	{
		log( "endTimedEventWithParameters" );
		Log.i( TAG, "endTimedEvent:" + eventName );

		FlurryAgent.endTimedEvent( eventName, makeParamMap( paramNames, paramValues ) );
	}

	public void logError(String errorId, String message)
	{
		log( "logError" );
		Log.i( TAG, "onError" );

		FlurryAgent.onError( errorId, message, "" );
	}

	public void logEvent(String eventName)
	{
		log( "logEvent" );
		Log.i( TAG, "logEvent:" + eventName );

		FlurryAgent.logEvent( eventName );
	}

	public void logEventTimed(String eventName, boolean timed)
	{
		log( "logEventTimed" );
		Log.i( TAG, "logEvent:" + eventName );

		FlurryAgent.logEvent( eventName, timed );
	}

	public void logEventTimedWithParameters(String eventName, String[] paramNames, String[] paramValues, boolean timed)
	{
		log( "logEventTimedWithParameters" );
		Log.i( TAG, "logEvent:" + eventName );

		FlurryAgent.logEvent( eventName, makeParamMap( paramNames, paramValues ), timed );
	}

	public void logEventWithParameters(String eventName, String[] paramNames, String[] paramValues)
	{
		log( "logEventWithParameters" );
		Log.i( TAG, "logEvent:" + eventName );

		FlurryAgent.logEvent( eventName, makeParamMap( paramNames, paramValues ) );
	}

	public void setAge(int age)
	{
		log( "setAge" );
		Log.i( TAG, "setAge" );

		FlurryAgent.setAge( age );
	}

	public void setAppVersion(String version)
	{
		log( "setAppVersion" );

		FlurryAgent.setVersionName( version );
	}

	public void setGender(String gender)
	{
		log( "setGender" );
		Log.i( TAG, "setGender" );

		// Passes the first byte of the string in the platform default charset, so only the leading
		// character counts; an empty string throws ArrayIndexOutOfBoundsException and null throws
		// NullPointerException.
		FlurryAgent.setGender( gender.getBytes()[0] );
	}

	public void setUserID(String userId)
	{
		log( "setUserID" );
		Log.i( TAG, "setUserId" );

		FlurryAgent.setUserId( userId );
	}

	public void startSession(String flurryKey, boolean captureExceptions)
	{
		log( "startSession" );
		Log.i( TAG, "startSession" );

		// These agent settings are applied before onStartSession, so they already hold when the
		// session is opened.
		FlurryAgent.setCaptureUncaughtExceptions( captureExceptions );

		FlurryAgent.setLogEnabled( debugLogEnabled );
		FlurryAgent.setLogLevel( 99 );
		FlurryAgent.setLogEvents( debugLogEnabled );
		
		FlurryAgent.onStartSession( UnityPlayer.currentActivity, flurryKey );
	}

}
