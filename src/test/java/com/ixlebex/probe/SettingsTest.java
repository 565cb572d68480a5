/*
 * Exercises SettingsActivity against the stub tablet host: binding the paired printer, the
 * reconnect, pause and stop controls, the background buttons and the storage check. It also covers
 * the pure ReconnectFeedbackPolicy. Screen tests open the activity through open(). Helpers click a
 * button once it is enabled, accept the latest confirmation dialog and wait for given text in the
 * operation line. Checks read back the saved BootReceiver config, the service and the stub
 * printer's link state.
 */
package com.ixlebex.probe;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlebex.stubs.host.TabletHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: bind the printer (job 2), printer control (job 4), background and storage (job 6). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TabletHost host;
    private SettingsActivity settings;

    @Before public void setUp() {
        host = TabletHost.install();
    }

    @After public void tearDown() {
        host.shutdown();
    }

    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the host for 200 ms so the screen's startup work can settle before the first check.
        host.run(200);
    }

    private void click(int id) {
        View view = settings.findViewById(id);
        // Waits up to 3000 ms for the button to be enabled, and fails rather than clicking a
        // disabled button.
        assertTrue(host.await(view::isEnabled, 3000));
        view.performClick();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's action run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitOperation(String text) {
        TextView view = settings.findViewById(R.id.settings_operation_text);
        assertTrue("shown: " + view.getText(),
                host.await(() -> text.contentEquals(view.getText()), 5000));
    }

    private boolean connected() {
        // Requires both the session state and the stub's link, so a state change without a real
        // link does not count.
        return host.service().session().state() == PrinterSession.State.CONNECTED
                && host.printer().linked();
    }

    /** Picks the paired M2_H and saves: binding saved, agent on, service started, printer linked. */
    private void bindPrinter() {
        open();
        Spinner selector = settings.findViewById(R.id.settings_printer_selector);
        // Item 1 of the selector is the paired printer, labelled as shown.
        assertEquals("M2_H · 已配对打印机 1", selector.getAdapter().getItem(1));
        selector.setSelection(1);
        click(R.id.btn_save_local_printer);
        assertTrue(host.await(this::connected, 5000));
    }

    @Test public void bindingThePairedPrinterStartsTheServiceAndConnects() {
        bindPrinter();
        BootReceiver.Config config = BootReceiver.loadConfig(settings);
        // The saved config points at the stub printer's address, is enabled and not paused, and
        // opts in to boot start.
        assertEquals(TabletHost.PRINTER_ADDRESS, config.deviceAddress);
        assertTrue(config.enabled && !config.paused && config.bootOptIn);
        assertTrue(host.service().isStarted());
        // The binding works with no cloud configured and no network, as the public state and the
        // operation text show.
        assertEquals("云端未配置 · 本地打印可用", host.service().publicState());
        assertEquals("本地设置已保存，正在连接打印机。无需网络。",
                ((TextView) settings.findViewById(R.id.settings_operation_text)).getText().toString());
    }

    @Test public void reconnectPauseAndStopControlThePrinter() {
        bindPrinter();
        // A manual reconnect must open exactly one new link.
        int links = host.printer().links();
        click(R.id.btn_reconnect_printer);
        awaitOperation("打印机已连接。");
        assertTrue(connected());
        assertEquals(links + 1, host.printer().links());

        // Pause asks for confirmation; once accepted, the saved config is paused.
        click(R.id.btn_pause_printer);
        confirm();
        assertTrue(BootReceiver.loadConfig(settings).paused);
        // Paused stays disconnected: no automatic reconnect after the first backoff step.
        host.run(2500);
        assertEquals(PrinterSession.State.DISCONNECTED, host.service().session().state());
        assertFalse(host.printer().linked());

        // Stop also asks for confirmation; it stops the service and disables the saved config.
        click(R.id.btn_stop_agent);
        confirm();
        assertFalse(host.service().isStarted());
        assertFalse(BootReceiver.loadConfig(settings).enabled);
        awaitOperation("现场服务已停止，可在首页恢复。");
    }

    @Test public void reconnectFeedbackBranches() {
        // With the second argument false, the message is empty.
        assertEquals("", ReconnectFeedbackPolicy.evaluate("CONNECTING", false, "", 0).message);
        ReconnectFeedbackPolicy.Result waiting =
                ReconnectFeedbackPolicy.evaluate("CONNECTING", true, "", 18000);
        assertEquals("连接时间较长，请检查打印机电源和其他设备的连接。", waiting.message);
        assertTrue(waiting.active);
        // DISCONNECTED with a reason saying the saved printer is not in the paired list maps to a
        // re-select message and is not active.
        ReconnectFeedbackPolicy.Result missing = ReconnectFeedbackPolicy.evaluate(
                "DISCONNECTED", true, "已保存的M2_H不在系统配对列表，请重新选择", 0);
        assertEquals("未找到已保存的打印机，请检查系统蓝牙配对后重新选择。", missing.message);
        assertFalse(missing.active);
        ReconnectFeedbackPolicy.Result failed =
                ReconnectFeedbackPolicy.evaluate("ERROR", true, "", 0);
        assertEquals("连接未成功，请确认打印机已开机且未被其他设备占用，再重试。", failed.message);
        assertTrue(failed.active);
    }

    @Test public void backgroundButtonsShowExactlyWhatIsOff() {
        open();
        View notifications = settings.findViewById(R.id.btn_notification_settings);
        View battery = settings.findViewById(R.id.btn_battery_settings);
        // In the default shadow state notifications are on, so their button is hidden, and battery
        // optimisation is not ignored, so that button shows.
        assertEquals(View.GONE, notifications.getVisibility());
        assertEquals(View.VISIBLE, battery.getVisibility());

        shadowOf(settings.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(settings.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(settings.getPackageName(), true);
        // The wait allows for the screen picking up the changed system state later rather than at
        // once.
        assertTrue(host.await(() -> notifications.getVisibility() == View.VISIBLE
                && battery.getVisibility() == View.GONE, 3000));
        assertEquals("常驻通知未开启 · 后台运行不受电池优化限制",
                ((TextView) settings.findViewById(R.id.settings_background_summary)).getText().toString());
    }

    @Test public void storageCheckReportsBothDatabases() {
        open();
        click(R.id.btn_check_local_storage);
        // The check reports 0 queued or running tasks, since this test creates none.
        awaitOperation("本机存储检查通过。当前 0 个排队/执行任务；本次检查不依赖网络。");
    }
}
