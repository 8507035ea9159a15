/*
 * Drives the client side of the handshake. connect binds to the Acceptor service of the given
 * package. Once bound, it builds a Connection with local id 0 and calls the acceptor's
 * connectOrAccept with the server name, its receive stub and a callback stub. The acceptor calls
 * that stub back with its own id and send interface, which completes the Connection and hands it
 * to native code. A false result, a RemoteException or a dead binding all report
 * nativeConnectFailed with the same connectorHandle.
 */
package ai.nreal.framework.net.binder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class Connector {

    private static final String TAG = "Connector";

    /**
     * Created on the first connect and reused afterwards, so a later connect with another package
     * name keeps the first target.
     */
    private Intent intent = null;
    /**
     * Likewise built once; a later connect keeps the serverName and connectorHandle captured the
     * first time.
     */
    private IConnector connector = null;
    Connection conn = null;

    /**
     * Only unbinds; no close is sent to the peer, and conn is left as it is.
     */
    public void disconnect(Context context) {
        if (connector != null) {
            Log.d(TAG, "disconnect");
            context.unbindService(connector);
        }
    }

    public boolean connect(Context context, String servicePackageName, byte[] serverName, long connectorHandle) {
        Log.d(TAG, "connect");
        if (intent == null) {
            intent = new Intent();
            intent.setClassName(servicePackageName, "ai.nreal.framework.net.binder.Acceptor");
        }
        if (connector == null) {
            connector = new IConnector(serverName, connectorHandle) {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected");
                    IConnectorOrAcceptor ca = IConnectorOrAcceptor.Stub.asInterface(service);
                    conn = new Connection();
                    // The local id here is always 0; the acceptor stores it as its remoteConnId.
                    conn.setConnId(0);
                    conn.setConnOnRecv(new IConnOnRecv(conn));
                    conn.setConnOnDeath(new IConnDeathRecipient(conn));
                    boolean succ = false;
                    try {
                        // the acceptor answers through this callback with its own connection
                        succ = ca.connectOrAccept(serverName, conn.getConnId(), conn.getConnOnRecv(), new IConnectorOrAcceptor.Stub() {
                            @Override
                            public boolean connectOrAccept(byte[] serverName, int connid, IConnection iConnection, IConnectorOrAcceptor iCA) throws RemoteException {
                                // Runs when the acceptor calls back, which happens before the
                                // acceptor's connectOrAccept returns true, so native code has the
                                // connection before succ is set.
                                conn.setRemoteConnId(connid);
                                conn.setConnForSend(iConnection);
                                conn.linkToDeath();
                                nativeNewConnection(connectorHandle, conn);
                                return true;
                            }
                        });
                    } catch (RemoteException e) {
                        succ = false;
                    }

                    // False when no native acceptor matches serverName or when the call failed.
                    if (!succ) {
                        nativeConnectFailed(connectorHandle);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected");
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    Log.d(TAG, "onBindingDied");
                    // A binding that died is reported like a failed handshake, whereas
                    // onServiceDisconnected only logs.
                    nativeConnectFailed(connectorHandle);
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    Log.d(TAG, "onNullBinding");
                }
            };
        }
        // Flags 0 omit BIND_AUTO_CREATE, so onServiceConnected fires only once the Acceptor
        // service is running, for example after startListen.
        return context.bindService(intent, connector, 0);
    }

    public static native void nativeNewConnection(long connectorHandle, Object connObj);

    public static native void nativeConnectFailed(long connectorHandle);

}
