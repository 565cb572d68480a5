/*
 * Decides at startup whether to restart the background agent, whether the printer may be
 * auto-connected, and which single action the screen should offer first. The decision is a pure
 * function of eight flags passed to `evaluate`, and the result is returned as an immutable
 * `Decision`.
 */
package com.ixlebex.probe;

/**
 * 启动与恢复策略：根据本地配置、权限、蓝牙、Agent 运行状态以及打印机和任务状态，
 * 决定是否恢复 Agent、是否允许自动连接打印机，以及界面上的首要操作。
 */
public final class TabletStartupPolicy {

    /**
     * Static-only holder; never instantiated.
     */
    private TabletStartupPolicy() {}

    public enum Action {
        CONFIGURE,
        REQUEST_PERMISSION,
        ENABLE_BLUETOOTH,
        START_AGENT,
        RESUME_PRINTER,
        REVIEW_TASK,
        OPEN_WORKBENCH
    }

    public static final class Decision {
        public final boolean shouldRestoreAgent;
        public final boolean mayAutoConnectPrinter;
        public final Action primaryAction;

        private Decision(boolean shouldRestoreAgent,
                         boolean mayAutoConnectPrinter,
                         Action primaryAction) {
            this.shouldRestoreAgent = shouldRestoreAgent;
            this.mayAutoConnectPrinter = mayAutoConnectPrinter;
            this.primaryAction = primaryAction;
        }
    }

    /**
     * 已请求运行、本地已配置且权限已授予时，若 Agent 未在运行则应恢复 Agent。
     * 只有 Agent 已在运行、蓝牙可用、打印机未暂停且没有 UNKNOWN 任务时，
     * 才允许自动连接打印机。printerSelected 目前不参与判定。
     */
    public static Decision evaluate(boolean workerRequested,
                                    boolean printerSelected,
                                    boolean localConfigured,
                                    boolean notificationAllowed,
                                    boolean bluetoothEnabled,
                                    boolean agentRunning,
                                    boolean printerPaused,
                                    boolean unknownTaskPresent) {
        // The shared prerequisites for both flags: the user asked for the worker, local setup
        // exists, and notifications are allowed.
        boolean canRunWorker = workerRequested && localConfigured && notificationAllowed;
        // Restore requires the agent to be stopped, and auto-connect requires it to be running.
        // The two flags therefore can never both be true.
        boolean shouldRestore = canRunWorker && !agentRunning;
        boolean mayAutoConnect = canRunWorker && agentRunning && bluetoothEnabled && !printerPaused
                && !unknownTaskPresent;

        Action action;
        // The first unmet condition wins, so setup and permission come before task and printer
        // state. START_AGENT is chosen in two places. Example: everything true except bluetooth,
        // with the agent running, gives ENABLE_BLUETOOTH, restore false and auto-connect false.
        if (!localConfigured) action = Action.CONFIGURE;
        else if (!notificationAllowed) action = Action.REQUEST_PERMISSION;
        else if (!workerRequested) action = Action.START_AGENT;
        else if (unknownTaskPresent) action = Action.REVIEW_TASK;
        else if (printerPaused) action = Action.RESUME_PRINTER;
        else if (!bluetoothEnabled) action = Action.ENABLE_BLUETOOTH;
        else if (!agentRunning) action = Action.START_AGENT;
        else action = Action.OPEN_WORKBENCH;

        return new Decision(shouldRestore, mayAutoConnect, action);
    }
}
