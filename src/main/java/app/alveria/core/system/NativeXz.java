package app.alveria.core.system;

/** Native xz decoder. */
public abstract class NativeXz {
    /** Opens a decoder; zero on failure. */
    public static final native long open();

    /**
     * Decodes a chunk; packs the bytes used, the bytes made and the end flag
     * into one value, negative on error.
     */
    public static final native long decode(long handle, byte[] inBytes, int inOff, int inSize, byte[] outBytes, int outOff, int outSize, boolean finished);

    /** Frees the decoder. */
    public static final native void close(long handle);

    static {
        // This is the same library BusyCores loads. It must be loaded before open, decode or close
        // runs.
        System.loadLibrary("alveria");
    }
}
