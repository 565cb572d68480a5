/*
 * Runs an Android foreground service that builds the job store, printer session, job executor,
 * local label store and sync once in onCreate, and keeps a notification showing cloud-client
 * state, printer state, active job, block reason and last error. onStartCommand stops unless the
 * boot config is enabled and the user has unlocked the device, runs database recovery once through
 * ensureDatabaseRecovered, and then restores the executor, local sync, recovery tick, printer
 * connection and cloud client. Automatic connects from restore, the 30-second recovery tick and
 * the Bluetooth-on broadcast go through connectSelectedPrinter(false) and
 * automaticPrinterConnectionAllowed, while manual reconnects skip that gate but meet their own
 * checks. The started flag, lastError and publicState are shared by the main thread, the config
 * thread and callbacks; shutdown clears started so the repeating ticks stop. Each cloud client
 * gets an agentGeneration number, so state callbacks from a replaced client are dropped.
 */
package com.ixlebex.probe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 前台服务：
 * - 持有 JobStore / PrinterSession / JobExecutor 单例
 * - 启动时恢复任务状态
 * - 在通知栏展示连接、当前任务、阻塞原因
 * - 提供本地诊断 HTTP 网关
 */
public class ProbeService extends Service {

    /**
     * Intent actions read in onStartCommand: STOP and GATEWAY_STOP both end the service through
     * userStop, GATEWAY_START also opens the diagnostic gateway, and any other action, CONNECT
     * included, takes the ordinary restore path.
     */
    public static final String ACTION_START = "com.ixlebex.probe.START";
    public static final String ACTION_STOP = "com.ixlebex.probe.STOP";
    public static final String ACTION_CONNECT = "com.ixlebex.probe.CONNECT";
    public static final String ACTION_RESTORE = "com.ixlebex.probe.RESTORE";
    public static final String ACTION_GATEWAY_START = "com.ixlebex.probe.GATEWAY_START";
    public static final String ACTION_GATEWAY_STOP = "com.ixlebex.probe.GATEWAY_STOP";
    /**
     * EXTRA_PORT is read only for GATEWAY_START and falls back to the saved boot port;
     * EXTRA_BOOT_RESTORE marks a system restore and is passed into BootReceiver.restoreDecision.
     */
    public static final String EXTRA_MAC = "mac";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_BOOT_RESTORE = "boot_restore";

    /**
     * startForeground and updateNotification use the same ID, so each status refresh replaces the
     * foreground notification instead of adding a second one.
     */
    public static final int NOTIFY_ID = 19762;
    public static final String CHANNEL_ID = "ixlebex_probe";

    private final LocalBinder binder = new LocalBinder();

    /**
     * Loaded once in onCreate. When profileReady is false, the restore path, the recovery tick and
     * automatic connection are all blocked, but the profile object is still handed to the gateway
     * routes.
     */
    private Profile profile;
    private boolean profileReady;
    private JobStore store;
    private PrinterSession session;
    private JobExecutor executor;
    private LocalLabelStore localLabels;
    private LocalLabelSync localSync;
    private PrintWakeGuard printWakeGuard;
    /**
     * Current cloud client. It is replaced only in the synchronized startPublicClient and cleared
     * only in the synchronized stopPublicClient, once the previous client confirms it stopped.
     */
    private volatile AgentPoller agent;
    /**
     * True from a successful start until shutdown. It is read by the executor observer, the
     * receiver, the config thread and both ticks.
     */
    private volatile boolean started = false;
    private volatile String lastError = "";
    private volatile String publicState = "公网客户端未启动";
    private volatile String activeBinding = "";
    /**
     * Set for as long as a saveAndTestPublic worker runs. While it is set, startPublicClient
     * refuses to start a client and the recovery tick skips its restarts.
     */
    private final AtomicBoolean configBusy = new AtomicBoolean();
    /**
     * Raised for each new client and for each stop. A client's state callback compares the value
     * it captured with this field, so only the newest client updates publicState.
     */
    private volatile long agentGeneration;
    /**
     * Set only by ensureDatabaseRecovered after bootRecover returns. It is read by the restore
     * decision, the automatic-connect gate and the recovery tick.
     */
    private boolean databaseRecovered;
    /**
     * Non-null while registered. registerBluetoothReceiver returns early when it is set, so the
     * onCreate and onStartCommand calls cannot register twice.
     */
    private BroadcastReceiver btStateReceiver;

    private Listener listener;
    /**
     * Volatile because the wake guard driver's isHeld reads it without locking, while the
     * synchronized acquire and release methods write it.
     */
    private volatile PowerManager.WakeLock wakeLock;

