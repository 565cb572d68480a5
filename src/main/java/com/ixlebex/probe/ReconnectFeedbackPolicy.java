/*
 * Turns the connection state, the last error text and the time spent on a reconnect attempt into a
 * user message and two flags. A state of CONNECTED wins over any error. Four known error texts
 * come next, then the in-progress states, and any other state falls through to a generic failure
 * message.
 */
package com.ixlebex.probe;

final class ReconnectFeedbackPolicy {
    static Result evaluate(String connectionState, boolean reconnectRequested, String lastError, long elapsedMillis) {
        // When no reconnect was requested, the result is empty and both flags are false.
        if (!reconnectRequested) {
            return new Result("", false, false);
        }
        if ("CONNECTED".equals(connectionState)) {
            return new Result("打印机已连接。", true, false);
        }

        if (lastError != null) {
            switch (lastError) {
                case "已保存的M2_H不在系统配对列表，请重新选择":
                    return new Result(
                            "未找到已保存的打印机，请检查系统蓝牙配对后重新选择。",
                            false,
                            false
                    );
                case "正在处理打印任务，请等待本次完成后再重新连接":
                    return new Result(
                            "正在处理打印任务，请等待本次完成后再重新连接。",
                            false,
                            false
                    );
                // These two errors return an empty message with both flags false.
                case "缺少蓝牙连接授权，请在应用中授权":
                    return new Result("", false, false);
                case "请现场在系统设置中开启蓝牙":
                    return new Result("", false, false);
                default:
                    break;
            }
        }

        if ("CONNECTING".equals(connectionState)
                || "CLOSING".equals(connectionState)
                || "IDLE".equals(connectionState)) {
            // A threshold of 18000 ms means 17999 still shows the reconnecting message, while
            // 18000 switches to the long-wait hint.
            String message = elapsedMillis >= 18000L
                    ? "连接时间较长，请检查打印机电源和其他设备的连接。"
                    : "正在重新连接已保存的打印机。";
            return new Result(message, false, true);
        }
        // While sending, the attempt stays active with an empty message.
        if ("SENDING".equals(connectionState)) {
            return new Result("", false, true);
        }
        // The generic failure message still reports active as true.
        return new Result(
                "连接未成功，请确认打印机已开机且未被其他设备占用，再重试。",
                false,
                true
        );
    }

    static final class Result {
        final String message;
        final boolean success;
        final boolean active;

        Result(String message, boolean success, boolean active) {
            this.message = message;
            this.success = success;
            this.active = active;
        }
    }
}
