/*
 * Holds a process exit status and turns it into text, naming the signal when the status encodes a
 * death by signal.
 */
package app.alveria.core.runtime;

import androidx.core.provider.FontProvider$$ExternalSyntheticOutline0;

import java.util.Map;

public final class Program$Exit {
    public final int status;

    public Program$Exit(int status) {
        this.status = status;
    }

    public final String getSignal() {
        int i = this.status;
        // Shells report a death by signal N as status 128 + N.
        if (1 <= i - 128 && i < 193) {
            int i2 = i - 128;
            Map map = Program.SIGNALS;
            String str = (String) Program.SIGNALS.get(Integer.valueOf(i2));
            return str == null ? FontProvider$$ExternalSyntheticOutline0.m(i2, "signal ") : str;
        }
        return null;
    }

    @Override
    public final String toString() {
        String signal = getSignal();
        int i = this.status;
        if (signal != null) {
            // For example, status 134 prints "134, killed by SIGABRT", and a plain status such as
            // 0 prints as the number alone.
            return i + ", killed by " + signal;
        }
        return String.valueOf(i);
    }
}
