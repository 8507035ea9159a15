/*
 * Walks once through the binder transport under Robolectric and prints each step instead of
 * asserting it. It listens on "echo" and connects from the same package. It then sends a message
 * each way and a leftover with fd -1, and the client closes; the event logs that NativeSide kept
 * for each side are printed. Next it unbinds the connector and tries a server name nobody listens
 * on. Last, it runs work on EventLoop and stops its thread.
 */
package ai.nreal.framework.net.binder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the native caller through the stand-in: run it with mvn -q test -Dtest=BinderExample. */
@RunWith(RobolectricTestRunner.class)
public class BinderExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long acceptor = NativeSide.listen(app, "echo");
        System.out.println("listen on \"echo\": acceptor handle " + acceptor);

        NativeSide.Dial dial = NativeSide.connect(app, app.getPackageName(), "echo");
        NativeSide.Conn client = dial.conn;
        // connect idles the main looper so that the binding is delivered, which fills the
        // acceptor's list; its first entry is the peer of client.
        NativeSide.Conn server = NativeSide.accepted(acceptor).get(0);
        System.out.println("connect: client id " + client.connection.getConnId()
                + " talks to " + client.connection.getRemoteConnId()
                + ", server id " + server.connection.getConnId()
                + " talks to " + server.connection.getRemoteConnId());

        System.out.println("client sends \"hello\": " + client.connection.sendMessage("hello".getBytes(UTF_8)));
        System.out.println("server sends \"hi\": " + server.connection.sendMessage("hi".getBytes(UTF_8)));
        System.out.println("client sends leftover \"rest\" with fd -1: "
                + client.connection.sendFd(-1, "rest".getBytes(UTF_8)));
        client.connection.close();
        System.out.println("client closes");
        System.out.println("server got " + server.events);
        System.out.println("client got " + client.events);

        System.out.println("bindings before disconnect: " + shadowOf(app).getBoundServiceConnections().size());
        dial.connector.disconnect(app);
        System.out.println("bindings after disconnect: " + shadowOf(app).getBoundServiceConnections().size());

        // No server listens under "nobody", so the acceptor handle lookup gives 0 and the dial is
        // expected to report failure.
        NativeSide.Dial nobody = NativeSide.connect(app, app.getPackageName(), "nobody");
        System.out.println("connect to \"nobody\": failed " + nobody.failed);

        FutureTask<String> work = new FutureTask<>(() -> Thread.currentThread().getName());
        EventLoop.getInstance().getHandler().post(work);
        System.out.println("work posted to EventLoop ran on " + work.get(5, SECONDS));
        // Stop first, then join for at most 5 s, so a loop that never ends cannot hang the run.
        EventLoop.StopEventLoop();
        EventLoop.getInstance().getHandlerThread().join(5000);
        System.out.println("EventLoop stopped: thread alive " + EventLoop.getInstance().getHandlerThread().isAlive());
    }
}
