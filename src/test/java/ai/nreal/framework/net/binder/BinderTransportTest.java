/*
 * Robolectric tests of the binder transport. Before each test, the setup listens on "echo" and
 * connects to it from the app's own package, so every test starts with one joined client/server
 * pair. Each Conn pairs a Connection with the event log that NativeSide fills from its native
 * callbacks, so the assertions read what arrived and on which id. The tests cover foreground
 * start, id exchange, messages, fd leftovers, close, peer death, unbinding, EventLoop and the
 * failure paths.
 */
package ai.nreal.framework.net.binder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.glasses.notification.notification;
import android.app.Application;
import android.content.Intent;
import java.util.List;
import java.util.concurrent.FutureTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BinderTransportTest {

    private Application app;
    private NativeSide.Dial dial;
    private NativeSide.Conn client;
    private NativeSide.Conn server;

    /**
     * Fills the shared fields: the Dial, its client Conn, and the first connection accepted on the
     * new acceptor handle.
     */
    @Before
    public void listenAndConnect() {
        app = RuntimeEnvironment.getApplication();
        long acceptor = NativeSide.listen(app, "echo");
        dial = NativeSide.connect(app, app.getPackageName(), "echo");
        client = dial.conn;
        server = NativeSide.accepted(acceptor).get(0);
    }

    @Test
    public void listenStartsAcceptorInForeground() {
        // listen in the setup already took its own start request off the queue, so
        // getNextStartedService here returns the one from this call.
        Acceptor.startListen(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(Acceptor.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which is where the
        // foreground notification is expected to be posted.
        Acceptor acceptor = Robolectric.buildService(Acceptor.class, intent).create().startCommand(0, 1).get();
        assertEquals(notification.getNotificationId(), shadowOf(acceptor).getLastForegroundNotificationId());
    }

    @Test
    public void connectJoinsBothSidesWithEachOthersIds() {
        assertFalse(dial.failed);
        assertEquals(0, client.connection.getConnId());
        // The server's id is 1 because nativeGetNewConnId counts from 1 for each acceptor handle:
        // merge puts 1 for an absent key and adds 1 after that. The client side keeps 0.
        assertEquals(1, server.connection.getConnId());
        assertEquals(server.connection.getConnId(), client.connection.getRemoteConnId());
        assertEquals(client.connection.getConnId(), server.connection.getRemoteConnId());
    }

    @Test
    public void messagesArriveWithReceiversId() {
        assertTrue(client.connection.sendMessage("hello".getBytes(UTF_8)));
        assertTrue(server.connection.sendMessage("hi".getBytes(UTF_8)));
        // Each log line carries the receiver's own id: "hello" lands on the server as "message to
        // 1", and "hi" lands on the client as "message to 0".
        assertEquals(List.of("message to 1: hello"), server.events);
        assertEquals(List.of("message to 0: hi"), client.events);
    }

    @Test
    public void leftoverWithoutFdArrivesWithFdMinusOne() {
        assertTrue(client.connection.sendFd(-1, "rest".getBytes(UTF_8)));
        // Without a descriptor, fd -1 reaches the peer unchanged, along with the leftover bytes.
        assertEquals(List.of("fd -1 to 1: rest"), server.events);
    }

    @Test
    public void closeRemovesPeersConnection() {
        client.connection.close();
        // Closing the client is seen only on the server, which removes its own id 1; the client's
        // log stays empty.
        assertEquals(List.of("removed 1"), server.events);
        assertEquals(List.of(), client.events);
    }

    @Test
    public void peerDeathRemovesOwnConnection() {
        // Invoking the death recipient directly imitates the peer process dying.
        server.connection.getConnOnDeath().binderDied();
        assertEquals(List.of("removed 1"), server.events);
        assertEquals(List.of(), client.events);
    }

    @Test
    public void disconnectUnbinds() {
        // The one binding is the one made by connect in the setup.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        dial.connector.disconnect(app);
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void eventLoopRunsPostedWorkUntilStopped() throws Exception {
        FutureTask<String> work = new FutureTask<>(() -> Thread.currentThread().getName());
        assertTrue(EventLoop.getInstance().getHandler().post(work));
        // The work must run on the thread named "EventLoop"; the 5 s limit makes a dead loop fail
        // the test rather than hang it.
        assertEquals("EventLoop", work.get(5, SECONDS));
        EventLoop.StopEventLoop();
        EventLoop.getInstance().getHandlerThread().join(5000);
        assertFalse(EventLoop.getInstance().getHandlerThread().isAlive());
    }

    @Test
    public void unknownServerNameFailsConnect() {
        // "nobody" was never listened on, so nativeGetAcceptorHandle answers 0.
        assertTrue(NativeSide.connect(app, app.getPackageName(), "nobody").failed);
    }

    @Test
    public void sendWithoutPeerReturnsFalse() {
        // This Connection was never joined to a peer, so both sends are expected to return false.
        Connection conn = new Connection();
        assertFalse(conn.sendMessage("hello".getBytes(UTF_8)));
        assertFalse(conn.sendFd(-1, "rest".getBytes(UTF_8)));
    }
}
