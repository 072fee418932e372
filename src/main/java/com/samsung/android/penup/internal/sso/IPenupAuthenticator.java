/*
 * Binder interface for asking another process to sign in: requestAccessToken starts a request,
 * complete and cancel end it, and register and unregister manage IPenupAuthCallback listeners.
 * Stub decodes each transaction code and calls the implementation, writing a no-exception marker
 * and any boolean result into the reply. Proxy sends every call as a blocking two-way transaction
 * and reads that marker back, so an exception reported by the far side is rethrown in the caller.
 * Arguments must be written and read in the same order on both sides.
 */
package com.samsung.android.penup.internal.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IPenupAuthenticator
  extends IInterface
{
  public abstract void cancel()
    throws RemoteException;
  
  public abstract void complete(String response)
    throws RemoteException;
  
  public abstract boolean registerCallback(IPenupAuthCallback callback)
    throws RemoteException;
  
  public abstract void requestAccessToken(String clientId, String scopeList, String state)
    throws RemoteException;
  
  public abstract boolean unregisterCallback(IPenupAuthCallback callback)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IPenupAuthenticator
  {
    private static final String DESCRIPTOR = "com.samsung.android.penup.internal.sso.IPenupAuthenticator";
    static final int TRANSACTION_cancel = 3;
    static final int TRANSACTION_complete = 2;
    static final int TRANSACTION_registerCallback = 4;
    static final int TRANSACTION_requestAccessToken = 1;
    /**
     * Codes must match between Proxy and onTransact; changing one on one side sends calls to the
     * wrong method.
     */
    static final int TRANSACTION_unregisterCallback = 5;
    
    public Stub()
    {
      // Registering itself under the descriptor lets asInterface return this object directly to
      // callers in the same process.
      attachInterface(this, "com.samsung.android.penup.internal.sso.IPenupAuthenticator");
    }
    
    public static IPenupAuthenticator asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iInterface = binder.queryLocalInterface("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
      // A local object of the right type is used as is; any other binder is wrapped in Proxy.
      if ((iInterface != null) && ((iInterface instanceof IPenupAuthenticator))) {
        return (IPenupAuthenticator)iInterface;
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
      // This code is answered with the descriptor string alone, before any interface check.
      case 1598968902: 
        reply.writeString("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
        return true;
      case 1: 
      {
        data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
        // Arguments are read in the order Proxy writes them: clientId, scopeList, state.
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        requestAccessToken(_arg0, _arg1, _arg2);
        // writeNoException marks success in the reply; Proxy's readException reads this marker
        // first.
        reply.writeNoException();
        return true;
      }
      case 2: 
      {
        data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
        String _arg0 = data.readString();
        complete(_arg0);
        reply.writeNoException();
        return true;
      }
      case 3: 
        data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
        cancel();
        reply.writeNoException();
        return true;
      case 4: 
      {
        data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
        // The binder is wrapped by the callback's asInterface, so a null binder arrives as a null
        // callback and a same-process callback arrives as the real object.
        boolean _result = registerCallback(IPenupAuthCallback.Stub.asInterface(data.readStrongBinder()));
        
        reply.writeNoException();
        // The boolean travels as an int, 1 for true and 0 for false; Proxy reads any non-zero
        // value as true.
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 5: 
      {
        data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
        boolean _result = unregisterCallback(IPenupAuthCallback.Stub.asInterface(data.readStrongBinder()));
        
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        
        return true;
      }
      }
    }
    
    private static class Proxy
      implements IPenupAuthenticator
    {
      /**
       * The remote binder every call goes through; asBinder hands it back.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void cancel()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
          // Flag 0 makes this a blocking two-way call: the reply is filled before transact
          // returns, and then readException rethrows any exception the far side reported.
          this.mRemote.transact(3, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          // Both parcels are recycled in finally so they go back to the pool even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public void complete(String response)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
          // The response string follows the interface token, the order onTransact reads it in.
          _data.writeString(response);
          this.mRemote.transact(2, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.samsung.android.penup.internal.sso.IPenupAuthenticator";
      }
      
      public boolean registerCallback(IPenupAuthCallback callback)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
          // A null callback is sent as a null binder, which the Stub side turns back into null.
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(4, _data, _reply, 0);
          _reply.readException();
          // readException must come before readInt, because the reply starts with the exception
          // marker and the boolean follows it.
          boolean result = _reply.readInt() != 0;
          return result;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public void requestAccessToken(String clientId, String scopeList, String state)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
          _data.writeString(clientId);
          _data.writeString(scopeList);
          // Written in the same order onTransact reads them; swapping two would pass scopeList as
          // state.
          _data.writeString(state);
          this.mRemote.transact(1, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public boolean unregisterCallback(IPenupAuthCallback callback)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
          // Same encoding as registerCallback: the callback's binder, or null.
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(5, _data, _reply, 0);
          _reply.readException();
          // A non-zero int reads as true, matching the 1 or 0 that onTransact writes.
          boolean result = _reply.readInt() != 0;
          return result;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
