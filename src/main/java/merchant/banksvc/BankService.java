/*
 * Defines a Binder IPC contract of ten calls together with both halves of its plumbing.
 * asInterface gives the caller either the implementation living in the same process or a proxy
 * that packs each call into a Parcel and sends it with a fixed transaction code from 1 to 10. On
 * the receiving side, onTransact reads the same layout, calls the abstract methods a concrete
 * subclass of ServiceStub supplies, and writes the result back. Both sides must agree on the
 * descriptor string, the code of each method and the order of fields, so changing one side alone
 * breaks the pairing.
 */
package merchant.banksvc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface BankService extends IInterface {

    /**
     * Sent as transaction code 8 carrying one string; the reply's int is turned into the boolean.
     */
    boolean checkFeature(String feature) throws RemoteException;

    /**
     * Sent as transaction code 2; the byte array goes out and a new byte array comes back.
     */
    byte[] transformBytes(byte[] data) throws RemoteException;

    /**
     * Sent as transaction code 10 with no arguments beyond the interface token; the reply holds
     * one string.
     */
    String getSerialNumber() throws RemoteException;

    /**
     * Sent as transaction code 9 with no arguments; the reply holds one string.
     */
    String getVersion() throws RemoteException;

    /**
     * Sent as transaction code 3; one string out, one string back.
     */
    String processString(String data) throws RemoteException;

    /**
     * Sent as transaction code 6; action is written before data, and the reply is read back as a
     * HashMap.
     */
    Map queryMap(String action, String data) throws RemoteException;

    /**
     * Sent as transaction code 4; the boolean travels as an int, 1 for true and 0 for false.
     */
    boolean isInitialized() throws RemoteException;

    /**
     * Sent as transaction code 1; one byte array out, one byte array back.
     */
    byte[] processBytes(byte[] data) throws RemoteException;

    /**
     * Sent as transaction code 7; the array is written before the string, and the stub reads them
     * in that same order.
     */
    byte[] processBytesWithKey(byte[] data, String key) throws RemoteException;

    /**
     * Sent as transaction code 5; the boolean travels as an int.
     */
    boolean isAvailable() throws RemoteException;

    abstract class ServiceStub extends Binder implements BankService {
        /**
         * Returns null for a null binder. When the binder lives in this process,
         * queryLocalInterface hands back the implementation itself, so calls skip parceling.
         * Otherwise the binder is wrapped in a new ServiceProxy. The instanceof test stops a local
         * object registered under the same descriptor but of another type from being cast.
         */
        public static BankService asInterface(IBinder binder) {
            BankService service;
            if (binder == null) {
                service = null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                if (localInterface == null || !(localInterface instanceof BankService)) {
                    service = new ServiceProxy(binder);
                } else {
                    service = (BankService) localInterface;
                }
            }
            return service;
        }

        /**
         * Client side of the contract. Each method takes two pooled Parcels, writes the interface
         * token and then the arguments, makes a blocking transact, rethrows any exception reported
         * by the far side, reads the result, and returns both Parcels to the pool in finally, even
         * when a call fails.
         */
        private static final class ServiceProxy implements BankService {
            private IBinder remote;

            ServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final byte[] processBytes(byte[] data) throws RemoteException {
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token has to come first, because the stub's enforceInterface checks it
                    // before reading any argument.
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    request.writeByteArray(data);
                    // Flags 0 make this a synchronous call: the thread waits until the reply
                    // Parcel has been filled.
                    service.transact(1, request, reply, 0);
                    // The stub writes an exception header before the result, so this header must
                    // be read before the byte array; otherwise the read position would be wrong.
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    // Recycling in finally returns both Parcels to the pool whether the transact,
                    // readException or the read succeeds or throws.
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final byte[] transformBytes(byte[] data) throws RemoteException {
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    request.writeByteArray(data);
                    service.transact(2, request, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final String processString(String data) throws RemoteException {
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    request.writeString(data);
                    service.transact(3, request, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final boolean isInitialized() throws RemoteException {
                boolean result = false;
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    service.transact(4, request, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true; the stub writes 1 or 0.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final boolean isAvailable() throws RemoteException {
                boolean result = false;
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    service.transact(5, request, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final Map queryMap(String action, String requestXml) throws RemoteException {
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    request.writeString(action);
                    request.writeString(requestXml);
                    service.transact(6, request, reply, 0);
                    reply.readException();
                    // Values are rebuilt with the proxy's own class loader, so every value type in
                    // the map must be loadable by it.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final byte[] processBytesWithKey(byte[] data, String keyIndex) throws RemoteException {
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    // The array-then-string order must match case 7 of onTransact, which calls
                    // createByteArray before readString.
                    request.writeByteArray(data);
                    request.writeString(keyIndex);
                    service.transact(7, request, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final boolean checkFeature(String feature) throws RemoteException {
                boolean result = false;
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    request.writeString(feature);
                    service.transact(8, request, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final String getVersion() throws RemoteException {
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    service.transact(9, request, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final String getSerialNumber() throws RemoteException {
                IBinder service = this.remote;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    service.transact(10, request, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = false;
            switch (code) {
                case 1:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    byte[] processBytes = processBytes(data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(processBytes);
                    return true;
                case 2:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    byte[] transformBytes = transformBytes(data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(transformBytes);
                    return true;
                case 3:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    String processString = processString(data.readString());
                    reply.writeNoException();
                    reply.writeString(processString);
                    return true;
                case 4:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    boolean isInitialized = isInitialized();
                    reply.writeNoException();
                    // The boolean is encoded as 1 or 0 to match the proxy's readInt test.
                    reply.writeInt(isInitialized ? 1 : 0);
                    return true;
                case 5:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    boolean isAvailable = isAvailable();
                    reply.writeNoException();
                    reply.writeInt(isAvailable ? 1 : 0);
                    return true;
                case 6:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    // Java evaluates arguments left to right, so the first readString becomes
                    // action and the second becomes data, matching the proxy's write order.
                    Map queryMap = queryMap(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeMap(queryMap);
                    return true;
                case 7:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    // The array is read before the string, again relying on left-to-right
                    // evaluation of the arguments.
                    byte[] processBytesWithKey = processBytesWithKey(data.createByteArray(), data.readString());
                    reply.writeNoException();
                    reply.writeByteArray(processBytesWithKey);
                    return true;
                case 8:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    boolean checkFeature = checkFeature(data.readString());
                    reply.writeNoException();
                    if (checkFeature) {
                        result = true;
                    }
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case 9:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case 10:
                    data.enforceInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    String serialNumber = getSerialNumber();
                    reply.writeNoException();
                    reply.writeString(serialNumber);
                    return true;
                case INTERFACE_TRANSACTION:
                    // Binder interface query: reply with the descriptor
                    reply.writeString("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
                    return true;
                default:
                    // Codes outside this set go to Binder's default handling, which returns false
                    // for codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
