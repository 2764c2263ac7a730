/*
 * Tests of MainActivity's device list against BackendStub and an unreachable address. They cover
 * the backend list, the SQLite cache used when the backend is down, and the add button, which is
 * disabled once a device exists. They also check the navigation from the list row, buttons and
 * menu items, and the extra subtitle and menu item a super admin gets. Devices are created
 * straight through the Retrofit API, and the backend is made unreachable by pointing the client at
 * a closed port.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sunmi.printer.R;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.models.Device;
import com.sunmi.printer.models.User;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;
import com.sunmi.printer.services.AuthService;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BackendStub backend;
    private PreferencesManager prefs;

    @Before
    public void setUp() {
        backend = TestEnv.setUp();
        prefs = PreferencesManager.getInstance(TestEnv.context());
        TestEnv.activate();
    }

    /** Creates a device for the logged-in user on the backend; gives its id. */
    static String addDevice(String name, String model, String size) throws IOException {
        // A user must already be logged in, because the token comes from preferences. execute()
        // blocks the calling thread until the stub answers.
        String token = "Bearer " + PreferencesManager.getInstance(TestEnv.context()).getUserToken();
        return RetrofitClient.getApiService()
                .createDevice(new ApiResponses.CreateDeviceRequest(name, model, size, "USB"), token)
                .execute().body().device.getId();
    }

    /** Points the app at a 127.0.0.1 port nothing listens on. */
    static void backendUnreachable() throws IOException {
        // Port 0 lets the system choose a free port. The URL is built while the socket is open,
        // and the socket closes when the try block ends, so nothing listens on it afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RetrofitClient.setDynamicBaseUrl("http://127.0.0.1:" + socket.getLocalPort() + "/api/");
        }
    }

    private static MainActivity startWithList(int count) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.devices_recycler_view);
        // The list must hold exactly count rows and the progress bar must no longer be visible, so
        // a list that is still loading is not taken as finished.
        TestEnv.waitFor(() -> list.getChildCount() == count
                && activity.findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    private static String row(MainActivity activity, int viewId) {
        RecyclerView list = activity.findViewById(R.id.devices_recycler_view);
        // Reads a text view from the first row only, which is enough because these tests show at
        // most one device.
        return ((TextView) list.getChildAt(0).findViewById(viewId)).getText().toString();
    }

    private static List<Device> cachedDevices() {
        // The callback fills the reference, and waiting for non-null makes this read synchronous.
        AtomicReference<List<Device>> cached = new AtomicReference<>();
        DatabaseRepository.getInstance(TestEnv.context()).getCachedDevices(cached::set);
        TestEnv.waitFor(() -> cached.get() != null);
        return cached.get();
    }

    @Test
    public void devicesFromBackendFillListAreCachedAndShownWhenBackendUnreachable() throws IOException {
        TestEnv.login("ana@example.com", "secreto");
        addDevice("Caja 1", "T2", "57mm");

        // With one device on the backend the add button is disabled, and the device is written to
        // the cache.
        MainActivity activity = startWithList(1);
        assertEquals("Caja 1", row(activity, R.id.device_name));
        assertEquals("Modelo: T2", row(activity, R.id.device_model));
        assertEquals("Tamaño: 57mm", row(activity, R.id.device_size));
        assertFalse(activity.findViewById(R.id.add_device_button).isEnabled());
        assertEquals("Caja 1", cachedDevices().get(0).getName());

        // The second start loads from the cache alone: the same row appears, add stays disabled,
        // and no error toast is shown.
        backendUnreachable();
        MainActivity offline = startWithList(1);
        assertEquals("Caja 1", row(offline, R.id.device_name));
        assertFalse(offline.findViewById(R.id.add_device_button).isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noBackendAndNoCacheShowsErrorToastAndKeepsAddEnabled() throws IOException {
        TestEnv.login("ana@example.com", "secreto");
        // With no cached devices and no backend, the connection error becomes a toast and add
        // stays enabled.
        backendUnreachable();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Failed to connect"));
        assertTrue(activity.findViewById(R.id.add_device_button).isEnabled());
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() throws IOException {
        TestEnv.login("ana@example.com", "secreto");
        String id = addDevice("Caja 1", "K2", "80mm");
        MainActivity activity = startWithList(1);

        // menu() runs onCreateOptionsMenu on a new RoboMenu, so visibility reflects what the
        // activity sets when the menu is built.
        assertFalse(menu(activity).findItem(R.id.action_super_admin).isVisible());
        assertNull(activity.getSupportActionBar().getSubtitle());

        ((RecyclerView) activity.findViewById(R.id.devices_recycler_view)).getChildAt(0).performClick();
        // A row click opens ConfigurationActivity with the device's id, name and model as extras,
        // the same extras ConfigurationActivityTest passes.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getStringExtra("device_id"));
        assertEquals("Caja 1", edit.getStringExtra("device_name"));
        assertEquals("K2", edit.getStringExtra("device_model"));

        activity.findViewById(R.id.btn_direct_print).performClick();
        assertEquals(TestPrintActivity.class.getName(), next(activity));
        shadowOf(activity).clickMenuItem(R.id.action_printer_diagnostic);
        assertEquals(PrinterDiagnosticActivity.class.getName(), next(activity));
        // Home opens BrowserActivity and also finishes the main screen.
        shadowOf(activity).clickMenuItem(R.id.action_home);
        assertEquals(BrowserActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void superAdminSeesSubtitleAndMenuItem() {
        backend.addUser("root@example.com", "clave", true);
        AtomicBoolean done = new AtomicBoolean();
        // The super admin logs in through AuthService directly; an error callback fails the test
        // at once.
        new AuthService(TestEnv.context()).login("root@example.com", "clave", new AuthService.AuthCallback() {
            @Override
            public void onSuccess(User user) {
                done.set(true);
            }

            @Override
            public void onError(String message) {
                fail(message);
            }
        });
        TestEnv.waitFor(done::get);

        // This user has no devices, so the list is awaited at zero rows and the add button stays
        // enabled.
        MainActivity activity = startWithList(0);
        assertEquals("Modo Super Admin", activity.getSupportActionBar().getSubtitle());
        assertTrue(menu(activity).findItem(R.id.action_super_admin).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_super_admin);
        assertEquals("Modo Super Admin activo", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.add_device_button).isEnabled());
    }

    /**
     * Builds the menu off-screen, because Robolectric shows no real options menu to query.
     */
    private static Menu menu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
