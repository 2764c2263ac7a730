// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds callers to the stand-in printer (PrinterStandIn). bindService always succeeds and
 * delivers onConnected on the main looper; a callback unbound before that gets nothing.
 * onDisconnected is never delivered.
 */
public class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private final Set<InnerPrinterCallback> bound = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the context, which the SDK uses to bind the printer service.
     */
    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        bound.add(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bound.contains(callback)) {
                callback.onConnected(PrinterStandIn.PRINTER);
            }
        });
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        bound.remove(callback);
    }
}
