// Stand-in for the native (JNI) networking library, which is not part of this project.
// Its Robolectric shadows implement the native methods of Acceptor, Connector and Connection
// as the native side does: it keeps the listening servers, the connections and what arrived
// on them. It also plays the part of Android that Robolectric leaves out: it starts the
// Acceptor that startListen asks for and serves its binder to bindService.
package ai.nreal.framework.net.binder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

public final class NativeSide {

    /** What the native side keeps of one Connection, under its connHandle. */
    public static final class Conn {
        public final Connection connection;
        public final List<String> events = new ArrayList<>();

        Conn(Connection connection) {
            this.connection = connection;
        }
    }

    /** One connect call, under its connectorHandle. */
    public static final class Dial {
        public final Connector connector = new Connector();
        public Conn conn;
        public boolean failed;
    }

    private static long lastHandle;
    private static final Map<String, Long> servers = new HashMap<>();
    private static final Map<Long, Integer> lastConnIds = new HashMap<>();
    private static final Map<String, Conn> pending = new HashMap<>();
    private static final Map<Long, List<Conn>> accepted = new HashMap<>();
    private static final Map<Long, Dial> dials = new HashMap<>();
    private static final Map<Long, Conn> conns = new HashMap<>();

    /** Listens on serverName: the acceptor's handle, with the Acceptor started and bindable. */
    public static long listen(Context context, String serverName) {
        long handle = ++lastHandle;
        servers.put(serverName, handle);
        accepted.put(handle, new ArrayList<>());
        Acceptor.startListen(context);
        Application app = (Application) context.getApplicationContext();
        Intent intent = shadowOf(app).getNextStartedService();
        Acceptor acceptor = Robolectric.buildService(Acceptor.class, intent).create().startCommand(0, 1).get();
        IBinder binder = acceptor.onBind(intent);
        // the Acceptor's binder as another process sees it: each call crosses through a Parcel
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
        return handle;
    }

    /** Connects to serverName of the package, and lets Android deliver the binding. */
    public static Dial connect(Context context, String packageName, String serverName) {
        long handle = ++lastHandle;
        Dial dial = new Dial();
        dials.put(handle, dial);
        dial.connector.connect(context, packageName, serverName.getBytes(UTF_8), handle);
        shadowOf(Looper.getMainLooper()).idle();
        return dial;
    }

    /** The connections that the acceptor has accepted. */
    public static List<Conn> accepted(long acceptorHandle) {
        return accepted.get(acceptorHandle);
    }

    private static Conn keep(Object connObj) {
        Connection connection = (Connection) connObj;
        connection.setConnHandle(++lastHandle);
        Conn conn = new Conn(connection);
        conns.put(connection.getConnHandle(), conn);
        return conn;
    }

    @Implements(Acceptor.class)
    public static class ShadowAcceptor extends ShadowService {
        @Implementation
        protected static long nativeGetAcceptorHandle(byte[] serverName) {
            return servers.getOrDefault(new String(serverName, UTF_8), 0L);
        }

        @Implementation
        protected static int nativeGetNewConnId(long acceptorHandle) {
            return lastConnIds.merge(acceptorHandle, 1, Integer::sum);
        }

        @Implementation
        protected static void nativePreNewConnection(long acceptorHandle, int connId, Object connObj) {
            pending.put(acceptorHandle + "/" + connId, keep(connObj));
        }

        @Implementation
        protected static void nativePostNewConnection(long acceptorHandle, int connId) {
            accepted.get(acceptorHandle).add(pending.remove(acceptorHandle + "/" + connId));
        }
    }

    @Implements(Connector.class)
    public static class ShadowConnector {
        @Implementation
        protected static void nativeNewConnection(long connectorHandle, Object connObj) {
            dials.get(connectorHandle).conn = keep(connObj);
        }

        @Implementation
        protected static void nativeConnectFailed(long connectorHandle) {
            dials.get(connectorHandle).failed = true;
        }
    }

    @Implements(Connection.class)
    public static class ShadowConnection {
        @Implementation
        protected static void nativeOnMessage(long connHandle, int connId, byte[] message) {
            conns.get(connHandle).events.add("message to " + connId + ": " + new String(message, UTF_8));
        }

        @Implementation
        protected static void nativeOnFd(long connHandle, int connId, int fd, byte[] leftover) {
            conns.get(connHandle).events.add("fd " + fd + " to " + connId + ": " + new String(leftover, UTF_8));
        }

        @Implementation
        protected static void nativeRemoveConnection(long connHandle, int connId) {
            conns.get(connHandle).events.add("removed " + connId);
        }
    }
}
