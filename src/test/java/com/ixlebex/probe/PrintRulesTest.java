/*
 * Checks the rules under the print queue in isolation, without the stub host. These are
 * CommandPolicy reply matching and completion evidence, PrintTransaction against a scripted
 * printer, the blank-row framing of Protocol.encodePage, and frame recovery in
 * Protocol.drainFrames. It also covers JobStore startup recovery and intake. The JobStore tests
 * build a fresh store on the Robolectric application and close it at the end. raster() and rows()
 * give a page with a single dot so frame counts are predictable, and frame() and progress() build
 * replies by hand.
 */
package com.ixlebex.probe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the print queue rests on: replies, completion evidence, framing, recovery, intake. */
@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {

    @Test
    public void repliesAndCompletionEvidenceFollowCommandPolicy() {
        // Command 0x21 is matched by a 0x31 reply, not by a 0x02 one, while 0x19 accepts a 0x00
        // reply.
        assertTrue(CommandPolicy.forCmd(0x21).matches(frame(0x31, 3)));
        assertFalse(CommandPolicy.forCmd(0x21).matches(frame(0x02)));
        assertTrue(CommandPolicy.forCmd(0x19).matches(frame(0x00)));
        // Status polls and unknown commands wait for nothing.
        assertEquals(CommandPolicy.Expect.NONE, CommandPolicy.forCmd(0xA3).expect);
        assertEquals(CommandPolicy.Expect.NONE, CommandPolicy.forCmd(0x77).expect);

        // progress(true) and progress(false) give status frames that differ only at payload
        // positions 1, 2 and 7; endJob is a bare 0xF4 frame.
        Protocol.Frame done = progress(true), busy = progress(false), endJob = frame(0xF4);
        // Together these cases show that evidence needs a not-done report, then a later done
        // report, then the end-job frame; a missing or reordered step fails.
        assertFalse(CommandPolicy.hasCompletionEvidence(Arrays.asList(busy, endJob)));
        assertFalse(CommandPolicy.hasCompletionEvidence(Arrays.asList(endJob, done)));
        // This frame equals progress(true), so a done report with no earlier busy one is not
        // enough.
        assertFalse(CommandPolicy.hasCompletionEvidence(
                Arrays.asList(frame(0xB3, 0, 1, 100, 0, 0, 0, 0, 0, 0), endJob)));
        assertTrue(CommandPolicy.hasCompletionEvidence(Arrays.asList(busy, done, endJob)));
    }

    @Test
    public void transactionSucceedsOnlyAfterThePageReportsDone() {
        // With reportsDone false, every status poll is answered busy, so the page never reports
        // done.
        ScriptedPrinter silentOnDone = new ScriptedPrinter(false);
        // The scripted printer is both link and clock, so the 60_000 ms limit runs out by sleep()
        // advancing a counter rather than by real waiting.
        PrintTransaction.Result timedOut = new PrintTransaction(silentOnDone, silentOnDone)
                .execute(rows(), 3, 60_000);
        assertFalse(timedOut.complete);
        // A transaction that times out before done never sends end job.
        assertFalse(silentOnDone.sent.contains(Protocol.CMD_END_JOB));

        ScriptedPrinter finishing = new ScriptedPrinter(true);
        PrintTransaction.Result printed = new PrintTransaction(finishing, finishing)
                .execute(rows(), 3, 60_000);
        assertTrue(printed.error, printed.complete);
        List<Integer> tail = finishing.sent.subList(finishing.sent.size() - 2, finishing.sent.size());
        assertEquals(Arrays.asList(Protocol.CMD_END_JOB, Protocol.CMD_DONE), tail);
    }

    @Test
    public void blankRowFramesKeepTheirRowNumberAndRepeat() {
        // raster(5) inks row 0 only; rows 1..294 go out as blank frames of 255 and 39 rows.
        List<byte[]> frames = rows();
        // Three frames: the inked row 0, then two blank runs.
        assertEquals(3, frames.size());
        // consumed is an out-parameter that drainFrames fills; it is reused across calls.
        int[] consumed = new int[1];
        Protocol.Frame first = Protocol.drainFrames(frames.get(1), frames.get(1).length, consumed).get(0);
        Protocol.Frame second = Protocol.drainFrames(frames.get(2), frames.get(2).length, consumed).get(0);
        assertEquals(Protocol.CMD_ROW_BLANK, first.cmd);
        // The first two payload bytes give the start row, high byte first: 0x0001 is row 1, and
        // 0x0100 is 256, which is 1 + 255. The last byte is the row count.
        assertArrayEquals(new byte[]{0, 1, 0, 0, 0, (byte) 255}, first.payload);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 39}, second.payload);
    }

    @Test
    public void drainFramesSkipsGarbageAndKeepsASplitFrame() throws Exception {
        byte[] corrupt = Protocol.frame(0x14, new byte[]{7});
        // Flipping one bit three bytes from the end makes drainFrames reject this frame.
        corrupt[corrupt.length - 3] ^= 0x01;
        byte[] status = Protocol.frame(0xB3, new byte[10]);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(new byte[]{0x55, 0x00, 0x13});
        wire.write(Protocol.frame(0x31, new byte[]{3}));
        wire.write(corrupt);
        // Only the first 6 bytes of the status frame are written, which leaves a frame split
        // across reads.
        wire.write(status, 0, 6);
        byte[] buffer = wire.toByteArray();

        int[] consumed = new int[1];
        List<Protocol.Frame> frames = Protocol.drainFrames(buffer, buffer.length, consumed);
        assertEquals(1, frames.size());
        assertEquals(0x31, frames.get(0).cmd);
        // consumed covers everything but the 6-byte partial tail, so the garbage and the corrupt
        // frame are dropped and the partial frame is kept.
        assertEquals(buffer.length - 6, consumed[0]);

        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // This is the next read: the unconsumed bytes are kept and the rest of the status frame is
        // appended.
        rest.write(buffer, consumed[0], buffer.length - consumed[0]);
        rest.write(status, 6, status.length - 6);
        byte[] joined = rest.toByteArray();
        frames = Protocol.drainFrames(joined, joined.length, consumed);
        assertEquals(1, frames.size());
        assertEquals(0xB3, frames.get(0).cmd);
        assertEquals(10, frames.get(0).payload.length);
        assertEquals(joined.length, consumed[0]);
    }

    @Test
    public void startupRecoveryRequeuesUnsentJobsAndHoldsRiskedOnes() {
        JobStore store = new JobStore(RuntimeEnvironment.getApplication());
        String first = create(store, "a", 1).job.jobId;
        String second = create(store, "b", 2).job.jobId;

        // Claims return the oldest queued job first.
        assertEquals(first, store.claimNextQueued("M2_H").jobId);
        // A job that was claimed but never risk-marked goes back to QUEUED without raising the
        // barrier.
        assertEquals(1, store.recoverOnStartup());
        assertEquals(JobStore.ST_QUEUED, store.getJob(first).status);
        assertFalse(store.getReadinessBarrier("M2_H").required);

        assertEquals(first, store.claimNextQueued("M2_H").jobId);
        // Once the job is risk-marked, recovery turns it UNKNOWN and raises the printer's barrier.
        assertTrue(store.markRiskStarted(first, 1));
        assertEquals(1, store.recoverOnStartup());
        assertEquals(JobStore.ST_UNKNOWN, store.getJob(first).status);
        assertTrue(store.getReadinessBarrier("M2_H").required);
        // The barrier blocks claims even though the second job is still queued.
        assertNull(store.claimNextQueued("M2_H"));
        assertEquals(JobStore.ST_QUEUED, store.getJob(second).status);
        store.close();
    }

    @Test
    public void createJobReturnsDuplicatesRefusesConflictsAndAFullQueue() {
        JobStore store = new JobStore(RuntimeEnvironment.getApplication());
        JobStore.CreateResult first = create(store, "a", 1);
        // The same key with the same pixels is accepted as a duplicate of the stored job.
        JobStore.CreateResult again = create(store, "a", 1);
        assertTrue(again.accepted && again.duplicate);
        assertEquals(first.job.jobId, again.job.jobId);

        // The same key with different pixels (mark 2) is refused as a conflict, and the stored job
        // is returned.
        JobStore.CreateResult conflict = create(store, "a", 2);
        assertFalse(conflict.accepted);
        assertTrue(conflict.conflict);
        assertEquals(first.job.jobId, conflict.job.jobId);

        // With one job stored, the overload with an extra last argument of 1 refuses a new key as
        // capacityFull.
        JobStore.CreateResult full = store.createJob("b", raster(2), 272, 295, 3, 1,
                "m2h-captured-v1", 1);
        assertFalse(full.accepted);
        assertTrue(full.capacityFull);
        // A job already accepted is still returned when the queue is full.
        assertTrue(store.createJob("a", raster(1), 272, 295, 3, 1, "m2h-captured-v1", 1).duplicate);
        store.close();
    }

    private static JobStore.CreateResult create(JobStore store, String key, int mark) {
        // Uses the same dimensions and trailing values as PrintQueueTest's queue().
        return store.createJob(key, raster(mark), 272, 295, 3, 1, "m2h-captured-v1");
    }

    private static byte[] raster(int mark) {
        byte[] pixels = new byte[272 * 295];
        Arrays.fill(pixels, (byte) 0xFF);
        // There is one black pixel at index mark: mark 5 is row 0, column 5, and different marks
        // give different content under one key.
        pixels[mark] = 0;
        return pixels;
    }

    private static List<byte[]> rows() {
        return Arrays.asList(Protocol.encodePage(raster(5), 272, 295, 295));
    }

    private static Protocol.Frame frame(int cmd, int... payload) {
        // Each int is narrowed to a byte, so values above 127 such as 255 keep their low 8 bits.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) bytes[i] = (byte) payload[i];
        return new Protocol.Frame(cmd, bytes);
    }

    private static Protocol.Frame progress(boolean done) {
        return frame(0xB3, 0, done ? 1 : 0, done ? 100 : 40, 0, 0, 0, 0, done ? 0 : 1, 0, 0);
    }

    /** A printer on a link and clock of the test's own: it answers as CommandPolicy expects. */
    private static final class ScriptedPrinter implements PrintTransaction.Link, PrintTransaction.Clock {
        /**
         * sent holds the command byte of each write; received holds replies in arrival order.
         */
        final List<Integer> sent = new ArrayList<>();
        final List<Protocol.Frame> received = new ArrayList<>();
        final boolean reportsDone;
        /**
         * Virtual time, advanced only by sleep().
         */
        long now;

        ScriptedPrinter(boolean reportsDone) { this.reportsDone = reportsDone; }

        /**
         * cursor and beginPageWindow both return the reply count, so a later receivedAfter sees
         * only frames added since.
         */
        @Override public long cursor() { return received.size(); }
        @Override public long beginPageWindow() { return received.size(); }
        @Override public boolean connected() { return true; }
        @Override public List<Protocol.Frame> receivedAfter(long cursor) {
            // Returns a copy, so later writes don't change a list the caller already holds.
            return new ArrayList<>(received.subList((int) cursor, received.size()));
        }
        @Override public void write(byte[] data, long deadline) {
            // The command is taken from the third byte of each written frame.
            int cmd = data[2] & 0xff;
            sent.add(cmd);
            if (cmd == Protocol.CMD_STATUS) received.add(progress(reportsDone));
            // A command in the first column of a pair gets one empty reply frame with the second
            // column's command; any other command gets no reply.
            int[][] replies = {{0x21, 0x31}, {0x01, 0x02}, {0x13, 0x14}, {0xE3, 0xE4},
                    {0xF3, 0xF4}, {0x19, 0x00}};
            for (int[] reply : replies) if (reply[0] == cmd) received.add(frame(reply[1]));
        }
        @Override public long now() { return now; }
        @Override public void sleep(long ms) { now += ms; }
    }
}
