/*
 * Backs android.net.LocalSocketImpl with JDK unix-domain channels. bind opens a server channel and
 * records this instance under its descriptor in BOUND. An impl built from that descriptor shares
 * the server channel, and accept puts each new client channel on the impl it is given. connect
 * opens a client channel. bind or connect must come before the streams, whose reads and writes go
 * straight to the channel.
 */
package app.alveria.core.system;

import android.net.LocalSocketAddress;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part of android.net's unix sockets that a phone's libcore gives and Robolectric
 * leaves unmade: LocalSocketImpl over the JDK's unix-domain channels (filesystem names only).
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class HostSocket {
    /** Bound sockets by the descriptor LocalServerSocket(FileDescriptor) is given. */
    private static final Map<FileDescriptor, HostSocket> BOUND = new WeakHashMap<>();
    /**
     * The descriptor is never opened. It serves only as this instance's key in BOUND and as what
     * getFileDescriptor returns.
     */
    private final FileDescriptor fd = new FileDescriptor();
    private ServerSocketChannel server;
    private SocketChannel channel;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void __constructor__(FileDescriptor fd) {
        HostSocket bound;
        // BOUND is shared between threads, so it is read under its lock. The descriptor must be
        // one a bound socket gave out.
        synchronized (BOUND) { bound = BOUND.get(fd); }
        // Both instances hold the same server channel, and closing either one closes it.
        server = bound.server;
    }

    /**
     * Nothing to do here; channels are opened in bind and connect.
     */
    @Implementation
    public void create(int type) {}

    @Implementation
    public void bind(LocalSocketAddress address) throws IOException {
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // A name too long for a unix address (Robolectric's data folders are deep) is bound at a
        // short one, with a link at the name.
        Path named = Path.of(address.getName()), at = named;
        // A unix socket path must fit the 108-byte sun_path, and 100 leaves some margin.
        if (address.getName().length() >= 100) {
            at = Files.createTempDirectory(Path.of("/tmp"), "hs").resolve("s");
            // Any earlier file at the name is removed so the link can be made there.
            Files.deleteIfExists(named);
            Files.createSymbolicLink(named, at);
        }
        server.bind(UnixDomainSocketAddress.of(at));
        synchronized (BOUND) { BOUND.put(fd, this); }
    }

    /**
     * The JDK channel already listens once bound.
     */
    @Implementation
    protected void listen(int backlog) {}

    /**
     * The accepted channel goes on the shadow of the impl passed in, not on this one.
     */
    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object into) throws IOException {
        ((HostSocket) Shadow.extract(into)).channel = server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        // toRealPath follows a link made by bind to the short path, and it throws if the name
        // doesn't exist.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(Path.of(address.getName()).toRealPath()));
    }

    // The JDK's Channels streams lock the channel for a whole read, so a write would wait for it.
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                // The mask gives 0 to 255, so a byte of 0xFF is not read as -1, the end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                // A zero-length read returns 0 without touching the channel, and the channel gives
                // -1 at end of stream.
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
            // channel.write may write only part of the buffer, so this loops until every byte is
            // sent.
            @Override public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) channel.write(buffer);
            }
        };
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected void shutdownInput() throws IOException { channel.shutdownInput(); }

    @Implementation
    protected void shutdownOutput() throws IOException { channel.shutdownOutput(); }

    /**
     * Closes whatever channels this instance holds. Only the server channel is set on a server
     * impl, and only the client channel on a connected or accepted one.
     */
    @Implementation
    public void close() throws IOException {
        if (channel != null) channel.close();
        if (server != null) server.close();
    }
}
