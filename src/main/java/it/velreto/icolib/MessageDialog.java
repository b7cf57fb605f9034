/*
 * Shows an AlertDialog and blocks the calling thread until the user answers, then returns an int
 * result. setPreset fills up to three slots, each with an Android button id, a text and the result
 * that button returns. showAndWait creates the dialog, adds a button for each filled slot and
 * shows it, then runs a nested Looper.loop. A click or a cancel stores the result and posts a
 * message whose handler throws, which ends the loop. The handler is bound to the thread that built
 * the dialog, so that same thread must call showAndWait.
 */
package it.velreto.icolib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageDialog extends AlertDialog.Builder {

    /**
     * The value showAndWait returns; a cancel sets it to 1.
     */
    private int result;

    /**
     * Slot names don't follow Android's button positions: a code of 0 means the slot is unused,
     * and presets 0, 10, 11, 12, 8 and 9 put the "positive" slot on another button.
     */
    private int positiveCode;
    private String positiveText;
    private int positiveResult;

    private int negativeCode;
    private String negativeText;
    private int negativeResult;

    private int neutralCode;
    private String neutralText;
    private int neutralResult;

    private MessageHandler handler;
    private AlertDialog dialog = null;

    // Breaks out of the nested Looper.loop() in showAndWait()
    static class MessageHandler extends Handler {

        /**
         * The context is ignored. The implicit Handler constructor binds to the Looper of the
         * thread that builds the dialog, so messages are handled on that thread.
         */
        public MessageHandler(Context context) {

        }

        @Override
        public void handleMessage(Message msg) {

            throw new RuntimeException();

        }

    }

    public MessageDialog(Context context, int preset, int theme) {

        super(context, theme);

        handler = new MessageHandler(context);

        setPreset(preset);

    }

    /**
     * The result is stored before the message is posted, so the value is in place when the loop in
     * showAndWait unwinds.
     */
    public void dismissWith(int result) {

        dialog.dismiss();
        setResult(result);

        Message m = handler.obtainMessage();
        handler.sendMessage(m);

    }

    /**
     * After this, the handler and dialog are null, so it must be called only after showAndWait has
     * returned.
     */
    public void clear() {

        dialog = null;
        handler = null;
        positiveText = null;
        negativeText = null;
        neutralText = null;

    }

    public void setResult(int result) {

        this.result = result;

    }

    public void setPreset(int preset) {

        // Codes are reset but texts and results are not. Stale values stay unused because a code
        // of 0 suppresses the button. A preset not listed below gives a dialog with no buttons,
        // which can only be cancelled, returning 1.
        positiveCode = 0;
        negativeCode = 0;
        neutralCode = 0;

        switch (preset) {

            // Three buttons: "INTERROMPI" on the negative button returns 1, "RIPROVA" on the
            // positive button returns 6, and cancel on the neutral button returns 2.
            case 0:

                positiveCode = DialogInterface.BUTTON_NEGATIVE;
                positiveText = "INTERROMPI";
                positiveResult = 1;

                negativeCode = DialogInterface.BUTTON_POSITIVE;
                negativeText = "RIPROVA";
                negativeResult = 6;

                neutralCode = DialogInterface.BUTTON_NEUTRAL;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 2;

                break;
            // The positive button is OK, returning 5, and the negative button is cancel, returning
            // 3.
            case 2:

                positiveCode = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                positiveResult = 5;

                negativeCode = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                negativeResult = 3;

                break;

            case 1:

                positiveCode = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                positiveResult = 5;

                break;

            // The positive button is yes (7), the negative is no (4) and the neutral is cancel
            // (3).
            case 5:

                positiveCode = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.yes);
                positiveResult = 7;

                negativeCode = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.no);
                negativeResult = 4;

                neutralCode = DialogInterface.BUTTON_NEUTRAL;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 3;

                break;
            case 3:

                positiveCode = DialogInterface.BUTTON_POSITIVE;
                positiveText = "RIPROVA";
                positiveResult = 6;

                negativeCode = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                negativeResult = 3;

                break;

            // The same three results as preset 0, but with "RIPROVA" on the positive button and
            // "INTERROMPI" on the negative one.
            case 6:

                positiveCode = DialogInterface.BUTTON_POSITIVE;
                positiveText = "RIPROVA";
                positiveResult = 6;

                negativeCode = DialogInterface.BUTTON_NEGATIVE;
                negativeText = "INTERROMPI";
                negativeResult = 1;

                neutralCode = DialogInterface.BUTTON_NEUTRAL;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 2;

                break;
            // Cancel sits on the positive button (2), "INTERROMPI" on the negative (1) and
            // "RIPROVA" on the neutral (6).
            case 7:

                positiveCode = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 2;

                negativeCode = DialogInterface.BUTTON_NEGATIVE;
                negativeText = "INTERROMPI";
                negativeResult = 1;

                neutralCode = DialogInterface.BUTTON_NEUTRAL;
                neutralText = "RIPROVA";
                neutralResult = 6;

                break;
            case 4:

                positiveCode = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.yes);
                positiveResult = 7;

                negativeCode = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.no);
                negativeResult = 4;

                break;
            // Preset 4's yes and no with the buttons swapped: no sits on the negative button and
            // still returns 4, and yes sits on the positive button returning 7.
            case 10:

                positiveCode = DialogInterface.BUTTON_NEGATIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.no);
                positiveResult = 4;

                negativeCode = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.yes);
                negativeResult = 7;

                break;

            case 11:

                positiveCode = DialogInterface.BUTTON_NEGATIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.no);
                positiveResult = 4;

                negativeCode = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.yes);
                negativeResult = 7;

                neutralCode = DialogInterface.BUTTON_NEUTRAL;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 3;

                break;

            // Cancel on the neutral button (3), yes on the positive (7) and no on the negative
            // (4).
            case 12:

                positiveCode = DialogInterface.BUTTON_NEUTRAL;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 3;

                negativeCode = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.yes);
                negativeResult = 7;

                neutralCode = DialogInterface.BUTTON_NEGATIVE;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.no);
                neutralResult = 4;

                break;

            case 8:

                positiveCode = DialogInterface.BUTTON_NEUTRAL;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 3;

                negativeCode = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                negativeResult = 5;

                break;

            // A single cancel button on the neutral position, returning 3.
            case 9:

                positiveCode = DialogInterface.BUTTON_NEUTRAL;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 3;

                break;

        }

    }

    public void setBody(String body) {

        setMessage(body);

    }

    public void setCaption(String caption) {

        setTitle(caption);

    }

    public int showAndWait() {

        // The dialog is built from the title and message set on this builder through setCaption
        // and setBody.
        dialog = create();

        // A touch outside the dialog, like the back key, goes through onCancel and returns 1.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {

                MessageDialog.this.dialog.dismiss();
                setResult(1);

                Message m = handler.obtainMessage();
                handler.sendMessage(m);

            }

        });

        // Each button is added only when its slot's code is nonzero; the listener returns that
        // slot's result through dismissWith.
        if (positiveCode != 0)
            dialog.setButton(positiveCode, positiveText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dismissWith(positiveResult);

                }

            });

        if (negativeCode != 0)
            dialog.setButton(negativeCode, negativeText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dismissWith(negativeResult);

                }

            });

        if (neutralCode != 0)
            dialog.setButton(neutralCode, neutralText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dismissWith(neutralResult);

                }

            });

        // The dialog is shown before blocking, so its events are handled by the nested loop below.
        dialog.show();

        // Block until a button or cancel posts to the handler, which ends the loop by throwing
        try {

            // The nested loop keeps the thread's message queue running, so the dialog stays
            // responsive. It ends only when MessageHandler throws after a click or a cancel.
            Looper.loop();

        } catch (RuntimeException e) {

        }

        // The value stored by the button or cancel that ended the loop.
        return result;

    }

}