    /**
     * Optional UI sink set through setListener. Only one listener is held, so a new one replaces
     * the old. onServiceState receives the full status text and onServiceLog receives prefixed log
     * lines.
     */
    public interface Listener {
        void onServiceState(String line);
        void onServiceLog(String line);
    }

    @Override
    public void onCreate() {
        // Builds collaborators in dependency order: the executor needs store and session, local
        // sync needs store and executor, and the observer is set last because it uses
        // printWakeGuard.
        super.onCreate();
        createChannel();

        // A failed profile is kept together with its errors instead of aborting creation;
        // profileReady records the outcome for the later gates.
        Profile.LoadResult profileResult = Profile.load(this);
        profile = profileResult.profile;
        profileReady = profileResult.ok;
        if (profileResult.ok) {
            android.util.Log.i("ProbeService", "配置校验通过: " + profileResult.summary());
        } else {
            android.util.Log.e("ProbeService", "配置校验失败: " + profileResult.errors);
        }
        // Registered here and again on the first start after a shutdown; while this registration
        // is live, the null check inside makes the onStartCommand call a no-op.
        registerBluetoothReceiver();

        store = new JobStore(this);
        session = new PrinterSession(this, sessionListener);
        // The session receives the same check that the service uses for its own automatic
        // connects.
        session.setReconnectGate(this::automaticPrinterConnectionAllowed);
        executor = new JobExecutor(store, session, this::log);
        localLabels = new LocalLabelStore(this);
        localSync = new LocalLabelSync(this, localLabels, store, executor);
        // Adapts the synchronized wake-lock methods below for PrintWakeGuard.
        printWakeGuard = new PrintWakeGuard(new PrintWakeGuard.Driver() {
            @Override public boolean isHeld() {
                return wakeLock != null && wakeLock.isHeld();
            }

            @Override public void acquire(long timeoutMillis) {
                acquireWakeLock(timeoutMillis);
            }

            @Override public void release() {
                releaseWakeLock();
            }
        });

        // Runs on each executor change. The wake guard learns whether the service is started and
        // whether a job is active. A RuntimeException from the guard is only logged, so the
        // notification still refreshes.
        executor.setObserver(() -> {
            try {
                printWakeGuard.update(started, executor.activeJobId() != null);
            } catch (RuntimeException unavailable) {
                log("打印时唤醒锁不可用");
            }
            updateNotification();
        });
    }

