/*
 * Defines the binder interface for one direction of a connection. Stub unmarshals incoming
 * transactions and dispatches them to sendRecvMessage, sendRecvFd or sendRecvClose. Proxy turns
 * the same calls into parcels sent one-way. asInterface returns the local object when the binder
 * lives in this process and a Proxy otherwise. Default does nothing, and setDefaultImpl installs a
 * fallback that proxies use only when transact returns false.
 */
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IConnection extends IInterface
{
    public static abstract class Stub extends Binder implements IConnection
    {
        /**
         * Proxy writes this as the interface token and the receiver checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnection";

        /**
         * Sender and receiver must agree on these codes and on the order of fields inside each
         * parcel.
         */
        static final int TRANSACTION_sendRecvMessage = 1;
        static final int TRANSACTION_sendRecvFd = 2;
        static final int TRANSACTION_sendRecvClose = 3;

        public Stub()
        {
            // Attaching lets queryLocalInterface return this object, so callers in the same
            // process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IConnection asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is returned directly, and calls on it are then plain Java calls on
            // the caller's thread.
            if (((iin!=null)&&(iin instanceof IConnection))) {
                return ((IConnection)iin);
            }
            return new IConnection.Stub.Proxy(obj);
        }
        @Override public IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendRecvMessage:
                {
                    // A parcel whose token is not this descriptor is rejected with an exception
                    // before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    // Nothing is written to reply because every call is sent one-way.
                    this.sendRecvMessage(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_sendRecvFd:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    ParcelFileDescriptor _arg1;
                    // A leading int tells whether a descriptor follows: 1 means present, 0 means
                    // null, matching Proxy.sendRecvFd.
                    if ((0!=data.readInt())) {
                        _arg1 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg1 = null;
                    }
                    byte[] _arg2;
                    _arg2 = data.createByteArray();
                    this.sendRecvFd(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_sendRecvClose:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.sendRecvClose(_arg0);
                    return true;
                }
                default:
                {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        private static class Proxy implements IConnection
        {
            private IBinder mRemote;
            /**
             * Shared by every proxy of this interface, since it is static.
             */
            public static IConnection sDefaultImpl;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void sendRecvMessage(int connId, byte[] message) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(connId);
                    _data.writeByteArray(message);
                    // FLAG_ONEWAY returns without waiting for the receiver and with no reply
                    // parcel, so errors thrown by the receiver never reach the caller. One-way
                    // calls to the same binder are delivered in order.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendRecvMessage, _data, null, IBinder.FLAG_ONEWAY);
                    // The fallback runs only when transact returns false and a default
                    // implementation was installed.
                    if ((!_status&&(getDefaultImpl()!=null))) {
                        getDefaultImpl().sendRecvMessage(connId, message);
                    }
                }
                finally {
                    // Returned to the pool in finally, so the parcel is released even if transact
                    // throws.
                    _data.recycle();
                }
            }
            @Override public void sendRecvFd(int connId, ParcelFileDescriptor pfd, byte[] leftover) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(connId);
                    // With flags 0, writeToParcel leaves the caller's pfd open, which
                    // Connection.sendFd relies on before detaching it.
                    if ((pfd!=null)) {
                        _data.writeInt(1);
                        pfd.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeByteArray(leftover);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendRecvFd, _data, null, IBinder.FLAG_ONEWAY);
                    if ((!_status&&(getDefaultImpl()!=null))) {
                        getDefaultImpl().sendRecvFd(connId, pfd, leftover);
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void sendRecvClose(int connId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(connId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendRecvClose, _data, null, IBinder.FLAG_ONEWAY);
                    if ((!_status&&(getDefaultImpl()!=null))) {
                        getDefaultImpl().sendRecvClose(connId);
                    }
                }
                finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Only the first non-null implementation is accepted; any later call returns false and
         * changes nothing.
         */
        public static boolean setDefaultImpl(IConnection impl)
        {
            if (((Proxy.sDefaultImpl == null)&&(impl!=null))) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static IConnection getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }
    }
    public void sendRecvMessage(int connId, byte[] message) throws RemoteException;
    public void sendRecvFd(int connId, ParcelFileDescriptor pfd, byte[] leftover) throws RemoteException;
    public void sendRecvClose(int connId) throws RemoteException;
    /**
     * Every method here is a no-op and asBinder returns null, so this can serve as a fallback that
     * drops calls.
     */
    class Default implements IConnection
    {
        @Override public IBinder asBinder()
        {
            return null;
        }
        @Override public void sendRecvMessage(int connId, byte[] message) throws RemoteException
        {
        }
        @Override public void sendRecvFd(int connId, ParcelFileDescriptor pfd, byte[] leftover) throws RemoteException
        {
        }
        @Override public void sendRecvClose(int connId) throws RemoteException
        {
        }
    }
}
