// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The kiosk printer service interface. No such service exists on the host, so Stub.asInterface
 * returns null for any binder that does not carry this interface (null included).
 */
public interface IWoyouService extends IInterface {

    void printerInit(ICallback callback) throws RemoteException;

    int updatePrinterState() throws RemoteException;

    void enterPrinterBuffer(boolean clean) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void lineWrap(int lines, ICallback callback) throws RemoteException;

    void exitPrinterBufferWithCallback(boolean commit, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {

        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public static IWoyouService asInterface(IBinder obj) {
            IInterface local = obj != null ? obj.queryLocalInterface(DESCRIPTOR) : null;
            // Generated AIDL returns a proxy for a remote binder; here null.
            return local instanceof IWoyouService ? (IWoyouService) local : null;
        }
    }
}
