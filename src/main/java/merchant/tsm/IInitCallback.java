/*
 * Binder interface for two argument-free notifications, onSuccess and onFailure, sent between
 * processes. The receiving side extends InitCallbackStub, whose onTransact maps transaction code 1
 * to onSuccess and 2 to onFailure; asInterface gives the sender either the local object or an
 * InitCallbackProxy that sends the same codes. The proxy writes the descriptor string first, and
 * the stub checks it before dispatch.
 */
package merchant.tsm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInitCallback extends IInterface {
    void onSuccess() throws RemoteException;

    void onFailure() throws RemoteException;

    public abstract class InitCallbackStub extends Binder implements IInitCallback {
        public InitCallbackStub() {
            // Registers this object under the descriptor so asInterface in the same process
            // returns it directly instead of a proxy.
            this.attachInterface(this, "com.unionpay.mobile.tsm.connect.IInitCallback");
        }

        /**
         * A null binder yields null; a binder from another process has no local interface and is
         * wrapped in a proxy.
         */
        public static IInitCallback asInterface(IBinder binder) {
            IInitCallback callback;
            if (binder == null) {
                callback = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.unionpay.mobile.tsm.connect.IInitCallback");
                if (iface != null && iface instanceof IInitCallback) {
                    callback = (IInitCallback) iface;
                } else {
                    callback = new InitCallbackProxy(binder);
                }
            }

            return callback;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for handled codes; unknown codes go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            switch (code) {
                case 1:
                    // Rejects a parcel whose token does not match the descriptor before calling
                    // the implementation.
                    data.enforceInterface("com.unionpay.mobile.tsm.connect.IInitCallback");
                    this.onSuccess();
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("com.unionpay.mobile.tsm.connect.IInitCallback");
                    this.onFailure();
                    reply.writeNoException();
                    break;
                // Answers with the descriptor string without checking a token.
                case 1598968902:
                    reply.writeString("com.unionpay.mobile.tsm.connect.IInitCallback");
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }

            return result;
        }

        private static class InitCallbackProxy implements IInitCallback {
            private IBinder remote;

            InitCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public void onSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IInitCallback");
                    // Flags 0 makes the call wait for the reply, which is read right after.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception the receiving side recorded in the reply; a normal
                    // return leaves only the no-exception marker.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onFailure() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IInitCallback");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
