/*
 * Draws through IcoMainFrame in Robolectric's native graphics mode, so pixels drawn from a command
 * list can be read back from a Bitmap. Commands are built into a byte stream in the layout
 * IcoGdi.PlayCmdList reads. They are handed over with setCmdList and drawn by calling draw on a
 * Canvas backed by the bitmap.
 */
package it.velreto.icolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IcoMainFrameTest {

    private IcoApp app;
    /**
     * Collects the commands of one test; each test gets its own, because JUnit creates a new
     * instance per test.
     */
    private final ByteArrayOutputStream cmdList = new ByteArrayOutputStream();

    @Before
    public void setUp() {

        app = Robolectric.buildActivity(IcoApp.class).setup().get();

    }

    // Appends a command: its code byte, then its ints little-endian
    private void command(int code, int... ints) {

        // For example, command(1, red, 10, 10, 60, 40) makes 1 + 4 * 5 = 21 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 4 * ints.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) code);
        for (int value : ints) {
            buffer.putInt(value);
        }
        cmdList.writeBytes(buffer.array());

    }

    private IcoMainFrame newFrame() {

        IcoMainFrame frame = new IcoMainFrame(app, 0, 1);
        // Idling runs the posted layout, so the frame has its parent's size before a test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        return frame;

    }

    private static Bitmap drawn(IcoMainFrame frame, byte[] list) {

        frame.setCmdList(list.length, ByteBuffer.wrap(list), false);
        // The bitmap matches the frame's size, so pixel coordinates are frame coordinates.
        Bitmap bitmap = Bitmap.createBitmap(frame.getFrameWidth(), frame.getFrameHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(bitmap));

        return bitmap;

    }

    @Test
    public void frameAsksForCommandsThenDrawsThem() {

        IcoMainFrame frame = newFrame();
        ViewGroup root = (ViewGroup) frame.getParent();
        int[] size = new int[2];
        frame.getSize(size);

        assertSame(((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0), root);
        assertEquals(root.getWidth(), size[0]);
        assertEquals(root.getHeight(), size[1]);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertSame(frame, IcoApp.iMain_GetJavaObj(frame.getJid()));

        // Before any command list is set, willNotDraw reports true and queues message 5 for this
        // frame's jid, which the next lines read.
        assertTrue(frame.willNotDraw());
        IcoMsg msg = IcoApp.iMain_GetIcoCmd();
        assertEquals(5, msg.msg);
        assertEquals(frame.getJid(), msg.jid);

        byte[] text = "icolib".getBytes(StandardCharsets.UTF_8);
        command(1, Color.RED, 10, 10, 60, 40);
        command(2, Color.BLUE, 0, 100, 200, 100);
        command(3, Color.BLACK, 10, 150, 20, text.length);
        cmdList.writeBytes(text);
        Bitmap bitmap = drawn(frame, cmdList.toByteArray());

        // (30, 20) lies inside the rectangle from 10 to 60 across and 10 to 40 down; (70, 20) lies
        // to its right.
        assertEquals(Color.RED, bitmap.getPixel(30, 20));
        assertNotEquals(Color.RED, bitmap.getPixel(70, 20));
        // Once a list is set, the frame reports that it will draw.
        assertFalse(frame.willNotDraw());

    }

    @Test
    public void cutListChildViewsAndRelease() {

        IcoMainFrame frame = newFrame();
        command(1, Color.RED, 0, 0, 20, 20);
        command(1, Color.GREEN, 0, 0, 40, 40);
        // Two 21-byte rectangle commands are cut to 30 bytes. The first draws whole, and the
        // second ends after 9 bytes and is dropped, so green never covers the red.
        Bitmap bitmap = drawn(frame, Arrays.copyOf(cmdList.toByteArray(), 30));
        assertEquals(Color.RED, bitmap.getPixel(10, 10));

        View child = new View(app);
        frame.addChildView(child);
        // Adding the same child twice must still leave one child.
        frame.addChildView(child);
        assertEquals(1, frame.getChildCount());
        frame.removeChildView(child);
        assertEquals(0, frame.getChildCount());

        int jid = frame.getJid();
        frame.setShown(0);
        assertEquals(View.INVISIBLE, frame.getVisibility());
        frame.setCmdList(0, ByteBuffer.allocate(0), false);
        frame.willNotDraw();
        // release must drop the frame's jid and leave no message of this frame in the queue, even
        // after the willNotDraw call above.
        frame.release();
        assertNull(IcoApp.iMain_GetJavaObj(jid));
        assertNull(IcoApp.iMain_GetIcoCmd());

    }

}
