/*
 * Checks, through IcoExample.showAndPress, which buttons MessageDialog shows for each preset and
 * what each press returns. Button ids -1, -2 and -3 are AlertDialog's positive, negative and
 * neutral buttons.
 */
package it.velreto.icolib;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Each dialog is shown on a thread with its own looper (see IcoExample.showAndPress)
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    private IcoApp app;

    @Before
    public void setUp() {

        app = Robolectric.buildActivity(IcoApp.class).setup().get();

    }

    @Test
    public void pressedButtonGivesItsResult() throws Exception {

        // With preset 5, pressing the negative button is expected to return 4.
        assertEquals(4, IcoExample.showAndPress(app, 5, "caption", "body", "-2", new String[3]));

    }

    @Test
    public void threeButtonPresetsShowAllThreeAndCancelGivesOne() throws Exception {

        for (int preset : new int[] { 0, 6, 7 }) {
            String[] texts = new String[3];
            IcoExample.showAndPress(app, preset, "caption", "body", "-3", texts);
            // Three distinct texts and no "-" mean all three buttons are visible, each with its
            // own label.
            assertEquals(3, new HashSet<>(Arrays.asList(texts)).size());
            assertEquals(-1, Arrays.asList(texts).indexOf("-"));
        }
        // With preset 0, the neutral button is expected to give 2, and cancelling the dialog gives
        // 1.
        assertEquals(2, IcoExample.showAndPress(app, 0, "caption", "body", "-3", new String[3]));

        assertEquals(1, IcoExample.showAndPress(app, 0, "caption", "body", "cancel", new String[3]));

    }

}
