/*
 * Callback a client of WeltalinService registers through IWeltalinService.registerCallback,
 * written as the aidl tool generates it from
 *   oneway interface IWeltalinServiceCallback {
 *     void fromService(in ServiceState state); void dbCountUpdate(int count, int total);
 *     void videoUploadProgress(int status, long bytesUploaded, long bytesTotal);
 *     void receiveLocation(in ForwardLocation location);
 *   }
 * plus the VideoUploadStatus codes. Every call is oneway: the service never waits for a client.
 */
package org.weltalin.android_sdk;
public interface IWeltalinServiceCallback extends android.os.IInterface
{
  /** An upload is starting. */
  public static final int VIDEO_UPLOAD_STARTING = 0;
  /** Part of the upload is done; bytesUploaded of bytesTotal. */
  public static final int VIDEO_UPLOAD_PROGRESS = 1;
  public static final int VIDEO_UPLOAD_COMPLETE = 2;
  public static final int VIDEO_UPLOAD_ERROR = 3;
  /** Reported to bound clients only; no notification is shown for it. */
  public static final int VIDEO_UPLOAD_CLIENT_ONLY = 4;
  /** The status codes that videoUploadProgress passes. */
  @androidx.annotation.IntDef({VIDEO_UPLOAD_STARTING, VIDEO_UPLOAD_PROGRESS, VIDEO_UPLOAD_COMPLETE, VIDEO_UPLOAD_ERROR, VIDEO_UPLOAD_CLIENT_ONLY})
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.SOURCE)
  public @interface VideoUploadStatus {}
  /** Default implementation for IWeltalinServiceCallback. */
  public static class Default implements org.weltalin.android_sdk.IWeltalinServiceCallback
  {
    @Override public void fromService(org.weltalin.android_sdk.ServiceState state) throws android.os.RemoteException
    {
    }
    @Override public void dbCountUpdate(int count, int total) throws android.os.RemoteException
    {
    }
    @Override public void videoUploadProgress(int status, long bytesUploaded, long bytesTotal) throws android.os.RemoteException
    {
    }
    @Override public void receiveLocation(org.weltalin.android_sdk.ForwardLocation location) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements org.weltalin.android_sdk.IWeltalinServiceCallback
  {
    private static final java.lang.String DESCRIPTOR = "org.weltalin.android_sdk.IWeltalinServiceCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an org.weltalin.android_sdk.IWeltalinServiceCallback interface,
     * generating a proxy if needed.
     */
    public static org.weltalin.android_sdk.IWeltalinServiceCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof org.weltalin.android_sdk.IWeltalinServiceCallback))) {
        return ((org.weltalin.android_sdk.IWeltalinServiceCallback)iin);
      }
      return new org.weltalin.android_sdk.IWeltalinServiceCallback.Stub.Proxy(obj);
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
        case TRANSACTION_fromService:
        {
          data.enforceInterface(descriptor);
          org.weltalin.android_sdk.ServiceState _arg0;
          if ((0!=data.readInt())) {
            _arg0 = org.weltalin.android_sdk.ServiceState.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.fromService(_arg0);
          return true;
        }
        case TRANSACTION_dbCountUpdate:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.dbCountUpdate(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_videoUploadProgress:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          long _arg1;
          _arg1 = data.readLong();
          long _arg2;
          _arg2 = data.readLong();
          this.videoUploadProgress(_arg0, _arg1, _arg2);
          return true;
        }
        case TRANSACTION_receiveLocation:
        {
          data.enforceInterface(descriptor);
          org.weltalin.android_sdk.ForwardLocation _arg0;
          if ((0!=data.readInt())) {
            _arg0 = org.weltalin.android_sdk.ForwardLocation.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.receiveLocation(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements org.weltalin.android_sdk.IWeltalinServiceCallback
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
      @Override public void fromService(org.weltalin.android_sdk.ServiceState state) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((state!=null)) {
            _data.writeInt(1);
            state.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_fromService, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().fromService(state);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void dbCountUpdate(int count, int total) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(count);
          _data.writeInt(total);
          boolean _status = mRemote.transact(Stub.TRANSACTION_dbCountUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().dbCountUpdate(count, total);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void videoUploadProgress(int status, long bytesUploaded, long bytesTotal) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(status);
          _data.writeLong(bytesUploaded);
          _data.writeLong(bytesTotal);
          boolean _status = mRemote.transact(Stub.TRANSACTION_videoUploadProgress, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().videoUploadProgress(status, bytesUploaded, bytesTotal);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void receiveLocation(org.weltalin.android_sdk.ForwardLocation location) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((location!=null)) {
            _data.writeInt(1);
            location.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_receiveLocation, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().receiveLocation(location);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static org.weltalin.android_sdk.IWeltalinServiceCallback sDefaultImpl;
    }
    static final int TRANSACTION_fromService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_dbCountUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_videoUploadProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_receiveLocation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    public static boolean setDefaultImpl(org.weltalin.android_sdk.IWeltalinServiceCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static org.weltalin.android_sdk.IWeltalinServiceCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void fromService(org.weltalin.android_sdk.ServiceState state) throws android.os.RemoteException;
  public void dbCountUpdate(int count, int total) throws android.os.RemoteException;
  public void videoUploadProgress(int status, long bytesUploaded, long bytesTotal) throws android.os.RemoteException;
  public void receiveLocation(org.weltalin.android_sdk.ForwardLocation location) throws android.os.RemoteException;
}
