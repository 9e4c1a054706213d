package com.google.firebase.perf.metrics;

/**
 * Stand-in for a Firebase Performance trace: measures its own duration locally, reports nothing.
 */
public class Trace {

    private final String mName;
    private long mStartNanos;
    private long mDurationNanos;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStartNanos = System.nanoTime();
    }

    public void stop() {
        mDurationNanos = System.nanoTime() - mStartNanos;
    }
}
