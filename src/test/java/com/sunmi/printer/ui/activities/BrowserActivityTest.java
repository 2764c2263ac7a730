/*
 * Tests BrowserActivity under Robolectric: which URL it loads, the on-screen letter and numeric
 * keyboards that edit the URL bar, and the fullscreen and keyboard toggles. It also covers how the
 * config button and the back key behave with and without the kiosk flag. start() builds the
 * activity through setup and binds ActivityBrowserBinding to its content view. Tests can then
 * press the views the activity shows and read loads from the WebView shadow.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.databinding.ActivityBrowserBinding;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private BackendStub backend;
    private PreferencesManager prefs;
    /**
     * Kept from the last start() so newIntent can be delivered to the running activity.
     */
    private ActivityController<BrowserActivity> controller;
    private ActivityBrowserBinding b;

    @Before
    public void setUp() {
        backend = TestEnv.setUp();
        prefs = PreferencesManager.getInstance(TestEnv.context());
    }

    private BrowserActivity start(Intent intent) {
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        BrowserActivity activity = controller.get();
        // The binding wraps the first child of android.R.id.content, the root view the activity
        // set as its content.
        b = ActivityBrowserBinding.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        return activity;
    }

    private String loaded() {
        // The last URL passed to the WebView's load call, as the Robolectric shadow records it.
        return shadowOf(b.webview).getLastLoadedUrl();
    }

    private void press(View... keys) {
        for (View key : keys) {
            key.performClick();
        }
    }

    private String nextStarted(BrowserActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void activatedDeviceLoadsActiveUrlTypesUrlAndOpensConfig() {
        TestEnv.activate();
        prefs.setBrowserUrlInternet("http://shop.test/totem");
        BrowserActivity activity = start(null);
        // The remote sync runs with the serial; the licence is refused, so nothing changes
        TestEnv.waitFor(() -> backend.requests().contains("GET /api/license/bootstrap 403"));
        assertEquals("http://shop.test/totem", loaded());
        assertEquals(View.VISIBLE, b.keyboardLettersSection.getVisibility());
        assertEquals(View.GONE, b.keyboardNumericSection.getVisibility());
        // Focusing the URL bar does not bring up the system soft keyboard.
        assertFalse(b.urlBar.getShowSoftInputOnFocus());

        // Clear, then a, b, dot, c, o, slash, x and y, and finally backspace, which removes the y.
        press(b.keyClear, b.keyA, b.keyB, b.keyDot, b.keyC, b.keyO, b.keySlash, b.keyX, b.keyY, b.keyBs);
        assertEquals("ab.co/x", b.urlBar.getText().toString());
        press(b.btnGo);
        assertEquals("http://ab.co/x", loaded());
        // Keys type at the cursor; a URL with a scheme is loaded as typed
        press(b.keyClear, b.keyS, b.keySpace);
        b.urlBar.setSelection(0);
        press(b.keyHttps, b.keyDone);
        assertEquals("https://s", loaded());

        press(b.btnConfig);
        // With no user logged in, config opens the login screen; after login it opens
        // MainActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        TestEnv.login("ana@test.com", "secreto1");
        press(b.btnConfig);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void extraUrlWinsOverActiveUrlThenDefault() {
        start(new Intent(TestEnv.context(), BrowserActivity.class));
        // With no extra and no saved URL, the default from AppConfig is loaded.
        assertEquals(AppConfig.DEFAULT_BROWSER_URL, loaded());
        prefs.setBrowserUrlLocal("http://local.test/");
        prefs.setActiveBrowserUrlType(PreferencesManager.BROWSER_URL_TYPE_LOCAL);
        Intent intent = new Intent(TestEnv.context(), BrowserActivity.class)
                .putExtra("browser_url", "http://extra.test/")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Delivered to the running activity, the extra URL is loaded in place of the active one.
        controller.newIntent(intent);
        assertEquals("http://extra.test/", loaded());
        controller.newIntent(intent.putExtra("browser_url", " "));
        // A blank extra is ignored and the active URL, here the local one, is loaded.
        assertEquals("http://local.test/", loaded());
    }

    @Test
    public void numericKeyboardTypesIntoUrlBar() {
        prefs.setBrowserKeyboardType(PreferencesManager.KEYBOARD_TYPE_NUMERIC);
        start(null);
        assertEquals(View.GONE, b.keyboardLettersSection.getVisibility());
        assertEquals(View.VISIBLE, b.keyboardNumericSection.getVisibility());
        press(b.keyClear, b.keyHttpNum, b.key1, b.key0, b.keyDotNum, b.key5, b.keyColonNum, b.key8,
                b.key0, b.keySlashNum, b.keyDashNum, b.keyBsNum, b.keyDone);
        assertEquals("http://10.5:80/", loaded());
    }

    @Test
    public void fullscreenHotspotAndKeyboardHiding() {
        start(null);
        press(b.btnHideKeyboard);
        // Hiding the keyboard shows a restore button, and pressing that button brings the keyboard
        // back and hides itself.
        assertEquals(View.GONE, b.browserKeyboard.getVisibility());
        assertEquals(View.VISIBLE, b.btnRestoreKeyboard.getVisibility());
        press(b.btnRestoreKeyboard);
        assertEquals(View.VISIBLE, b.browserKeyboard.getVisibility());
        assertEquals(View.GONE, b.btnRestoreKeyboard.getVisibility());

        press(b.btnFullscreen);
        // Fullscreen hides the toolbar and keyboard and shows an exit hotspot, and pressing the
        // hotspot restores both.
        assertEquals(View.GONE, b.browserToolbar.getVisibility());
        assertEquals(View.GONE, b.browserKeyboard.getVisibility());
        assertEquals(View.VISIBLE, b.fullscreenExitHotspot.getVisibility());
        press(b.fullscreenExitHotspot);
        assertEquals(View.VISIBLE, b.browserToolbar.getVisibility());
        assertEquals(View.VISIBLE, b.browserKeyboard.getVisibility());
        assertEquals(View.GONE, b.fullscreenExitHotspot.getVisibility());
    }

    @Test
    public void kioskHidesConfigAndBackNeverLeaves() {
        BrowserActivity activity = start(null);
        assertEquals(View.VISIBLE, b.btnConfig.getVisibility());
        shadowOf(b.webview).setCanGoBack(true);
        activity.onBackPressed();
        // Back steps back in the page history when the WebView can go back, and finishes the
        // activity only when it cannot.
        assertEquals(1, shadowOf(b.webview).getGoBackInvocations());
        shadowOf(b.webview).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // With the kiosk flag set, a newly started activity hides the config button, and back no
        // longer finishes it.
        prefs.setKioskChannelDisabled(true);
        activity = start(null);
        assertEquals(View.GONE, b.btnConfig.getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
