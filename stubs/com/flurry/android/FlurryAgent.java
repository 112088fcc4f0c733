// Stand-in for the Flurry analytics agent: nothing is sent anywhere. Each call is logged with its
// values under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.i(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    /**
     * Unlike the real Flurry agent, where false turns off the agent's own logcat output, this stub
     * ignores the flag and every call still logs.
     */
    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    /**
     * Every line here logs at info whatever level is passed, whereas the real agent uses this
     * level to filter its output.
     */
    public static void setLogLevel(int level) {
        Log.i(TAG, "setLogLevel " + level);
    }

    public static void setLogEvents(boolean logEvents) {
        Log.i(TAG, "setLogEvents " + logEvents);
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public static void logEvent(String eventName, boolean timed) {
        Log.i(TAG, "logEvent " + eventName + " timed=" + timed);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters + " timed=" + timed);
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "endTimedEvent " + eventName + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.i(TAG, "onError " + errorId + " " + message + " " + errorClass);
    }

    public static void setAge(int age) {
        Log.i(TAG, "setAge " + age);
    }

    public static void setGender(byte gender) {
        Log.i(TAG, "setGender " + (char) gender);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void setVersionName(String versionName) {
        Log.i(TAG, "setVersionName " + versionName);
    }
}
