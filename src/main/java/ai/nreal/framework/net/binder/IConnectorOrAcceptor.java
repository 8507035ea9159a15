/*
 * A Binder interface with one call, connectOrAccept, which carries a server name, a connection id
 * and two binders and returns a boolean. Proxy writes the arguments into a Parcel in a fixed order
 * and makes a synchronous transact. Stub.onTransact reads them back in that same order, runs the
 * local implementation and writes the result. asInterface hands back the local object when the
 * binder lives in this process and a Proxy otherwise, so callers never need to know which.
 */
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectorOrAcceptor extends IInterface
{
    public static abstract class Stub extends Binder implements IConnectorOrAcceptor
    {
        /**
         * Both sides must use this exact token: the proxy writes it first and enforceInterface
         * checks it before any argument is read.
         */
        private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnectorOrAcceptor";

        static final int TRANSACTION_connectOrAccept = 1;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it and
            // in-process callers skip the Parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IConnectorOrAcceptor asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IConnectorOrAcceptor))) {
                return ((IConnectorOrAcceptor)iin);
            }
            return new IConnectorOrAcceptor.Stub.Proxy(obj);
        }
        @Override public IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's query for which interface this binder implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connectOrAccept:
                {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    // Reads follow the order of Proxy's writes: the name bytes, then the id, then
                    // the two binders; any change on one side must be mirrored on the other.
                    _arg0 = data.createByteArray();
                    int _arg1;
                    _arg1 = data.readInt();
                    IConnection _arg2;
                    // A null binder sent by the proxy comes back as null here, because asInterface
                    // returns null for null.
                    _arg2 = IConnection.Stub.asInterface(data.readStrongBinder());
                    IConnectorOrAcceptor _arg3;
                    _arg3 = IConnectorOrAcceptor.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.connectOrAccept(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0; the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                default:
                {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        private static class Proxy implements IConnectorOrAcceptor
        {
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                return mRemote;
            }
            @Override public boolean connectOrAccept(byte[] serverName, int connId, IConnection iConnection, IConnectorOrAcceptor iCA) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(serverName);
                    _data.writeInt(connId);
                    _data.writeStrongBinder((((iConnection!=null))?(iConnection.asBinder()):(null)));
                    _data.writeStrongBinder((((iCA!=null))?(iCA.asBinder()):(null)));
                    // Flags 0 make a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_connectOrAccept, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote wrote in place of
                    // writeNoException.
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    // Runs in finally, so both parcels go back to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
    public boolean connectOrAccept(byte[] serverName, int connId, IConnection iConnection, IConnectorOrAcceptor iCA) throws RemoteException;
}
