/*
 * Acts as the app's only activity and as a bridge for native code. Java objects get integer jids
 * in a registry, and messages for the native side wait in a queue that it polls. The statics point
 * at the last created instance, so the context and view helpers work only after onCreate has run.
 * The class lock guards the registry and the jid counter. The queue's own monitor guards the
 * queue, and IcoMsg.release takes that monitor too.
 */
package it.velreto.icolib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.LinkedList;

// The app's start: keeps the running app and serves the Java objects and messages of the native side
public class IcoApp extends Activity {

    private static IcoApp m_App = null;
    private static final HashMap<Integer, Object> m_JavaObjs = new HashMap<>();
    private static int m_LastJid = 0;
    static final LinkedList<IcoMsg> m_IcoCmds = new LinkedList<>();

    private FrameLayout m_Frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        m_Frame = new FrameLayout(this);
        setContentView(m_Frame);

        m_App = this;

    }

    public static synchronized int iMain_AddJavaObj(Object object) {

        // Pre-increment makes the first jid 1 and each later one one higher.
        m_JavaObjs.put(++m_LastJid, object);

        return m_LastJid;

    }

    public static synchronized Object iMain_GetJavaObj(int jid) {

        return m_JavaObjs.get(jid);

    }

    public static synchronized void iMain_DeleteJavaObj(int jid) {

        m_JavaObjs.remove(jid);

    }

    public static Context iMain_GetApplicationContext() {

        return m_App.getApplicationContext();

    }

    public static void iMain_AddToParent(View view, int handle) {

        m_App.m_Frame.addView(view);

    }

    /**
     * p must hold a point in the view's own coordinates. For example, (5, 5) in a view placed at
     * (100, 40) on screen becomes (105, 45).
     */
    public static void iMain_ClientToScreen(View view, int[] p) {

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        p[0] += location[0];
        p[1] += location[1];

    }

    // Queues a message for the native side, once
    public static void iMain_PostIcoCmd(IcoMsg msg) {

        synchronized (m_IcoCmds) {

            // IcoMsg has no equals of its own, so this skips only the very same object, not
            // another with equal fields.
            if (!m_IcoCmds.contains(msg)) {
                m_IcoCmds.add(msg);
            }

        }

    }

    // The native side takes the oldest queued message, null when none
    public static IcoMsg iMain_GetIcoCmd() {

        synchronized (m_IcoCmds) {

            return m_IcoCmds.poll();

        }

    }

}
