package com.ixlebex.probe;

/** Decides which background settings the settings screen still asks the user to open. */
public final class BackgroundSettingsPolicy {
    private BackgroundSettingsPolicy() {}

    /** Bit 1 when notifications are not ready, bit 2 when battery optimisation is not relaxed. */
    public static int requiredActions(boolean notificationsReady, boolean batteryReady) {
        return (notificationsReady ? 0 : 1) | (batteryReady ? 0 : 2);
    }
}
