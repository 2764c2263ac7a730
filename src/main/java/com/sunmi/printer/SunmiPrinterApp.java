/*
 * Reports a crash saved by the previous run of the process, then installs a global handler that
 * saves the next crash, then starts the printer manager singleton. The handler and the startup
 * flush share one private preferences store with three keys (message, stack, time), so it holds at
 * most one pending crash. The flush must run before the handler is registered, so the old record
 * is sent and cleared before a new crash could overwrite it.
 */
package com.sunmi.printer;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.sunmi.printer.services.AndroidLogReporter;
import com.sunmi.printer.services.SunmiPrinterManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Application que inicializa el gestor de impresora y guarda los crashes para reportarlos en el siguiente arranque
 */
public class SunmiPrinterApp extends Application {

    private static final String TAG = "SunmiPrinterApp";
    private static final String CRASH_PREFS = "sunmi_crash_store";
    private static final String KEY_CRASH_MESSAGE = "crash_message";
    private static final String KEY_CRASH_STACK = "crash_stack";
    private static final String KEY_CRASH_TIME = "crash_time";

    @Override
    public void onCreate() {
        super.onCreate();

        flushPendingCrash();
        registerCrashHandler();

        // Inicializar el singleton de SunmiPrinterManager
        initPrinterManager();
    }

    /**
     * Inicializar el SunmiPrinterManager singleton
     */
    private void initPrinterManager() {
        // Any exception from getInstance or getActiveChannel is only logged, so the app still
        // starts without a working manager.
        try {
            // Esto inicializará la instancia singleton
            SunmiPrinterManager printerManager = SunmiPrinterManager.getInstance(this);

            Log.i(TAG, "SunmiPrinterManager inicializado. Canal: " +
                    printerManager.getActiveChannel());
        } catch (Exception e) {
            Log.e(TAG, "Error inicializando SunmiPrinterManager", e);
        }
    }

    private void registerCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler for every thread. It saves the crash first, then passes the
        // same thread and throwable to the handler that was installed before; if there was none,
        // it returns after saving.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                SharedPreferences prefs = getSharedPreferences(CRASH_PREFS, MODE_PRIVATE);
                // commit() writes before the process is killed below. Only one crash is kept: a
                // later crash overwrites the earlier one.
                prefs.edit()
                        .putString(KEY_CRASH_MESSAGE, throwable != null ? throwable.toString() : "Unknown crash")
                        .putString(KEY_CRASH_STACK, throwable != null ? Log.getStackTraceString(throwable) : "")
                        .putLong(KEY_CRASH_TIME, System.currentTimeMillis())
                        .commit();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to persist crash info", ex);
            }

            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    private void flushPendingCrash() {
        try {
            SharedPreferences prefs = getSharedPreferences(CRASH_PREFS, MODE_PRIVATE);
            // A missing time reads as 0 and a missing stack as null, which becomes an empty string
            // below.
            String message = prefs.getString(KEY_CRASH_MESSAGE, null);
            String stack = prefs.getString(KEY_CRASH_STACK, null);
            long time = prefs.getLong(KEY_CRASH_TIME, 0L);

            // A null or blank message means no crash is pending, so nothing is reported and
            // nothing is cleared.
            if (message == null || message.trim().isEmpty()) {
                return;
            }

            Map<String, Object> context = new HashMap<>();
            context.put("phase", "app_startup_crash_flush");
            context.put("crash_time", time);
            context.put("sdk_int", Build.VERSION.SDK_INT);
            // The crash handler does not store the thread, so the report can only say unknown.
            context.put("thread", "unknown");
            context.put("stack", stack != null ? stack : "");

            // The original throwable is gone, so its saved text is wrapped in a new
            // RuntimeException and the saved stack is sent in the context map.
            AndroidLogReporter.reportPrintError(
                    this,
                    "GlobalCrashHandler",
                    "Crash capturado en ejecución anterior",
                    new RuntimeException(message),
                    "APP_CRASH_PERSISTED",
                    context
            );

            // The keys are removed only if reportPrintError returns without throwing. If it
            // throws, the catch skips this step, so the crash stays stored and is sent again on
            // the next start.
            prefs.edit()
                    .remove(KEY_CRASH_MESSAGE)
                    .remove(KEY_CRASH_STACK)
                    .remove(KEY_CRASH_TIME)
                    .apply();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to flush pending crash", ex);
        }
    }

}
