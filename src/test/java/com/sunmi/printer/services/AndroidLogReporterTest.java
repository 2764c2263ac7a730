package com.sunmi.printer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.JsonObject;
import com.sunmi.printer.SunmiPrinterApp;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.models.PrintJob;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AndroidLogReporterTest {
    private BackendStub backend;

    @Before
    public void setUp() {
        backend = TestEnv.setUp();
    }

    private JsonObject onlyErrorLog() {
        TestEnv.waitFor(() -> !backend.errorLogs().isEmpty());
        assertEquals(1, backend.errorLogs().size());
        return backend.errorLogs().get(0);
    }

    @Test
    public void printErrorReachesTheBackendWithTheDeviceFields() {
        TestEnv.activate();
        PreferencesManager.getInstance(TestEnv.context()).setDeviceId("7");
        AtomicReference<String> error = new AtomicReference<>();
        // Not logged in: the backend refuses the job
        new PrintService(TestEnv.context()).sendPrintJob(new PrintJob("7", "Hola"), new PrintService.PrintCallback() {
            @Override public void onSuccess(String jobId, String status) { error.set("sent"); }
            @Override public void onError(String message) { error.set(message); }
        });
        TestEnv.waitFor(() -> error.get() != null);
        assertEquals("Server error: 401", error.get());

        JsonObject log = onlyErrorLog();
        assertEquals("PRINT_JOB_SERVER_ERROR", log.get("error_code").getAsString());
        assertEquals("PrintService:sendPrintJob", log.get("source").getAsString());
        assertEquals("Server error: 401", log.get("message").getAsString());
        assertEquals("7", log.get("device_id").getAsString());
        assertEquals("TEST-SERIAL-0001", log.get("serial").getAsString());
        JsonObject payload = log.getAsJsonObject("payload");
        assertEquals(Build.MANUFACTURER, payload.get("manufacturer").getAsString());
        assertEquals(Build.MODEL, payload.get("model").getAsString());
        assertEquals(Build.VERSION.RELEASE, payload.get("android_version").getAsString());
        assertEquals("sendPrintJob", payload.get("source").getAsString());
    }

    @Test
    public void crashIsKeptAndReportedOnTheNextStartThenCleared() {
        SunmiPrinterApp app = (SunmiPrinterApp) TestEnv.context();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        SharedPreferences crashStore = app.getSharedPreferences("sunmi_crash_store", 0);
        assertEquals("java.lang.IllegalStateException: boom", crashStore.getString("crash_message", null));

        app.onCreate();
        JsonObject log = onlyErrorLog();
        assertEquals("APP_CRASH_PERSISTED", log.get("error_code").getAsString());
        assertEquals("java.lang.RuntimeException: java.lang.IllegalStateException: boom",
                log.get("exception").getAsString());
        assertTrue(log.getAsJsonObject("payload").get("stack").getAsString().contains("boom"));
        assertTrue(crashStore.getAll().isEmpty());
    }
}
