package app.alveria.core.runtime;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdlTest {
    static String say(SocketChannel client, String line) throws Exception {
        client.write(ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8)));
        ByteBuffer answer = ByteBuffer.allocate(100);
        // The answer, then the end: the client is closed once the handler returns.
        while (client.read(answer) >= 0) { }
        return new String(answer.array(), 0, answer.position(), StandardCharsets.UTF_8);
    }

    // A server that took one client at a time would wait on the silent first one for ever.
    @Test(timeout = 20_000)
    public void servesEachClientOnItsOwnThreadAndReplacesAStaleSocket() throws Exception {
        File socket = new File(Files.createTempDirectory("sdl").toFile(), "tmp/alveria-audio");
        socket.getParentFile().mkdirs();
        Files.writeString(socket.toPath(), "stale");
        Sdl.INSTANCE.serve(socket, client -> {
            try {
                String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                client.getOutputStream().write(("got " + line).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return Unit.INSTANCE;
        });
        try (SocketChannel first = SocketChannel.open(UnixDomainSocketAddress.of(socket.toPath()));
             SocketChannel second = SocketChannel.open(UnixDomainSocketAddress.of(socket.toPath()))) {
            // The first client waits silent while the second is answered.
            assertEquals("got two", say(second, "two"));
            assertEquals("got one", say(first, "one"));
        }
    }
}
