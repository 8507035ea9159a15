/*
 * Serves as the receiving binder object for one Connection, and each incoming call is forwarded to
 * that Connection. The peer's Connection sends to this stub, which was handed over during the
 * handshake.
 */
package ai.nreal.framework.net.binder;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class IConnOnRecv extends IConnection.Stub {

    protected Connection callback = null;

    public IConnOnRecv(Connection callback) {
        this.callback = callback;
    }

    @Override
    public void sendRecvMessage(int connId, byte[] message) throws RemoteException {
        callback.onMessage(connId, message);
    }

    @Override
    public void sendRecvFd(int connId, ParcelFileDescriptor pfd, byte[] leftover) throws RemoteException {
        if (pfd != null) {
            // detachFd takes the raw descriptor out of the wrapper so that closing or collecting
            // the wrapper does not close it; native code then owns it.
            callback.onFd(connId, pfd.detachFd(), leftover);
        } else {
            // -1 marks a call with no descriptor, matching a negative fd in Connection.sendFd.
            callback.onFd(connId, -1, leftover);
        }
    }

    @Override
    public void sendRecvClose(int connId) throws RemoteException {
        callback.removeConnection(connId);
    }
}
