/*
 * Shows one status console for the probe service and printer, with a single primary button whose
 * action changes with the current situation. While the activity is visible it binds to
 * ProbeService, registers itself as listener on the service and its printer session, and redraws
 * through refreshConsole from a one-second loop and from every state callback posted to the main
 * thread. refreshConsole asks TabletStartupPolicy for a default action and then lets an ordered
 * chain of checks override it, and performPrimaryAction carries out whichever action was last
 * stored. Automatic restore runs at most once per start and only after binding or a permission
 * result; onStop detaches the listeners and unbinds.
 */
package com.ixlebex.probe;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements ProbeService.Listener, PrinterSession.Listener {
    /**
     * Request code matched in onRequestPermissionsResult, so only this activity's own permission
     * request re-arms the automatic restore.
     */
    private static final int REQUEST_PERMISSIONS = 1001;

    private TextView title;
    private TextView detail;
    private TextView printerState;
    private TextView serviceState;
    private TextView queueCount;
    private TextView notice;
    private ImageView statusIcon;
    private MaterialButton primary;
    /**
     * Handler on the main looper; callbacks post refreshConsole here so views are touched on the
     * UI thread whatever thread the callback arrives on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ProbeService service;
    /**
     * bound means the connection is live; binding means bindService returned true but
     * onServiceConnected has not run yet. onStart checks both to avoid a second bind, and onStop
     * checks both to unbind a pending bind too.
     */
    private boolean bound;
    private boolean binding;
    private boolean visible;
    /**
     * Guard so the automatic restore starts the service at most once per visible period; it is
     * reset in onStart and after a permission result, and it also selects the "正在恢复运行" title.
     */
    private boolean autoAttempted;
    /**
     * Action run by the primary button; refreshConsole overwrites it on every redraw that gets
     * past the signature check.
     */
    private TabletStartupPolicy.Action primaryAction = TabletStartupPolicy.Action.CONFIGURE;
    /**
     * Joined string of every input the console depends on; a redraw is skipped when it matches,
     * and null forces the next redraw.
     */
    private String lastRenderedState;
    /**
     * Message from the last operation, shown ahead of the recovery and notification hints and
     * cleared when a start or reconnect is issued.
     */
    private String operationNotice = "";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works for the in-process LocalBinder that ProbeService returns from
            // binding.
            service = ((ProbeService.LocalBinder) binder).service();
            bound = true;
            binding = false;
            service.setListener(MainActivity.this);
            service.session().setUiListener(MainActivity.this);
            // Restore is attempted before the refresh so the first redraw already reflects
            // autoAttempted and the service start.
            attemptAutomaticRestore();
            refreshConsole();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            binding = false;
            // With service null, every helper reports the unbound case and refreshConsole disables
            // the primary button.
            service = null;
            refreshConsole();
        }
    };

    /**
     * Reposts itself every 1000 ms while visible; once visible is false the chain ends, and onStop
     * also removes any pending post.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!visible) {
                return;
            }
            refreshConsole();
            main.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        configureChrome(this);
        title = findViewById(R.id.home_status_title);
        detail = findViewById(R.id.home_status_detail);
        printerState = findViewById(R.id.home_printer_state);
        serviceState = findViewById(R.id.home_service_state);
        queueCount = findViewById(R.id.home_queue_count);
        notice = findViewById(R.id.home_notice);
        statusIcon = findViewById(R.id.home_status_icon);
        primary = findViewById(R.id.btn_primary);
        findViewById(R.id.btn_settings).setOnClickListener(v -> openSettings());
        primary.setOnClickListener(v -> performPrimaryAction());
        // Initial render with no service bound yet, so the console shows its preparing texts until
        // the connection arrives.
        refreshConsole();
    }

    /**
     * Takes any activity whose layout has page_root and page_content. It draws edge to edge, pads
     * the root by the system bar, cutout and keyboard insets, and keeps the content no wider than
     * ui_content_max_width. For example, root width 1000 with 40 padding per side leaves 920
     * available; with a max of 600 the content becomes 600, and with a max of 1200 it becomes 920.
     */
    static void configureChrome(AppCompatActivity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View root = activity.findViewById(R.id.page_root);
        View content = activity.findViewById(R.id.page_content);
        boolean lightBars = activity.getResources().getBoolean(R.bool.ui_light_system_bars);
        WindowCompat.getInsetsController(activity.getWindow(), root)
                .setAppearanceLightStatusBars(lightBars);
        WindowCompat.getInsetsController(activity.getWindow(), root)
                .setAppearanceLightNavigationBars(lightBars);
        Runnable clamp = () -> {
            int available = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
            // Before the first layout the width is 0, so clamping waits for a later pass.
            if (available <= 0) {
                return;
            }
            int width = Math.min(
                    available,
                    activity.getResources().getDimensionPixelSize(R.dimen.ui_content_max_width));
            ViewGroup.LayoutParams params = content.getLayoutParams();
            // Layout params are set only on a real change, because setLayoutParams requests
            // another layout that would otherwise fire this again.
            if (params.width != width) {
                params.width = width;
                content.setLayoutParams(params);
            }
        };
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                        oldBottom) -> {
            // Only width changes need a new clamp; height-only changes, such as the keyboard
            // opening, are ignored here.
            if (right - left != oldRight - oldLeft) {
                clamp.run();
            }
        });
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the navigation bar and keyboard insets, so
            // content sits above whichever is taller.
            view.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, keyboard.bottom));
            // Posted because the new padding only changes the available width after the next
            // layout pass.
            view.post(clamp);
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Forces an inset dispatch so the padding is applied even if insets were delivered before
        // the listener was set.
        ViewCompat.requestApplyInsets(root);
    }

    private boolean bluetoothGranted() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions count as
        // granted.
        return Build.VERSION.SDK_INT < 31
                || ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean bluetoothOn() {
        // Without the permission the adapter query can throw, so the answer is "off"; the catch
        // covers a revocation between the check and the call.
        if (!bluetoothGranted()) {
            return false;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException denied) {
            return false;
        }
    }

    private boolean notificationGranted() {
        // POST_NOTIFICATIONS exists only from API 33; older versions count as granted.
        return Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when bound and the store's blocking job has status UNKNOWN, meaning a task whose
     * outcome must be checked by hand.
     */
    private boolean hasUnknown() {
        if (service == null) {
            return false;
        }
        JobStore.Job job = service.store().blockingJob();
        return job != null && "UNKNOWN".equals(job.status);
    }

    private boolean hasBarrier() {
        // Reads the readiness barrier stored under "M2_H"; false while unbound.
        return service != null
                && service.store().getReadinessBarrier("M2_H").required;
    }

    /**
     * Gathers the eight inputs the policy evaluates. A printer counts as chosen when the saved
     * device address is non-empty, and needsAttention comes from the caller.
     */
    private TabletStartupPolicy.Decision decision(BootReceiver.Config config,
                                                  boolean needsAttention) {
        return TabletStartupPolicy.evaluate(
                config.enabled,
                AgentConfig.configured(this),
                !config.deviceAddress.isEmpty(),
                bluetoothGranted(),
                bluetoothOn(),
                service != null && service.isStarted(),
                config.paused,
                needsAttention);
    }

    /**
     * Starts ProbeService only when the policy says the agent should be restored, or when it
     * allows auto-connecting and the printer is in ERROR or DISCONNECTED. Returning early leaves
     * autoAttempted false, so a later call after a permission result can still try.
     */
    private void attemptAutomaticRestore() {
        if (!visible || service == null || autoAttempted) {
            return;
        }
        try {
            // Defaults are written before loading, so the loaded config already contains them.
            BootReceiver.ensureAutomaticDefaults(this);
            BootReceiver.Config config = BootReceiver.loadConfig(this);
            TabletStartupPolicy.Decision decision =
                    decision(config, hasUnknown() || hasBarrier());
            PrinterSession.State current = service.session().state();
            boolean printerIssue = current == PrinterSession.State.ERROR
                    || current == PrinterSession.State.DISCONNECTED;
            if (!decision.shouldRestoreAgent
                    && !(decision.mayAutoConnectPrinter && printerIssue)) {
                return;
            }
            autoAttempted = true;
            ProbeService.start(this);
        } catch (Exception ignored) {
            // Any failure is turned into a console notice instead of crashing the activity.
            operationNotice = "暂未恢复运行，请保持应用可见后重试。";
        }
    }

    private void requestPermissions() {
        // Only permissions still missing are requested; when none are missing no dialog appears
        // and no result callback follows.
        List<String> missing = new ArrayList<>();
        if (!bluetoothGranted()) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!notificationGranted()) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == REQUEST_PERMISSIONS) {
            // Cleared so the restore is evaluated again with the newly granted permissions.
            autoAttempted = false;
            attemptAutomaticRestore();
            refreshConsole();
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openWorkbench() {
        try {
            startActivity(new Intent(this, LocalWorkbenchActivity.class));
        } catch (Exception error) {
            showMessage("未能打开工作台，请在设置中检查打印网站。");
        }
    }

    /**
     * Runs the action chosen by the last redraw, then refreshes so the button reflects the outcome
     * at once.
     */
    private void performPrimaryAction() {
        switch (primaryAction) {
            case REQUEST_PERMISSION:
                requestPermissions();
                break;
            case ENABLE_BLUETOOTH:
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                } catch (Exception error) {
                    showMessage("请在系统设置中开启蓝牙。");
                }
                break;
            case CONFIGURE:
                openSettings();
                break;
            case START_AGENT:
                try {
                    BootReceiver.Config config = BootReceiver.loadConfig(this);
                    if (config.deviceAddress.isEmpty()) {
                        openSettings();
                        // Returning here skips the trailing refresh; onStart posts one when the
                        // user comes back from settings.
                        return;
                    } else {
                        BootReceiver.setAgentEnabled(this, true);
                        ProbeService.start(this);
                        operationNotice = "";
                        // Marks restore as done so the automatic path does not start the service a
                        // second time.
                        autoAttempted = true;
                    }
                } catch (Exception error) {
                    showMessage("未能恢复运行，请检查设置和蓝牙授权。");
                }
                break;
            case RESUME_PRINTER:
                // Reconnect is skipped while unbound or while a print is being sent, so an
                // in-flight job is not cut.
                if (service != null
                        && service.session().state() != PrinterSession.State.SENDING) {
                    service.reconnectPrinter();
                    operationNotice = "";
                }
                break;
            case REVIEW_TASK:
                openWorkbench();
                break;
            default:
                // Any other action also falls back to opening the workbench.
                openWorkbench();
                break;
        }
        refreshConsole();
    }

    private void refreshConsole() {
        // Views are assigned in onCreate, so calls that arrive earlier do nothing.
        if (title == null) {
            return;
        }
        try {
            BootReceiver.Config config = BootReceiver.loadConfig(this);
            boolean alive = service != null && service.isStarted();
            boolean unknown = hasUnknown();
            boolean barrier = hasBarrier();
            PrinterSession.State state = service == null
                    ? PrinterSession.State.DISCONNECTED : service.session().state();
            TabletStartupPolicy.Decision verdict =
                    decision(config, unknown || barrier);

            String remoteState = service == null ? "" : service.publicState();
            // -1 stands for "not bound"; the queue label shows "正在读取" instead of a count in that
            // case.
            int activeJobs = service == null ? -1 : service.store().activeJobCount();
            JobStore.Job current = service == null ? null : service.store().blockingJob();
            String currentStatus = current == null ? "" : current.status;
            boolean running = "PREPARING".equals(currentStatus)
                    || "RUNNING".equals(currentStatus);
            String recovery = alive ? "" : BootReceiver.recoveryNotice(this);
            // With no input changed since the last one-second tick, the signature matches and the
            // redraw is skipped, so frequent callbacks cost little.
            String signature = (service != null) + "|" + alive + "|" + config.enabled
                    + "|" + config.paused + "|" + config.deviceAddress.isEmpty()
                    + "|" + AgentConfig.configured(this) + "|" + bluetoothGranted()
                    + "|" + bluetoothOn() + "|" + notificationGranted()
                    + "|" + unknown + "|" + barrier + "|" + state.name()
                    + "|" + activeJobs + "|" + currentStatus + "|"
                    + autoAttempted + "|" + remoteState + "|" + operationNotice
                    + "|" + recovery;
            if (signature.equals(lastRenderedState)) {
                return;
            }
            lastRenderedState = signature;

            // The policy's action is the default, and branches below override it where the console
            // needs a specific action.
            primaryAction = verdict.primaryAction;
            int tone = R.color.ui_primary;
            // The button is disabled while unbound; the barrier and paused branches apply their
            // own enabling rule.
            primary.setEnabled(service != null);

            // The first matching check wins. For example, with an address saved, permission
            // granted, the agent enabled and an UNKNOWN job, the console asks for a review even if
            // Bluetooth is off.
            if (config.deviceAddress.isEmpty()) {
                title.setText("完成首次设置");
                detail.setText("选择已配对的打印机，保存连接设置后即可自动运行。");
                primary.setText("完成设置");
                primaryAction = TabletStartupPolicy.Action.CONFIGURE;
            } else if (!bluetoothGranted()) {
                title.setText("需要蓝牙授权");
                detail.setText("允许连接已配对的打印机，随后会恢复已启用的服务。");
                primary.setText("完成授权");
                tone = R.color.ui_warning;
            } else if (!config.enabled) {
                title.setText("现场服务已停止");
                detail.setText("恢复后继续使用原有设置与任务记录。");
                primary.setText("恢复运行");
            } else if (unknown) {
                title.setText("有任务需要核实");
                detail.setText("请先核对现场纸面，再到工作台处理这一笔。");
                primary.setText("前往工作台核实");
                primaryAction = TabletStartupPolicy.Action.REVIEW_TASK;
                tone = R.color.ui_warning;
            } else if (barrier) {
                title.setText("需要重新连接");
                detail.setText("任务处置已保留。重新连接打印机后，队列才能继续。");
                primaryAction = bluetoothOn()
                        ? TabletStartupPolicy.Action.RESUME_PRINTER
                        : TabletStartupPolicy.Action.ENABLE_BLUETOOTH;
                primary.setText(bluetoothOn() ? "重新连接打印机" : "打开蓝牙设置");
                // Enabled when Bluetooth is off, so the user can open settings, or when the
                // service runs and nothing is being sent, so reconnecting is allowed.
                primary.setEnabled(!bluetoothOn() || (alive
                        && state != PrinterSession.State.SENDING));
                tone = R.color.ui_warning;
            } else if (config.paused) {
                title.setText("打印机连接已暂停");
                detail.setText("远程服务保留运行，恢复连接后继续处理任务。");
                primaryAction = bluetoothOn()
                        ? TabletStartupPolicy.Action.RESUME_PRINTER
                        : TabletStartupPolicy.Action.ENABLE_BLUETOOTH;
                primary.setText(bluetoothOn() ? "恢复打印机连接" : "打开蓝牙设置");
                primary.setEnabled(!bluetoothOn() || alive);
            } else if (!bluetoothOn()) {
                title.setText("请开启蓝牙");
                detail.setText("蓝牙开启后，将自动连接已保存的打印机。");
                primary.setText("打开蓝牙设置");
                tone = R.color.ui_warning;
            } else if (!alive) {
                title.setText(autoAttempted ? "正在恢复运行" : "准备恢复运行");
                detail.setText("沿用已保存的打印机和网站设置。");
                primary.setText("重试恢复运行");
            } else if (state == PrinterSession.State.SENDING || running) {
                title.setText("PREPARING".equals(currentStatus) ? "正在准备标签" : "正在打印");
                detail.setText("请保持打印机开启，任务会按顺序执行。");
                primary.setText("打开打印工作台");
            } else if (state == PrinterSession.State.ERROR) {
                title.setText("打印机连接未成功");
                detail.setText("请确认打印机已开机且没有被其他应用占用，再重新连接。");
                primary.setText("重新连接打印机");
                primaryAction = TabletStartupPolicy.Action.RESUME_PRINTER;
                tone = R.color.ui_warning;
            } else if (state == PrinterSession.State.CONNECTED) {
                // Online is detected by the "公网在线 · " prefix of the service's public state text.
                boolean remoteOnline = service.publicState().startsWith("公网在线 · ");
                title.setText(remoteOnline ? "已就绪" : "打印机已连接");
                detail.setText(remoteOnline
                        ? "可接收打印任务，也可在本机打开工作台。"
                        : "本地打印可用；云端连接状态见下方。");
                primary.setText("打开打印工作台");
                tone = remoteOnline ? R.color.ui_success : R.color.ui_primary;
            } else {
                title.setText(state == PrinterSession.State.CONNECTING
                        ? "正在连接打印机" : "等待打印机连接");
                detail.setText("请确认打印机已开机，连接中断后会自动重试。");
                primary.setText("打开打印工作台");
            }

            statusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, tone)));
            // A paused connection overrides the session state text.
            printerState.setText(config.paused ? "连接已暂停"
                    : printerStateText(state));
            serviceState.setText(service == null ? "正在准备"
                    : alive ? (service.publicState().startsWith("公网在线 · ") ? "已连接"
                    : service.publicState()) : "已停止");
            queueCount.setText(service == null ? "正在读取" : activeJobs + " 个");

            // Notice priority: the operation message first, then the recovery notice when the
            // service is stopped, then the notification hint; an empty result hides the view.
            String shown = operationNotice;
            if (shown.isEmpty() && !alive) {
                shown = recovery;
            }
            if (shown.isEmpty() && !notificationGranted()) {
                shown = "通知未允许，可在设置中授权后查看后台运行状态。";
            }
            notice.setText(shown);
            notice.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
        } catch (Exception error) {
            // Cleared so the next tick redraws fully instead of matching a signature from before
            // the failure.
            lastRenderedState = null;
            title.setText("本机任务暂未就绪");
            detail.setText("请稍后重试，已有任务记录会保留。");
            primaryAction = TabletStartupPolicy.Action.CONFIGURE;
            primary.setText("查看设置");
            primary.setEnabled(true);
            statusIcon.setImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.ui_warning)));
        }
    }

    /**
     * Maps session states to labels; DISCONNECTED and any state not listed share the "未连接" text.
     */
    private static String printerStateText(PrinterSession.State state) {
        switch (state) {
            case CONNECTING:
                return "正在连接 M2_H";
            case CONNECTED:
                return "M2_H · 已连接";
            case SENDING:
                return "M2_H · 正在打印";
            case CLOSING:
                return "正在断开";
            case ERROR:
                return "连接未成功";
            case DISCONNECTED:
            default:
                return "M2_H · 未连接";
        }
    }

    private void showMessage(String text) {
        Snackbar.make(findViewById(R.id.page_root), text, Snackbar.LENGTH_LONG).show();
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        // Each return to the foreground may attempt one automatic restore.
        autoAttempted = false;
        if (!bound && !binding) {
            // binding stays false if bindService fails, so the next onStart tries again.
            binding = bindService(new Intent(this, ProbeService.class), connection, BIND_AUTO_CREATE);
        }
        // Starts the one-second refresh loop.
        main.post(refresh);
    }

    @Override protected void onStop() {
        visible = false;
        main.removeCallbacks(refresh);
        // Listeners are detached before unbinding so the service stops calling into the stopped
        // activity.
        if (service != null) {
            service.setListener(null);
            service.session().setUiListener(null);
        }
        if (bound || binding) {
            unbindService(connection);
        }
        // Flags are reset unconditionally, so the next onStart always binds afresh.
        bound = false;
        binding = false;
        service = null;
        super.onStop();
    }

    /**
     * Service and session callbacks only post a refresh; the redraw reads all state itself.
     */
    @Override public void onServiceState(String state) {
        main.post(this::refreshConsole);
    }

    /**
     * Log lines are not shown on this screen.
     */
    @Override public void onServiceLog(String line) {
    }

    @Override public void onState(PrinterSession.State state, String message) {
        main.post(this::refreshConsole);
    }

    @Override public void onLog(String line) {
    }

    /**
     * Raw received bytes are not used by the console.
     */
    @Override public void onRx(byte[] data, int len) {
    }

    @Override public void onStage(PrinterSession.Stage stage, int done, int total) {
        main.post(this::refreshConsole);
    }

    @Override public void onError(String operation) {
        main.post(this::refreshConsole);
    }

    /**
     * Statistics are not shown on this screen.
     */
    @Override public void onStats(PrinterSession.Stats stats) {
    }
}
