// Stand-in for the platform's future thread: a background job on its own thread, with owner, progress and result.
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;

import java.util.UUID;

public abstract class FutureThreadBase<T> extends Thread {
    public final String jobId;
    /** Project the job works on, or null. */
    public final String projectKey;

    final FutureProgress progress = new FutureProgress();
    volatile long startTime;
    volatile long endTime;
    volatile boolean finished;
    volatile boolean aborted;
    volatile Throwable failure;

    protected FutureThreadBase(String projectKey, String jobIdPrefix) {
        String random = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        this.jobId = jobIdPrefix == null ? random : jobIdPrefix + "_" + random;
        this.projectKey = projectKey;
        setName("future-" + jobId);
        setDaemon(true);
    }

    public abstract AuthCtx getOwner();

    public abstract String getOwnerIdentifier();

    /** Port of a helper process the job uses, or null. */
    public abstract Integer getUsedFekPort();

    /** Called on the job's thread before {@link #execute()}. */
    public abstract void preExecute();

    /** How risky aborting the job is, 0 when harmless. */
    public abstract double getDangerosity();

    public abstract T getResult();

    public abstract void execute() throws Exception;

    public abstract FuturePayload getPayload();

    @Override
    public final void run() {
        FutureProgress.attach(progress);
        try {
            preExecute();
            execute();
        } catch (Throwable t) {
            failure = t;
        } finally {
            FutureProgress.detach();
            endTime = System.currentTimeMillis();
            finished = true;
        }
    }


    /** Asks the job to stop: it is interrupted and reported as aborted. */
    public void abort() {
        aborted = true;
        interrupt();
    }
}
