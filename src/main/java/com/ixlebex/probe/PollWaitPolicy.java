/*
 * Counts failed reply waits; each second failure with no success in between blocks waiting for 300
 * seconds and resets the count.
 */
package com.ixlebex.probe;

/**
 * 状态轮询的等待策略：连续两次等待失败后，在 FALLBACK_MS 内不再等待回复。
 */
public final class PollWaitPolicy {
    private static final long FALLBACK_MS = 300_000L;

    private int failures;
    /**
     * MIN_VALUE makes mayWait true for any clock reading.
     */
    private long retryAfter = Long.MIN_VALUE;

    public boolean mayWait(long now) {
        return now >= retryAfter;
    }

    public void waitFailed(long now) {
        if (!mayWait(now)) return;
        failures++;
        if (failures >= 2) {
            failures = 0;
            retryAfter = now + FALLBACK_MS;
        }
    }

    public void succeeded() {
        failures = 0;
    }
}
