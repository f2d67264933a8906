/*
 * Writes four-byte input messages to a LocalSocket client, and holds helpers that turn stick
 * coordinates into direction bits and pick a rumble vibrator. client is volatile and may be null,
 * in which case send drops the message. The shared buffer is filled and written under the instance
 * lock, so concurrent senders never interleave bytes.
 */
package app.alveria.core.controller;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Vibrator;
import android.view.InputDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InputBridge {
    public static final InputBridge INSTANCE = new InputBridge();
    public static volatile LocalSocket client;
    public static final byte[] message = new byte[4];
    public static volatile boolean textInputOn;
    public static volatile Function1<Boolean, Unit> onTextInput;

    /**
     * Builds a DpadDir bit mask, treating values strictly beyond plus or minus threshold as
     * pressed; with threshold 0.5, x = 0.8 and y = -0.8 give UP | RIGHT, while (0.3, 0.3) gives 0.
     */
    public static int state(float x, float y, float threshold) {
        return (y < (-threshold) ? DpadDir.UP.bit : (byte) 0) | (y > threshold ? DpadDir.DOWN.bit : (byte) 0) | (x < (-threshold) ? DpadDir.LEFT.bit : (byte) 0) | (x > threshold ? DpadDir.RIGHT.bit : (byte) 0);
    }

    /**
     * Picks the vibrator of the first gamepad in sequence order that reports hasVibrator, and
     * falls back to the given vibrator when none does.
     */
    public static final Vibrator rumbleTarget(Context context, Vibrator vibrator) {
        Vibrator vibrator2 = null;
        Iterator<InputDevice> it = GamepadsKt.gamepads(context).iterator();
        while (true) {
            if (it.hasNext()) {
                Vibrator next = it.next().getVibrator();
                if (!next.hasVibrator()) {
                    continue;
                } else {
                    vibrator2 = next;
                    break;
                }
            } else {
                break;
            }
        }
        Vibrator vibrator3 = vibrator2;
        return vibrator3 == null ? vibrator : vibrator3;
    }

    // Four-byte message: kind, code, then a little-endian 16-bit value.
    public final void send(char kind, int code, int value) {
        // Any IOException from the socket is swallowed, so a broken connection drops the message
        // without reporting it.
        try {
            // Read once into a local, so a concurrent reset of client cannot cause a null
            // dereference partway through the send.
            LocalSocket localSocket = client;
            if (localSocket == null) {
                return;
            }
            synchronized (this) {
                OutputStream out = localSocket.getOutputStream();
                byte[] bytes = message;
                bytes[0] = (byte) kind;
                bytes[1] = (byte) code;
                bytes[2] = (byte) value;
                // Only the low 16 bits of value survive, so 300 goes out as bytes 44 and 1; code
                // and kind are likewise cut to their low byte.
                bytes[3] = (byte) (value >> 8);
                out.write(bytes);
            }
        } catch (IOException unused) {
        }
    }
}
