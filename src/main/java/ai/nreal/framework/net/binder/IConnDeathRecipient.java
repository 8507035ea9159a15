/*
 * Removes the connection natively under its own local id when the peer's binder dies, once
 * Connection.linkToDeath has registered it.
 */
package ai.nreal.framework.net.binder;

import android.os.IBinder;

public class IConnDeathRecipient implements IBinder.DeathRecipient {

    protected Connection conn = null;

    public IConnDeathRecipient(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void binderDied() {
        conn.removeConnection(conn.getConnId());
    }
}