    public Profile profile() { return profile; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is a sticky restart by the system, and it is handled as a restore.
        String action = intent == null ? ACTION_RESTORE : intent.getAction();
        // Both stop actions are handled before the boot config is read, so stopping works even
        // when the agent is disabled or not configured.
        if (ACTION_STOP.equals(action) || ACTION_GATEWAY_STOP.equals(action)) {
            userStop();
            return START_NOT_STICKY;
        }
        BootReceiver.Config bootConfig = BootReceiver.loadConfig(this);
        // If the agent is disabled or the user has not unlocked the device since boot, the service
        // ends. A start intent came through startForegroundService, which requires the service to
        // enter the foreground once before it ends; a sticky restart (null intent) did not.
        if (!bootConfig.enabled || !BootReceiver.userUnlocked(this)) {
            lastError = bootConfig.enabled ? "首次解锁后才能恢复代理" : "代理未启用";
            if (intent != null) startForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any exception from entering the foreground, from recovery or from the restore falls into
        // the catch below. The catch records a permission hint and shuts the whole service down.
        try {
            startForegroundCompat();
            // Recovery runs at most once, also when the gateway or the config thread got there
            // first. Receiver registration runs once per started period: shutdown clears started
            // and unregisters the receiver, so a later start re-registers it.
            if (!started) {
                ensureDatabaseRecovered();
                started = true;
                registerBluetoothReceiver();
            }
            // The restore decision receives the boot flags, whether this is a boot restore,
            // whether an address is saved, the port, and whether recovery is done. Only READY
            // continues.
            boolean systemRestore = intent != null
                    && intent.getBooleanExtra(EXTRA_BOOT_RESTORE, false);
            String decision = BootReceiver.restoreDecision(
                    bootConfig.enabled, bootConfig.bootOptIn, systemRestore,
                    true, !bootConfig.deviceAddress.isEmpty(), bootConfig.port, databaseRecovered);
            // The checks apply in order: a non-READY decision comes before a bad profile, and
            // restorePublicAgent runs only when both pass. Either failure leaves the service in
            // the foreground with the reason in lastError.
            if (!"READY".equals(decision)) {
                lastError = "请打开应用完成代理配置后启动";
            } else if (!profileReady) {
                lastError = "打印协议配置未通过校验，已禁止连接和发送";
            } else {
                restorePublicAgent();
            }
        } catch (Exception e) {
            lastError = "系统未允许启动代理，请打开应用完成蓝牙与通知授权后重试";
            shutdown();
            return START_NOT_STICKY;
        }
        // This runs only after a successful start, and intent is non-null here because a null
        // intent maps to RESTORE.
        if (ACTION_GATEWAY_START.equals(action)) {
            startGateway(intent.getIntExtra(EXTRA_PORT, bootConfig.port));
        }
        updateNotification();
        // START_STICKY lets the system restart the service with a null intent, and the restore
        // branch above handles that intent.
        return START_STICKY;
    }

    /**
     * Synchronized so the start path, the gateway and the config thread cannot run bootRecover
     * twice. The flag is set only after bootRecover returns, so an exception leaves it false and
     * the next caller retries.
     */
    private synchronized void ensureDatabaseRecovered() {
        if (databaseRecovered) return;
        bootRecover();
        databaseRecovered = true;
    }

    private void restorePublicAgent() {
        // Local work starts before the cloud: first the executor and local sync, then the recovery
        // tick, then an automatic printer connect unless paused, and last the cloud client if
        // configured.
        ensureDatabaseRecovered();
        executor.start();
        localSync.start();
        startRecoveryWatchdog();
        if (!BootReceiver.loadConfig(this).paused) {
            connectSelectedPrinter(false);
        }
        if (AgentConfig.configured(this)) {
            startPublicClient();
        } else {
            publicState = "云端未配置 · 本地打印可用";
        }
    }

    private synchronized boolean startPublicClient() {
        // Refuses while stopped, during a config operation, or once the agent is disabled. It
        // returns true without any change while the current client reports alive.
        if (!started || configBusy.get()
                || !BootReceiver.loadConfig(this).enabled) return false;
        if (agent != null && agent.isAlive()) return true;
        try {
            AgentConfig.Snapshot config = AgentConfig.load(this);
            // The generation captured here is checked in the callback below. For example, if this
            // client is generation 3 and a stop raises the counter to 4, its later state reports
            // are ignored.
            long generation = ++agentGeneration;
            agent = new AgentPoller(this, config, store, executor,
                    session, state -> {
                        // 忽略已被替换的旧客户端的状态回调
                        if (generation != agentGeneration) return;
                        publicState = state;
                        // The notification refresh is posted to the main looper instead of running
                        // in the callback's caller.
                        new android.os.Handler(
                                Looper.getMainLooper()).post(
                                        this::updateNotification);
                    });
            publicState = "正在连接公网服务…";
            agent.start();
            BootReceiver.clearRecoveryNotice(this);
            return true;
        } catch (Exception e) {
            // A config load or client start failure is reported only through publicState and a
            // false result.
            publicState = "公网配置或安全密钥不可用，请重新保存设置";
            return false;
        }
    }

    /** 只停止公网客户端；返回 false 时调用方必须中止凭据切换等敏感操作。 */
    private synchronized boolean stopPublicClient() {
        // The generation is raised first, so callbacks from the old client are dropped even when
        // it does not stop in time. If stop() returns false the reference is kept, and
        // startPublicClient replaces it only once it is no longer alive.
        agentGeneration++;
        AgentPoller previous = agent;
        boolean stopped = previous == null || previous.stop();
        if (stopped) agent = null;
        publicState = stopped ? "公网客户端已停止" : "公网客户端正在退出，请稍后再试";
        return stopped;
    }

    private boolean automaticPrinterConnectionAllowed() {
        // Any missing precondition or any RuntimeException yields false, so callers treat an
        // uncertain state as not allowed. Otherwise it refuses while SENDING and defers to
        // TabletStartupPolicy.
        try {
            if (!started || !databaseRecovered || !profileReady
                    || session == null || store == null) return false;
            BootReceiver.Config config = BootReceiver.loadConfig(this);
            // Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so it counts as
            // granted.
            boolean connectPermission = Build.VERSION.SDK_INT < 31
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean bluetoothOn = connectPermission && adapter != null && adapter.isEnabled();
            // Local work counts as pending when a job blocks the queue or when the M2_H readiness
            // barrier is marked required.
            boolean localWorkPending = store.blockingJob() != null
                    || store.getReadinessBarrier("M2_H").required;
            return session.state() != PrinterSession.State.SENDING
                    && TabletStartupPolicy.evaluate(
                    config.enabled, AgentConfig.configured(this),
                    !config.deviceAddress.isEmpty(), connectPermission,
                    bluetoothOn, started, config.paused, localWorkPending)
                    .mayAutoConnectPrinter;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 手动和开机恢复在配对、服务和任务状态都满足时连接已保存的打印机。 */
    private void connectSelectedPrinter(boolean manual) {
        // manual is true only from reconnectPrinter. Recovery is forced first so that the
        // blocking-job checks below see recovered job states.
        ensureDatabaseRecovered();
        BootReceiver.Config config = BootReceiver.loadConfig(this);
        if (!config.enabled || config.paused) return;
        try {
            // These early returns, and the ones at the pairing and early-exit checks, skip
            // updateNotification, so their lastError text appears at the next refresh.
            if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                lastError = "缺少蓝牙连接授权，请在应用中授权";
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                lastError = "请现场在系统设置中开启蓝牙";
                return;
            }
            PrinterSession.State current = session.state();
            // An automatic call does nothing when the saved address is already the active binding
            // and the session has a reconnect queued or is CONNECTED, CONNECTING or SENDING.
            // Manual calls never take this exit.
            if ((!manual && config.deviceAddress.equals(activeBinding)
                    && session.hasPendingReconnect())
                    || (!manual && config.deviceAddress.equals(activeBinding)
                    && (current == PrinterSession.State.CONNECTED
                    || current == PrinterSession.State.CONNECTING
                    || current == PrinterSession.State.SENDING))) {
                return;
            }
            if (!manual && !automaticPrinterConnectionAllowed()) {
                lastError = "本机任务需先核实或完成，自动连接已暂停";
                updateNotification();
                return;
            }
            JobStore.Job blockingJob = store.blockingJob();
            // A manual reconnect is refused while sending or while the blocking job is PREPARING
            // or RUNNING, because the disconnect below would cut that work off.
            if (manual && (current == PrinterSession.State.SENDING
                    || blockingJob != null
                    && ("PREPARING".equals(blockingJob.status)
                    || "RUNNING".equals(blockingJob.status)))) {
                lastError = "正在处理打印任务，请等待本次完成后再重新连接";
                updateNotification();
                return;
            }
            BluetoothDevice target = null;
            // The saved address must also belong to a bonded device whose name starts with M2_H. A
            // matching address under another name is not accepted.
            for (BluetoothDevice device : PrinterSession.bondedDevices(this)) {
                String name = device.getName();
                if (config.deviceAddress.equals(device.getAddress())
                        && name != null && name.startsWith("M2_H")) {
                    target = device;
                }
            }
            if (target == null) {
                lastError = "已保存的M2_H不在系统配对列表，请重新选择";
                return;
            }
            // Manual calls always drop the current link first. Automatic calls drop it only when
            // switching to a different saved address.
            if (manual || !config.deviceAddress.equals(activeBinding)) {
                session.disconnect();
            }
            // Records the address last connected, which the early-exit check above compares
            // against.
            activeBinding = config.deviceAddress;
            session.setAutoReconnect(true);
            if (manual) session.connect(target, 15000L);
            else session.connectAutomatically(target, 15000L);
            // Cleared only when the connect call returned without throwing.
            lastError = "";
        } catch (Exception failure) {
            lastError = "连接未建立，请检查系统蓝牙授权、配对和打印机电源";
        }
        updateNotification();
    }

    public void pausePrinter() {
        // The pause flag is saved first, so the restore path, the recovery tick and the
        // Bluetooth-on handler all skip connecting afterwards. Auto-reconnect is turned off before
        // the disconnect.
        BootReceiver.setConnectionPaused(this, true);
        session.setAutoReconnect(false);
        session.disconnect();
        updateNotification();
    }

    public void reconnectPrinter() {
        // The pause flag is cleared first, because connectSelectedPrinter returns at once while
        // paused.
        BootReceiver.setConnectionPaused(this, false);
        connectSelectedPrinter(true);
    }

    /** 只检查本机数据库完整性；不会下载或清除任务。 */
    public String checkLocalStorage() {
        try (android.database.Cursor job = store.getReadableDatabase()
                .rawQuery("PRAGMA quick_check", null);
             android.database.Cursor label = localLabels.getReadableDatabase()
                     .rawQuery("PRAGMA quick_check", null)) {
            boolean ok = job.moveToFirst() && "ok".equals(job.getString(0))
                    && label.moveToFirst() && "ok".equals(label.getString(0));
            return ok ? "本机存储检查通过。当前 " + store.activeJobCount()
                    + " 个排队/执行任务；本次检查不依赖网络。"
                    : "本机存储检查未通过，请保留现有内容并联系维护人员。";
        } catch (Exception error) {
            return "本机存储检查尚未完成，请稍后重试；未清除任何任务。";
        }
    }

    public LocalLabelStore localLabels() {
        return localLabels;
    }

    public String localSyncState() {
        if (localSync == null) return "云端同步尚未启动";
        return localSync.state();
    }

    public boolean hasPendingPhysicalWork() {
        // Covers active jobs, a blocking job and accepted local labels without a mapping. Unlike
        // hasPendingLocalWork, it never opens the remote inbox.
        return store.activeJobCount() > 0 || store.blockingJob() != null
                || localLabels.hasUnmappedAccepted();
    }

    public boolean hasPendingLocalWork() {
        // Checks run from cheapest to costliest: local labels, then the job store, then the remote
        // inbox keyed by server URL and printer id. Without a server URL the inbox is skipped.
        if (localLabels != null && localLabels.hasPending(store)) return true;
        if (store.activeJobCount() > 0 || store.blockingJob() != null) return true;
        String serverUrl = AgentConfig.serverUrl(this);
        if (serverUrl.isEmpty()) return false;
        try (RemoteInbox ledger = new RemoteInbox(this, serverUrl
                + "|" + AgentConfig.printerId(this))) {
            return !ledger.pendingEvents(1).isEmpty()
                    || !ledger.tracked().isEmpty();
        }
    }

    public String publicState() {
        return publicState;
    }

    public String publicUrl() {
        return AgentConfig.serverUrl(this);
    }

    public interface ConfigCallback {
        void onResult(boolean saved, boolean testPassed, String message);
    }

    /** 保存公网设置并做一次连接测试；结果在主线程回调。 */
    public void saveAndTestPublic(String url, String token, String printerId,
                                  ConfigCallback callback) {
        // Only one config operation runs at a time. A concurrent call gets its answer at once, on
        // the caller's thread, with saved=false.
        if (!configBusy.compareAndSet(false, true)) {
            callback.onResult(false, false, "已有配置操作正在执行");
            return;
        }
        new Thread(() -> {
            // Captured before anything changes, so the client is restarted at the end only if it
            // was running before and the settings were saved.
            boolean wasRunning = started;
            boolean saved = false;
            boolean passed = false;
            String message;
            try {
                // Recovery comes first because hasPendingLocalWork below reads the job store.
                ensureDatabaseRecovered();
                String next = AgentClient.normalizeBaseUrl(url == null ? null : url.trim(), false);
                // 切换服务器或打印机标识必须先显式停止当前客户端。
                if (started && (!next.equals(AgentConfig.serverUrl(this))
                        || !printerId.equals(AgentConfig.printerId(this)))) {
                    throw new IllegalStateException("RECONFIGURE_REQUIRES_STOP");
                }
                // While local records still owe results to the old server, a server or printer
                // change is refused. Keeping both values, for example to replace only the token,
                // is still allowed.
                if (AgentConfig.configured(this) && hasPendingLocalWork()
                        && (!next.equals(AgentConfig.serverUrl(this))
                        || !printerId.equals(AgentConfig.printerId(this)))) {
                    throw new IllegalStateException("PENDING_LOCAL_WORK");
                }
                // The running client must be confirmed stopped before credentials are written. A
                // client that is still exiting aborts the operation with nothing saved.
                if (!stopPublicClient()) throw new IllegalStateException("CLIENT_EXITING");
                AgentConfig.Snapshot config = AgentConfig.save(this, next, token, printerId);
                saved = true;
                // saved is already true here, so a failed heartbeat reports saved=true with
                // passed=false.
                AgentPoller.testHeartbeat(config, session, store);
                passed = true;
                message = "设置已安全保存，公网连接测试成功；本次没有提交打印任务";
            } catch (Exception e) {
                // Error codes travel in the exception message. Any other exception gets a message
                // chosen by whether the save had completed.
                String code = e.getMessage();
                if ("RECONFIGURE_REQUIRES_STOP".equals(code)) {
                    message = "请先停止代理，再更换公网服务地址或打印机编号";
                } else if ("PENDING_LOCAL_WORK".equals(code)) {
                    message = "本机记录仍需回传到原网站。可继续本地打印；更换网站或云端设备编号前请先处理原回传记录";
                } else if ("CLIENT_EXITING".equals(code)) {
                    message = "客户端仍在退出，请稍后再试";
                } else {
                    message = saved
                            ? "设置已保存，公网暂未连通；启动后会安全重试，请检查地址与平板密钥"
                            : "设置未保存，请检查HTTPS地址、打印机编号及平板密钥；安全存储不可用时不会明文降级";
                }
            } finally {
                // Released before the restart below, because startPublicClient refuses while
                // configBusy is set.
                configBusy.set(false);
            }
            if (wasRunning && BootReceiver.loadConfig(this).enabled && saved) {
                startPublicClient();
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            boolean savedResult = saved;
            boolean passedResult = passed;
            String messageResult = message;
            new android.os.Handler(Looper.getMainLooper())
                    .post(() -> callback.onResult(savedResult, passedResult, messageResult));
        }, "remote-agent-config-test").start();
    }

    public class LocalBinder extends Binder {
        public ProbeService service() { return ProbeService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    private void shutdown() {
        // started is cleared early, so the recovery tick, the gateway watchdog and the
        // automatic-connect gate see the stopped state. Then everything is torn down, ending with
        // removal of the foreground notification; userStop followed by onDestroy runs this twice.
        unregisterBluetoothReceiver();
        started = false;
        recoveryHandler.removeCallbacks(recoveryTick);
        if (localSync != null) {
            localSync.stop();
        }
        stopPublicClient();
        stopGatewayWatchdog();
        if (http != null) {
            http.stop();
            http = null;
        }
        if (executor != null) executor.stop();
        if (session != null) session.disconnect();
        releaseWakeLock();
        log("前台服务已停止");
        stopForegroundCompat();
        stopSelf();
    }

    private void bootRecover() {
        // recoverOnStartup returns how many jobs it changed. A blocking UNKNOWN job stays in place
        // and is only logged.
        int changed = store.recoverOnStartup();
        log("启动恢复：变更 " + changed + " 个任务");
        JobStore.Job blocking = store.blockingJob();
        if (blocking != null && "UNKNOWN".equals(blocking.status)) {
            log("存在结果未知的任务 " + blocking.jobId + "，队列阻塞中");
        }
    }

    public void setListener(Listener l) { this.listener = l; }

    public PrinterSession session() { return session; }
    public JobStore store() { return store; }
    public JobExecutor executor() { return executor; }
    public boolean isStarted() { return started; }
    public String lastError() { return lastError; }

    // ===== 本地诊断 HTTP =====
    private MiniHttpServer http;

    /** 启动本地诊断 HTTP；已在运行时返回当前端口。 */
    public synchronized int startGateway(int port) {
        // Returns the existing port if the server is running, the bound port on success, or -1 on
        // failure with http cleared. The executor starts only after the server has bound.
        ensureDatabaseRecovered();
        if (http != null && http.isRunning()) return http.port();
        http = new MiniHttpServer();
        http.setLogger(this::httpLog);
        ApiRoutes routes = new ApiRoutes(store, executor, session, "m2h-captured-v1", this::httpLog);
        routes.setProfile(profile);
        routes.register(http);
        try {
            int actual = http.start(port);
            executor.start();
            log("网关启动，端口 " + actual);
            updateNotification();
            startGatewayWatchdog();
            return actual;
        } catch (Exception e) {
            lastError = "网关启动失败: " + e.getMessage();
            log(lastError);
            http = null;
            updateNotification();
            return -1;
        }
    }

    /**
     * Shared by the recovery tick and the gateway watchdog.
     */
    private static final long WATCHDOG_INTERVAL_MS = 30_000L;
    private final android.os.Handler watchdogHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Counts watchdog rebuilds for diagnostics and is never reset.
     */
    private int gatewayRestartCount = 0;
    private final android.os.Handler recoveryHandler = new android.os.Handler(Looper.getMainLooper());
    private final Runnable recoveryTick = new Runnable() {
        @Override public void run() {
            // An inactive service ends the chain. A disabled agent shuts the whole service down
            // from here. Restarts wait until recovery is done, the profile has passed and no
            // config operation runs.
            if (!started) return;
            try {
                // 代理已停用时停止服务。
                boolean stillEnabled = BootReceiver.loadConfig(ProbeService.this).enabled;
                if (!stillEnabled) {
                    shutdown();
                    return;
                }
                if (databaseRecovered && profileReady && !configBusy.get()) {
                    executor.start();
                    localSync.start();
                    if (AgentConfig.configured(ProbeService.this)) startPublicClient();
                    if (automaticPrinterConnectionAllowed()
                            && !session.hasPendingReconnect()) {
                        connectSelectedPrinter(false);
                    }
                }
            } catch (RuntimeException unavailable) {
                // 暂时不可用时保留现有状态，等待下一轮再检查。
                log("恢复巡检暂不可用，下次继续检查；任务和现场核实门禁保留");
            } finally {
                // finally keeps the chain alive after an exception, but a shutdown inside this
                // tick has cleared started, so nothing is reposted.
                if (started) recoveryHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
            }
        }
    };

    private void startRecoveryWatchdog() {
        // Removing any queued tick first means repeated restores keep a single chain.
        recoveryHandler.removeCallbacks(recoveryTick);
        recoveryHandler.postDelayed(recoveryTick, WATCHDOG_INTERVAL_MS);
    }

    /**
     * 内嵌网关看门狗：每 30 秒检查 accept 循环是否健康。
     * 不健康时自动重建网关。
     */
    private void startGatewayWatchdog() {
        // This handler is used only by the watchdog, so clearing all its callbacks leaves exactly
        // one pending watchdog.
        watchdogHandler.removeCallbacksAndMessages(null);
        watchdogHandler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // When stopped or no server runs, the watchdog only reschedules. The return
                    // skips the repost at the end, so each pass posts once.
                    if (!started || http == null || !http.isRunning()) {
                        watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
                        return;
                    }
                    if (!http.isHealthy()) {
                        gatewayRestartCount++;
                        log("网关 accept 循环卡死，第 " + gatewayRestartCount + " 次自动重建");
                        // The port is read before stop() so the rebuild binds the same port.
                        int previousPort = http.port();
                        try { http.stop(); } catch (Exception ignore) {}
                        http = null;
                        // 在原端口重建网关（ensureDatabaseRecovered 已在 startGateway 内调用）
                        int port = startGateway(previousPort);
                        if (port > 0) {
                            lastError = "";
                        } else {
                            lastError = "网关自动重建失败";
                        }
                        updateNotification();
                    }
                } catch (Exception e) {
                    log("看门狗异常: " + e);
                }
                watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
            }
        }, WATCHDOG_INTERVAL_MS);
    }

    private void stopGatewayWatchdog() {
        watchdogHandler.removeCallbacksAndMessages(null);
    }

    public int gatewayRestartCount() { return gatewayRestartCount; }

    // ===== 蓝牙状态监听 =====

    private void registerBluetoothReceiver() {
        // Adapter state changes and ACL disconnects both arrive here. A disconnect is passed to
        // the session by device address. A SecurityException while reading the device becomes a
        // permission hint.
        if (btStateReceiver != null) return;
        btStateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                if (intent == null) return;
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    try {
                        BluetoothDevice device = intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) session.onAclDisconnected(device.getAddress());
                    } catch (SecurityException denied) {
                        lastError = "蓝牙授权不可用，请打开设置检查";
                    }
                    updateNotification();
                    return;
                }
                if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
                // A missing extra gives -1, which matches neither ON nor OFF, so it is ignored
                // along with the transitional states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    log("蓝牙已开启");
                    // Bluetooth-on reconnects only while started, enabled and not paused.
                    if (started && BootReceiver.loadConfig(ProbeService.this).enabled
                            && !BootReceiver.loadConfig(ProbeService.this).paused) {
                        connectSelectedPrinter(false);
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    log("蓝牙已关闭");
                    lastError = "蓝牙已关闭，请现场开启";
                    updateNotification();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(btStateReceiver, filter);
    }

