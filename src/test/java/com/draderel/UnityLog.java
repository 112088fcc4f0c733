/*
 * Reads back Robolectric's captured Log output by tag, so tests can check what Unity and other
 * receivers were sent.
 */
package com.draderel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the stand-ins logged in this test, such as every message Unity received. */
public class UnityLog {
    public static List<String> of(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> unity() {
        return of("Unity");
    }

    /** Idles the main looper until Unity has received a message with this prefix, for at most five seconds. */
    public static String await(String prefix) throws InterruptedException {
        // Each pass idles the main looper so results posted from billing threads get delivered,
        // then sleeps 10 ms to give those threads time.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : unity()) {
                // The whole log is scanned each time, so a matching message from earlier in the
                // same test also counts; tests clear ShadowLog before repeating a call.
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
        }
        // fail throws, so the null return is never reached.
        fail("Unity received no " + prefix + " in " + unity());
        return null;
    }
}
