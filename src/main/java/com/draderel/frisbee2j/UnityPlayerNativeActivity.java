package com.draderel.frisbee2j;

import com.draderel.unityutilities.UnityPluginActivity;

/**
 * The game's activity is the plugin activity, so plugins and bridges find it as the current one.
 */
public class UnityPlayerNativeActivity extends UnityPluginActivity {

}
