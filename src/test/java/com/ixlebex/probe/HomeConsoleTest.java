/*
 * Robolectric tests of the home screen, MainActivity, each running against a TabletHost that setUp
 * installs and tearDown shuts down. open() builds the activity, press() waits for a given status
 * title and an enabled primary button before clicking it, and nextActivity() reports where that
 * click went. One test covers first run, where settings open and every screen shares the theme.
 * Another binds a printer and walks the primary button through the connected, paused, stopped,
 * Bluetooth-off and permission-denied branches in turn, each state set up by the one before. The
 * last test calls the startup policy directly, with no screen.
 */
package com.ixlebex.probe;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixlebex.stubs.host.TabletHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixlebex.probe.TabletStartupPolicy.Action.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home console (job 1): state lines and every primary-button branch; screens open (issue 2). */
@RunWith(RobolectricTestRunner.class)
public class HomeConsoleTest {
    private TabletHost host;
    /**
     * Assigned only by open(), so text(), press() and nextActivity() comparisons need open() to
     * have run first.
     */
    private MainActivity home;

    @Before public void setUp() {
        host = TabletHost.install();
    }

    @After public void tearDown() {
        host.shutdown();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // host.run(200) is called and the tests read them.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(200);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Waits until Home shows this title and primary button, then presses the button. */
    private void press(String title, String button) {
        // Title, button label and enabled state must all match within 4000 before the click; if
        // they never do, the assertion message shows what Home displayed instead.
        assertTrue("shown: " + text(R.id.home_status_title) + " / " + text(R.id.btn_primary),
                host.await(() -> title.equals(text(R.id.home_status_title))
                        && button.equals(text(R.id.btn_primary))
                        && home.findViewById(R.id.btn_primary).isEnabled(), 4000));
        home.findViewById(R.id.btn_primary).performClick();
    }

    private boolean connected() {
        // session() is consulted only once the service reports it has started.
        return host.service().isStarted()
                && host.service().session().state() == PrinterSession.State.CONNECTED;
    }

    private String nextActivity() {
        // Robolectric removes the intent from the application's started-activity queue, so each
        // call sees the next launch and not one already checked.
        Intent next = shadowOf(host.app()).getNextStartedActivity();
        // Explicit intents yield the target class name and implicit ones, such as the Bluetooth
        // settings screen, yield their action, so one helper serves both kinds of assertion.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test public void firstRunOpensSettingsAndScreensCarryTheTheme() {
        open();
        assertEquals("选择已配对的打印机，保存连接设置后即可自动运行。", text(R.id.home_status_detail));
        press("完成首次设置", "完成设置");
        assertEquals(SettingsActivity.class.getName(), nextActivity());

        TypedValue background = new TypedValue();
        // Home and two freshly built screens must each have page_content, and their theme's
        // colorBackground must resolve to ui_background.
        for (android.app.Activity screen : new android.app.Activity[]{home,
                Robolectric.buildActivity(SettingsActivity.class).setup().get(),
                Robolectric.buildActivity(WorkbenchActivity.class).setup().get()}) {
            assertTrue(screen.findViewById(R.id.page_content) != null);
            assertTrue(screen.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true));
            assertEquals(ContextCompat.getColor(home, R.color.ui_background), background.data);
        }
        // The profile's errors are printed as the failure message, so a failed load shows which of
        // the 17 checks disagreed.
        Profile.LoadResult profile = Profile.load(home);
        assertTrue(profile.errors.toString(), profile.ok);
        assertEquals("配置加载成功（17 项校验，0 项不一致）", profile.summary());
    }

    @Test public void boundPrinterRestoresServiceAndEachPrimaryActionActs() {
        // Binds the host's printer address with port 8080 and enables the agent before Home opens,
        // so Home restores the service itself.
        BootReceiver.configure(host.app(), TabletHost.PRINTER_ADDRESS, 8080);
        BootReceiver.setAgentEnabled(host.app(), true);
        open();
        // Home restores the enabled service on its own, and the service connects the printer.
        assertTrue(host.await(this::connected, 5000));
        press("打印机已连接", "打开打印工作台");
        assertEquals(LocalWorkbenchActivity.class.getName(), nextActivity());
        assertEquals("M2_H · 已连接", text(R.id.home_printer_state));
        assertEquals("云端未配置 · 本地打印可用", text(R.id.home_service_state));
        assertEquals("0 个", text(R.id.home_queue_count));

        // The paused branch must persist: after the resume button, the stored config's paused flag
        // is back to false.
        host.service().pausePrinter();
        assertTrue(host.await(() -> "连接已暂停".equals(text(R.id.home_printer_state)), 4000));
        press("打印机连接已暂停", "恢复打印机连接");
        assertTrue(host.await(this::connected, 5000));
        assertFalse(BootReceiver.loadConfig(home).paused);

        host.service().userStop();
        press("现场服务已停止", "恢复运行");
        assertTrue(host.await(this::connected, 5000));

        // Bluetooth is switched off on the shadow adapter, so the next primary action opens the
        // system Bluetooth settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        press("请开启蓝牙", "打开蓝牙设置");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity());

        // Bluetooth is still off here, yet Home shows the permission branch, so a denied
        // BLUETOOTH_CONNECT outranks a disabled adapter; exactly that one permission is requested.
        shadowOf(host.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        press("需要蓝牙授权", "完成授权");
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * The eight arguments are positional. off sets the fifth and sixth arguments to false and
     * running sets both to true, which moves restore from on to off and auto-connect from off to
     * on.
     */
    @Test public void startupPolicyRules() {
        // Restoring the agent needs no Bluetooth; auto-connect needs it running, unpaused, clean.
        TabletStartupPolicy.Decision off =
                TabletStartupPolicy.evaluate(true, false, true, true, false, false, false, false);
        assertTrue(off.shouldRestoreAgent);
        assertFalse(off.mayAutoConnectPrinter);
        assertEquals(ENABLE_BLUETOOTH, off.primaryAction);
        TabletStartupPolicy.Decision running =
                TabletStartupPolicy.evaluate(true, false, true, true, true, true, false, false);
        assertTrue(running.mayAutoConnectPrinter && !running.shouldRestoreAgent);
        assertEquals(OPEN_WORKBENCH, running.primaryAction);
        // The first failed condition wins.
        assertEquals(REVIEW_TASK, TabletStartupPolicy.evaluate(
                true, false, true, true, false, true, true, true).primaryAction);
        // running with only the eighth argument set to true: auto-connect is refused.
        assertFalse(TabletStartupPolicy.evaluate(
                true, false, true, true, true, true, false, true).mayAutoConnectPrinter);
        // A false first argument gives START_AGENT although every later argument matches running.
        assertEquals(START_AGENT, TabletStartupPolicy.evaluate(
                false, false, true, true, true, false, false, false).primaryAction);
        // A false fourth argument gives REQUEST_PERMISSION; a true second and false third give
        // CONFIGURE.
        assertEquals(REQUEST_PERMISSION, TabletStartupPolicy.evaluate(
                true, false, true, false, true, false, false, false).primaryAction);
        assertEquals(CONFIGURE, TabletStartupPolicy.evaluate(
                true, true, false, false, false, false, false, false).primaryAction);
    }
}
