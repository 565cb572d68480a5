/*
 * Runs print jobs from a JobStore one at a time on a single daemon thread. Each job is sent
 * through a PrintTransaction over the shared PrinterSession, and the outcome is written back to
 * the store. activeJobId and blockedReason are volatile so UI threads can read them while the loop
 * writes them. start and stop are synchronized, and a thread left alive after stop must exit
 * before start will create another. The Observer is told about every state change the loop writes.
 */
package com.ixlebex.probe;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single-threaded job consumer.
 * Loop: check UNKNOWN block, check physical gate, claim QUEUED job, execute
 * transmission, update state.
 */
public final class JobExecutor {

    public interface Logger { void log(String line); }

    /**
     * Called on the executor thread whenever a job starts, finishes or is moved to UNKNOWN, so
     * implementations must hand off to their own thread if they need one.
     */
    public interface Observer { void onQueueChanged(); }

    private final JobStore store;
    private final PrinterSession session;
    private final Logger logger;
    private Observer observer;

    /**
     * Cleared by stop to end the loop, and it also makes the transaction link report disconnected
     * in the middle of a send.
     */
    private final AtomicBoolean loopRunning = new AtomicBoolean(false);
    /**
     * Also an identity check: the loop keeps running only while its own thread is the one stored
     * here.
     */
    private volatile Thread loopThread;

    // In-memory only — current in-progress job id (not restored across restarts).
    private volatile String activeJobId = null;
    // Why no job is currently being executed despite pending work (for UI).
    private volatile String blockedReason = "";

    public JobExecutor(JobStore store, PrinterSession session, Logger logger) {
        this.store = store;
        this.session = session;
        this.logger = logger;
    }

    public void setObserver(Observer observer) { this.observer = observer; }

    public String activeJobId() { return activeJobId; }
    public String blockedReason() { return blockedReason; }
    public boolean isRunning() { return loopRunning.get(); }

    /**
     * Refuses when the flag is set or a previous thread outlived stop's join timeout, so two loops
     * never claim jobs at the same time.
     */
    public synchronized void start() {
        if (loopRunning.get() || (loopThread != null && loopThread.isAlive())) {
            log("执行器仍在运行或退出中，拒绝启动第二线程");
            return;
        }
        loopRunning.set(true);
        loopThread = new Thread(this::loop, "probe-executor");
        loopThread.setDaemon(true);
        loopThread.start();
        log("执行器启动");
    }

    /**
     * Order matters: the flag is cleared first so the link's connected() turns false, then the
     * current send is aborted, then the interrupt cuts short any sleep. If the thread is still
     * alive after 1.5 s the reference is kept, and start refuses until that thread exits.
     */
    public synchronized void stop() {
        loopRunning.set(false);
        session.abortCurrentSend();
        if (loopThread != null) {
            loopThread.interrupt();
            try {
                loopThread.join(1500);
            } catch (InterruptedException e) {
            }
            if (!loopThread.isAlive()) {
                loopThread = null;
            }
        }
        log(loopThread == null ? "执行器停止" : "执行器正在退出，暂不能重新启动");
    }

    // The loop's pauses wait on this monitor, so kick ends them early. It is not the executor's
    // own monitor, which stop holds while it joins the loop.
    private final Object wake = new Object();

    public void kick() {
        synchronized (wake) { wake.notifyAll(); }
    }

    private void loop() {
        while (loopRunning.get() && loopThread == Thread.currentThread()) {
            try {
                // Any exception from a tick is logged and followed by a one-second pause, so a
                // failing store does not make the loop spin.
                tick();
            } catch (Exception e) {
                log("执行器异常: " + e);
                sleep(1000);
            }
        }
    }

