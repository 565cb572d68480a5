/*
 * Combines the tablet startup decision with printer state. The agent is restored when startup asks
 * for it, or when startup permits printer auto-connect and the printer is lost.
 */
package com.ixlebex.probe;

/** Decides whether the workbench home should restore the agent. */
public final class WorkbenchHomePolicy {
    private WorkbenchHomePolicy() {}

    public static boolean shouldRestore(
            boolean requested,
            boolean configured,
            boolean printerKnown,
            boolean permission,
            boolean enabled,
            boolean running,
            boolean paused,
            boolean needsRestore,
            boolean printerLost) {
        TabletStartupPolicy.Decision startup = TabletStartupPolicy.evaluate(
                requested, configured, printerKnown, permission, enabled,
                running, paused, needsRestore);
        // && binds tighter than ||, so printerLost matters only together with
        // mayAutoConnectPrinter.
        return startup.shouldRestoreAgent
                || startup.mayAutoConnectPrinter && printerLost;
    }
}
