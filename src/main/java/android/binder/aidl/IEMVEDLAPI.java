/*
 * A binder interface with a single call. The call sends a byte array to a service and returns an
 * int, and the service may rewrite the array in place. Clients get an object from
 * Stub.asInterface, and a Proxy turns each call into a transaction. The service side subclasses
 * Stub. Its onTransact unpacks the array, calls serviceDispatch, then writes back the result and
 * the possibly changed array.
 */
package android.binder.aidl;

public interface IEMVEDLAPI extends android.os.IInterface
{
  public static final java.lang.String DESCRIPTOR = "android.binder.aidl.IEMVEDLAPI";
  /** Default implementation for IEMVEDLAPI. */
  public static class Default implements android.binder.aidl.IEMVEDLAPI
  {
    @Override public int serviceDispatch(byte[] bytes) throws android.os.RemoteException
    {
      return 0;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements android.binder.aidl.IEMVEDLAPI
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface in the same process return this
      // object, so calls skip parceling.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an android.binder.aidl.IEMVEDLAPI interface,
     * generating a proxy if needed.
     */
    public static android.binder.aidl.IEMVEDLAPI asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A local object is returned directly. Only a remote binder gets wrapped in a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof android.binder.aidl.IEMVEDLAPI))) {
        return ((android.binder.aidl.IEMVEDLAPI)iin);
      }
      return new android.binder.aidl.IEMVEDLAPI.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_serviceDispatch:
        {
          // Checks the interface token that the Proxy wrote first. A mismatch throws
          // SecurityException.
          data.enforceInterface(descriptor);
          byte[] _arg0;
          _arg0 = data.createByteArray();
          int _result = this.serviceDispatch(_arg0);
          // This write order (no-exception header, int, then array) must match the order in which
          // Proxy reads.
          reply.writeNoException();
          reply.writeInt(_result);
          // The array written back is the one serviceDispatch received, so its changes reach the
          // caller.
          reply.writeByteArray(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements android.binder.aidl.IEMVEDLAPI
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public int serviceDispatch(byte[] bytes) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(bytes);
          // transact returns false when the service did not handle the code. In that case a
          // registered default implementation, if any, answers instead.
          boolean _status = mRemote.transact(Stub.TRANSACTION_serviceDispatch, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().serviceDispatch(bytes);
          }
          _reply.readException();
          _result = _reply.readInt();
          // Copies the returned bytes into the caller's own array. Parcel throws if the lengths
          // differ.
          _reply.readByteArray(bytes);
        }
        finally {
          // Recycling in finally returns both parcels to the pool even when a read throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public static android.binder.aidl.IEMVEDLAPI sDefaultImpl;
    }
    static final int TRANSACTION_serviceDispatch = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * The default can be set at most once. A second call after a successful set throws, and null
     * returns false without storing anything.
     */
    public static boolean setDefaultImpl(android.binder.aidl.IEMVEDLAPI impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static android.binder.aidl.IEMVEDLAPI getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * bytes is both the request and the response buffer, so callers should read it again after the
   * call.
   */
  public int serviceDispatch(byte[] bytes) throws android.os.RemoteException;
}
