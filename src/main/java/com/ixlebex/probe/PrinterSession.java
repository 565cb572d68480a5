/*
 * Keeps one classic Bluetooth RFCOMM link to a printer. A connect thread opens the socket under a
 * timeout watchdog, then hands it to a reader thread that polls RX, cuts it into frames with
 * Protocol.drainFrames and keeps a bounded window of recent frames. send() writes frame lists
 * under sendLock against a deadline. disconnect(), ACL-loss confirmation and read or send failures
 * tear the socket down, and the last three may queue a backoff reconnect. connectionGeneration
 * changes under connectionLock on each connect and disconnect; every worker captures it and stands
 * down once it is stale. Listener callbacks are all posted to the main looper.
 */
package com.ixlebex.probe;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * 经典蓝牙 SPP 会话。
 * - send() 以 sendLock 串行化 TX, 帧间 gap
 * - 读取线程持续读 RX, 组帧 (Protocol.drainFrames), 原始字节回调用于诊断
 * - 连接带超时 watchdog
 * - 回调全部切回主线程
 * 不变量: (socket, sessionId, connectionGeneration) 同入同出; 读写路径反复校验。
 */
public final class PrinterSession {

    /**
     * Well-known Serial Port Profile service UUID, passed to createRfcommSocketToServiceRecord for
     * every connection attempt.
     */
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so it is shared by all instances; connectInternal increments it under the class
     * lock, so each attempt gets a session id no other attempt in the process has used.
     */
    private static int sSessionCounter = 0;

    /**
     * setState writes this without a lock; CONNECTING, CONNECTED and SENDING are treated together
     * as busy by connect, retry and reconnect checks.
     */
    public enum State { IDLE, CONNECTING, CONNECTED, SENDING, CLOSING, DISCONNECTED, ERROR }
    /**
     * connectInternal sets CONNECT, a successful connect resets it to NONE, send stores the
     * caller's stage and ends with DONE, and drain sets DRAIN.
     */
    public enum Stage { NONE, CONNECT, SEND_CONTROL, SEND_IMAGE, SEND_TAIL, DRAIN, DONE }

    /**
     * Live counters mutated by the worker threads, with only sessionId volatile; listeners get
     * copies built by pushStats rather than this object.
     */
    public static final class Stats {
        public volatile int sessionId;
        public long connectMs;
        public long txBytes;
        public int txFrames;
        public long rxBytes;
        public int rxFrames;
        public String lastError = "";
        public Stage stage = Stage.NONE;

