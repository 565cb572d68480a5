/*
 * Drives ProbeService through TabletHost to check when a boot broadcast restores it and what its
 * foreground notification shows. Each test starts with a printer configured at port 8080 and the
 * agent enabled. boot() delivers a broadcast to BootReceiver and returns the service intent it
 * started, or null when it started none. The notification is read through Robolectric's shadow
 * NotificationManager under ProbeService.NOTIFY_ID.
 */
package com.ixlebex.probe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CompoundButton;

import com.ixlebex.stubs.host.TabletHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot restore (job 5) and the foreground notification (job 16). */
@RunWith(RobolectricTestRunner.class)
public class BootAndNotificationTest {
    private TabletHost host;

    @Before public void setUp() {
        host = TabletHost.install();
        BootReceiver.configure(host.app(), TabletHost.PRINTER_ADDRESS, 8080);
        BootReceiver.setAgentEnabled(host.app(), true);
    }

    @After public void tearDown() {
        host.shutdown();
    }

    private boolean connected() {
        return host.service().isStarted()
                && host.service().session().state() == PrinterSession.State.CONNECTED;
    }

    private Intent boot(String action) {
        host.pump();
        new BootReceiver().onReceive(host.app(), new Intent(action));
        return shadowOf(host.app()).peekNextStartedService();
    }

    @Test public void bootRestoresOnlyWhenEnabledAndOptedIn() {
        // Started for the foreground while the agent is off, the service enters it and ends.
        BootReceiver.setAgentEnabled(host.app(), false);
        ProbeService.start(host.app());
        host.pump();
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertFalse(host.service().isStarted());
        BootReceiver.setAgentEnabled(host.app(), true);

        // With the opt-in off, a boot starts nothing. The settings switch shows it off, and one
        // click turns it on.
        BootReceiver.setAutoStart(host.app(), false);
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton optIn = settings.findViewById(R.id.switch_boot_restore);
        assertFalse(optIn.isChecked());
        optIn.performClick();
        assertTrue(BootReceiver.isAutoStart(host.app()));

        // ACTION_USER_UNLOCKED restores as well, and its intent is marked as a boot restore. The
        // service then reaches CONNECTED within 5 s.
        Intent restore = boot(Intent.ACTION_USER_UNLOCKED);
        assertEquals(restore.toString(), ProbeService.ACTION_RESTORE, restore.getAction());
        assertTrue(restore.getBooleanExtra(ProbeService.EXTRA_BOOT_RESTORE, false));
        assertTrue(host.await(this::connected, 5000));

        // After the user stops the service, a later boot starts nothing.
        host.service().userStop();
        host.pump();
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test public void notificationTellsServicePrinterAndJobAndOpensTheWorkbench() throws Exception {
        ProbeService.start(host.app());
        assertTrue(host.await(this::connected, 5000));
        NotificationManager manager = host.app().getSystemService(NotificationManager.class);
        // The three text lines are: cloud not configured with local printing available, printer
        // connected, and no active task.
        assertTrue(text(manager), host.await(() -> text(manager).startsWith(
                "云端未配置 · 本地打印可用\n打印机：已连接\n活动任务：无"), 3000));

        // A silent printer keeps the job active while the app waits for its answer.
        host.printer().setSilent(true);
        // 80240 bytes is 272 × 295, one byte per dot. The silent printer never finishes the job,
        // so it stays the active task the notification names.
        JobStore.Job job = host.service().store().createJob("notify-1", new byte[80240],
                272, 295, 3, 1, "m2h-captured-v1").job;
        // kick sets the executor going on the new job.
        host.service().executor().kick();
        assertTrue(text(manager), host.await(() -> text(manager).contains("活动任务：" + job.jobId), 5000));

        Notification shown = shadowOf(manager).getNotification(ProbeService.NOTIFY_ID);
        // Sending the content intent must open LocalWorkbenchActivity.
        shown.contentIntent.send();
        assertEquals(LocalWorkbenchActivity.class.getName(),
                shadowOf(host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(NotificationManager manager) {
        // Returns an empty string while no notification is posted, so the await predicates can
        // poll it before one appears.
        Notification shown = shadowOf(manager).getNotification(ProbeService.NOTIFY_ID);
        return shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
