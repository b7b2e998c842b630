/*
 * Binder interface for sending APDU strings on a numbered channel to another process and reading
 * back a response string, plus setting a power level, registering an IInitCallback and closing.
 * RemoteApduStub's onTransact decodes each transaction code into a call on the implementing
 * subclass, and RemoteApduProxy encodes the same calls on the caller's side. Codes are 1 for
 * sendApdu, 2 for setPowerLevel, 3 for close and 4 for setCallback; both sides must keep these
 * numbers and the order of arguments in step.
 */
package merchant.tsm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IRemoteApdu
  extends IInterface
{
  public abstract void close()
    throws RemoteException;
  
  public abstract void setCallback(IInitCallback callback)
    throws RemoteException;
  
  public abstract void setPowerLevel(int level)
    throws RemoteException;
  
  public abstract String sendApdu(String apdu, int channel)
    throws RemoteException;
  
  public abstract class RemoteApduStub
    extends Binder
    implements IRemoteApdu
  {
    /**
     * Same lookup as the callback stub: null in gives null out, a local object under the
     * descriptor is returned as is, and otherwise a proxy wraps the binder.
     */
    public static IRemoteApdu asInterface(IBinder binder)
    {
      IRemoteApdu remoteApdu;
      if (binder == null) {
        remoteApdu = null;
      } else {
        IInterface iface = binder.queryLocalInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
        if ((iface != null) && ((iface instanceof IRemoteApdu))) {
          remoteApdu = (IRemoteApdu)iface;
        } else {
          remoteApdu = new RemoteApduProxy(binder);
        }
      }
      return remoteApdu;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case 1: 
        data.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
        // Reads the string before the int, matching the order in which the proxy writes them.
        String response = sendApdu(data.readString(), data.readInt());
        reply.writeNoException();
        // The exception status goes first and then the response, the order in which the proxy
        // reads them.
        reply.writeString(response);
        break;
      case 3: 
        data.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
        close();
        reply.writeNoException();
        break;
      case 2: 
        data.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
        setPowerLevel(data.readInt());
        reply.writeNoException();
        break;
      case 4: 
        data.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
        // The callback arrives as a binder and becomes a local object or a proxy; a null binder
        // becomes a null callback.
        setCallback(IInitCallback.InitCallbackStub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        break;
      case 1598968902: 
        reply.writeString("com.unionpay.mobile.tsm.connect.IRemoteApdu");
        break;
      default: 
        handled = super.onTransact(code, data, reply, flags);
      }
      return handled;
    }
    
    private static class RemoteApduProxy
      implements IRemoteApdu
    {
      private IBinder remote;
      
      RemoteApduProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public void close()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
          this.remote.transact(3, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setCallback(IInitCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
          // A null callback is sent as a null binder.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.remote.transact(4, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setPowerLevel(int level)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
          // Written after the token so the stub's readInt finds it.
          data.writeInt(level);
          this.remote.transact(2, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String sendApdu(String apdu, int channel)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
          data.writeString(apdu);
          data.writeInt(channel);
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          // Read only after readException, so a remote failure throws instead of returning a
          // value.
          String response = reply.readString();
          return response;
        }
        finally
        {
          // Runs after the response is taken, so the parcels are returned even on the normal
          // return path.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
