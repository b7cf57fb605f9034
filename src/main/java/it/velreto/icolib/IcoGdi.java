/*
 * Replays a binary list of drawing commands onto a Canvas, with one anti-aliased Paint shared by
 * every command. A null list draws nothing.
 */
package it.velreto.icolib;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class IcoGdi {

    // Commands one after another, each a code byte followed by 32-bit little-endian ints, colours ARGB:
    // 1 fill rectangle: colour, left, top, right, bottom
    // 2 line: colour, x0, y0, x1, y1
    // 3 text: colour, x, baseline y, text size in px, byte count n, then n bytes of UTF-8
    // An unknown code, or a list that ends inside a command, stops the playback there
    public static void PlayCmdList(byte[] cmdList, Canvas canvas) {

        if (cmdList == null) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(cmdList).order(ByteOrder.LITTLE_ENDIAN);
        // Each command sets the paint's colour first. A text size set by a text command stays set
        // for every later text command.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // A read past the end throws BufferUnderflowException, which is caught below. A truncated
        // command is dropped, and everything drawn before it stays on the canvas.
        try {

            while (buffer.hasRemaining()) {

                // A rectangle or line command takes 1 + 5 * 4 = 21 bytes. A text command takes 21
                // bytes plus n, so 27 bytes for the six bytes of "icolib".
                switch (buffer.get()) {

                    case 1:

                        paint.setColor(buffer.getInt());
                        canvas.drawRect(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt(), paint);

                        break;

                    case 2:

                        paint.setColor(buffer.getInt());
                        canvas.drawLine(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt(), paint);

                        break;

                    case 3:

                        paint.setColor(buffer.getInt());
                        int x = buffer.getInt();
                        int y = buffer.getInt();
                        paint.setTextSize(buffer.getInt());
                        // The count is used as given. A count larger than the bytes left makes get
                        // throw BufferUnderflowException, which ends playback like any cut list.
                        byte[] text = new byte[buffer.getInt()];
                        buffer.get(text);
                        canvas.drawText(new String(text, StandardCharsets.UTF_8), x, y, paint);

                        break;

                    default:

                        return;

                }

            }

        } catch (BufferUnderflowException e) {

        }

    }

}
