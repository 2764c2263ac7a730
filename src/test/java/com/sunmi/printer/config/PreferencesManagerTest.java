package com.sunmi.printer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.keystore.FakeAndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {

    private PreferencesManager prefs;

    @Before
    public void setUp() {
        FakeAndroidKeyStore.install();
        prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.clearAll();
    }

    @Test
    public void logoutKeepsActivationAndBrowserSettingsWhileClearAllDropsThem() {
        prefs.setActivationSerial("   ");
        assertFalse(prefs.isActivated());

        prefs.setActivationSerial("SER-1");
        prefs.setUserToken("tok");
        prefs.setIsLoggedIn(true);
        prefs.setBrowserUrlLocal("http://10.0.0.5/giro");
        prefs.setActiveBrowserUrlType("local");
        prefs.setBrowserKeyboardType("numeric");
        prefs.setKioskChannelDisabled(true);
        prefs.clearSessionKeepActivation();

        assertTrue(prefs.isActivated());
        assertEquals("SER-1", prefs.getActivationSerial());
        assertNull(prefs.getUserToken());
        assertFalse(prefs.isLoggedIn());
        assertEquals("http://10.0.0.5/giro", prefs.getActiveBrowserUrl());
        assertEquals("numeric", prefs.getBrowserKeyboardType());
        assertTrue(prefs.isKioskChannelDisabled());

        prefs.clearAll();
        assertFalse(prefs.isActivated());
        assertEquals("internet", prefs.getActiveBrowserUrlType());
    }

    @Test
    public void activeBrowserUrlFollowsTypeAndFallsBackToOtherThenLegacy() {
        prefs.setBrowserUrl("http://legacy");
        assertEquals("http://legacy", prefs.getActiveBrowserUrl());

        prefs.setBrowserUrlInternet("http://internet");
        prefs.setBrowserUrlLocal("http://local");
        prefs.setActiveBrowserUrlType("LOCAL");
        assertEquals("local", prefs.getActiveBrowserUrlType());
        assertEquals("http://local", prefs.getActiveBrowserUrl());

        prefs.setActiveBrowserUrlType("lan");
        assertEquals("internet", prefs.getActiveBrowserUrlType());
        assertEquals("http://internet", prefs.getActiveBrowserUrl());

        prefs.setBrowserUrlInternet(" ");
        assertEquals("http://local", prefs.getActiveBrowserUrl());
    }

    @Test
    public void printWidthIsClampedAndKeyboardTypeNormalized() {
        assertEquals(100, prefs.getPrintWidthPercent());
        prefs.setPrintWidthPercent(200);
        assertEquals(150, prefs.getPrintWidthPercent());
        prefs.setPrintWidthPercent(-5);
        assertEquals(0, prefs.getPrintWidthPercent());

        prefs.setBrowserKeyboardType("NUMERIC");
        assertEquals("numeric", prefs.getBrowserKeyboardType());
        prefs.setBrowserKeyboardType(null);
        assertEquals("letters", prefs.getBrowserKeyboardType());
    }
}
