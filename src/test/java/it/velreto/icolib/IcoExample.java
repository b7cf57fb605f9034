/*
 * Drives the library as the native side would, inside a Robolectric run. It creates a main frame
 * and reads the redraw message the frame queues. It can then play a command-list file, save the
 * window as a PNG, run an HTTP request and show a message dialog. Each optional step runs only
 * when its system property is set. A run with no properties prints just the message, the frame
 * size and its screen point.
 */
package it.velreto.icolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

// Plays the native caller with input given as system properties (see the README) and prints each result
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IcoExample {

    @Test
    public void run() throws Exception {

        IcoApp app = Robolectric.buildActivity(IcoApp.class).setup().get();

        // Calling willNotDraw before any command list is set is where the frame queues its redraw
        // message. The next line takes that message; if nothing were queued, msg would be null and
        // the print would throw.
        IcoMainFrame frame = new IcoMainFrame(app, 0, 1);
        frame.willNotDraw();
        IcoMsg msg = IcoApp.iMain_GetIcoCmd();
        System.out.println("message to the native side: " + msg.msg + ", jid " + msg.jid);

        String cmds = System.getProperty("cmds");
        if (cmds != null) {
            byte[] cmdList = Files.readAllBytes(Paths.get(cmds));
            // The length is passed separately from the buffer; here it is the whole file.
            frame.setCmdList(cmdList.length, ByteBuffer.wrap(cmdList), false);
        }
        // Idling the main looper runs the posted layout and drawing work, so the size and screen
        // position read below are current.
        shadowOf(Looper.getMainLooper()).idle();

        int[] size = new int[2];
        frame.getSize(size);
        int[] point = new int[2];
        // point starts at (0, 0), so the result is the frame's origin on screen.
        frame.toScreenCoords(point);
        System.out.println("frame size: " + size[0] + " x " + size[1] + ", its (0, 0) on screen: " + point[0] + ", " + point[1]);

        String png = System.getProperty("png");
        if (png != null) {
            View window = app.getWindow().getDecorView();
            // The bitmap is sized to the decor view, which covers the whole window, frame
            // included.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window saved to " + png);
        }

        String url = System.getProperty("url");
        if (url != null) {
            IcoHttp http = new IcoHttp();
            http.SetMethod(System.getProperty("method", "GET"));
            String data = System.getProperty("data");
            if (data != null) {
                IcoHttp.SetRequestData(http.GetJID(), ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
            }
            http.Request(url);
            // Request returns at once, and GetThreadRunning stays -1 while the request thread
            // works. This loop polls every 10 ms with no time limit.
            while (http.GetThreadRunning() == -1) {
                Thread.sleep(10);
            }
            System.out.println("http: " + http.GetResponseCode() + " " + http.GetResponseMessage() + ", error code " + http.GetErrorCode());
            byte[] response = http.GetResponse();
            System.out.println(response == null ? "(no body)" : new String(response, StandardCharsets.UTF_8));
        }

        String preset = System.getProperty("preset");
        if (preset != null) {
            String[] texts = new String[3];
            // press is "cancel" or a button id of -1, -2 or -3.
            int result = showAndPress(app, Integer.parseInt(preset), System.getProperty("caption", "icolib"),
                    System.getProperty("text", ""), System.getProperty("press", "cancel"), texts);
            System.out.println("dialog buttons: " + String.join(" | ", texts) + ", result " + result);
        }

    }

    // Shows a MessageDialog on a thread with its own looper, where a press of the button (-1, -2, -3 or cancel)
    // is posted before showAndWait(); texts gets the three buttons' texts, - where there is none
    static int showAndPress(IcoApp app, int preset, String caption, String text, String press, String[] texts) throws InterruptedException {

        // A one-element array lets the lambda hand the result back. It stays 0 if the thread has
        // not finished within the join timeout.
        int[] result = {0};
        Thread thread = new Thread(() -> {
            // Looper.prepare gives this thread a queue for the Handler below. Nothing else on this
            // thread runs that queue, so the posted press can only run once showAndWait does.
            Looper.prepare();
            MessageDialog dialog = new MessageDialog(app, preset, 0);
            dialog.setCaption(caption);
            dialog.setBody(text);
            new Handler(Looper.myLooper()).post(() -> {
                // The dialog most recently shown, which is expected to be the one this thread just
                // created.
                AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
                for (int index = 0; index < 3; index++) {
                    // -1 - index gives -1, -2 and -3, the AlertDialog ids of the positive,
                    // negative and neutral buttons.
                    Button button = shown.getButton(-1 - index);
                    texts[index] = button != null && button.getVisibility() == View.VISIBLE ? button.getText().toString() : "-";
                }
                if (press.equals("cancel")) {
                    shown.cancel();
                } else {
                    // Any other press is parsed as a button id. A missing button makes this throw
                    // on the dialog thread, which leaves the result at 0.
                    shown.getButton(Integer.parseInt(press)).performClick();
                }
            });
            result[0] = dialog.showAndWait();
        });
        thread.start();
        // Waits at most 10 s; a dialog that never returns leaves 0.
        thread.join(10000);

        return result[0];

    }

}