    private void tick() {
        if (activeJobId != null) {
            sleep(200);
            return;
        }

        // 1. UNKNOWN blocks the entire queue.
        JobStore.Job unknown = store.blockingJob();
        if (unknown != null) {
            if ("UNKNOWN".equals(unknown.status)) {
                blockedReason = "前一单 " + unknown.jobId + " 结果未知，队列阻塞中";
                sleep(500);
                return;
            }
            // RUNNING remains from a previous process execution -> ORPHANED UNKNOWN.
            if ("RUNNING".equals(unknown.status)) {
                // activeJobId was null, so a RUNNING job found here can't be the current one. It
                // is moved to UNKNOWN rather than resent, and later ticks block on it until it is
                // resolved by hand.
                store.finishJob(unknown.jobId, unknown.attemptNo, "UNKNOWN", "error",
                        "ORPHANED_RUNNING", "执行器重启时发现残留 RUNNING 任务");
                blockedReason = "残留任务 " + unknown.jobId + " 已转未知，需人工处置";
                log(blockedReason);
                notifyObserver();
                sleep(500);
                return;
            }
        }

        // 2. Preparing jobs from process death must not be submitted again.
        JobStore.Job preparing = unknown != null && "PREPARING".equals(unknown.status)
                ? unknown : null;
        // A job interrupted while still PREPARING never had risk recorded, so failing it outright
        // cannot duplicate a print.
        if (preparing != null) {
            store.finishJob(preparing.jobId, preparing.attemptNo, "FAILED", "error",
                    "ORPHANED_PREPARING", "准备阶段中断，未发送打印数据");
            notifyObserver();
            return;
        }

        // 3. Physical readiness barrier.
        JobStore.ReadinessBarrier barrier = store.getReadinessBarrier("M2_H");
        // When the store requires a fresh session, the loop waits until the printer is connected
        // and the store accepts the current sessionId for this barrier version.
        if (barrier.required) {
            boolean ready = session.state() == PrinterSession.State.CONNECTED
                    && store.confirmNewSessionReady("M2_H", barrier.version,
                    session.stats().sessionId);
            if (!ready) {
                blockedReason = "人工处置后请确认打印机停止，再手动断开并重新连接";
                sleep(500);
                return;
            }
        }

        // 4. Connection gate for QUEUED jobs.
        blockedReason = "";
        if (session.state() != PrinterSession.State.CONNECTED) {
            blockedReason = "打印机未连接";
            sleep(500);
            return;
        }

        // 5. Claim the next QUEUED job.
        JobStore.Job job = store.claimNextQueued("M2_H");
        if (job == null) {
            sleep(500);
            return;
        }
        blockedReason = "";
        runJob(job);
    }

    private PrintTransaction.Result sendJob(JobStore.Job job, List<byte[]> frames,
                                            long deadlineMs) {
        // Captured once so every Link call is pinned to the session that existed when sending
        // began. A reconnect changes the id, which makes connected() return false.
        final int sessionId = session.stats().sessionId;
        PrintTransaction.Link link = new PrintTransaction.Link() {
            @Override public boolean connected() {
                return loopRunning.get()
                        && session.state() == PrinterSession.State.CONNECTED
                        && session.stats().sessionId == sessionId;
            }

            @Override public long cursor() {
                return session.rxCursor();
            }

            @Override public long beginPageWindow() {
                return session.beginEvidenceWindow();
            }

            @Override public List<Protocol.Frame> receivedAfter(long cursor) {
                return session.receivedAfter(cursor, sessionId);
            }

            // Each control frame is sent on its own, and a failed SendResult becomes an
            // IOException carrying its error text.
            @Override public void write(byte[] frame, long timeoutMs) throws IOException {
                PrinterSession.SendResult result = session.send(Collections.singletonList(frame),
                        0, PrinterSession.Stage.SEND_CONTROL, timeoutMs, sessionId);
                if (!result.ok) throw new IOException(result.error);
            }
        };
        // elapsedRealtime is monotonic, so a wall-clock change cannot shift the deadline given to
        // execute.
        PrintTransaction.Clock clock = new PrintTransaction.Clock() {
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public void sleep(long milliseconds) throws InterruptedException {
                Thread.sleep(milliseconds);
            }
        };
        PrintTransaction transaction = new PrintTransaction(link, clock);
        return transaction.execute(frames, job.density, deadlineMs);
    }

