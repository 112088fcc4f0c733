/*
 * Runs one call of each kind through FlurryBridgeAndroid and compares the FlurryAgent log lines,
 * in order, with what each call should pass on. startSession alone gives five lines: four agent
 * settings, then the session start with the key. The other expectations pin down conversions. Null
 * parameter arrays become an empty map, and the gender string arrives as a single character.
 */
package com.draderel.unityplugin.flurry;

import static org.junit.Assert.assertEquals;

import com.draderel.UnityLog;
import com.draderel.frisbee2j.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlurryBridgeAndroidTest {
    @Test
    public void eachCallReachesTheAgentWithItsValues() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        FlurryBridgeAndroid bridge = new FlurryBridgeAndroid();
        bridge.startSession("KEY", true);
        bridge.logEventTimedWithParameters("level", new String[] {"stage"}, new String[] {"3"}, true);
        // Passing null for both arrays still reaches the agent, as an empty map, {}.
        bridge.endTimedEventWithParameters("level", null, null);
        bridge.logError("E1", "failed");
        bridge.setGender("m");

        // The trailing space after "failed" is the error class, which is logged as an empty string
        // and not as "null".
        assertEquals(Arrays.asList("setCaptureUncaughtExceptions true", "setLogEnabled false", "setLogLevel 99", "setLogEvents false",
                "onStartSession KEY", "logEvent level {stage=3} timed=true", "endTimedEvent level {}", "onError E1 failed ", "setGender m"),
                UnityLog.of("FlurryAgent"));
    }
}
