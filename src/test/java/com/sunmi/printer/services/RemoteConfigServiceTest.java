/*
 * Checks RemoteConfigService.syncFromActivationSerial against BackendStub, starting each test from
 * the preferences TestEnv.setUp cleared. sync() hands result::set as the callback and waits for
 * its Boolean. The cases cover nothing stored, a refused serial and a refused token, and each ends
 * in false.
 */
package com.sunmi.printer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigServiceTest {
    private BackendStub backend;
    private PreferencesManager prefs;

    @Before
    public void setUp() {
        backend = TestEnv.setUp();
        prefs = PreferencesManager.getInstance(TestEnv.context());
    }

    private Boolean sync() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        new RemoteConfigService(TestEnv.context()).syncFromActivationSerial(result::set);
        TestEnv.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void nothingSentWithoutSerialOrToken() {
        assertEquals(false, sync());
        // With neither serial nor token stored, the service answers false without contacting the
        // backend.
        assertTrue(backend.requests().isEmpty());
    }

    @Test
    public void refusedSerialLeavesPreferences() {
        TestEnv.activate();
        prefs.setBrowserUrlInternet("http://shop.test/");
        prefs.setBrowserKeyboardType(PreferencesManager.KEYBOARD_TYPE_NUMERIC);
        prefs.setKioskChannelDisabled(true);
        assertEquals(false, sync());
        assertEquals(Arrays.asList("GET /api/license/bootstrap 403"), backend.requests());
        assertEquals("TEST-SERIAL-0001", prefs.getActivationSerial());
        assertEquals("http://shop.test/", prefs.getActiveBrowserUrl());
        assertEquals(PreferencesManager.KEYBOARD_TYPE_NUMERIC, prefs.getBrowserKeyboardType());
        assertTrue(prefs.isKioskChannelDisabled());
        // A 403 on bootstrap keeps the serial, the browser and kiosk settings, and a last-sync
        // time of 0.
        assertEquals(0L, prefs.getLastRemoteSyncAt());
    }

    @Test
    public void refusedTokenIsDroppedAndSerialTried() {
        TestEnv.activate();
        prefs.setDeviceAccessToken("token-viejo");
        assertEquals(false, sync());
        // A stored token is tried first on config-bootstrap. Its 403 drops the token, and the
        // serial bootstrap, also refused, is tried next.
        assertEquals(Arrays.asList("GET /api/license/config-bootstrap 403", "GET /api/license/bootstrap 403"),
                backend.requests());
        assertNull(prefs.getDeviceAccessToken());
    }
}
