/*
 * Checks the game activity's wiring. Launching must make it the current activity for Unity and for
 * the plugin layer and show an interstitial. Registered plugins must hear each lifecycle callback
 * in order, and messages to Unity must be logged in receiver.method(param) form.
 */
package com.draderel.frisbee2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draderel.UnityLog;
import com.draderel.unityutilities.BaseUnityPlugin;
import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /** Records each callback it receives. */
    static class RecordingPlugin extends BaseUnityPlugin {
        /**
         * Filled in callback order, so the test can compare whole sequences.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onActivityResult(Activity parentObject, int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode);
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }

        @Override
        public void onNewIntent(Intent intent) {
            calls.add("intent " + intent.getAction());
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }
    }

    @Test
    public void launchMakesThePluginActivityCurrentAndShowsTheInterstitial() {
        // setup runs the activity up to resumed and visible.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, UnityPluginActivity.getCurrent());
        // Launching loads and then shows an interstitial, both logged under the AdMob tag with the
        // ad unit id.
        assertEquals(Arrays.asList("loaded ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", "shown ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"), UnityLog.of("AdMob"));
    }

    @Test
    public void registeredPluginsReceiveEachCallbackUntilRemoved() {
        // Only created, so the plugins are in place before start and every later callback reaches
        // them.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        RecordingPlugin plugin = new RecordingPlugin();
        RecordingPlugin removed = new RecordingPlugin();
        controller.get().addPlugin(plugin);
        controller.get().addPlugin(removed);
        // Removed before any callback, so it must record nothing.
        controller.get().removePlugin(removed);

        // Each controller step runs the matching Activity callback, which the activity forwards to
        // its plugins.
        controller.start().resume().newIntent(new Intent("next")).pause().stop();
        // Result delivery is not a controller step, so it comes through the shadow; 7 shows the
        // request code passes through.
        shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        controller.destroy();

        // The list follows the order the steps were driven, one entry per forwarded callback.
        assertEquals(Arrays.asList("start", "resume", "intent next", "pause", "stop", "result 7", "destroy"), plugin.calls);
        assertTrue(removed.calls.isEmpty());
    }

    @Test
    public void unitySendMessageReachesUnity() {
        // A static call, so no activity is needed; the message is logged under the Unity tag as
        // receiver.method(param).
        UnityPluginActivity.unitySendMessage("Receiver", "Method", "param");

        assertEquals(Arrays.asList("Receiver.Method(param)"), UnityLog.unity());
    }
}
