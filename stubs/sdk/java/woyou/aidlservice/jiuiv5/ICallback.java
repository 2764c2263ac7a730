// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Result callback of IWoyouService, implemented by the app through Stub.
 */
public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;

    abstract class Stub extends Binder implements ICallback {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
