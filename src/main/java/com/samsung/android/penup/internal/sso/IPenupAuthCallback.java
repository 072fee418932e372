/*
 * Binder interface through which the other side of the sign-in exchange reports back: onCompleted
 * carries one auth code string and onCanceled carries nothing. Stub unpacks incoming transactions
 * and calls the implementation, while Proxy packs calls for a remote binder. Both calls are
 * one-way, so the caller never waits for a reply or gets one.
 */
package com.samsung.android.penup.internal.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IPenupAuthCallback
  extends IInterface
{
  public abstract void onCanceled()
    throws RemoteException;
  
  public abstract void onCompleted(String authCode)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IPenupAuthCallback
  {
    private static final String DESCRIPTOR = "com.samsung.android.penup.internal.sso.IPenupAuthCallback";
    static final int TRANSACTION_onCanceled = 2;
    /**
     * Codes must match between Proxy and onTransact: 1 is onCompleted and 2 is onCanceled.
     */
    static final int TRANSACTION_onCompleted = 1;
    
    public Stub()
    {
      // Registering itself under the descriptor lets asInterface in the same process return this
      // object directly, with no marshalling.
      attachInterface(this, "com.samsung.android.penup.internal.sso.IPenupAuthCallback");
    }
    
    public static IPenupAuthCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iInterface = binder.queryLocalInterface("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
      // A local object of the right type is used directly; anything else, such as a binder from
      // another process, is wrapped in Proxy.
      if ((iInterface != null) && ((iInterface instanceof IPenupAuthCallback))) {
        return (IPenupAuthCallback)iInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // This code is answered with the descriptor string alone, with no interface check.
      case 1598968902: 
        reply.writeString("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
        return true;
      case 1: 
        // enforceInterface rejects a parcel whose leading token is not this descriptor, which is
        // the token Proxy writes first.
        data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
        String _arg0 = data.readString();
        onCompleted(_arg0);
        return true;
      case 2: 
        data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
        onCanceled();
        
        return true;
      }
    }
    
    private static class Proxy
      implements IPenupAuthCallback
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.samsung.android.penup.internal.sso.IPenupAuthCallback";
      }
      
      public void onCanceled()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
          // Flag 1 makes the call one-way, so no reply parcel is passed and transact returns
          // without waiting for onCanceled to run.
          this.mRemote.transact(2, _data, null, 1);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      public void onCompleted(String authCode)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
          _data.writeString(authCode);
          // The auth code follows the interface token, in the same order onTransact reads it.
          this.mRemote.transact(1, _data, null, 1);
        }
        finally
        {
          _data.recycle();
        }
      }
    }
  }
}
