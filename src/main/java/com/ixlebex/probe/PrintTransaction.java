/*
 * Runs one print job over a Link. It sends the setup frames, the image packets and an end-page
 * frame, then polls status until a progress frame reports done, and finally sends end-job and done
 * frames. Every frame passes through sendChecked, which checks the link and the deadline, writes
 * the frame, and waits for a matching reply when CommandPolicy expects one. A failure at any step
 * ends the job with a Result carrying a short error code.
 */
package com.ixlebex.probe;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 打印作业事务。回复帧按链路的接收游标读取，只看游标之后收到的帧。
 */
public final class PrintTransaction {
    public interface Clock {
        long now();

        void sleep(long ms) throws InterruptedException;
    }

    public interface Link {
        long cursor();

        void write(byte[] data, long deadline) throws IOException;

        List<Protocol.Frame> receivedAfter(long cursor);

        boolean connected();

        /** 标记结束页确认窗口的接收起点。 */
        long beginPageWindow();
    }

    public static final class Result {
        public final boolean complete;
        public final String error;

        Result(boolean complete, String error) {
            this.complete = complete;
            this.error = error;
        }
    }

    private final Link link;
    private final Clock clock;

    public PrintTransaction(Link link, Clock clock) {
        this.link = link;
        this.clock = clock;
    }

    /**
     * deadline is an absolute Clock time shared by every step; packets are sent in list order.
     */
    public Result execute(List<byte[]> packets, int density, long deadline) {
        try {
            for (byte[] setup : Arrays.asList(Protocol.rfidQuery(), Protocol.rfidQuery2(),
                    Protocol.checkLineFrame(), Protocol.prepare(), Protocol.density(density),
                    Protocol.startJob(), Protocol.statusQueryFrame(), Protocol.capturedPageSize()))
                sendChecked(setup, deadline);
            clock.sleep(120);
            for (int i = 0; i < packets.size(); i++) {
                // With 10 packets, the extra status query goes out before packet 5; with 1 packet,
                // before packet 0; with none, it is not sent.
                if (i == packets.size() / 2) sendChecked(Protocol.statusQueryFrame(), deadline);
                sendChecked(packets.get(i), deadline);
                clock.sleep(5);
            }
            // 结束页后轮询状态，直到收到 0xB3 进度帧报告打印完成。
            long pageWindow = link.beginPageWindow();
            sendChecked(Protocol.endPage(), deadline);
            boolean printFinished = false;
            while (clock.now() < deadline) {
                sendChecked(Protocol.statusQueryFrame(), deadline);
                // Sleeps at most 500 ms and at least 1 ms, even when the deadline has already
                // passed.
                clock.sleep(Math.min(500L, Math.max(1L, deadline - clock.now())));
                for (Protocol.Frame frame : link.receivedAfter(pageWindow)) {
                    if (frame.cmd == 0xB3 && frame.payload.length == 10) {
                        Protocol.Progress progress = Protocol.parseProgress(frame.payload);
                        if (progress != null && progress.done) printFinished = true;
                    }
                }
                if (printFinished) break;
                // Throws when the thread is interrupted, the link is disconnected or the deadline
                // is reached; the catch below turns this into a failed Result.
                requireConnected(deadline);
            }
            if (!printFinished) return new Result(false, "PRINT_COMPLETION_TIMEOUT");
            sendChecked(Protocol.endJob(), deadline);
            sendChecked(Protocol.done(), deadline);
            // 完成判定只看结束页窗口之后收到的帧。
            if (!CommandPolicy.hasCompletionEvidence(link.receivedAfter(pageWindow)))
                return new Result(false, "NO_COMPLETION_EVIDENCE");
            return new Result(true, "");
        } catch (InterruptedException interrupted) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for the
            // caller.
            Thread.currentThread().interrupt();
            return new Result(false, "INTERRUPTED");
        } catch (IOException exception) {
            return new Result(false,
                    exception.getMessage() == null ? "DELIVERY_UNKNOWN" : exception.getMessage());
        }
    }

    private void requireConnected(long deadline) throws IOException {
        // 线程中断优先于连接状态和截止时间检查。
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("INTERRUPTED");
        }
        if (!link.connected()) throw new IOException("CONNECTION_CHANGED");
        if (clock.now() >= deadline) throw new IOException("JOB_DEADLINE");
    }

    private void sendChecked(byte[] frame, long jobDeadline)
            throws IOException, InterruptedException {
        requireConnected(jobDeadline);
        // Byte 2 of each frame is the command code, and that code selects the reply rule.
        CommandPolicy.Rule rule = CommandPolicy.forCmd(frame[2] & 0xff);
        // The cursor is read before the write, so a reply that arrives during the write is still
        // seen.
        long before = link.cursor();
        link.write(frame, jobDeadline);
        if (rule.expect == CommandPolicy.Expect.NONE) return;
        // The wait ends at the rule's timeout or the job deadline, whichever comes first; for
        // example, a 3000 ms rule with 1000 ms of the job left waits 1000 ms.
        long deadline = Math.min(jobDeadline, clock.now() + rule.timeoutMs);
        // The replies are checked once more after the deadline passes, so a reply that arrived
        // during the last sleep, or while write ran to the deadline, counts.
        while (true) {
            for (Protocol.Frame response : link.receivedAfter(before)) {
                if (rule.matches(response)) return;
            }
            if (clock.now() >= deadline) break;
            requireConnected(jobDeadline);
            clock.sleep(Math.min(10, Math.max(1, deadline - clock.now())));
        }
        // For example, command 10 gives ACK_TIMEOUT_0x0A.
        throw new IOException(String.format("ACK_TIMEOUT_0x%02X", frame[2] & 0xff));
    }
}
