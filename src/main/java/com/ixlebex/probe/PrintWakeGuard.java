/*
 * Holds a wake lock only while printing with keep-screen-on set, acquiring it with a 150-second
 * timeout when none is held and releasing it otherwise; the check and the change run under one
 * lock.
 */
package com.ixlebex.probe;

/** 打印期间按需持有带超时的 WakeLock，其余时间释放。 */
public final class PrintWakeGuard {
    private static final long MAX_PRINT_WAKE_MS = 150_000L;

    public interface Driver {
        boolean isHeld();

        void acquire(long timeoutMs);

        void release();
    }

    private final Driver driver;

    public PrintWakeGuard(Driver driver) {
        this.driver = driver;
    }

    public synchronized void update(boolean printing, boolean keepScreenOn) {
        if (printing && keepScreenOn) {
            if (!driver.isHeld()) driver.acquire(MAX_PRINT_WAKE_MS);
        } else if (driver.isHeld()) {
            driver.release();
        }
    }
}
