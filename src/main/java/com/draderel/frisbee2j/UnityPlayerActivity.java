/*
 * Exposes the native Unity activity under this package's name, adding nothing of its own.
 */
package com.draderel.frisbee2j;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
