// Stand-in for the platform's kernel link I/O failure: the link to the kernel process is broken or closed.
package com.daltetra.dip.io;

import java.io.IOException;

public class SocketBlockLinkIOException extends IOException {
    public SocketBlockLinkIOException(String message) {
        super(message);
    }

    public SocketBlockLinkIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
