/*
 * Runs a bound Android service that accepts connections for native servers. A client calls
 * connectOrAccept with a server name, its own connection id, its receive interface and a callback.
 * The service finds the native acceptor for that name and builds a Connection that sends through
 * the client's interface. It registers that Connection natively, answers through the callback with
 * its own id and receive stub, and then completes native registration.
 */
package ai.nreal.framework.net.binder;

import ai.nreal.glasses.notification.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class Acceptor extends Service {

    private static final String TAG = "Acceptor";
    private static final String ANDROID_CHANNEL_ID = "ai.nreal.framework.net.binder.Acceptor";

    private Binder mBinder = null;


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Created on the first bind and returned for every later bind, so all clients share one
        // stub.
        if (mBinder == null) {
            mBinder = new IConnectorOrAcceptor.Stub() {
                @Override
                public boolean connectOrAccept(byte[] serverName, int connId, IConnection iConnection, IConnectorOrAcceptor iCA) throws RemoteException {
                    Log.d(TAG, "accept");
                    long acceptorHandle = nativeGetAcceptorHandle(serverName);
                    // A zero handle means no native acceptor exists for this name; returning false
                    // lets the connector report failure.
                    if (0L == acceptorHandle) {
                        return false;
                    }
                    Connection conn = new Connection();
                    conn.setConnId(nativeGetNewConnId(acceptorHandle));
                    conn.setRemoteConnId(connId);
                    conn.setConnForSend(iConnection);
                    conn.setConnOnRecv(new IConnOnRecv(conn));
                    conn.setConnOnDeath(new IConnDeathRecipient(conn));
                    // Linked before any native registration, so a client that is already dead
                    // makes this throw and nothing is registered.
                    conn.linkToDeath();
                    // Native registration is split around the callback: the connection is known
                    // natively before the client learns the local id, and finished only after the
                    // client holds the local receive stub.
                    nativePreNewConnection(acceptorHandle, conn.getConnId(), conn);
                    iCA.connectOrAccept(null, conn.getConnId(), conn.getConnOnRecv(), null);
                    nativePostNewConnection(acceptorHandle, conn.getConnId());
                    return true;
                }
            };
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground, or the system
        // stops it.
        startForeground(notification.getNotificationId(), notification.getNotification(this));
        super.onStartCommand(intent, flags, startId);
        // The system will not recreate this service on its own after killing it.
        return Service.START_NOT_STICKY;
    }


    static public void startListen(Context context) {
        Log.d(TAG, "start listen");
        context.startForegroundService(new Intent(context, Acceptor.class));
    }

    public static native long nativeGetAcceptorHandle(byte[] serverName);

    public static native int nativeGetNewConnId(long acceptorHandle);

    public static native void nativePreNewConnection(long acceptorHandle, int connId, Object connObj);

    public static native void nativePostNewConnection(long acceptorHandle, int connId);

}