        public String summary() {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US,
                    "会话 %d | 连接 %d ms | TX %d 字节 / %d 帧 | RX %d 字节 / %d 帧 | 阶段 %s",
                    sessionId, connectMs, txBytes, txFrames, rxBytes, rxFrames, stage);
        }
    }

    /**
     * Every method runs on the main thread through dispatch, and any exception it throws is
     * swallowed there.
     */
    public interface Listener {
        void onState(State s, String detail);
        void onStage(Stage stage, int framesSent, int framesTotal);
        void onStats(Stats st);
        void onRx(byte[] wire, int length);
        void onLog(String line);
        void onError(String detail);
    }

    /**
     * All dispatch posts go through this one main-looper Handler, so callbacks arrive in the order
     * they were posted.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context appContext;
    private final Listener listener;
    /**
     * Read again on each dispatched callback, so it can be swapped at any time without locking.
     */
    private volatile Listener uiListener;
    private final Stats stats = new Stats();

    /**
     * Guards the group socket, connectingSocket, connectionGeneration and
     * queuedReconnectGeneration, which must change together.
     */
    private final Object connectionLock = new Object();
    private volatile BluetoothSocket socket;
    /**
     * Holds a socket between creation and a successful connect(), so disconnect can close it;
     * closing a BluetoothSocket aborts a blocking connect() on another thread.
     */
    private BluetoothSocket connectingSocket;
    /**
     * Bumped by every connect attempt and every disconnect; threads and timers compare their
     * captured copy with it to detect they have been superseded.
     */
    private volatile long connectionGeneration;
    private volatile BluetoothDevice lastDevice;
    private volatile State state = State.IDLE;
    /**
     * Cleared by disconnect and by a paused automatic connect; the reader loop, send loop and
     * reconnect checks all stop once it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread writeThread;
    private Thread readThread;

    // 最近收到的帧 (取证窗口查询用), 有界
    private static final int RECENT_RX_MAX = 256;
    /**
     * Guarded by its own monitor; once it holds 256 frames, the reader evicts the oldest frame
     * before appending.
     */
    private final ArrayDeque<Protocol.Frame> recentRx = new ArrayDeque<>(RECENT_RX_MAX);
    /**
     * Never reset, so cursors from rxCursor or beginEvidenceWindow stay comparable across windows
     * and sessions.
     */
    private long rxSequence;
    /**
     * Incremented to start a fresh evidence window; stored frames are stamped with it, and
     * receivedAfter only returns frames from the current value.
     */
    private volatile long rxEpoch;
    /**
     * Held for the whole of send(), including the gaps between frames, so concurrent send calls
     * run one after another.
     */
    private final Object sendLock = new Object();

    public PrinterSession(Context context, Listener listener) {
        // Keeps only the application context, which lives as long as the process.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    public void setUiListener(Listener ui) { this.uiListener = ui; }

    // ===== 自动重连 (断开后指数退避) =====
    private volatile boolean userDisconnect = false;
    /**
     * On by default; scheduleReconnect and connectAutomatically both refuse while it is off.
     */
    private volatile boolean autoReconnect = true;
    private volatile int reconnectAttempt = 0;
    /**
     * Default gate always allows; setReconnectGate(null) installs one that always refuses.
     */
    private volatile BooleanSupplier reconnectGate = () -> true;
    /**
     * Generation for which a reconnect timer is pending, or -1 for none; it stops a second timer
     * being queued for the same generation.
     */
    private long queuedReconnectGeneration = -1L;

    public void setAutoReconnect(boolean on) { autoReconnect = on; }
    public boolean isAutoReconnect() { return autoReconnect; }

    public void setReconnectGate(BooleanSupplier gate) {
        reconnectGate = gate == null ? () -> false : gate;
    }

    /**
     * A gate that throws a RuntimeException counts as a refusal, so a faulty gate cannot trigger
     * connections.
     */
    private boolean automaticConnectionPermitted() {
        if (!autoReconnect) return false;
        try {
            return reconnectGate.getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Stricter than the gate check: it also requires the session to be running and not
     * disconnected by the user.
     */
    private boolean reconnectPermitted() {
        return !userDisconnect && running.get() && automaticConnectionPermitted();
    }

    public int reconnectAttempt() { return reconnectAttempt; }

    /** 当前连接世代是否有待生效的重连计划 */
    public boolean hasPendingReconnect() {
        synchronized (connectionLock) {
            // A queued plan only counts for the current generation; connect and disconnect both
            // bump the generation and reset the marker to -1.
            return queuedReconnectGeneration == connectionGeneration;
        }
    }

    /**
     * Doubling backoff from 1 s: attempt 1 gives 1000, 2 gives 2000, 5 gives 16000, 6 gives
     * min(30000, 32000) = 30000, and 7 and above give 60000; attempt 0 or less shifts by 0 and
     * gives 1000.
     */
    static long reconnectDelayMillis(int attempt) {
        if (attempt > 6) return 60_000L;
        return Math.min(30_000L, 1_000L << Math.max(0, attempt - 1));
    }

    /**
     * ACL 断开广播的二次确认入口：
     * 1. 只接受与 lastDevice 匹配的地址；
     * 2. socket 未连接或 available() 抛异常时才判定为断开。
     */
    public boolean onAclDisconnected(String deviceAddress) {
        // First phase, under the lock: only the current socket of the last device is probed.
        BluetoothSocket current;
        long generation;
        synchronized (connectionLock) {
            if (deviceAddress == null || lastDevice == null
                    || !deviceAddress.equals(lastDevice.getAddress())) {
                return false;
            }
            if (socket == null) return false;
            current = socket;
            generation = connectionGeneration;
        }

        // The probe runs outside the lock: the socket counts as dead if it reports not connected
        // or if available() throws.
        boolean dead = !current.isConnected();
        try {
            current.getInputStream().available();
        } catch (IOException e) {
            dead = true;
        }
        if (!dead) return false;

        // Checks again that no other path replaced the socket or started a new generation while
        // probing; if one did, that path owns the state.
        synchronized (connectionLock) {
            if (socket != current || generation != connectionGeneration) return false;
            socket = null;
            setState(State.DISCONNECTED, "系统报告打印机连接断开");
        }
        // Once socket is null, the reader loop fails its socket check and returns without
        // reconnecting itself, so this method schedules the only retry.
        closeQuietly(current);
        scheduleReconnect(generation);
        return true;
    }

    /**
     * Manual retry: resets the backoff count and clears userDisconnect, then goes through the
     * ungated connect with a 15 s timeout, so the reconnect gate does not apply.
     */
    public void retryConnect() {
        BluetoothDevice dev = lastDevice;
        if (dev == null) { log("无历史设备，无法重连"); return; }
        if (state == State.CONNECTED || state == State.CONNECTING || state == State.SENDING) {
            log("已连接或在连接中，忽略重连请求");
            return;
        }
        reconnectAttempt = 0;
        userDisconnect = false;
        running.set(true);
        setState(State.IDLE, "准备重连");
        connect(dev, 15000L);
    }

    /**
     * Queues at most one delayed reconnect per generation, on a daemon timer thread.
     */
    private void scheduleReconnect(long generation) {
        // Quick check without the lock; the same conditions are checked again under connectionLock
        // below.
        if (!reconnectPermitted()) return;
        BluetoothDevice dev;
        long delay;
        synchronized (connectionLock) {
            if (generation != connectionGeneration
                    || !autoReconnect || userDisconnect || !running.get()) return;
            if (state == State.CONNECTED || state == State.CONNECTING
                    || state == State.SENDING) return;
            if (queuedReconnectGeneration == generation) return;
            dev = lastDevice;
            if (dev == null) return;
            // Saturating increment; the third consecutive attempt, for example, waits
            // reconnectDelayMillis(3) = 4000 ms.
            if (reconnectAttempt < Integer.MAX_VALUE) reconnectAttempt++;
            queuedReconnectGeneration = generation;
            delay = reconnectDelayMillis(reconnectAttempt);
            final int attemptNumber = reconnectAttempt;
            log("将在 " + delay + " ms 后自动重连（第 " + attemptNumber + " 次）");
            setState(State.DISCONNECTED,
                    "断开，第 " + attemptNumber + " 次重连将在 " + delay + "ms 后");
        }
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                return;
            }
            // The caller-supplied gate is evaluated before connectionLock is taken.
            final boolean permitted = reconnectPermitted();
            synchronized (connectionLock) {
                // Clears the marker whether or not this timer goes on, so a later failure in the
                // same generation can queue a new timer.
                if (queuedReconnectGeneration == generation) {
                    queuedReconnectGeneration = -1L;
                }
                if (generation != connectionGeneration) return;
                if (!permitted) return;
                if (!autoReconnect || userDisconnect || !running.get()) return;
                if (state == State.CONNECTED || state == State.CONNECTING
                        || state == State.SENDING) return;
            }
            log("开始自动重连已保存的打印机");
            // Passing the captured generation makes connectInternal drop the attempt if a connect
            // or disconnect happened during the sleep.
            connectInternal(dev, 15000L, true, generation);
        }, "probe-reconnect");
        timer.setDaemon(true);
        timer.start();
    }

    /** 回调切回主线程, 先取监听者引用再逐个回调 */
    private void dispatch(Consumer<Listener> cb) {
        // Both listener fields are read on the main thread when the post runs; each listener is
        // called in its own try, so one that throws does not stop the other.
        main.post(() -> {
            Listener l = listener;
            Listener u = uiListener;
            if (l != null) {
                try { cb.accept(l); } catch (Exception ignored) {}
            }
            if (u != null) {
                try { cb.accept(u); } catch (Exception ignored) {}
            }
        });
    }

    Context context() { return appContext; }
    public Stats stats() { return stats; }
    public State state() { return state; }

    /**
     * Returns a copy taken under the lock, so callers can iterate while the reader keeps
     * appending.
     */
    public List<Protocol.Frame> recentRxFrames() {
        synchronized (recentRx) {
            return new ArrayList<>(recentRx);
        }
    }

    /**
     * Bumping the epoch makes the reader discard partly assembled bytes and hides older frames
     * from receivedAfter; the bump and the progress reset happen outside the recentRx lock.
     */
    public void clearRecentRx() {
        synchronized (recentRx) { recentRx.clear(); }
        lastProgress = null;
        rxEpoch++;
    }

    /**
     * Returns the sequence of the last stored frame; a later receivedAfter with this cursor
     * returns only newer frames.
     */
    public long rxCursor() {
        synchronized (recentRx) { return rxSequence; }
    }

    /**
     * Typical use: cursor = beginEvidenceWindow(), then send, then receivedAfter(cursor,
     * sessionId) returns only replies that belong to this window.
     */
    public long beginEvidenceWindow() {
        synchronized (recentRx) {
            rxEpoch++;
            recentRx.clear();
            lastProgress = null;
            return rxSequence;
        }
    }

    /**
     * Example: with cursor 10 and stored frames 9, 11 and 12 from the same session and epoch, it
     * returns 11 and 12; frames from another session or an earlier epoch are skipped.
     */
    public List<Protocol.Frame> receivedAfter(long cursor, int sessionId) {
        synchronized (recentRx) {
            List<Protocol.Frame> out = new ArrayList<>();
            for (Protocol.Frame f : recentRx) {
                if (f.receivedSequence > cursor && f.receivedSession == sessionId
                        && f.receivedEpoch == rxEpoch) {
                    out.add(f);
                }
            }
            return out;
        }
    }

    /** 最近一次收到的打印进度通知 (0xB3 解析结果; 无进度为 null) */
    private volatile Protocol.Progress lastProgress = null;
    public Protocol.Progress lastProgress() { return lastProgress; }
    public void resetProgress() { lastProgress = null; }

    // ===== 连接 =====

    public void connect(final BluetoothDevice device, final long timeoutMs) {
        // User entry point: not subject to the gate and not bound to an existing generation.
        connectInternal(device, timeoutMs, false, -1L);
    }

    /** 自动连接入口: 受自动重连开关与重连门控约束。 */
    public void connectAutomatically(BluetoothDevice device, long timeoutMs) {
        // Gated by autoReconnect and the reconnect gate, both here and at each step inside the
        // connect thread.
        connectInternal(device, timeoutMs, true, -1L);
    }

    /**
     * 共享会话既可由用户直接调用，也可由本 App 内部重连调度调用。内部调用携带调度
     * 时捕获的世代；外部或用户调用传 -1, 表示不绑定某个既有世代。
     */
    private void connectInternal(final BluetoothDevice device, final long timeoutMs,
                                 final boolean automatic, final long expectedGeneration) {
        // Early gate check before taking the lock; a refusal here changes no state.
        if (automatic && !automaticConnectionPermitted()) return;
        final long startedAt = SystemClock.elapsedRealtime();
        final int sessionId;
        final long generation;
        final Thread connectThread;
        synchronized (connectionLock) {
            // For a scheduled reconnect, a generation mismatch means a connect or disconnect
            // happened after it was queued.
            if (expectedGeneration >= 0 && expectedGeneration != connectionGeneration) return;
            if (state == State.CONNECTING || state == State.CONNECTED || state == State.SENDING) {
                log("已有连接，忽略");
                return;
            }
            // The new generation makes every older reader, timer and connect thread stale.
            connectionGeneration++;
            generation = connectionGeneration;
            queuedReconnectGeneration = -1L;
            synchronized (PrinterSession.class) {
                sSessionCounter++;
                sessionId = sSessionCounter;
            }
            stats.sessionId = sessionId;
            // Takes the recentRx monitor while connectionLock is held; disconnect nests the two
            // locks in the same order.
            beginEvidenceWindow();
            lastDevice = device;
            userDisconnect = false;
            running.set(true);
            // Counters restart at zero for each session.
            stats.txBytes = 0; stats.txFrames = 0;
            stats.rxBytes = 0; stats.rxFrames = 0;
            stats.lastError = "";
            stats.connectMs = 0; stats.stage = Stage.CONNECT;
            setState(State.CONNECTING, "连接 " + device.getAddress());
            // writeThread refers to the connect thread, so disconnect interrupts it; the blocking
            // connect() itself is aborted by closing connectingSocket.
            connectThread = writeThread = new Thread(() -> {
                BluetoothSocket sock = null;
                boolean connected = false; // true = socket 已交给 startReader/state, finally 不关
                boolean scheduleRetry = false;
                // done tells the watchdog not to close the socket once connect has finished or
                // been abandoned; timedOut records that the watchdog did close it.
                AtomicBoolean done = new AtomicBoolean(false);
                AtomicBoolean timedOut = new AtomicBoolean(false);
                Thread watchdog = null;
                try {
                    // The gate is checked before socket creation, after creation, after the
                    // watchdog starts and after connect(). Each refusal clears connectingSocket
                    // and, if this is still the live CONNECTING attempt, stops running and reports
                    // DISCONNECTED without an error or a retry.
                    if (automatic && !automaticConnectionPermitted()) {
                        done.set(true);
                        synchronized (connectionLock) {
                            if (connectingSocket == sock) connectingSocket = null;
                            if (generation == connectionGeneration && !userDisconnect
                                    && state == State.CONNECTING) {
                                running.set(false);
                                stats.stage = Stage.NONE;
                                setState(State.DISCONNECTED, "自动连接已暂停，请先核对现场状态");
                                pushStats();
                            }
                        }
                        closeQuietly(sock);
                        return;
                    }
                    sock = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    if (automatic && !automaticConnectionPermitted()) {
                        done.set(true);
                        synchronized (connectionLock) {
                            if (connectingSocket == sock) connectingSocket = null;
                            if (generation == connectionGeneration && !userDisconnect
                                    && state == State.CONNECTING) {
                                running.set(false);
                                stats.stage = Stage.NONE;
                                setState(State.DISCONNECTED, "自动连接已暂停，请先核对现场状态");
                                pushStats();
                            }
                        }
                        closeQuietly(sock);
                        return;
                    }
                    // The new socket is published for disconnect to close only if this attempt is
                    // still current.
                    synchronized (connectionLock) {
                        if (generation != connectionGeneration || !running.get() || userDisconnect) {
                            done.set(true);
                            if (connectingSocket == sock) connectingSocket = null;
                            closeQuietly(sock);
                            sock = null;
                            return;
                        }
                        connectingSocket = sock;
                    }
                    final BluetoothSocket watchdogSocket = sock;
                    // After timeoutMs, for example 15000 from retryConnect, the watchdog closes
                    // the socket if connect() has not returned, which makes the blocking connect()
                    // throw.
                    watchdog = new Thread(() -> {
                        try {
                            Thread.sleep(timeoutMs);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                        if (done.get()) return;
                        timedOut.set(true);
                        closeQuietly(watchdogSocket);
                    }, "probe-watchdog");
                    watchdog.setDaemon(true);
                    watchdog.start();
                    if (automatic && !automaticConnectionPermitted()) {
                        done.set(true);
                        watchdog.interrupt();
                        synchronized (connectionLock) {
                            if (connectingSocket == sock) connectingSocket = null;
                            if (generation == connectionGeneration && !userDisconnect
                                    && state == State.CONNECTING) {
                                running.set(false);
                                stats.stage = Stage.NONE;
                                setState(State.DISCONNECTED, "自动连接已暂停，请先核对现场状态");
                                pushStats();
                            }
                        }
                        closeQuietly(sock);
                        return;
                    }
                    // Blocks until the link is up, it fails, or the socket is closed by the
                    // watchdog or disconnect.
                    sock.connect();
                    done.set(true);
                    // done is set before this check, so if connect() returned just as the watchdog
                    // fired, the now-closed socket is treated as a failure.
                    if (timedOut.get()) {
                        throw new IOException("连接超时后被关闭");
                    }
                    if (automatic && !automaticConnectionPermitted()) {
                        done.set(true);
                        watchdog.interrupt();
                        synchronized (connectionLock) {
                            if (connectingSocket == sock) connectingSocket = null;
                            if (generation == connectionGeneration && !userDisconnect
                                    && state == State.CONNECTING) {
                                running.set(false);
                                stats.stage = Stage.NONE;
                                setState(State.DISCONNECTED, "自动连接已暂停，请先核对现场状态");
                                pushStats();
                            }
                        }
                        closeQuietly(sock);
                        return;
                    }
                    // Final handoff: connectingSocket is still this socket only if disconnect has
                    // not taken it over.
                    synchronized (connectionLock) {
                        if (generation != connectionGeneration || connectingSocket != sock
                                || !running.get() || userDisconnect) {
                            done.set(true);
                            watchdog.interrupt();
                            closeQuietly(sock);
                            return;
                        }
                        connectingSocket = null;
                        // From here on the reader owns the socket; connected = true stops the
                        // finally block from closing it.
                        socket = sock;
                        connected = true;
                        stats.connectMs = SystemClock.elapsedRealtime() - startedAt;
                        reconnectAttempt = 0;
                        stats.stage = Stage.NONE;
                        setState(State.CONNECTED, "已连接");
                        pushStats();
                        startReader(sock, sessionId, generation);
                    }
                } catch (IOException e) {
                    done.set(true);
                    synchronized (connectionLock) {
                        if (generation != connectionGeneration || !running.get() || userDisconnect) {
                            closeQuietly(sock);
                            return;
                        }
                        stats.lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                        setState(State.ERROR, "连接失败: " + stats.lastError);
                        postError("连接失败: " + stats.lastError);
                        scheduleRetry = true;
                    }
                } finally {
                    done.set(true);
                    if (watchdog != null) watchdog.interrupt();
                    synchronized (connectionLock) {
                        if (connectingSocket == sock) connectingSocket = null;
                    }
                    if (!connected) closeQuietly(sock);
                    if (scheduleRetry) scheduleReconnect(generation);
                }
            }, "probe-connect");
        }
        connectThread.start();
    }

    /**
     * Polls available() instead of blocking in read(), so a check of the socket, session and
     * generation runs at least every 5 ms.
     */
    private void startReader(final BluetoothSocket sock, final int sessionId, final long generation) {
        readThread = new Thread(() -> {
            byte[] buf = new byte[8192];
            // Holds bytes of frames not yet complete; 64 KiB, cut back to its newest 32 KiB when
            // it would overflow.
            byte[] acc = new byte[65536];
            int accLen = 0;
            // Epoch the current accumulation belongs to, so the buffer is reset when a new
            // evidence window starts.
            long epoch = rxEpoch;
            // Leaves as soon as disconnect, a newer connection or a session change replaces this
            // socket.
            while (running.get() && socket == sock
                    && stats.sessionId == sessionId && connectionGeneration == generation) {
                if (sock == null) break;
                int len;
                long observedEpoch;
                try {
                    InputStream in = sock.getInputStream();
                    // The epoch is sampled under the same lock as the read, so these bytes are
                    // credited to exactly one window even if beginEvidenceWindow runs at the same
                    // time.
                    synchronized (recentRx) {
                        observedEpoch = rxEpoch;
                        int avail = in.available();
                        // Reads no more than is already available, capped at 8192; with nothing
                        // available len stays 0 and the loop sleeps.
                        len = avail > 0 ? in.read(buf, 0, Math.min(buf.length, avail)) : 0;
                    }
                } catch (IOException e) {
                    if (running.get()) log("读取结束: " + e.getMessage());
                    break;
                }
                if (len < 0) break;
                if (len == 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }
                // The socket may have been replaced while reading; the bytes are then dropped and
                // the loop ends.
                if (socket != sock || stats.sessionId != sessionId) break;
                stats.rxBytes += len;
                final byte[] chunk = new byte[len];
                System.arraycopy(buf, 0, chunk, 0, len);
                // Raw bytes always reach listeners for diagnostics, even when framing below skips
                // them.
                dispatch(l -> l.onRx(chunk, chunk.length));
                // Bytes read in an epoch that ended before this point are kept out of framing.
                if (observedEpoch != rxEpoch) continue;

                // 组帧取证: 累积 → 抽帧 → 剩余保留
                if (epoch != observedEpoch) { epoch = observedEpoch; accLen = 0; }
                // Example: accLen 60000 plus len 8192 exceeds 65536, so the newest 32768 bytes
                // move to the front and accLen becomes 32768 before the new chunk is appended,
                // giving 40960.
                if (accLen + len > acc.length) {
                    // 累积区将溢出: 丢弃旧数据, 保留尾部
                    int keep = Math.min(accLen, 32768);
                    System.arraycopy(acc, accLen - keep, acc, 0, keep);
                    accLen = keep;
                }
                System.arraycopy(buf, 0, acc, accLen, len);
                accLen += len;
                // drainFrames writes the number of bytes it used into consumed[0].
                int[] consumed = new int[1];
                List<Protocol.Frame> frames = Protocol.drainFrames(acc, accLen, consumed);
                if (!frames.isEmpty()) {
                    // Counts every parsed frame, including those not stored below.
                    stats.rxFrames += frames.size();
                    synchronized (recentRx) {
                        for (Protocol.Frame f : frames) {
                            // Frames are dropped if the window or socket changed between parsing
                            // and storing; only stored frames use up a sequence number.
                            if (observedEpoch != rxEpoch || socket != sock) continue;
                            f.receivedSequence = ++rxSequence;
                            f.receivedEpoch = observedEpoch;
                            f.receivedSession = sessionId;
                            if (recentRx.size() >= RECENT_RX_MAX) recentRx.pollFirst();
                            recentRx.addLast(f);
                        }
                    }
                    for (Protocol.Frame f : frames) {
                        // Progress is taken only from frames whose stamped epoch and session still
                        // match the current ones.
                        if (f.cmd == 0xB3) {
                            Protocol.Progress progressInfo = Protocol.parseProgress(f.payload);
                            if (progressInfo != null
                                    && f.receivedEpoch == rxEpoch
                                    && f.receivedSession == stats.sessionId) {
                                lastProgress = progressInfo;
                            }
                        }
                        dispatch(l -> l.onLog(String.format(
                                "RX 0x%02X len=%d  %s",
                                f.cmd, f.payload.length,
                                Protocol.hex(Protocol.toWire(f), 48))));
                    }
                }
                // Moves the unconsumed tail to the front; for example accLen 100 with 60 consumed
                // leaves 40 bytes at offset 0.
                if (consumed[0] > 0 && consumed[0] <= accLen) {
                    System.arraycopy(acc, consumed[0], acc, 0, accLen - consumed[0]);
                    accLen -= consumed[0];
                }
                pushStats();
            }
            final boolean shouldReconnect;
            // Only a reader that still owns the current socket, session and generation reports the
            // disconnect; otherwise the path that replaced it already owns the state.
            synchronized (connectionLock) {
                if (connectionGeneration != generation || socket != sock
                        || stats.sessionId != sessionId) return;
                socket = null;
                setState(State.DISCONNECTED, "读取线程结束");
                shouldReconnect = !userDisconnect && running.get();
            }
            closeQuietly(sock);
            // The reconnect is scheduled after the lock is released and only when the exit was not
            // a user disconnect.
            if (shouldReconnect) scheduleReconnect(generation);
        }, "probe-reader");
        readThread.start();
    }

    // ===== 发送 =====

    /** 默认作业期限为 120s。 */
    public SendResult send(List<byte[]> frames, int gapMs, Stage stage) {
        // The deadline is absolute on the elapsedRealtime clock, so it is not affected by
        // wall-clock changes.
        return send(frames, gapMs, stage, SystemClock.elapsedRealtime() + CommandPolicy.JOB_DEADLINE_MS);
    }

    public SendResult send(List<byte[]> frames, int gapMs, Stage stage, long deadlineMillis) {
        // Binds to whatever session is current at call time, so the session check only fails if it
        // changes during the wait for sendLock.
        return send(frames, gapMs, stage, deadlineMillis, stats.sessionId);
    }

    /** 同步发送, 调用方须在工作线程执行。 */
    public SendResult send(List<byte[]> frames, int gapMs, Stage stage, long deadlineMillis, int expectedSession) {
        synchronized (sendLock) {
        SendResult result = new SendResult();
        final BluetoothSocket sock = socket;
        final int sessionId = stats.sessionId;
        // Captured so a failure schedules the reconnect for the generation this send used.
        final long boundGeneration = connectionGeneration;
        // Only the CONNECTED state accepts a job; a missing socket or another session returns an
        // error without closing anything.
        if (sock == null || state != State.CONNECTED || sessionId != expectedSession) {
            result.error = "CONNECTION_CHANGED";
            return result;
        }
        AtomicBoolean done = new AtomicBoolean(false);
        // If the job is still running at the deadline, this thread closes the socket to unblock a
        // stuck write; if the deadline has already passed, it closes at once.
        Thread deadline = new Thread(() -> {
            long remaining = deadlineMillis - SystemClock.elapsedRealtime();
            if (remaining > 0) {
                try { Thread.sleep(remaining); } catch (InterruptedException ignored) { return; }
            }
            if (!done.get()) closeQuietly(sock);
        }, "probe-send-deadline");
        deadline.setDaemon(true);
        deadline.start();
        stats.stage = stage;
        setState(State.SENDING, stage.name());
        try {
            OutputStream out = sock.getOutputStream();
            // Before each frame: stop on disconnect or interrupt, on socket or session change, or
            // on a passed deadline.
            for (byte[] frame : frames) {
                if (!running.get() || Thread.currentThread().isInterrupted()) {
                    throw new IOException("INTERRUPTED");
                }
                if (socket != sock || stats.sessionId != sessionId) {
                    throw new IOException("CONNECTION_CHANGED");
                }
                if (SystemClock.elapsedRealtime() >= deadlineMillis) {
                    throw new IOException("JOB_DEADLINE");
                }
                out.write(frame);
                out.flush();
                result.framesSent++;
                result.bytesSent += frame.length;
                stats.txFrames++;
                stats.txBytes += frame.length;
                final int idx = result.framesSent;
                // Progress is 1-based: after the first of 10 frames, listeners get (stage, 1, 10).
                dispatch(l -> l.onStage(stage, idx, frames.size()));
                // The gap also follows the last frame; 10 frames with a gap of 20 ms add about 200
                // ms.
                if (gapMs > 0) Thread.sleep(gapMs);
            }
            if (SystemClock.elapsedRealtime() >= deadlineMillis) {
                throw new IOException("JOB_DEADLINE");
            }
            // An empty frame list succeeds with zero frames sent.
            result.ok = (result.framesSent == frames.size());
        } catch (IOException e) {
            // Every IOException, even one thrown before the first write, marks delivery as
            // unknown.
            result.error = String.valueOf(e.getMessage());
            result.deliveredUnknown = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.error = "INTERRUPTED";
            result.deliveredUnknown = true;
        } finally {
            done.set(true);
            deadline.interrupt();
            // On failure the socket is always closed, but only the send that still owns it marks
            // DISCONNECTED and schedules a reconnect; the reader then finds socket null and exits
            // without reporting again.
            if (!result.ok) {
                closeQuietly(sock);
                if (socket == sock) {
                    socket = null;
                    setState(State.DISCONNECTED, result.error);
                    if (!userDisconnect && running.get()) scheduleReconnect(boundGeneration);
                }
            } else if (socket == sock && stats.sessionId == sessionId) {
                setState(State.CONNECTED, "发送完成");
            }
            stats.stage = Stage.DONE;
            pushStats();
        }
        return result;
        }
    }

    /**
     * 发送中止: 仅关闭底层 socket, 让阻塞中的 send() 以 IOException 结束;
     * 不获取 sendLock。只在 SENDING 状态生效。
     */
    public void abortCurrentSend() {
        // Reads the volatile fields without a lock; in any other state it does nothing.
        if (state == State.SENDING) closeQuietly(socket);
    }

    /** 发送后收尾: 等待一段时间让打印机完成动作, 期间 RX 持续记录 */
    public void drain(long ms) {
        // Blocks the caller while the reader keeps recording RX; an interrupt ends the wait early
        // and keeps the interrupt flag set.
        stats.stage = Stage.DRAIN;
        try { Thread.sleep(ms); } catch (InterruptedException cancelled) {
            Thread.currentThread().interrupt(); }
        pushStats();
    }

    public static final class SendResult {
        public boolean ok;
        public int framesSent;
        public long bytesSent;
        public String error = "";
        /** true: 发送异常结束, 打印机实际收到的字节不确定 */
        public boolean deliveredUnknown;
    }

    // ===== 基线文件 =====

    /** 解析二进制基线: u32BE 帧数; 重复 [u32BE len][frame] */
    public static List<byte[]> loadBaseline(byte[] data) {
        // Example: 00000002, then 00000003 AABBCC, then 00000000 gives two frames, of 3 and 0
        // bytes; bytes after the last frame are ignored, and a count with the top bit set reads as
        // negative and gives an empty list.
        int pos = 0;
        if (data.length < 4) throw new IllegalArgumentException("文件太短");
        int count = readIntBE(data, pos); pos += 4;
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (pos + 4 > data.length) throw new IllegalArgumentException("帧 " + i + " 长度字段越界");
            int len = readIntBE(data, pos); pos += 4;
            // Comparing len with the bytes remaining, rather than adding pos and len, cannot
            // overflow int.
            if (len < 0 || len > data.length - pos) throw new IllegalArgumentException("帧 " + i + " 数据越界");
            byte[] f = new byte[len];
            System.arraycopy(data, pos, f, 0, len);
            pos += len;
            result.add(f);
        }
        return result;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258; a first byte of 0x80 or more gives a negative int.
     */
    private static int readIntBE(byte[] d, int p) {
        return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16)
                | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
    }

    // ===== 断开 =====

    public void disconnect() {
        final long generation;
        final BluetoothSocket sock;
        final BluetoothSocket connecting;
        final Thread reader;
        final Thread writer;
        synchronized (connectionLock) {
            // The new generation makes every in-flight connect, reader, timer and send reconnect
            // stale before any socket is closed.
            generation = ++connectionGeneration;
            queuedReconnectGeneration = -1L;
            userDisconnect = true;
            reconnectAttempt = 0;
            running.set(false);
            sock = socket;
            connecting = connectingSocket;
            socket = null;
            connectingSocket = null;
            reader = readThread;
            writer = writeThread;
            readThread = null;
            writeThread = null;
            setState(State.CLOSING, "关闭中");
            beginEvidenceWindow();
        }
        // Sockets are closed after the lock is released; closing connectingSocket aborts a
        // blocking connect().
        closeQuietly(sock);
        if (connecting != sock) closeQuietly(connecting);
        // The calling thread is never interrupted or joined, so disconnect can be called from a
        // worker callback path.
        if (writer != null && writer != Thread.currentThread()) writer.interrupt();
        if (reader != null && reader != Thread.currentThread()) {
            try {
                // Waits up to 800 ms for the reader to finish; if it is still running, disconnect
                // goes on anyway.
                reader.join(800);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (connectionLock) {
            // DISCONNECTED is reported only if no new connect started during the join.
            if (connectionGeneration == generation) {
                setState(State.DISCONNECTED, "已断开");
                stats.stage = Stage.NONE;
                pushStats();
            }
        }
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) {}
    }

    /**
     * Takes no lock itself; many callers hold connectionLock so the state change is ordered with
     * the socket changes.
     */
    private void setState(State s, String detail) {
        state = s;
        dispatch(l -> l.onState(s, detail));
    }

    /** 推送统计快照副本 (避免主线程读到半更新的字段) */
    private void pushStats() {
        // The copy is taken on the worker thread, so the main thread receives values that later
        // updates do not change.
        Stats snap = new Stats();
        snap.sessionId = stats.sessionId;
        snap.connectMs = stats.connectMs;
        snap.txBytes = stats.txBytes;
        snap.txFrames = stats.txFrames;
        snap.rxBytes = stats.rxBytes;
        snap.rxFrames = stats.rxFrames;
        snap.lastError = stats.lastError;
        snap.stage = stats.stage;
        dispatch(l -> l.onStats(snap));
    }

    private void postError(String s) {
        dispatch(l -> l.onError(s));
    }

    private void log(String s) {
        dispatch(l -> l.onLog(s));
    }

    /**
     * Returns an empty list if there is no adapter, Bluetooth is off, or BLUETOOTH_CONNECT has not
     * been granted on Android 12 (API S) and later.
     */
    public static List<BluetoothDevice> bondedDevices(Context ctx) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> list = new ArrayList<>();
        if (adapter == null || !adapter.isEnabled()) return list;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return list;
        }
        list.addAll(adapter.getBondedDevices());
        return list;
    }
}