    private void unregisterBluetoothReceiver() {
        if (btStateReceiver != null) {
            // Errors such as unregistering a receiver that is not registered are swallowed. The
            // field is still cleared, so a later register call runs again.
            try { unregisterReceiver(btStateReceiver); } catch (Exception ignore) {}
            btStateReceiver = null;
        }
    }

    public synchronized void stopGateway() {
        // Only the HTTP server and the executor stop. started, the cloud client, the session and
        // the watchdog stay as they are, and the recovery tick can start the executor again.
        if (http != null) { http.stop(); http = null; }
        if (executor != null) executor.stop();
        updateNotification();
    }

    public boolean gatewayRunning() { return http != null && http.isRunning(); }
    public int gatewayPort() { return http == null ? 0 : http.port(); }

    /** 用户主动停止：停用代理并结束服务。 */
    public void userStop() {
        // Saving the disabled flag means a sticky restart later finds the agent disabled and ends
        // at once.
        try {
            BootReceiver.setAgentEnabled(this, false);
        } catch (Exception stateSaveFailure) {
            lastError = "已停止运行，但停用选项未能保存，请检查本机存储";
        } finally {
            // 即使停用选项保存失败，也要停止服务。
            shutdown();
        }
    }

    // ===== 通知 =====

    private void createChannel() {
        // Notification channels exist only from API 26. IMPORTANCE_LOW shows the ongoing status
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "远程标签打印",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("公网代理与打印机实际运行状态");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    private void startForegroundCompat() {
        Notification n = buildNotification();
        // From API 29, the connected-device foreground type is passed; earlier releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFY_ID, n);
        }
    }

