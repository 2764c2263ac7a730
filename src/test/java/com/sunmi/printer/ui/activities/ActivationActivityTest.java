/*
 * Drives the launcher screen under Robolectric. The activity the manifest names as launcher shows
 * the activation form on a device with no serial and forwards to BrowserActivity once a serial is
 * stored. The tests also check that a serial the backend refuses is reported through a toast and a
 * backend error log without being saved. A blank serial produces no request at all.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.sunmi.printer.R;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private BackendStub backend;

    @Before
    public void setUp() {
        backend = TestEnv.setUp();
    }

    /** Starts the activity the manifest names as launcher, as the home screen does. */
    private static Activity launch() throws Exception {
        Context context = TestEnv.context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the layout and any
        // start-up redirect happen before it is returned.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsFormOnFreshDeviceAndOpensBrowserWhenActivated() throws Exception {
        Activity fresh = launch();
        assertTrue(fresh instanceof ActivationActivity);
        assertFalse(fresh.isFinishing());
        assertEquals(fresh.getString(R.string.activation_title), fresh.getTitle().toString());
        assertEquals(fresh.getString(R.string.activation_hint),
                ((EditText) fresh.findViewById(R.id.serial_edit_text)).getHint().toString());
        // No intent was started, so the form stays on screen.
        assertNull(shadowOf(fresh).getNextStartedActivity());

        TestEnv.activate();
        // With a serial stored, the same launch finishes at once and starts BrowserActivity.
        Activity activated = launch();
        assertTrue(activated.isFinishing());
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(activated).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedActivationShowsBackendMessageStoresNothingAndIsReported() throws Exception {
        Activity activity = launch();
        Button button = activity.findViewById(R.id.activate_button);
        ((EditText) activity.findViewById(R.id.serial_edit_text)).setText("  abc-123 ");
        // The serial is sent trimmed and upper-cased: "  abc-123 " reaches the error log as
        // ABC-123.
        button.performClick();
        // The button stays disabled while the activation request is in flight.
        assertFalse(button.isEnabled());

        // Waits until the button is enabled again and the error log has arrived, since the checks
        // below need both.
        TestEnv.waitFor(() -> button.isEnabled() && !backend.errorLogs().isEmpty());
        assertEquals("Licencia rechazada: serial no válido", ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesManager.getInstance(activity).getActivationSerial());
        assertFalse(activity.isFinishing());
        assertTrue(backend.requests().contains("POST /api/license/activate 403"));
        JsonObject log = backend.errorLogs().get(0);
        assertEquals("LICENSE_ACTIVATE_HTTP_403", log.get("error_code").getAsString());
        assertEquals("ABC-123", log.getAsJsonObject("payload").get("serial").getAsString());
    }

    @Test
    public void emptySerialSendsNoRequest() throws Exception {
        Activity activity = launch();
        EditText serial = activity.findViewById(R.id.serial_edit_text);
        serial.setText("   ");
        activity.findViewById(R.id.activate_button).performClick();
        // Gives any request sent from another thread time to reach the backend before asserting
        // that none arrived.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(serial.getError());
        assertTrue(activity.findViewById(R.id.activate_button).isEnabled());
        assertTrue(backend.requests().isEmpty());
    }
}
