// Stand-in for the Unity engine's player: the engine is not rebuilt. It keeps the current
// activity and logs each message sent to the game's scripts under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Logs only; Unity would call the named script method.
     */
    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i("Unity", gameObject + "." + method + "(" + param + ")");
    }
}