    private void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, LocalWorkbenchActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT keeps a
        // single intent for request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String text = statusText();

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        // Ongoing and alert-once, so the frequent status refreshes replace the text without
        // sounding again.
        return b.setContentTitle("远程标签打印")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private String statusText() {
        // The same text goes to the notification and the listener. When idle with no error, it
        // reads publicState, the printer line and 活动任务：无.
        StringBuilder sb = new StringBuilder();
        sb.append(publicState).append("\n打印机：")
                .append(session == null ? "未连接" : friendlyPrinterState(session.state()));
        if (gatewayRunning()) sb.append("   本机诊断端口：").append(gatewayPort());
        if (executor != null) {
            String job = executor.activeJobId();
            sb.append("\n活动任务：").append(job == null ? "无" : job);
            String block = executor.blockedReason();
            if (block != null && !block.isEmpty()) sb.append("\n阻塞：").append(block);
        }
        if (lastError != null && !lastError.isEmpty()) sb.append("\n错误：").append(lastError);
        return sb.toString();
    }

    /** 通知栏对现场展示中文状态。 */
    private static String friendlyPrinterState(PrinterSession.State state) {
        // Any state not listed here shows as 未连接.
        switch (state) {
            case CONNECTED: return "已连接";
            case CONNECTING: return "连接中";
            case SENDING: return "发送中";
            case CLOSING: return "断开中";
            case ERROR: return "连接异常";
            default: return "未连接";
        }
    }

