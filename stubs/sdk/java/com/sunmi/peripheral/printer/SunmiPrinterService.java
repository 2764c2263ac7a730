// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * The printer handed to InnerPrinterCallback.onConnected. Only the calls the app makes.
 */
public interface SunmiPrinterService {

    void printerInit(InnerResultCallback callback) throws RemoteException;

    void printerSelfChecking(InnerResultCallback callback) throws RemoteException;

    int updatePrinterState() throws RemoteException;

    int getPrinterPaper() throws RemoteException;

    String getPrinterModal() throws RemoteException;

    String getPrinterVersion() throws RemoteException;

    String getPrinterSerialNo() throws RemoteException;

    void enterPrinterBuffer(boolean clean) throws RemoteException;

    void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) throws RemoteException;

    void printText(String text, InnerResultCallback callback) throws RemoteException;

    void lineWrap(int lines, InnerResultCallback callback) throws RemoteException;

    void cutPaper(InnerResultCallback callback) throws RemoteException;

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, InnerResultCallback callback) throws RemoteException;

    void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException;

    void setFontSize(float fontSize, InnerResultCallback callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback callback) throws RemoteException;

    void printBarCode(String data, int symbology, int height, int width, int textPosition,
                      InnerResultCallback callback) throws RemoteException;

    void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign,
                          InnerResultCallback callback) throws RemoteException;
}
