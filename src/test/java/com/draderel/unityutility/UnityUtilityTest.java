/*
 * Tests UnityUtility's device queries and native popups inside a Robolectric-launched
 * UnityPlayerActivity. Device facts come from the test manifest, the activity's files directory
 * and ShadowBuild's manufacturer and model. Popups are found through ShadowAlertDialog. A button
 * click reaches Unity as a message naming the callback object and the button's index. The last
 * check shows that a popup also opens when the launched activity is the stock com.unity3d.player
 * one.
 */
package com.draderel.unityutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.draderel.UnityLog;
import com.draderel.frisbee2j.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityUtilityTest {
    private UnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void deviceFactsComeFromTheManifestAndTheDevice() {
        // The version name is read from the manifest the test build uses.
        assertEquals("1.0", UnityUtility.getApplicationVersionName());
        assertEquals(activity.getFilesDir().getAbsolutePath(), UnityUtility.getFilesDir());

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900");
        // The manufacturer is capitalized and put in front of the model, so "samsung" and
        // "SM-G900" give "Samsung SM-G900".
        assertEquals("Samsung SM-G900", UnityUtility.getDeviceModel());
        ShadowBuild.setModel("samsung X");
        // A model that already starts with the manufacturer is not prefixed twice: "samsung X"
        // gives "Samsung X".
        assertEquals("Samsung X", UnityUtility.getDeviceModel());
    }

    @Test
    public void eachPopupButtonSendsItsIndex() {
        // The order here fixes the expected indices: negative maps to 0, positive to 1 and neutral
        // to 2.
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int button : buttons) {
            UnityUtility.utilityShowNativePopupWithCallback("Popup", "Title", "Message", "Cancel", "Yes", "Later");
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Runs whatever the click posted to the main looper before the next popup opens, so
            // the three messages arrive in button order.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("Popup.NativePopupDialog_NativePopupClosed(0)", "Popup.NativePopupDialog_NativePopupClosed(1)",
                "Popup.NativePopupDialog_NativePopupClosed(2)"), UnityLog.unity());
    }

    @Test
    public void popupShowsOnlyTheButtonsGiven() {
        // Null texts for the positive and neutral buttons leave those buttons hidden, not shown
        // with empty labels.
        UnityUtility.utilityShowNativePopupWithCallback("Popup", "Title", "Message", "Cancel", null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        UnityUtility.utilityShowNativePopup("Notice", "Saved", "OK");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        // The single-button form puts its text on the negative button.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the button closes the dialog.
        assertFalse(dialog.isShowing());

        // Launching the stock player activity makes it the most recent activity, and the popup
        // still shows from it.
        Robolectric.buildActivity(com.unity3d.player.UnityPlayerActivity.class).setup();
        UnityUtility.utilityShowNativePopup("Notice", "Saved on the stock player", "OK");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
