package com.jalneren.platform.client.clock;

/** The trusted clock's ruler: monotonic nanoseconds with an arbitrary origin. */
@FunctionalInterface
public interface Ticker {

    long nanoTime();

    /** The JVM's monotonic clock. */
    static Ticker system() {
        return System::nanoTime;
    }
}
