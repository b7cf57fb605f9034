/*
 * Pairs a message code with a jid. The same object is queued at most once through IcoApp and
 * withdrawn by identity under the queue's lock.
 */
package it.velreto.icolib;

// A message to the native side (msg 5: the frame with this jid asks for a redraw)
public class IcoMsg {

    public int msg;
    public int jid;

    public IcoMsg(int msg, int jid) {

        this.msg = msg;
        this.jid = jid;

    }

    // Withdraws the message from the queue
    public void release() {

        synchronized (IcoApp.m_IcoCmds) {

            IcoApp.m_IcoCmds.remove(this);

        }

    }

}
