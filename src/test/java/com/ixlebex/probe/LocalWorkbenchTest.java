/*
 * Tests of the local print workbench and the stores behind it. The first test drives
 * LocalWorkbenchActivity end to end against the host's service and fake printer: print, search,
 * correct, reprint, cancel, and settle a label whose result is unknown. Its later steps depend on
 * the page count and queue left by the earlier ones. Other tests call LocalLabelStore and JobStore
 * directly to pin their refusal codes and paging. Helpers read records through recordsPage, walk
 * the view tree for text and buttons, and wait through host.await with the on-screen message as
 * the failure text.
 */
package com.ixlebex.probe;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LocalWorkbenchTest {
    private TabletHost host;
    /**
     * Kept so tearDown can pause, stop and destroy the screen; it stays null in the store-only
     * tests, which never build one.
     */
    private ActivityController<LocalWorkbenchActivity> screen;
    private LocalWorkbenchActivity activity;

    @Before public void setUp() {
        host = TabletHost.install();
    }

    @After public void tearDown() {
        // The screen is torn down before the host shuts down.
        if (screen != null) screen.pause().stop().destroy();
        host.shutdown();
    }

    /** Issue 5: print, find, correct, reprint, cancel, settle an UNKNOWN label, refuse empty input. */
    @Test public void printsAndKeepsLocalRecords() {
        // Bind the paired printer as Settings does; the service starts and connects it.
        BootReceiver.configure(host.app(), TabletHost.PRINTER_ADDRESS, 8080);
        BootReceiver.setAgentEnabled(host.app(), true);
        // Starts the service after the binding is saved; host.pump() is called before the service
        // is read.
        ProbeService.start(host.app());
        host.pump();
        ProbeService service = host.service();
        await(() -> service.session().state() == PrinterSession.State.CONNECTED, 10_000);
        screen = Robolectric.buildActivity(LocalWorkbenchActivity.class).setup();
        activity = screen.get();
        // The screen must show the printer as connected before any label is entered.
        await(() -> text(R.id.local_connection).contains("M2_H 已连接"), 5_000);

        // An empty 住院号 says why and creates nothing.
        activity.findViewById(R.id.local_preview_button).performClick();
        // records("") lists every record, so an empty list proves the refused preview created
        // nothing at all.
        assertEquals("请填写住院号。", text(R.id.local_message));
        assertTrue(records("").isEmpty());

        // Two patients, each previewed, submitted and printed.
        printLabel("ZY1001", "HA", 1);
        // The last argument is the expected total page count after the print: 1 after the first
        // patient, 2 after the second.
        printLabel("ZY1002", "TN", 2);
        assertEquals(2, host.printer().pages().size());
        assertTrue(host.printer().pages().get(1).blackDots() > 0);

        // Records tab: found by 住院号 and corrected; only the changed field is sent.
        activity.findViewById(R.id.local_records_tab).performClick();
        ((EditText) activity.findViewById(R.id.local_records_query)).setText("ZY1001");
        activity.findViewById(R.id.local_records_search).performClick();
        // The search must list ZY1001 and filter out ZY1002.
        await(() -> listText().contains("ZY1001") && !listText().contains("ZY1002"), 5_000);
        // Records are newest first, so this is the original label's intent id, which the reprint
        // later points back to.
        String first = (String) records("ZY1001").get(0).get("intent_id");
        click("修改");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.record_edit_age)).setText("45");
        ((EditText) edit.findViewById(R.id.record_edit_reason)).setText("补录年龄");
        ((EditText) edit.findViewById(R.id.record_edit_operator)).setText("护士甲");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(R.id.local_message).startsWith("修改已保存"), 5_000);
        List<?> history = (List<?>) service.localLabels().detail(first, service.store()).get("history");
        // Reason and operator were filled too, but the history entry's changes hold only the age
        // field.
        assertEquals(Collections.singletonMap("age", "45"), ((Map<?, ?>) history.get(0)).get("changes"));
        click("详情");
        // The detail dialog is recognised as the latest dialog once it is no longer the edit
        // dialog; its whole text is collected.
        await(() -> ShadowDialog.getLatestDialog() != edit, 5_000);
        StringBuilder detail = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), detail);
        assertTrue(detail.toString(), detail.toString().contains("护士甲：补录年龄\n    年龄 → 45"));

        // Reprint from the records tab: previewed again, submitted and printed.
        click("重打");
        // An enabled submit button means the reprint preview is ready.
        await(() -> activity.findViewById(R.id.local_submit).isEnabled(), 10_000);
        activity.findViewById(R.id.local_submit).performClick();
        // The newest ZY1001 record is the reprint. Two records and a third page prove it printed
        // as a new record, carrying reprint_of and the corrected age of 45.
        await(() -> jobOf("ZY1001", "SUCCEEDED") && records("ZY1001").size() == 2, 30_000);
        assertEquals(3, host.printer().pages().size());
        Map<String, Object> reprint = records("ZY1001").get(0);
        assertEquals(first, reprint.get("reprint_of"));
        assertEquals("45", reprint.get("age"));

        // A silent printer leaves the next label UNKNOWN, and the queue waits behind it.
        host.printer().setSilent(true);
        // A negative page count skips the print wait, because this label is expected to end
        // UNKNOWN.
        printLabel("ZY1003", "PHN", -1);
        await(() -> jobOf("ZY1003", "UNKNOWN"), 30_000);
        // A label queued behind it is cancelled from the records tab.
        printLabel("ZY1004", "CH", -1);
        // ZY1004 stays QUEUED behind the unresolved ZY1003, so it can still be cancelled.
        await(() -> jobOf("ZY1004", "QUEUED"), 5_000);
        activity.findViewById(R.id.local_records_tab).performClick();
        ((EditText) activity.findViewById(R.id.local_records_query)).setText("ZY1004");
        activity.findViewById(R.id.local_records_search).performClick();
        await(() -> listText().contains("排队中"), 5_000);
        click("取消");
        await(() -> text(R.id.local_message).equals("已取消，这张标签不会打印。"), 5_000);
        assertTrue(jobOf("ZY1004", "CANCELLED"));

        // Settled here: not printed, queued again; after a reconnect the queue moves on.
        await(() -> find(activity.getWindow().getDecorView(), "未打印，重新排队") != null, 5_000);
        assertNotNull(find(activity.getWindow().getDecorView(), "已打印"));
        assertNotNull(find(activity.getWindow().getDecorView(), "放弃追查"));
        click("未打印，重新排队");
        await(() -> jobOf("ZY1003", "QUEUED"), 5_000);
        // Requeuing sets the readiness barrier for M2_H. Only after the printer speaks again and
        // is reconnected does ZY1003 print, giving page 4, since ZY1004 was cancelled.
        assertTrue(service.store().getReadinessBarrier("M2_H").required);
        host.printer().setSilent(false);
        service.reconnectPrinter();
        await(() -> jobOf("ZY1003", "SUCCEEDED"), 30_000);
        assertEquals(4, host.printer().pages().size());
        // Once settled, the requeue button is gone from the screen.
        assertNull(find(activity.getWindow().getDecorView(), "未打印，重新排队"));
    }

    /** A label the printer font cannot draw is refused with its reason; its draft is given back. */
    @Test public void refusesCharactersTheLabelCannotPrint() {
        // No printer is bound here, so the wait is only for any connection text.
        screen = Robolectric.buildActivity(LocalWorkbenchActivity.class).setup();
        activity = screen.get();
        await(() -> text(R.id.local_connection).startsWith("打印机"), 5_000);
        ((EditText) activity.findViewById(R.id.local_inpatient)).setText("ZY\uE000");
        ((Spinner) activity.findViewById(R.id.local_diagnosis)).setSelection(1);
        activity.findViewById(R.id.local_preview_button).performClick();
        await(() -> text(R.id.local_message).equals("内容含有标签无法打印的字符，请修改后重试。"), 10_000);
        assertFalse(activity.findViewById(R.id.local_submit).isEnabled());
        // The refused draft remains as the newest record for that patient, with status CANCELLED.
        assertEquals("CANCELLED", records("ZY\uE000").get(0).get("status"));
    }

    /** The store rules the workbench rests on: accept, correct, reprint, cancel. */
    @Test public void labelStoreRules() {
        LocalLabelStore labels = host.service().localLabels();
        JobStore jobs = host.service().store();
        // Diagnosis codes are case-sensitive: lowercase ha is refused.
        refused("INVALID_DIAGNOSIS", () -> labels.prepare("ZY2001", "ha", null, null, ""));
        String id = (String) labels.prepare("ZY2001", "HA", null, null, "").get("intent_id");
        // A label cannot be accepted until freeze has stored its rendered pixels.
        refused("PREVIEW_REQUIRED", () -> labels.accept(id));
        byte[] pixels = LabelRenderer.render("1", "ZY2001", "HA", null, 1).pixels;
        labels.freeze(id, pixels);

        // A correction applies at the revision it read; a replay of the same edit changes nothing.
        Map<String, Object> age = Collections.singletonMap("age", "50");
        labels.correct(id, 1, age, "补录年龄", "护士甲", "edit-0001");
        // The replay reuses edit id edit-0001 and is ignored. A different edit at the same base
        // revision 1 is a conflict, and revision 2 shows exactly one correction applied.
        labels.correct(id, 1, age, "补录年龄", "护士甲", "edit-0001");
        refused("EDIT_CONFLICT", () -> labels.correct(id, 1,
                Collections.singletonMap("age", "51"), "再改", "护士乙", "edit-0002"));
        assertEquals(2, record(labels, jobs, id).get("revision"));

        // A reprint keeps the patient and inherits the corrected age.
        refused("PATIENT_CHANGED", () -> labels.prepareReprint(id, "ZY2002", "HA", null, "", jobs));
        String again = (String) labels.prepareReprint(id, "ZY2001", "TN", null, "", jobs).get("intent_id");
        assertEquals("50", record(labels, jobs, again).get("age"));
        labels.freeze(again, pixels);
        labels.cancelUnsent(again, jobs);
        // A frozen label cancelled before sending can no longer be accepted.
        refused("CANCELLED", () -> labels.accept(again));

        // Accepted, it becomes a job; cancel waits for an open print result and leaves a printed one.
        labels.accept(id);
        labels.enqueueAccepted(jobs);
        JobStore.Job job = jobs.claimNextQueued("M2_H");
        // The job's idempotency key is local: plus the label's intent id, e.g. local:<id>.
        assertEquals("local:" + id, job.idemKey);
        jobs.finishJob(job.jobId, "UNKNOWN", "error", "TEST", "");
        // Cancel is refused while the job's result is UNKNOWN. Resolving it as printed needs the
        // job's current stateVersion.
        refused("PRINT_RESULT_REQUIRED", () -> labels.cancelUnsent(id, jobs));
        assertTrue(jobs.resolveUnknownResult(job.jobId, JobStore.ACT_PRINTED, "act-0001",
                jobs.getJob(job.jobId).stateVersion).ok);
        labels.cancelUnsent(id, jobs);
        // Cancelling after a printed resolution leaves the record SUCCEEDED.
        assertEquals("SUCCEEDED", record(labels, jobs, id).get("status"));
    }

    /** Records are found by 住院号 and paged newest first through next_before. */
    @Test public void recordsPageThroughNextBefore() {
        LocalLabelStore labels = host.service().localLabels();
        JobStore jobs = host.service().store();
        // Four labels, three of them for ZY3001, all prepared with no preview or print.
        for (String patient : new String[]{"ZY3001", "ZY3002", "ZY3001", "ZY3001"}) {
            labels.prepare(patient, "CH", null, null, "");
        }
        Map<String, Object> page = labels.recordsPage(jobs, "ZY3001", 0, 2);
        assertEquals(2, ((List<?>) page.get("records")).size());
        // Page size 2 over three ZY3001 records: the first page gives 2 records and a next_before
        // cursor. The second page gives 1 record and no cursor.
        Map<String, Object> next = labels.recordsPage(jobs, "ZY3001", (Long) page.get("next_before"), 2);
        assertEquals(1, ((List<?>) next.get("records")).size());
        assertNull(next.get("next_before"));
        // An empty query pages over all four records.
        assertEquals(4, ((List<?>) labels.recordsPage(jobs, "", 0, 20).get("records")).size());
        // The query is 65 '1' characters, built from 65 NUL characters; it is refused as
        // INVALID_QUERY.
        refused("INVALID_QUERY", () -> labels.recordsPage(jobs, new String(new char[65]).replace('\0', '1'), 0, 20));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> record(LocalLabelStore labels, JobStore jobs, String id) {
        return (Map<String, Object>) labels.detail(id, jobs).get("record");
    }

    /**
     * The action must throw a RuntimeException whose message is the code. fail() throws an
     * AssertionError, which is not caught here, so a missing refusal still fails the test.
     */
    private static void refused(String code, Runnable action) {
        try {
            action.run();
            fail("expected " + code);
        } catch (RuntimeException error) {
            assertEquals(code, error.getMessage());
        }
    }

    /** Enters a label on the print tab, previews and submits it; waits for it to print unless pages < 0. */
    private void printLabel(String patient, String code, int pages) {
        activity.findViewById(R.id.local_print_tab).performClick();
        ((EditText) activity.findViewById(R.id.local_inpatient)).setText(patient);
        ((Spinner) activity.findViewById(R.id.local_diagnosis)).setSelection(1 + Arrays.asList("HA", "TN", "PHN", "CH").indexOf(code));
        activity.findViewById(R.id.local_preview_button).performClick();
        await(() -> activity.findViewById(R.id.local_submit).isEnabled(), 10_000);
        Bitmap label = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.local_preview_image))
                .getDrawable()).getBitmap();
        boolean black = false;
        // Scans the preview until the first opaque black pixel, 0xff000000, so a blank preview
        // fails.
        for (int y = 0; y < label.getHeight() && !black; y++) {
            for (int x = 0; x < label.getWidth() && !black; x++) black = label.getPixel(x, y) == 0xff000000;
        }
        assertTrue(black);
        Map<String, Object> record = records(patient).get(0);
        // The preview's number label must match the newest record's number for this patient.
        assertEquals("编号 " + record.get("number"), text(R.id.local_preview_number));
        assertEquals(code, record.get("diagnosis"));
        activity.findViewById(R.id.local_submit).performClick();
        // pages <= 0 returns right after submit, leaving the label's fate to the caller.
        if (pages > 0) {
            await(() -> jobOf(patient, "SUCCEEDED"), 30_000);
            assertEquals(pages, host.printer().pages().size());
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String patient) {
        ProbeService service = host.service();
        // Only the first page of up to 20 records, newest first, for the given inpatient number.
        return (List<Map<String, Object>>) service.localLabels()
                .recordsPage(service.store(), patient, 0, 20).get("records");
    }

    private boolean jobOf(String patient, String status) {
        List<Map<String, Object>> found = records(patient);
        // Checks only the newest record for the patient; false when it has none.
        return !found.isEmpty() && status.equals(found.get(0).get("status"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String listText() {
        StringBuilder all = new StringBuilder();
        collect(activity.findViewById(R.id.local_records_list), all);
        return all.toString();
    }

    /**
     * Depth-first; Buttons and EditTexts are TextViews, so their text is collected too, one line
     * each.
     */
    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    private static Button find(View view, String label) {
        // Only the first shown Button whose text matches, depth-first.
        if (view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String label) {
        Button button = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        // A missing button fails with its label; after a click the host gets run(50).
        host.run(50);
    }

    private void await(BooleanSupplier condition, long millis) {
        // On timeout the failure shows the workbench's current message line.
        if (!host.await(condition, millis)) fail("timed out; message: " + text(R.id.local_message));
    }
}
