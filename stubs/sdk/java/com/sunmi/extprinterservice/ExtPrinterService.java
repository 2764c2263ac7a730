// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package com.sunmi.extprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The external (kiosk/desktop) printer service interface. No such service exists on the host, so
 * Stub.asInterface returns null for any binder that does not carry this interface (null included).
 */
public interface ExtPrinterService extends IInterface {

    int printerInit() throws RemoteException;

    void flush() throws RemoteException;

    int getPrinterStatus() throws RemoteException;

    void printText(String text) throws RemoteException;

    void printBitmap(Bitmap bitmap, int mode) throws RemoteException;

    void printQrCode(String data, int moduleSize, int errorLevel) throws RemoteException;

    void printBarCode(String data, int symbology, int width, int height, int textPosition) throws RemoteException;

    void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign) throws RemoteException;

    void setAlignMode(int align) throws RemoteException;

    void setFontZoom(int widthZoom, int heightZoom) throws RemoteException;

    void sendRawData(byte[] data) throws RemoteException;

    void lineWrap(int lines) throws RemoteException;

    void cutPaper(int actionType, int value) throws RemoteException;

    abstract class Stub extends Binder implements ExtPrinterService {

        private static final String DESCRIPTOR = "com.sunmi.extprinterservice.ExtPrinterService";

        public static ExtPrinterService asInterface(IBinder obj) {
            IInterface local = obj != null ? obj.queryLocalInterface(DESCRIPTOR) : null;
            // A remote binder gives null in this stub, where generated AIDL code wraps it in a
            // proxy.
            return local instanceof ExtPrinterService ? (ExtPrinterService) local : null;
        }
    }
}