    private void updateNotification() {
        // Every exception is swallowed, so callers such as the session listener and the receiver
        // are never interrupted by a status refresh.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, buildNotification());
            if (listener != null) listener.onServiceState(statusText());
        } catch (Exception ignore) {}
    }

    // ===== 唤醒锁 =====

    @SuppressLint("WakelockTimeout")
    private synchronized void acquireWakeLock(long timeoutMs) {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // When a lock is already held, a second acquire does not extend it. With reference
            // counting off, one release ends the lock, and the timeout bounds how long the device
            // stays awake.
            if (wakeLock != null && wakeLock.isHeld()) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ixlebex:probe");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(timeoutMs);
            log("打印期间保持设备唤醒");
        } catch (Exception e) {
            log("获取唤醒锁失败: " + e.getMessage());
        }
    }

    private synchronized void releaseWakeLock() {
        try {
            // The field is cleared even when the lock had already timed out, so the next acquire
            // creates a fresh one.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception ignore) {}
    }

    // ===== 内部回调 =====

    private final PrinterSession.Listener sessionListener = new PrinterSession.Listener() {
        // Each state change is logged, clears lastError on CONNECTED, and is written to the store
        // for M2_H with the active job and session id. A failed write is ignored so the
        // notification still updates.
        @Override public void onState(PrinterSession.State state, String reason) {
            log("打印机状态更新：" + state);
            if (state == PrinterSession.State.CONNECTED) lastError = "";
            try {
                store.updatePrinterState("M2_H",
                        executor == null ? null : executor.activeJobId(),
                        state.name(), session.stats().sessionId);
            } catch (Exception ignore) {}
            updateNotification();
        }
        @Override public void onStats(PrinterSession.Stats stats) {}
        @Override public void onStage(PrinterSession.Stage stage, int packet, int total) {
            if (listener != null) listener.onServiceLog("[阶段] " + stage + " " + packet + "/" + total);
        }
        @Override public void onRx(byte[] data, int len) {}
        @Override public void onLog(String s) {}
        @Override public void onError(String err) {
            // Replaces lastError with a fixed hint instead of the raw error text.
            lastError = "蓝牙连接或发送异常，请检查系统配对和打印机状态";
            updateNotification();
        }
    };

    private void log(String line) {
        // Lines are dropped when no listener is attached.
        if (listener != null) listener.onServiceLog("[服务] " + line);
    }

    private void httpLog(String line) {
        if (listener != null) listener.onServiceLog(line);
    }

    // ===== 助手 =====

    public static void start(Context ctx) {
        // From API 26, a background start must use startForegroundService, which is why
        // onStartCommand enters the foreground even on paths that end at once.
        Intent i = new Intent(ctx, ProbeService.class).setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    public static void stop(Context ctx) {
        // Sent as a STOP action, which onStartCommand handles through userStop before it reads the
        // boot config.
        ctx.startService(new Intent(ctx, ProbeService.class).setAction(ACTION_STOP));
    }
}
