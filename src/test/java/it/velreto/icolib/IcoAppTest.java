/*
 * Robolectric tests that start IcoApp and check its root layout, the application context it
 * serves, and the jid registry.
 */
package it.velreto.icolib;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcoAppTest {

    @Test
    public void startShowsTheRootFrameLayoutAndServesTheApplicationContext() {

        // setup() runs onCreate, which installs the FrameLayout and sets the static instance used
        // by iMain_GetApplicationContext.
        IcoApp app = Robolectric.buildActivity(IcoApp.class).setup().get();

        ViewGroup content = app.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertSame(app.getApplicationContext(), IcoApp.iMain_GetApplicationContext());

    }

    @Test
    public void registryFindsEachObjectByItsJidUntilDestroyed() {

        Robolectric.buildActivity(IcoApp.class).setup();
        // Each IcoHttp is expected to come with its own jid already in the registry, so the test
        // never calls iMain_AddJavaObj itself.
        IcoHttp first = new IcoHttp();
        IcoHttp second = new IcoHttp();
        int jid = first.GetJID();

        assertNotEquals(jid, second.GetJID());
        assertSame(first, IcoApp.iMain_GetJavaObj(jid));

        // Deleting the first object must leave the second object's entry in place.
        first.IcoDelete();

        assertNull(IcoApp.iMain_GetJavaObj(jid));
        assertSame(second, IcoApp.iMain_GetJavaObj(second.GetJID()));

    }

}
