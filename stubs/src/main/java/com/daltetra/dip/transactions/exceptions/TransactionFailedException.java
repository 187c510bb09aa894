// Stand-in for the platform's error raised when a config transaction cannot be committed.
package com.daltetra.dip.transactions.exceptions;

import java.io.IOException;

public class TransactionFailedException extends IOException {
    public TransactionFailedException(String message) {
        super(message);
    }

    public TransactionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
