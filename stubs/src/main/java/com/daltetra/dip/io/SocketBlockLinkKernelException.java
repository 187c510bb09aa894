// Stand-in for the platform's kernel-side failure: the kernel answered a request with an error.
package com.daltetra.dip.io;

import java.io.IOException;

/** The kernel itself failed on a request; the cause carries the kernel's message and stack trace. */
public class SocketBlockLinkKernelException extends IOException {
    public SocketBlockLinkKernelException(String message, CustomPythonKernelException cause) {
        super(message, cause);
    }
}
