/*
 * Drives the print queue end to end on a simulated tablet. Before each test the printer is bound
 * by saving from the settings screen. Each test then stores label jobs in the service's JobStore
 * and follows their status. Meanwhile the stub printer records every command, page and link. Jobs
 * go in through queue() with a 272 by 295 gray raster from label(), and awaitStatus() polls the
 * store for progress. The tests cover a normal print, a printer that stops answering, and link
 * drops before and during sending, and each checks what the store, the readiness barrier and the
 * printer end up with.
 */
package com.ixlebex.probe;

import android.widget.Button;

import com.ixlebex.stubs.host.TabletHost;
import com.ixlebex.stubs.printer.M2hPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: the print queue run on the printer, from the binding saved in Settings. */
@RunWith(RobolectricTestRunner.class)
public class PrintQueueTest {
    /**
     * The host builds the simulated tablet and hands out the stub printer and the service; it is
     * shut down after each test.
     */
    private TabletHost host;
    private ProbeService service;
    private JobStore store;
    private M2hPrinter printer;
    /**
     * Counts the labels queued so far; it numbers the idempotency keys and moves the dot row in
     * label().
     */
    private int labels;

    @Before
    public void bindPrinterInSettings() {
        host = TabletHost.install();
        printer = host.printer();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs the host for 300 ms so the screen's startup work can finish before the save button
        // is clicked.
        host.run(300);
        ((Button) settings.get().findViewById(R.id.btn_save_local_printer)).performClick();
        // The service and its store are read only after the save, which is the step that starts
        // the service, as SettingsTest checks.
        service = host.service();
        store = service.store();
        // Every test starts from a connected session, and 5000 ms is the time allowed for the
        // first link.
        assertTrue("printer connected", host.await(this::connected, 5000));
        settings.pause().stop().destroy();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void queuedJobIsPrintedWithCompletionEvidence() {
        // label() is called before queue(), so labels is still 0 and the dots land on row 240.
        byte[] pixels = label();
        JobStore.Job job = queue(pixels);

        // awaitStatus returns the status read after the wait even if the wait timed out, so a
        // failure shows the status actually reached.
        assertEquals(JobStore.ST_SUCCEEDED, awaitStatus(job, JobStore.ST_SUCCEEDED, 10000));
        JobStore.Job done = store.getJob(job.jobId);
        // The result must come from the device on the first attempt, not from a retry.
        assertEquals(JobStore.SRC_DEVICE, done.resultSource);
        assertEquals(1, done.attemptNo);
        // The end page was followed by status polls, then end job and done.
        List<Integer> sent = printer.commands();
        // tail starts at the last end-page command, so tail.get(1) is the command sent right after
        // it.
        List<Integer> tail = sent.subList(sent.lastIndexOf(Protocol.CMD_END_PAGE), sent.size());
        assertEquals(Protocol.CMD_STATUS, (int) tail.get(1));
        assertEquals(Arrays.asList(Protocol.CMD_END_JOB, Protocol.CMD_DONE),
                tail.subList(tail.size() - 2, tail.size()));
        assertEquals(1, printer.pages().size());
        assertPrinted(pixels, printer.pages().get(0));

        // A manual reconnect while frames are being written leaves the live link alone.
        int links = printer.links();
        // Two status queries with a 1000 ms limit keep the session in SENDING long enough to call
        // retryConnect meanwhile.
        Thread sending = new Thread(() -> service.session().send(Arrays.asList(
                Protocol.statusQuery(), Protocol.statusQuery()), 1000, PrinterSession.Stage.SEND_CONTROL));
        sending.start();
        assertTrue(host.await(() -> service.session().state() == PrinterSession.State.SENDING, 2000));
        service.session().retryConnect();
        assertEquals(PrinterSession.State.SENDING, service.session().state());
        assertTrue(host.await(this::connected, 5000));
        assertEquals(links, printer.links());
    }

    @Test
    public void silentPrinterLeavesJobUnknownUntilResolvedAndNewSession() {
        // With the printer silent, the first job cannot finish, so it ends UNKNOWN, marked
        // risk-started, with the barrier raised.
        printer.setSilent(true);
        JobStore.Job first = queue(label());
        assertEquals(JobStore.ST_UNKNOWN, awaitStatus(first, JobStore.ST_UNKNOWN, 10000));
        JobStore.Job unknown = store.getJob(first.jobId);
        assertEquals(1, unknown.riskStarted);
        assertTrue(store.getReadinessBarrier("M2_H").required);

        printer.setSilent(false);
        JobStore.Job second = queue(label());
        // Snapshot taken after the second job is queued; an unchanged count later proves nothing
        // was written while the queue was blocked.
        int commands = printer.commands().size();
        host.run(1500);
        assertEquals(JobStore.ST_QUEUED, store.getJob(second.jobId).status);
        assertTrue(service.executor().blockedReason().contains(first.jobId));

        // The operator's retry passes the stateVersion read from the UNKNOWN job.
        JobStore.ActionResult retry = store.resolveUnknownResult(first.jobId,
                JobStore.ACT_RETRY, "operator-1", unknown.stateVersion);
        assertTrue(retry.message, retry.ok);
        // Resolved, but the printer still runs the session that went silent: nothing is sent.
        host.run(1500);
        assertEquals(JobStore.ST_QUEUED, store.getJob(first.jobId).status);
        assertEquals(commands, printer.commands().size());
        assertTrue(store.getReadinessBarrier("M2_H").required);

        // The wait below requires a new session id as well as CONNECTED, so the old connected
        // session cannot satisfy it.
        int session = service.session().stats().sessionId;
        service.reconnectPrinter();
        assertTrue(host.await(() -> connected() && service.session().stats().sessionId != session,
                5000));
        assertEquals(JobStore.ST_SUCCEEDED, awaitStatus(first, JobStore.ST_SUCCEEDED, 10000));
        assertEquals(JobStore.ST_SUCCEEDED, awaitStatus(second, JobStore.ST_SUCCEEDED, 10000));
        // Both labels print only in the new session, one page each, and the barrier is cleared.
        assertEquals(2, printer.pages().size());
        assertFalse(store.getReadinessBarrier("M2_H").required);
    }

    @Test
    public void linkDropBeforeClaimKeepsJobQueuedButDropWhileSendingIsUnknown() {
        printer.dropLink();
        // The link is confirmed down before queueing, so the job is stored while no link exists.
        assertTrue(host.await(() -> !connected(), 2000));
        JobStore.Job waiting = queue(label());
        host.run(300);
        JobStore.Job queued = store.getJob(waiting.jobId);
        assertEquals(JobStore.ST_QUEUED, queued.status);
        // attemptNo 0 shows the job was never claimed while the link was down.
        assertEquals(0, queued.attemptNo);
        // The session reconnects on its own and the job is printed once.
        assertEquals(JobStore.ST_SUCCEEDED, awaitStatus(waiting, JobStore.ST_SUCCEEDED, 10000));
        assertEquals(1, printer.pages().size());

        // Here the link drops when the end-page command arrives, after the row frames have gone
        // out.
        printer.dropOn(Protocol.CMD_END_PAGE);
        JobStore.Job cut = queue(label());
        assertEquals(JobStore.ST_UNKNOWN, awaitStatus(cut, JobStore.ST_UNKNOWN, 10000));
        // Frames may have reached the printer: no automatic reconnect, no reprint.
        host.run(2500);
        assertFalse(connected());
        assertEquals(JobStore.ST_UNKNOWN, store.getJob(cut.jobId).status);
        assertEquals(1, printer.pages().size());
    }

    private boolean connected() {
        return host.service().session().state() == PrinterSession.State.CONNECTED;
    }

    /** Queues a label as the local workbench's sync does. */
    private JobStore.Job queue(byte[] pixels) {
        // labels is incremented before use, so the first key is local:label-1 and each call gets a
        // new key.
        JobStore.CreateResult result = store.createJob("local:label-" + (++labels), pixels,
                272, 295, 3, 1, "m2h-captured-v1");
        assertTrue(result.error, result.accepted);
        service.executor().kick();
        return result.job;
    }

    private String awaitStatus(JobStore.Job job, String status, long ms) {
        // The await result is ignored; the caller compares the status that is read afterwards.
        host.await(() -> status.equals(store.getJob(job.jobId).status), ms);
        return store.getJob(job.jobId).status;
    }

    /** A gray label (0 = black): a bar, a diagonal and a row of three dots, one per label. */
    private byte[] label() {
        // Row-major raster with index y * 272 + x; 0xFF is white.
        byte[] pixels = new byte[272 * 295];
        Arrays.fill(pixels, (byte) 0xFF);
        // The bar covers rows 20 to 59 and columns 16 to 255.
        for (int y = 20; y < 60; y++) {
            for (int x = 16; x < 256; x++) pixels[y * 272 + x] = 0;
        }
        // The i-th diagonal pixel sits at row 100 + i, column 40 + 2i.
        for (int i = 0; i < 120; i++) pixels[(100 + i) * 272 + 40 + i * 2] = 0;
        // The dot row is 240 plus the labels queued so far: 240 for the first label and 241 for
        // the second, so the pages differ.
        for (int x : new int[]{3, 136, 271}) pixels[(240 + labels) * 272 + x] = 0;
        return pixels;
    }

    /**
     * Packs the expected rows with black pixels as set bits, most significant bit first. For
     * example, x = 3 gives byte 0 bit 0x10, x = 136 gives byte 17 bit 0x80, and x = 271 gives byte
     * 33 bit 0x01.
     */
    private static void assertPrinted(byte[] pixels, M2hPrinter.Page page) {
        int dots = 0;
        for (int y = 0; y < 295; y++) {
            // Each row gets a fresh buffer, so bits never carry into the next row.
            byte[] row = new byte[Protocol.ROW_BYTES];
            for (int x = 0; x < 272; x++) {
                if (pixels[y * 272 + x] == 0) {
                    row[x >> 3] |= (byte) (0x80 >> (x & 7));
                    dots++;
                }
            }
            assertArrayEquals("row " + y, row, page.row(y));
        }
        // The page's total black-dot count must equal the count of black pixels in the source.
        assertEquals(dots, page.blackDots());
    }
}
