/*
 * Holds one end of a binder link. Outgoing calls go to connForSend, the peer's IConnection,
 * addressed with the peer's id remoteConnId. Incoming calls arrive through connOnRecv (an
 * IConnOnRecv) and are forwarded to native code together with connHandle. The death recipient
 * removes the connection natively when the peer's binder dies. connForSend and connOnDeath must be
 * set before linkToDeath. connHandle must be set before any incoming call, since every native
 * callback passes it.
 */
package ai.nreal.framework.net.binder;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class Connection {

    private static final String TAG = "Connection";

    private IConnection connForSend;
    private IConnection connOnRecv;
    private IConnDeathRecipient connOnDeath;
    private int connId;
    private int remoteConnId;

    /**
     * Native handle passed back on every incoming message, descriptor and close; it stays 0 until
     * setConnHandle is called.
     */
    private long connHandle;


    public boolean sendMessage(byte[] message) {
        // connForSend stays null until the handshake supplies the peer's interface, so an early
        // send returns false instead of throwing.
        if (getConnForSend() == null) {
            return false;
        }
        try {
            // The peer routes by the id it chose, so messages carry remoteConnId, not this side's
            // connId.
            getConnForSend().sendRecvMessage(getRemoteConnId(), message);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    public boolean sendFd(int fd, byte[] leftover) {
        if (getConnForSend() == null) {
            return false;
        }
        try {
            // A negative fd sends only the leftover bytes; the receiver then sees -1.
            if (fd >= 0) {
                // adoptFd wraps the raw descriptor only so it can be written to the parcel;
                // detachFd runs in finally, so the wrapper never closes it, even if the call
                // throws.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
                try {
                    getConnForSend().sendRecvFd(getRemoteConnId(), pfd, leftover);
                } finally {
                    // the caller keeps ownership of the fd
                    pfd.detachFd();
                }
            } else {
                getConnForSend().sendRecvFd(getRemoteConnId(), null, leftover);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public void close() {
        if (getConnForSend() == null) {
            return;
        }
        try {
            // Unlinking first keeps a later death of the peer from calling removeConnection again
            // after a deliberate close. The peer is then told to remove its side. A
            // RemoteException is ignored because there is no peer left to notify.
            getConnForSend().asBinder().unlinkToDeath(getConnOnDeath(), 0);
            getConnForSend().sendRecvClose(getRemoteConnId());
        } catch (RemoteException e) {

        }
    }


    public void linkToDeath() throws RemoteException {
        // Requires connForSend and connOnDeath to be set; throws RemoteException if the peer
        // binder is already dead.
        getConnForSend().asBinder().linkToDeath(getConnOnDeath(), 0);
    }


    /**
     * Called by IConnOnRecv; connId is the id the peer addressed, which is this side's connId.
     */
    public void onMessage(int connId, byte[] message) {
        nativeOnMessage(getConnHandle(), connId, message);
    }

    public void onFd(int connId, int fd, byte[] leftover) {
        nativeOnFd(getConnHandle(), connId, fd, leftover);
    }

    public void removeConnection(int connId) {
        nativeRemoveConnection(getConnHandle(), connId);
    }

    public static native void nativeOnMessage(long connHandle, int connId, byte[] message);

    public static native void nativeOnFd(long connHandle, int connId, int fd, byte[] leftover);

    public static native void nativeRemoveConnection(long connHandle, int connId);


    public IConnection getConnForSend() {
        return connForSend;
    }

    public void setConnForSend(IConnection connForSend) {
        this.connForSend = connForSend;
    }

    public IConnection getConnOnRecv() {
        return connOnRecv;
    }

    public void setConnOnRecv(IConnection connOnRecv) {
        this.connOnRecv = connOnRecv;
    }

    public IConnDeathRecipient getConnOnDeath() {
        return connOnDeath;
    }

    public void setConnOnDeath(IConnDeathRecipient connOnDeath) {
        this.connOnDeath = connOnDeath;
    }

    public int getConnId() {
        return connId;
    }

    public void setConnId(int connId) {
        this.connId = connId;
    }

    public int getRemoteConnId() {
        return remoteConnId;
    }

    public void setRemoteConnId(int remoteConnId) {
        this.remoteConnId = remoteConnId;
    }

    public long getConnHandle() {
        return connHandle;
    }

    public void setConnHandle(long connHandle) {
        this.connHandle = connHandle;
    }
}
