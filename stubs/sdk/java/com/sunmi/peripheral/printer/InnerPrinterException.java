// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package com.sunmi.peripheral.printer;

/**
 * Checked exception of InnerPrinterManager's bind calls. The stand-in never throws it.
 */
public class InnerPrinterException extends Exception {
}
