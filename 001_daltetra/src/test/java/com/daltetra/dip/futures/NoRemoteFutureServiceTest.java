package com.daltetra.dip.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.reflect.TypeToken;

import org.junit.jupiter.api.Test;

class NoRemoteFutureServiceTest {
    @Test
    void runsAFutureToItsResult() throws Exception {
        NoRemoteFutureService service = new NoRemoteFutureService();
        FutureThreadBase<Integer> job = new FutureThreadBase<>(null, "sum") {
            private int sum;

            @Override public AuthCtx getOwner() { return null; }
            @Override public String getOwnerIdentifier() { return "alice"; }
            @Override public Integer getUsedFekPort() { return null; }
            @Override public void preExecute() { }
            @Override public double getDangerosity() { return 0; }
            @Override public Integer getResult() { return sum; }
            @Override public FuturePayload getPayload() { return FuturePayload.newSimple("sum", "Sum of 0..9"); }

            @Override
            public void execute() {
                try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("adding", 10, FutureProgressState.StateUnit.NONE)) {
                    for (int i = 0; i < 10; i++) {
                        sum += i;
                        state.increment(1);
                    }
                }
            }
        };

        FutureResponse<Integer> fr = service.runFuture(job, 10_000, new TypeToken<FutureResponse<Integer>>() {});

        assertFalse(fr.alive);
        assertTrue(fr.hasResult);
        assertEquals(45, fr.result);
        assertEquals("alice", fr.owner);
        assertEquals("sum", fr.payload.type);
        assertTrue(service.getThreads("alice").containsKey(job.jobId));
        assertNull(service.getProgress(job.jobId).result);
        assertEquals(45, service.getUpdate(job.jobId).result);
        assertTrue(service.getUpdate("no-such-job").unknown);
    }
}
