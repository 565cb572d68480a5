/*
 * Settings screen that binds to ProbeService while visible, polls its state once per second and
 * lets the user pick a paired Bluetooth printer, save cloud settings, check local storage, and
 * reconnect, pause or stop the service. onStart binds and starts the polling runnable, and the
 * ServiceConnection fills the service field. Each action copies that field into a local before
 * using it, because onStop clears it. refreshState builds a signature string of everything it
 * shows and re-renders only when that string changes, so setting lastRenderedState to null forces
 * a repaint. operationGeneration is bumped by each new action and on stop, so late results from
 * threads or callbacks are dropped instead of overwriting a newer message.
 */
package com.ixlebex.probe;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Request code that links requestPermissions to the check in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1002;
    /**
     * Main-looper handler that drives the one-second polling loop and carries background-thread
     * results back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Accepted printers in spinner order after the placeholder entry, so spinner position p maps
     * to devices.get(p - 1).
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private EditText serverInput;
    private EditText printerInput;
    private EditText tokenInput;
    private Spinner selector;
    private ArrayAdapter<String> deviceNames;
    private SwitchMaterial bootRestore;
    private MaterialButton permissionButton;
    private MaterialButton saveButton;
    private MaterialButton reconnectButton;
    private MaterialButton pauseButton;
    private MaterialButton stopButton;
    private TextView printerSummary;
    private TextView permissionSummary;
    private TextView tokenSummary;
    private TextView operationText;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect.
     */
    private ProbeService service;
    private boolean bound;
    /**
     * True from a successful bindService call until the connection arrives, so onStart does not
     * bind twice.
     */
    private boolean binding;
    private boolean visible;
    /**
     * True while a cloud save-and-test is running. It disables the inputs and the save, reconnect,
     * pause and stop buttons.
     */
    private boolean busy;
    /**
     * Set around programmatic setChecked calls so the switch listener does not write the value
     * back to storage.
     */
    private boolean updatingSwitch;
    /**
     * While true, each refreshState pass asks ReconnectFeedbackPolicy for the current reconnect
     * message, timed from reconnectStartedAt.
     */
    private boolean reconnectFeedbackActive;
    private long reconnectStartedAt;
    /**
     * Increased by every new action and by onStop. Async results compare it with the value they
     * captured and are discarded on mismatch.
     */
    private int operationGeneration;
    /**
     * Signature of the last rendered state. Null means the next refreshState always redraws.
     */
    private String lastRenderedState;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only because the binder is a ProbeService.LocalBinder from a
            // same-process bind.
            service = ((ProbeService.LocalBinder) binder).service();
            bound = true;
            binding = false;
            refreshState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the service and re-renders, so buttons that need the service become disabled.
            service = null;
            bound = false;
            binding = false;
            refreshState();
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once hidden. onStop also removes queued callbacks, and this check
            // catches a run that was already dispatched.
            if (!visible) return;
            refreshState();
            // Reschedules itself every 1000 ms for as long as the screen stays visible.
            main.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        MainActivity.configureChrome(this);

        selector = findViewById(R.id.settings_printer_selector);
        // The spinner selection is not restored from instance state. refreshDevices picks it from
        // the stored binding instead.
        selector.setSaveEnabled(false);
        deviceNames = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        deviceNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(deviceNames);

        serverInput = findViewById(R.id.settings_server_input);
        serverInput.setText(AgentConfig.displayServerUrl(this));
        printerInput = findViewById(R.id.settings_printer_input);
        printerInput.setText(AgentConfig.printerId(this));
        tokenInput = findViewById(R.id.settings_token_input);
        // The token is kept out of saved instance state and, on API 26 and later, out of autofill.
        // onStop and onDestroy also clear the field.
        tokenInput.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tokenInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        printerSummary = findViewById(R.id.settings_printer_summary);
        permissionSummary = findViewById(R.id.settings_permission_summary);
        tokenSummary = findViewById(R.id.settings_token_summary);
        operationText = findViewById(R.id.settings_operation_text);
        permissionButton = findViewById(R.id.btn_permissions);
        saveButton = findViewById(R.id.btn_save_settings);
        reconnectButton = findViewById(R.id.btn_reconnect_printer);
        pauseButton = findViewById(R.id.btn_pause_printer);
        stopButton = findViewById(R.id.btn_stop_agent);
        bootRestore = findViewById(R.id.switch_boot_restore);
        // The initial setChecked would fire the listener if it were already attached, so the guard
        // is raised around it.
        updatingSwitch = true;
        bootRestore.setChecked(BootReceiver.isAutoStart(this));
        updatingSwitch = false;
        bootRestore.setOnCheckedChangeListener((button, checked) -> {
            if (!updatingSwitch) {
                try {
                    BootReceiver.setAutoStart(this, checked);
                } catch (Exception error) {
                    updatingSwitch = true;
                    bootRestore.setChecked(BootReceiver.isAutoStart(this));
                    updatingSwitch = false;
                    showMessage("开机恢复选项未保存，请稍后重试。");
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(view ->
                getOnBackPressedDispatcher().onBackPressed());
        findViewById(R.id.btn_device_dashboard).setOnClickListener(view ->
                startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.btn_refresh_devices).setOnClickListener(view -> {
            // Without permission, it asks for it instead. onRequestPermissionsResult then
            // refreshes the list.
            if (bluetoothGranted()) refreshDevices();
            else requestPermissions();
        });
        findViewById(R.id.btn_bluetooth_settings).setOnClickListener(view -> {
            try {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (Exception error) {
                showMessage("请在系统设置中打开蓝牙。");
            }
        });
        permissionButton.setOnClickListener(view -> requestPermissions());
        findViewById(R.id.btn_notification_settings).setOnClickListener(view ->
                openNotificationSettings());
        findViewById(R.id.btn_battery_settings).setOnClickListener(view -> openBatterySettings());
        findViewById(R.id.btn_toggle_advanced).setOnClickListener(view -> toggle(R.id.advanced_panel));
        findViewById(R.id.btn_check_local_storage).setOnClickListener(view -> {
            // Captured locally so the worker thread keeps a reference even if onStop nulls the
            // field. Nothing happens while unbound.
            ProbeService activeService = service;
            if (activeService == null) return;
            // Remember this action's generation so the result is shown only if no later action or
            // onStop has occurred.
            int generation = ++operationGeneration;
            setOperation("正在检查本机存储…", false);
            // checkLocalStorage runs off the main thread, and its message is posted back through
            // the main handler.
            new Thread(() -> {
                String message = activeService.checkLocalStorage();
                main.post(() -> {
                    if (!visible || generation != operationGeneration) return;
                    // Success colour is chosen only when the returned message begins with the
                    // passing prefix, and any other text shows muted.
                    setOperation(message, message.startsWith("本机存储检查通过"));
                });
            }, "local-storage-check").start();
        });
        findViewById(R.id.btn_toggle_maintenance).setOnClickListener(view ->
                toggle(R.id.maintenance_panel));
        findViewById(R.id.btn_forget_workbench).setOnClickListener(view ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle("清除本机工作台登录？")
                        .setMessage("清除后下次进入工作台需要重新输入网页口令。打印机连接和任务记录会保留。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清除", (dialog, which) -> {
                            try {
                                WorkbenchAccess.forgetAll(this);
                                notifyWorkbenchChanged();
                                // Forces a full redraw so the workbench summary and buttons
                                // reflect the cleared login at once.
                                lastRenderedState = null;
                                refreshState();
                                showMessage("已清除本机工作台登录。");
                            } catch (Exception error) {
                                showMessage("未能清除，请稍后重试。");
                            }
                        })
                        .show());
        findViewById(R.id.btn_repair_workbench).setOnClickListener(view ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle("处理异常核查记录")
                        .setMessage("请先在网页的最近任务中核对是否已接单，并检查现场纸面。确认后仅清除本机异常标识，服务器上的任务不会删除。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("已核对，清除标识", (dialog, which) -> {
                            try {
                                // Only the local flag is cleared. The same notify, force-redraw
                                // and refresh sequence follows as for forgetting the login.
                                WorkbenchAccess.clearDamagedRecovery(this);
                                notifyWorkbenchChanged();
                                lastRenderedState = null;
                                refreshState();
                                showMessage("本机异常标识已清除。");
                            } catch (Exception error) {
                                showMessage("未能清除，请稍后重试。");
                            }
                        })
                        .show());

        saveButton.setOnClickListener(view -> saveCloudConfiguration());
        findViewById(R.id.btn_save_local_printer).setOnClickListener(view -> saveLocalPrinter());
        reconnectButton.setOnClickListener(view -> reconnect());
        pauseButton.setOnClickListener(view -> confirmPause());
        stopButton.setOnClickListener(view -> confirmStop());
        // Initial fill. onStart repeats both calls each time the screen becomes visible.
        refreshDevices();
        refreshState();
    }

    private void toggle(int id) {
        View panel = findViewById(id);
        // Anything other than VISIBLE, including INVISIBLE, becomes VISIBLE, and VISIBLE becomes
        // GONE.
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void notifyWorkbenchChanged() {
        // setPackage limits delivery of the broadcast to receivers in this app.
        sendBroadcast(new Intent("com.ixlebex.probe.WORKBENCH_ACCESS_CHANGED")
                .setPackage(getPackageName()));
    }

    private boolean bluetoothGranted() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean notificationGranted() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Notifications count as enabled only if the permission is granted and notifications are on
     * for the app. On API 26 and later, the channel must also not be set to IMPORTANCE_NONE, and a
     * channel that does not exist yet counts as enabled.
     */
    private boolean notificationsEnabled() {
        if (!notificationGranted()) return false;
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    manager.getNotificationChannel("ixlebex_probe");
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    private boolean batteryExempt() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager is treated as not exempt.
        return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Opens the app details page, where battery settings are reached. If no activity can handle
     * it, a snackbar is shown.
     */
    private void openBatterySettings() {
        try {
            openAppSettings();
        } catch (Exception error) {
            showMessage("请在系统设置中打开本应用的电池设置。");
        }
    }

    private void openNotificationSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and later can open the app's notification page directly. Older versions
                // fall back to the app details page.
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } else {
                openAppSettings();
            }
        } catch (Exception error) {
            showMessage("请在系统设置中打开本应用的通知。");
        }
    }

    private boolean bluetoothOn() {
        // Reports off when the permission is missing, and also if the adapter call throws
        // SecurityException.
        if (!bluetoothGranted()) return false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private void requestPermissions() {
        ArrayList<String> requestedPermissions = new ArrayList<>();
        // Only missing permissions are requested. If both are already granted, the list stays
        // empty and no request or callback happens.
        if (!bluetoothGranted()) requestedPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (!notificationGranted()) {
            requestedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!requestedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    requestedPermissions.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Refreshes only for this screen's own request code, whatever the user granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            refreshDevices();
            refreshState();
        }
    }

    private void refreshDevices() {
        // Guards calls that arrive before onCreate has built the adapter.
        if (deviceNames == null) return;
        devices.clear();
        deviceNames.clear();
        // Placeholder at index 0, so real printers start at index 1.
        deviceNames.add("请选择已配对的 M2_H");
        if (!bluetoothGranted()) {
            printerSummary.setText("需要蓝牙权限");
            deviceNames.notifyDataSetChanged();
            return;
        }
        if (!bluetoothOn()) {
            printerSummary.setText("蓝牙未开启");
            deviceNames.notifyDataSetChanged();
            return;
        }
        try {
            BootReceiver.Config config = BootReceiver.loadConfig(this);
            int selected = 0;
            for (BluetoothDevice device : PrinterSession.bondedDevices(this)) {
                String name = device.getName();
                int type = device.getType();
                // Keeps only devices whose name starts with M2_H and whose type is classic or
                // dual. LE-only and unnamed devices are skipped.
                if (name == null || !name.startsWith("M2_H")
                        || (type != BluetoothDevice.DEVICE_TYPE_CLASSIC
                        && type != BluetoothDevice.DEVICE_TYPE_DUAL)) {
                    continue;
                }
                devices.add(device);
                boolean current = config.deviceAddress.equals(device.getAddress());
                deviceNames.add(current ? "M2_H · 当前绑定" : "M2_H · 已配对打印机 " + devices.size());
                // After the add, devices.size() equals the spinner index. For example, if the
                // third accepted device is the bound one, selected is 3, which maps to
                // devices.get(2).
                if (current) selected = devices.size();
            }
            // A single printer is preselected only when nothing is bound yet. For example, one
            // M2_H paired and an empty stored address gives selected 1.
            if (selected == 0 && devices.size() == 1 && config.deviceAddress.isEmpty()) {
                selected = 1;
            }
            deviceNames.notifyDataSetChanged();
            selector.setSelection(selected);
            // Summary cases: nothing found; a stored binding not in the list (selection stays on
            // the placeholder and the binding is kept); exactly one found; otherwise ask the user
            // to choose.
            printerSummary.setText(devices.isEmpty()
                    ? "未找到已配对的 M2_H"
                    : selected == 0 && !config.deviceAddress.isEmpty()
                    ? "原打印机未显示，原绑定会保留"
                    : devices.size() == 1 ? "已找到 M2_H" : "请选择打印机");
        } catch (Exception error) {
            // On failure the spinner holds only the placeholder.
            printerSummary.setText("暂未读取到打印机");
            deviceNames.notifyDataSetChanged();
        }
    }

    private void saveLocalPrinter() {
        ProbeService current = service;
        // Refuses while unbound or while a cloud save is in progress.
        if (current == null || busy) {
            setOperation("本机服务正在准备，请稍后重试。", false);
            return;
        }
        if (!bluetoothGranted()) {
            requestPermissions();
            return;
        }
        // The binding cannot be changed while the session is SENDING.
        if (current.session().state() == PrinterSession.State.SENDING) {
            setOperation("正在打印，请完成后再保存。", false);
            return;
        }
        try {
            String currentAddress = BootReceiver.loadConfig(this).deviceAddress;
            String selectedAddress = currentAddress;
            // Spinner index minus one gives the device index. The placeholder gives -1 and keeps
            // the current address. For example, spinner index 2 selects devices.get(1).
            int position = selector.getSelectedItemPosition() - 1;
            if (position >= 0 && position < devices.size()) {
                selectedAddress = devices.get(position).getAddress();
            }
            // Empty means no printer was picked and none is stored.
            if (selectedAddress.isEmpty()) {
                setOperation("请先在系统蓝牙配对并选择 M2_H。", false);
                return;
            }
            boolean changed = !selectedAddress.equals(currentAddress);
            // Switching to a different printer is blocked while the service is started or has
            // pending physical work. Re-saving the same address is allowed.
            if (changed && (current.isStarted() || current.hasPendingPhysicalWork())) {
                setOperation("更换打印机前请停止服务并核实未完成的打印任务；已完成待回传的记录会保留。", false);
                return;
            }
            // Fixed port 8080. Configuration, enabled, unpaused and default flags are all written
            // before ProbeService.start is called.
            BootReceiver.configure(this, selectedAddress, 8080);
            BootReceiver.setAgentEnabled(this, true);
            BootReceiver.setConnectionPaused(this, false);
            BootReceiver.ensureAutomaticDefaults(this);
            // Invalidates pending async results and ends reconnect feedback so neither overwrites
            // this message.
            operationGeneration++;
            reconnectFeedbackActive = false;
            ProbeService.start(this);
            setOperation("本地设置已保存，正在连接打印机。无需网络。", true);
            lastRenderedState = null;
            refreshState();
        } catch (Exception error) {
            setOperation("本地设置未完成，请检查蓝牙权限和本机存储。", false);
        }
    }

    private void saveCloudConfiguration() {
        ProbeService current = service;
        if (current == null || busy) {
            setOperation("本机服务正在准备，请稍后重试。", false);
            return;
        }
        try {
            // An IllegalArgumentException from origin is reported as an incomplete address. If
            // pending workbench records exist, a different origin is refused.
            String newServer = WorkbenchSecurity.origin(serverInput.getText().toString().trim());
            if (WorkbenchAccess.hasAnyPending(this)
                    && !newServer.equals(WorkbenchSecurity.origin(AgentConfig.displayServerUrl(this)))) {
                setOperation("请先在原工作台核实未完成的提交，再更换网站。", false);
                return;
            }
        } catch (IllegalArgumentException error) {
            setOperation("请输入完整的 HTTPS 打印网站地址。", false);
            return;
        }
        if (current.session().state() == PrinterSession.State.SENDING) {
            setOperation("正在打印，请完成后再保存云端设置。", false);
            return;
        }
        // Capture the generation and set busy before refreshState so the inputs and buttons render
        // as disabled while the test runs.
        final int generation = ++operationGeneration;
        busy = true;
        reconnectFeedbackActive = false;
        refreshState();
        setOperation("正在保存云端设置并测试连接…", false);
        // The server text is passed untrimmed while the printer id is trimmed. The result arrives
        // through the callback below.
        current.saveAndTestPublic(serverInput.getText().toString(), tokenInput.getText().toString(),
                printerInput.getText().toString().trim(), (saved, success, message) -> {
                    // busy is cleared for any result on a live activity, stale or not, so the
                    // screen does not stay locked. The token field is emptied once it has been
                    // saved.
                    if (isDestroyed()) return;
                    busy = false;
                    if (saved) tokenInput.setText("");
                    // The result message and forced redraw apply only if no newer action or onStop
                    // has happened and the screen is visible.
                    if (generation == operationGeneration && visible) {
                        setOperation(message, success);
                        lastRenderedState = null;
                        refreshState();
                    }
                });
    }

    private void refreshState() {
        // Guards calls made before onCreate has found the views, such as an early service
        // connection.
        if (saveButton == null) return;
        // Runs on every pass, even when the signature is unchanged, because the reconnect message
        // depends on elapsed time.
        refreshReconnectFeedback();
        boolean running = service != null && service.isStarted();
        boolean printing = service != null
                && service.session().state() == PrinterSession.State.SENDING;
        boolean damagedJob;
        try {
            // A job with status UNKNOWN counts as damaged, and so does any failure while reading
            // it. Either disables reconnect.
            JobStore.Job job = service == null ? null : service.store().blockingJob();
            damagedJob = job != null && "UNKNOWN".equals(job.status);
        } catch (Exception error) {
            damagedJob = true;
        }
        BootReceiver.Config config = BootReceiver.loadConfig(this);
        boolean cloudReady = AgentConfig.configured(this);
        boolean printerBound = !config.deviceAddress.isEmpty();
        boolean canConnectPrinter = cloudReady && printerBound;
        boolean recordVisible = WorkbenchAccess.hasSaved(this, AgentConfig.displayServerUrl(this));
        boolean recoveryVisible = WorkbenchAccess.recoveryNeedsReview(
                this, AgentConfig.displayServerUrl(this));
        boolean notificationsReady = notificationsEnabled();
        boolean batteryReady = batteryExempt();
        // Bit 1 shows the notification settings button and bit 2 shows the battery settings
        // button, as tested below.
        int requiredBackgroundActions =
                BackgroundSettingsPolicy.requiredActions(notificationsReady, batteryReady);
        // Only re-render the views when something shown on screen has changed.
        String state = (service != null) + "|" + running + "|" + printing + "|"
                + damagedJob + "|" + busy + "|" + canConnectPrinter + "|" + AgentConfig.hasToken(this)
                + "|" + bluetoothGranted() + "|" + notificationGranted() + "|"
                + bluetoothOn() + "|" + config.paused + "|" + config.enabled + "|"
                + config.bootOptIn + "|" + recordVisible + "|" + recoveryVisible
                + "|" + notificationsReady + "|" + batteryReady;
        // Nothing shown has changed, so the views are not re-rendered.
        if (state.equals(lastRenderedState)) return;
        lastRenderedState = state;

        saveButton.setText(busy ? "正在测试云端…" : "保存云端并测试");
        // Both save buttons need a bound service, no save in progress and no active print.
        findViewById(R.id.btn_save_local_printer).setEnabled(!busy && service != null && !printing);
        saveButton.setEnabled(!busy && service != null && !printing);
        selector.setEnabled(!busy && bluetoothGranted());
        serverInput.setEnabled(!busy);
        printerInput.setEnabled(!busy);
        tokenInput.setEnabled(!busy);
        boolean permissionsReady = bluetoothGranted() && notificationGranted();
        permissionButton.setVisibility(permissionsReady ? View.GONE : View.VISIBLE);
        permissionSummary.setVisibility(permissionsReady ? View.GONE : View.VISIBLE);
        // Bluetooth is reported first when both permissions are missing. The text is hidden anyway
        // once both are granted.
        permissionSummary.setText(!bluetoothGranted() ? "需要蓝牙权限"
                : !notificationGranted() ? "可开启通知" : "");

        TextView backgroundSummary =
                findViewById(R.id.settings_background_summary);
        backgroundSummary.setText((notificationsReady
                ? "常驻通知已开启" : "常驻通知未开启") + " · "
                + (batteryReady ? "后台运行不受电池优化限制" : "电池优化尚未放宽"));
        findViewById(R.id.btn_notification_settings).setVisibility(
                (requiredBackgroundActions & 1) != 0
                        ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_battery_settings).setVisibility(
                (requiredBackgroundActions & 2) != 0
                        ? View.VISIBLE : View.GONE);

        tokenSummary.setText(AgentConfig.hasToken(this) ? "平板连接已配置" : "云端未配置，本地打印可用");
        TextView workbenchSummary = findViewById(R.id.settings_workbench_summary);
        workbenchSummary.setText(recordVisible ? "网页登录已保存" : "网页登录未保存");
        findViewById(R.id.btn_forget_workbench).setEnabled(recordVisible);
        findViewById(R.id.btn_repair_workbench).setVisibility(
                recoveryVisible ? View.VISIBLE : View.GONE);
        tokenInput.setHint(AgentConfig.hasToken(this) ? "留空保留已保存的密钥" : "由服务管理者提供");
        // Reconnect needs a running service, Bluetooth permitted and on, no active print and no
        // UNKNOWN job.
        reconnectButton.setEnabled(!busy && running && bluetoothGranted()
                && bluetoothOn() && !printing && !damagedJob);
        pauseButton.setEnabled(!busy && running && !config.paused && !printing);
        // Stop is also offered when the agent is enabled but not running, so that flag can be
        // turned off.
        stopButton.setEnabled(!busy && (running || config.enabled) && !printing);
        // Re-sync the switch with stored state without triggering its listener.
        updatingSwitch = true;
        bootRestore.setChecked(BootReceiver.isAutoStart(this));
        updatingSwitch = false;
    }

    private void reconnect() {
        ProbeService current = service;
        // Silently does nothing while unbound or printing. The button state normally prevents this
        // case.
        if (current == null || current.session().state() == PrinterSession.State.SENDING) return;
        JobStore.Job job = current.store().blockingJob();
        // An UNKNOWN job must be checked on the workbench before reconnecting.
        if (job != null && "UNKNOWN".equals(job.status)) {
            setOperation("请先到工作台核实待确认任务，再重新连接。", false);
            return;
        }
        operationGeneration++;
        reconnectFeedbackActive = true;
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the feedback timer.
        reconnectStartedAt = SystemClock.elapsedRealtime();
        setOperation("正在重新连接已保存的打印机。", false);
        current.reconnectPrinter();
        // The immediate refreshState runs the first feedback evaluation with almost no elapsed
        // time.
        refreshState();
    }

    private void refreshReconnectFeedback() {
        if (!reconnectFeedbackActive) return;
        boolean running = service != null && service.isStarted();
        // With no service, the policy sees state DISCONNECTED, not running and an empty error.
        String state = service == null
                ? "DISCONNECTED" : service.session().state().name();
        String error = service == null ? "" : service.lastError();
        ReconnectFeedbackPolicy.Result result = ReconnectFeedbackPolicy.evaluate(
                state, running, error,
                Math.max(0, SystemClock.elapsedRealtime() - reconnectStartedAt));
        setOperation(result.message, result.success);
        // The policy decides whether later passes keep updating the message.
        reconnectFeedbackActive = result.active;
    }

    private void confirmPause() {
        ProbeService current = service;
        // SENDING is checked here and again on confirmation, because the state can change while
        // the dialog is open.
        if (current == null || current.session().state() == PrinterSession.State.SENDING) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle("暂停打印机连接？")
                .setMessage("暂停本地打印和自动重连，云端同步继续。已发送的内容可能继续出纸；结果不明会保留待核实。")
                .setNegativeButton("继续运行", null)
                .setPositiveButton("暂停连接", (dialog, which) -> {
                    ProbeService active = service;
                    if (active == null || active.session().state() == PrinterSession.State.SENDING) {
                        return;
                    }
                    operationGeneration++;
                    reconnectFeedbackActive = false;
                    service.pausePrinter();
                    setOperation("打印机连接已暂停，可在首页恢复。", false);
                    refreshState();
                })
                .show();
    }

    private void confirmStop() {
        ProbeService current = service;
        // Unlike pause, the dialog opens even without a bound service. Confirming then only clears
        // the enabled flag.
        if (current != null && current.session().state() == PrinterSession.State.SENDING) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle("停止现场服务？")
                .setMessage("将停止接收任务并断开打印机。已发送的内容可能继续出纸，结果不明会保留待核实；再次打开应用不会自行重新启用。")
                .setNegativeButton("继续运行", null)
                .setPositiveButton("停止服务", (dialog, which) -> {
                    ProbeService active = service;
                    if (active != null
                            && active.session().state() == PrinterSession.State.SENDING) {
                        return;
                    }
                    operationGeneration++;
                    reconnectFeedbackActive = false;
                    try {
                        // When bound, the service performs the stop. Otherwise only the stored
                        // enabled flag is turned off.
                        if (service != null) {
                            service.userStop();
                        } else {
                            BootReceiver.setAgentEnabled(this, false);
                        }
                        setOperation("现场服务已停止，可在首页恢复。", false);
                    } catch (Exception error) {
                        setOperation("停止状态未保存，请保持应用可见后重试。", false);
                    }
                    refreshState();
                })
                .show();
    }

    private void setOperation(String message, boolean success) {
        // Shows the message in the success colour or the muted colour, and makes the text visible
        // from then on.
        operationText.setText(message);
        operationText.setTextColor(ContextCompat.getColor(this,
                success ? R.color.ui_success : R.color.ui_muted));
        operationText.setVisibility(View.VISIBLE);
    }

    private void showMessage(String message) {
        // A long snackbar anchored on the page root, used for short confirmations and errors.
        Snackbar.make(findViewById(R.id.page_root), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // binding holds bindService's result. When it is false, no connection is pending and the
        // next onStart tries again.
        if (!bound && !binding) {
            binding = bindService(new Intent(this, ProbeService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
        // Pairing and Bluetooth state may have changed while the screen was hidden.
        refreshDevices();
        // Starts the polling loop at once instead of after the first second.
        main.post(refresh);
    }

    @Override
    protected void onStop() {
        visible = false;
        // Invalidates every pending async result so none updates the screen after it is hidden.
        operationGeneration++;
        main.removeCallbacks(refresh);
        if (tokenInput != null) tokenInput.setText("");
        // unbindService does not call onServiceDisconnected, so the fields are reset by hand
        // below.
        if (bound || binding) unbindService(connection);
        service = null;
        bound = false;
        binding = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared again in case the activity is destroyed without an onStop having emptied the
        // field.
        if (tokenInput != null) tokenInput.setText("");
        super.onDestroy();
    }
}
