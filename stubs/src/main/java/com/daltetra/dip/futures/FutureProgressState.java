// Stand-in for the platform's future progress state: one level of a job's nested progress.
package com.daltetra.dip.futures;

public class FutureProgressState {
    public enum StateUnit { NONE, FILES, RECORDS, SIZE }

    public String name;
    public long target;
    public long cur;
    public StateUnit unit;
    public long startTime;

    public FutureProgressState(String name, long target, StateUnit unit) {
        this.name = name;
        this.target = target;
        this.unit = unit;
        this.startTime = System.currentTimeMillis();
    }

    FutureProgressState copy() {
        FutureProgressState c = new FutureProgressState(name, target, unit);
        c.cur = cur;
        c.startTime = startTime;
        return c;
    }
}
