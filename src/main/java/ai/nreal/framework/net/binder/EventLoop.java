/*
 * Provides one background HandlerThread per process with a Handler on its looper. The nested
 * holder class creates the instance on the first getInstance call, and the JVM makes that creation
 * happen once even across threads. StopEventLoop quits the looper, and the same instance remains,
 * so work posted afterwards does not run.
 */
package ai.nreal.framework.net.binder;

import android.os.Handler;
import android.os.HandlerThread;

public class EventLoop {

    private static final String TAG = "EventLoop";

    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private EventLoop() {
        handlerThread = new HandlerThread("EventLoop");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    private static class EventLoopLoader {
        private static final EventLoop INSTANCE = new EventLoop();
    }

    public static EventLoop getInstance() {
        return EventLoopLoader.INSTANCE;
    }

    public static void StopEventLoop() {
        getInstance().getHandlerThread().quit();
    }

}
