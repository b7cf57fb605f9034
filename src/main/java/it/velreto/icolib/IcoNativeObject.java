/*
 * destroy drops this object's jid from IcoApp's registry, after which iMain_GetJavaObj returns
 * null for that jid.
 */
package it.velreto.icolib;

// The ids by which the native side knows a Java object
public class IcoNativeObject {

    public int jid;
    public int handle;
    public int altHandle;

    private String m_DebugName;

    public void setDebugName(String name) {

        m_DebugName = name;

    }

    public void destroy() {

        IcoApp.iMain_DeleteJavaObj(jid);

    }

}
