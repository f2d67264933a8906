package app.alveria.core.system;

/** Native helpers that keep CPU cores busy. */
public abstract class BusyCores {
    /** Keeps the given cores busy; returns a handle. */
    public static final native long start(int[] cores);

    /** Stops what was started with the given handle. */
    public static final native void stop(long handle);

    static {
        // This is the same library NativeXz loads. It must be loaded before start or stop is
        // called.
        System.loadLibrary("alveria");
    }
}
