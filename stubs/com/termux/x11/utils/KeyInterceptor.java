/*
 * Stand-in for the bundled X server's key interceptor. This tree calls only the static no-argument
 * lambda body below (SessionRunnables); nothing here intercepts keys, so it does nothing.
 */
package com.termux.x11.utils;

public final class KeyInterceptor {
    public static void $r8$lambda$2PnDcqv36GeD5NRdc3LekbBJDQw() {
    }
}
