// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package com.sunmi.peripheral.printer;

/**
 * Connection callback of InnerPrinterManager.bindService.
 */
public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
