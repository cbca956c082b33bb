/*
 * Binder interface of WeltalinService, written as the aidl tool generates it from
 *   interface IWeltalinService {
 *     void enableRemoteControl(String deviceId); void disableRemoteControl();
 *     void sendPor(in List<Por> pors); boolean isSessionRunning();
 *     void videoReady(String uuid, String token, String env, String deviceId, String filename,
 *                     String metafile, String imgsdir);
 *     List<Por> getPorHistory(); ServiceState getServiceState(); String getCurrentSessionId();
 *     void registerCallback(IWeltalinServiceCallback cb); void unregisterCallback(IWeltalinServiceCallback cb);
 *     void sendARCoreData(long ts, float tx, float ty, float tz, float qw, float qx, float qy, float qz);
 *   }
 * Changing a method means changing the Stub's onTransact and the Proxy alike.
 */
package org.weltalin.android_sdk;
public interface IWeltalinService extends android.os.IInterface
{
  /** Default implementation for IWeltalinService. */
  public static class Default implements org.weltalin.android_sdk.IWeltalinService
  {
    @Override public void enableRemoteControl(java.lang.String deviceId) throws android.os.RemoteException
    {
    }
    @Override public void disableRemoteControl() throws android.os.RemoteException
    {
    }
    @Override public void sendPor(java.util.List<org.weltalin.android_sdk.Por> pors) throws android.os.RemoteException
    {
    }
    @Override public boolean isSessionRunning() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void videoReady(java.lang.String uuid, java.lang.String token, java.lang.String env, java.lang.String deviceId, java.lang.String filename, java.lang.String metafile, java.lang.String imgsdir) throws android.os.RemoteException
    {
    }
    @Override public java.util.List<org.weltalin.android_sdk.Por> getPorHistory() throws android.os.RemoteException
    {
      return null;
    }
    @Override public org.weltalin.android_sdk.ServiceState getServiceState() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getCurrentSessionId() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void registerCallback(org.weltalin.android_sdk.IWeltalinServiceCallback cb) throws android.os.RemoteException
    {
    }
    @Override public void unregisterCallback(org.weltalin.android_sdk.IWeltalinServiceCallback cb) throws android.os.RemoteException
    {
    }
    @Override public void sendARCoreData(long ts, float tx, float ty, float tz, float qw, float qx, float qy, float qz) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements org.weltalin.android_sdk.IWeltalinService
  {
    private static final java.lang.String DESCRIPTOR = "org.weltalin.android_sdk.IWeltalinService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an org.weltalin.android_sdk.IWeltalinService interface,
     * generating a proxy if needed.
     */
    public static org.weltalin.android_sdk.IWeltalinService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof org.weltalin.android_sdk.IWeltalinService))) {
        return ((org.weltalin.android_sdk.IWeltalinService)iin);
      }
      return new org.weltalin.android_sdk.IWeltalinService.Stub.Proxy(obj);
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
        case TRANSACTION_enableRemoteControl:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.enableRemoteControl(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_disableRemoteControl:
        {
          data.enforceInterface(descriptor);
          this.disableRemoteControl();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendPor:
        {
          data.enforceInterface(descriptor);
          java.util.List<org.weltalin.android_sdk.Por> _arg0;
          _arg0 = data.createTypedArrayList(org.weltalin.android_sdk.Por.CREATOR);
          this.sendPor(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isSessionRunning:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isSessionRunning();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_videoReady:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          this.videoReady(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getPorHistory:
        {
          data.enforceInterface(descriptor);
          java.util.List<org.weltalin.android_sdk.Por> _result = this.getPorHistory();
          reply.writeNoException();
          reply.writeTypedList(_result);
          return true;
        }
        case TRANSACTION_getServiceState:
        {
          data.enforceInterface(descriptor);
          org.weltalin.android_sdk.ServiceState _result = this.getServiceState();
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getCurrentSessionId:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getCurrentSessionId();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          data.enforceInterface(descriptor);
          org.weltalin.android_sdk.IWeltalinServiceCallback _arg0;
          _arg0 = org.weltalin.android_sdk.IWeltalinServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          data.enforceInterface(descriptor);
          org.weltalin.android_sdk.IWeltalinServiceCallback _arg0;
          _arg0 = org.weltalin.android_sdk.IWeltalinServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendARCoreData:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          float _arg1;
          _arg1 = data.readFloat();
          float _arg2;
          _arg2 = data.readFloat();
          float _arg3;
          _arg3 = data.readFloat();
          float _arg4;
          _arg4 = data.readFloat();
          float _arg5;
          _arg5 = data.readFloat();
          float _arg6;
          _arg6 = data.readFloat();
          float _arg7;
          _arg7 = data.readFloat();
          this.sendARCoreData(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements org.weltalin.android_sdk.IWeltalinService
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
      @Override public void enableRemoteControl(java.lang.String deviceId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(deviceId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_enableRemoteControl, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().enableRemoteControl(deviceId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void disableRemoteControl() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_disableRemoteControl, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().disableRemoteControl();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendPor(java.util.List<org.weltalin.android_sdk.Por> pors) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedList(pors);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendPor, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendPor(pors);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isSessionRunning() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isSessionRunning, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isSessionRunning();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void videoReady(java.lang.String uuid, java.lang.String token, java.lang.String env, java.lang.String deviceId, java.lang.String filename, java.lang.String metafile, java.lang.String imgsdir) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(uuid);
          _data.writeString(token);
          _data.writeString(env);
          _data.writeString(deviceId);
          _data.writeString(filename);
          _data.writeString(metafile);
          _data.writeString(imgsdir);
          boolean _status = mRemote.transact(Stub.TRANSACTION_videoReady, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().videoReady(uuid, token, env, deviceId, filename, metafile, imgsdir);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.util.List<org.weltalin.android_sdk.Por> getPorHistory() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.util.List<org.weltalin.android_sdk.Por> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getPorHistory, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getPorHistory();
          }
          _reply.readException();
          _result = _reply.createTypedArrayList(org.weltalin.android_sdk.Por.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public org.weltalin.android_sdk.ServiceState getServiceState() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        org.weltalin.android_sdk.ServiceState _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getServiceState, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getServiceState();
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = org.weltalin.android_sdk.ServiceState.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getCurrentSessionId() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentSessionId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCurrentSessionId();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void registerCallback(org.weltalin.android_sdk.IWeltalinServiceCallback cb) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerCallback(cb);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterCallback(org.weltalin.android_sdk.IWeltalinServiceCallback cb) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterCallback(cb);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendARCoreData(long ts, float tx, float ty, float tz, float qw, float qx, float qy, float qz) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(ts);
          _data.writeFloat(tx);
          _data.writeFloat(ty);
          _data.writeFloat(tz);
          _data.writeFloat(qw);
          _data.writeFloat(qx);
          _data.writeFloat(qy);
          _data.writeFloat(qz);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendARCoreData, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendARCoreData(ts, tx, ty, tz, qw, qx, qy, qz);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static org.weltalin.android_sdk.IWeltalinService sDefaultImpl;
    }
    static final int TRANSACTION_enableRemoteControl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_disableRemoteControl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_sendPor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_isSessionRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_videoReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getPorHistory = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getServiceState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getCurrentSessionId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_sendARCoreData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    public static boolean setDefaultImpl(org.weltalin.android_sdk.IWeltalinService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static org.weltalin.android_sdk.IWeltalinService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void enableRemoteControl(java.lang.String deviceId) throws android.os.RemoteException;
  public void disableRemoteControl() throws android.os.RemoteException;
  public void sendPor(java.util.List<org.weltalin.android_sdk.Por> pors) throws android.os.RemoteException;
  public boolean isSessionRunning() throws android.os.RemoteException;
  public void videoReady(java.lang.String uuid, java.lang.String token, java.lang.String env, java.lang.String deviceId, java.lang.String filename, java.lang.String metafile, java.lang.String imgsdir) throws android.os.RemoteException;
  public java.util.List<org.weltalin.android_sdk.Por> getPorHistory() throws android.os.RemoteException;
  public org.weltalin.android_sdk.ServiceState getServiceState() throws android.os.RemoteException;
  public java.lang.String getCurrentSessionId() throws android.os.RemoteException;
  public void registerCallback(org.weltalin.android_sdk.IWeltalinServiceCallback cb) throws android.os.RemoteException;
  public void unregisterCallback(org.weltalin.android_sdk.IWeltalinServiceCallback cb) throws android.os.RemoteException;
  public void sendARCoreData(long ts, float tx, float ty, float tz, float qw, float qx, float qy, float qz) throws android.os.RemoteException;
}
