// Stand-in for the platform's future response: state of a background job as sent to clients.
package com.daltetra.dip.futures;

public class FutureResponse<T> {
    public String jobId;
    /** True when no future is known by the requested id. */
    public boolean unknown;
    public boolean alive;
    public boolean aborted;
    public boolean hasResult;
    public long startTime;
    public long runningTime;
    /** Identifier of the owner of the future. */
    public String owner;
    public FuturePayload payload;
    public FutureProgress progress;
    public T result;
    /** Set when the job ended with an exception. */
    public FutureError error;

    public static class FutureError {
        public String errorType;
        public String message;
        public String stackTrace;
    }
}
