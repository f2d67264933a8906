/*
 * The SDL side of the runtime: the variables that make a program load the runtime's SDL, and the
 * unix sockets through which that SDL sends the app its sound and exchanges input with it.
 */
package app.alveria.core.runtime

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import app.alveria.core.system.Paths
import java.io.File
import kotlin.concurrent.thread

object Sdl {
    /**
     * The variables under every other layer of a program's environment: SDL's dynamic API loads
     * the runtime's SDL in place of a built-in one, and video goes to the X server.
     */
    fun environment(paths: Paths): Map<String, String> = mapOf(
        "SDL3_DYNAMIC_API" to paths.sdl.path,
        "SDL_VIDEO_DRIVER" to "x11",
    )

    /**
     * Listens on the unix socket at [socket] and hands each client to [handle] on a thread of its
     * own, closing the client once [handle] returns. A stale socket file is replaced.
     */
    fun serve(socket: File, handle: (LocalSocket) -> Unit) {
        socket.delete()
        socket.parentFile?.mkdirs()
        val bound = LocalSocket(LocalSocket.SOCKET_STREAM)
        bound.bind(LocalSocketAddress(socket.path, LocalSocketAddress.Namespace.FILESYSTEM))
        val server = LocalServerSocket(bound.fileDescriptor)
        // The accepting thread holds the bound socket, so its descriptor stays open while it
        // listens.
        thread(isDaemon = true, name = "alveria-${socket.name}") {
            bound.use {
                while (true) {
                    val client = server.accept()
                    thread(isDaemon = true, name = "alveria-${socket.name}-client") { client.use(handle) }
                }
            }
        }
    }
}

