package com.sunmi.printer.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sunmi.peripheral.printer.PrinterStandIn;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.models.User;
import com.sunmi.printer.network.RetrofitClient;
import com.sunmi.printer.services.AuthService;
import com.sunmi.printer.services.SunmiPrinterManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.backend.BackendStub;
import stub.keystore.FakeAndroidKeyStore;

/**
 * Puts every Robolectric test on the stand-ins: keystore, backend on 127.0.0.1 and printer, with
 * the app's preferences and SQLite tables emptied (the app singletons outlive a single test).
 */
public final class TestEnv {
    /**
     * Started once for the JVM and reused; only reset between tests.
     */
    private static BackendStub backend;

    private TestEnv() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static BackendStub setUp() {
        // Installed first, ahead of the preferences and logins that follow.
        FakeAndroidKeyStore.install();
        if (backend == null) {
            backend = BackendStub.start();
        }
        backend.reset();
        // Reset each time because a test may point the client at another port.
        RetrofitClient.setDynamicBaseUrl(backend.baseUrl());
        PreferencesManager.getInstance(context()).clearAll();
        DatabaseRepository repository = DatabaseRepository.getInstance(context());
        repository.clearAll();
        boolean[] cleared = {false};
        // One executor runs the database work in order: this answers once clearAll is done
        repository.getCachedDevices(devices -> cleared[0] = true);
        // Without this wait, a test's first writes could be queued before clearAll finishes.
        waitFor(() -> cleared[0]);
        PrinterStandIn.reset();
        // Each test has a new main looper: the manager from an earlier test may never have seen
        // its printer connect, so every test starts with a manager bound in it.
        ReflectionHelpers.setStaticField(SunmiPrinterManager.class, "instance", null);
        SunmiPrinterManager manager = SunmiPrinterManager.getInstance(context());
        // "Ninguno" is the channel before binding, so this waits for the printer to connect.
        waitFor(() -> !"Ninguno".equals(manager.getActiveChannel()));
        return backend;
    }

    /** Activation happens behind the licence check: the test stores the serial itself. */
    public static void activate() {
        PreferencesManager.getInstance(context()).setActivationSerial("TEST-SERIAL-0001");
    }

    public static User login(String email, String password) {
        // The user is registered on the backend first, so the login can succeed.
        backend.addUser(email, password, false);
        AtomicReference<Object> result = new AtomicReference<>();
        new AuthService(context()).login(email, password, new AuthService.AuthCallback() {
            @Override
            public void onSuccess(User user) {
                result.set(user);
            }

            @Override
            public void onError(String message) {
                result.set(message);
            }
        });
        waitFor(() -> result.get() != null);
        // On failure the message shows the login error text.
        assertTrue("login: " + result.get(), result.get() instanceof User);
        return (User) result.get();
    }

    /**
     * Runs pending main-looper tasks between checks, because callbacks posted there run only when
     * it is idled. Polls every 10 ms and fails after 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