    /**
     * The outcome depends on whether risk was recorded. Before markRiskStarted, any failure is
     * FAILED at the old attempt number. After it, any failure or incomplete result is UNKNOWN at
     * attemptNo + 1, because frames may already have reached the printer.
     */
    private void runJob(JobStore.Job job) {
        activeJobId = job.jobId;
        store.updatePrinterState("M2_H", job.jobId, session.state().name(),
                session.stats().sessionId);
        notifyObserver();
        log("开始执行 " + job.jobId + "（第 " + (job.attemptNo + 1) + " 次尝试）");

        boolean risked = false;
        try {
            // A two-minute budget for the whole transaction, counted from before the frames are
            // built.
            long deadline = SystemClock.elapsedRealtime() + CommandPolicy.JOB_DEADLINE_MS;
            List<byte[]> frames = buildImageFrames(job);
            if (frames.isEmpty()) {
                store.finishJob(job.jobId, job.attemptNo, "FAILED", "error",
                        "EMPTY_JOB", "无法构建帧");
                log("任务为空，标记失败");
                return;
            }

            store.updateStage(job.jobId, "PREPARED");
            // Clearing received data and progress stops frames from an earlier job counting as
            // evidence for this one.
            session.clearRecentRx();
            session.resetProgress();

            // Risk written BEFORE any frame leaves the host.
            int nextAttemptNo = job.attemptNo + 1;
            // If the marker can't be stored, nothing is sent and the job gets no finish call.
            if (!store.markRiskStarted(job.jobId, nextAttemptNo)) {
                log("markRiskStarted 失败，放弃本次执行");
                return;
            }
            risked = true;
            log("已落盘 risk_started=1，开始发送（图像 " + frames.size() + " 帧）");

            PrintTransaction.Result result = sendJob(job, frames, deadline);
            // An incomplete result means delivery can't be proven either way, so the job goes to
            // UNKNOWN instead of being retried.
            if (!result.complete) {
                store.finishJob(job.jobId, nextAttemptNo, "UNKNOWN", "error",
                        "DELIVERY_UNKNOWN", "未取得完整完成证据：" + result.error);
                log("发送中断 → 未知");
                return;
            }
            store.finishJob(job.jobId, nextAttemptNo, "SUCCEEDED", "device",
                    null, "当前页面B3完成标志及后续F4已确认；纸面仍需另行核验");
            log("任务完成（当前页面完成标志及结束应答）");
        } catch (Exception e) {
            if (!risked) {
                store.finishJob(job.jobId, job.attemptNo, "FAILED", "error",
                        "EXCEPTION", String.valueOf(e));
            } else {
                store.finishJob(job.jobId, job.attemptNo + 1, "UNKNOWN", "error",
                        "EXCEPTION", String.valueOf(e));
            }
            log("执行异常：" + e);
        } finally {
            // Runs on every exit, including the early returns, so the next tick can proceed and
            // observers see the cleared state.
            activeJobId = null;
            blockedReason = "";
            store.updatePrinterState("M2_H", null, session.state().name(),
                    session.stats().sessionId);
            notifyObserver();
        }
    }

    // -- Frame building ------------------------------------------------------

    private List<byte[]> buildImageFrames(JobStore.Job job) {
        // 80240 is 272 × 295, one gray byte per pixel of the page that encodePage receives.
        if (job.raster == null || job.raster.length != 80240) {
            log("点阵尺寸不符：期望 " + 80240
                    + "，实际 " + (job.raster != null ? job.raster.length : 0));
            return Collections.emptyList();
        }
        byte[][] frames = Protocol.encodePage(job.raster,
                Protocol.CAPTURED_PAGE_WIDTH, Protocol.CAPTURED_PAGE_HEIGHT, Protocol.CAPTURED_PAGE_HEIGHT);
        List<byte[]> list = new ArrayList<byte[]>();
        for (byte[] frame : frames) list.add(frame);
        return list;
    }

    private void notifyObserver() {
        // Read once into a local, so a concurrent setObserver(null) between the check and the call
        // cannot cause a NullPointerException.
        Observer current = observer;
        if (current != null) current.onQueueChanged();
    }

    private void log(String line) {
        if (logger != null) logger.log("[执行器] " + line);
    }

    private void sleep(long ms) {
        try {
            synchronized (wake) { wake.wait(ms); }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so stop's interrupt is not lost; the loop then sees the
            // cleared running flag and exits.
            Thread.currentThread().interrupt();
        }
    }
}
