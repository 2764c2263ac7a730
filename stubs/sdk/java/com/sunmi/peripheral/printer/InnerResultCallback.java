// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/**
 * Result callback of the SunmiPrinterService commands. The stand-in printer calls
 * onRunResult(true) on the calling thread once a command has run.
 */
public abstract class InnerResultCallback {

    public abstract void onRunResult(boolean isSuccess) throws RemoteException;

    public abstract void onReturnString(String result) throws RemoteException;

    public abstract void onRaiseException(int code, String msg) throws RemoteException;

    public abstract void onPrintResult(int code, String msg) throws RemoteException;
}
