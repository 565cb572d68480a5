/*
 * Presents two tabs: a print panel where the operator enters 住院号 and diagnosis, may look up the
 * patient profile from the cloud, previews a label and then confirms it, and a records panel
 * listing local records with detail, correction, cancel, reprint, resync and ledger actions. A
 * review card shows an UNKNOWN job blocking the queue and lets the operator record printed, retry
 * or abandon. Service calls go through perform, which hands results back only while the generation
 * captured at the call still holds. onStop bumps generation, gives back the draft, cancels a
 * patient lookup and unbinds. A one-second refresh keeps printer, sync and review state current
 * while the screen is visible.
 */
package com.ixlebex.probe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Local print workbench: prints labels and keeps their records without network, and settles a job
 * left UNKNOWN. ProbeService is bound only between onStart and onStop; store work runs on one
 * background thread, and a result that arrives after the screen has moved on is dropped.
 */
public final class LocalWorkbenchActivity extends AppCompatActivity {
    /**
     * Spinner positions are these indexes plus one, because position 0 is the "选择诊断" placeholder;
     * selectedDiagnosis and reprint rely on that offset.
     */
    private static final List<String> DIAGNOSES = Arrays.asList("HA", "TN", "PHN", "CH");
    /**
     * Rows in these statuses get no cancel button.
     */
    private static final List<String> FINISHED =
            Arrays.asList("SUCCEEDED", "FAILED", "CANCELLED", "CLOSED_UNKNOWN");
    /** Record fields the correction dialog offers, with their captions and the dialog's ids. */
    private static final String[][] FIELDS = {{"inpatient_number", "住院号"}, {"diagnosis", "诊断"},
            {"age", "年龄"}, {"laterality", "侧别"}, {"duration", "病程"}, {"pain_site", "疼痛部位"}};
    /**
     * Matches FIELDS by index. edit relies on index 1 being the diagnosis for its hint, and facts
     * skips the first two entries.
     */
    private static final int[] EDIT_IDS = {R.id.record_edit_inpatient, R.id.record_edit_diagnosis,
            R.id.record_edit_age, R.id.record_edit_laterality, R.id.record_edit_duration,
            R.id.record_edit_pain_site};
    /**
     * Posts store results and the refresh loop onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** One thread runs store work in the order it was asked for. */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private EditText inpatient;
    private Spinner diagnosis;
    private TextView profileText;
    private TextView message;
    private TextView connectionText;
    private TextView sync;
    private TextView previewNumber;
    private ImageView previewImage;
    private MaterialButton submitButton;
    private MaterialButton printTab;
    private MaterialButton recordsTab;
    private MaterialButton more;
    private View printPanel;
    private View recordsPanel;
    private EditText query;
    private LinearLayout list;
    private LinearLayout review;
    /**
     * service, bound and binding are changed only on the main thread, in the connection callbacks
     * and lifecycle methods.
     */
    private ProbeService service;
    private boolean bound;
    private boolean binding;
    private boolean visible;
    /**
     * onStop increments this. Results compare it with the value they captured and are dropped if
     * it has moved on.
     */
    private int generation;
    /**
     * Written by the lookup thread and read by onStop on the main thread, hence volatile.
     */
    private volatile AgentClient lookupClient;
    /** The looked-up profile, valid only while the 住院号 field still reads profileFor. */
    private Map<String, Object> profile;
    private String profileFor = "";
    /** The label previewed but not yet submitted; it is cancelled when inputs change or the screen is left. */
    private Preview draft;
    private String recordsQuery = "";
    /**
     * Cursor for the next records page from the last load; null means no further page.
     */
    private Long nextBefore;
    /** Signature of the UNKNOWN job drawn in the review card; null forces a redraw. */
    private String lastReview;

    /**
     * A step run on the store thread against the service bound when it was asked for.
     */
    private interface Work<T> { T run(ProbeService service) throws Exception; }

    /** A prepared and frozen label, with the inputs it was made from. */
    private static final class Preview {
        final LocalLabelStore labels;
        final String id, number, inputs;
        final byte[] png;

        Preview(LocalLabelStore labels, String id, String number, String inputs, byte[] png) {
            this.labels = labels;
            this.id = id;
            this.number = number;
            this.inputs = inputs;
            this.png = png;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ProbeService.LocalBinder) binder).service();
            bound = true;
            binding = false;
            // Cleared so the review card is redrawn with the new service.
            lastReview = null;
            refreshState();
            // The records tab was opened before binding finished, so its list is loaded now.
            if (recordsPanel.getVisibility() == View.VISIBLE) loadRecords(recordsQuery, 0);
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Reached when the service's process goes away; refreshState then shows the waiting
            // text.
            service = null;
            bound = false;
            binding = false;
            refreshState();
        }
    };

    /**
     * Reschedules itself every second and stops once visible is false; onStop also removes any
     * pending run.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            refreshState();
            main.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_local_workbench);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        MainActivity.configureChrome(this);
        inpatient = findViewById(R.id.local_inpatient);
        diagnosis = findViewById(R.id.local_diagnosis);
        profileText = findViewById(R.id.local_profile);
        message = findViewById(R.id.local_message);
        connectionText = findViewById(R.id.local_connection);
        sync = findViewById(R.id.local_sync);
        previewNumber = findViewById(R.id.local_preview_number);
        previewImage = findViewById(R.id.local_preview_image);
        submitButton = findViewById(R.id.local_submit);
        printTab = findViewById(R.id.local_print_tab);
        recordsTab = findViewById(R.id.local_records_tab);
        more = findViewById(R.id.local_records_more);
        printPanel = findViewById(R.id.local_print_panel);
        recordsPanel = findViewById(R.id.local_records_panel);
        query = findViewById(R.id.local_records_query);
        list = findViewById(R.id.local_records_list);

        // Position 0 is the placeholder, so a fresh screen selects no diagnosis.
        ArrayAdapter<String> codes = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        codes.add("选择诊断");
        codes.addAll(DIAGNOSES);
        codes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        diagnosis.setAdapter(codes);
        diagnosis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection change may make the draft stale, so it is checked.
                inputsChanged();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { inputsChanged(); }
        });
        inpatient.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { inputsChanged(); }
        });

        // The review card for an UNKNOWN job is built here and sits right under the status lines.
        review = new LinearLayout(this, null, 0, R.style.Ui_Card);
        review.setOrientation(LinearLayout.VERTICAL);
        review.setVisibility(View.GONE);
        ViewGroup content = findViewById(R.id.page_content);
        // Placed right after the sync line in the page content.
        content.addView(review, content.indexOfChild(sync) + 1);

        findViewById(R.id.local_cloud).setOnClickListener(view -> {
            startActivity(new Intent(this, WorkbenchActivity.class));
            // This screen closes when the cloud workbench opens.
            finish();
        });
        findViewById(R.id.local_ledger).setOnClickListener(view ->
                startActivity(new Intent(this, LedgerActivity.class)));
        findViewById(R.id.local_settings).setOnClickListener(view ->
                startActivity(new Intent(this, SettingsActivity.class)));
        printTab.setOnClickListener(view -> showTab(false));
        recordsTab.setOnClickListener(view -> showTab(true));
        findViewById(R.id.local_lookup).setOnClickListener(view -> lookup());
        findViewById(R.id.local_preview_button).setOnClickListener(view -> preview());
        submitButton.setOnClickListener(view -> submitDraft());
        findViewById(R.id.local_records_search).setOnClickListener(view ->
                loadRecords(query.getText().toString().trim(), 0));
        more.setOnClickListener(view -> {
            if (nextBefore != null) loadRecords(recordsQuery, nextBefore);
        });
        hidePreview();
        // The intent extra decides which tab opens first.
        showTab(getIntent().getBooleanExtra("show_records", false));
        refreshState();
    }

    /**
     * A reused activity can be sent to the records tab again through a new intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTab(intent.getBooleanExtra("show_records", false));
    }

    private void showTab(boolean records) {
        printPanel.setVisibility(records ? View.GONE : View.VISIBLE);
        recordsPanel.setVisibility(records ? View.VISIBLE : View.GONE);
        for (MaterialButton tab : new MaterialButton[]{printTab, recordsTab}) {
            boolean active = (tab == recordsTab) == records;
            tab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                    active ? R.color.ui_primary : R.color.ui_surface_variant)));
            tab.setTextColor(ContextCompat.getColor(this,
                    active ? R.color.ui_on_primary : R.color.ui_on_surface));
        }
        // Records load only when the service is bound; otherwise onServiceConnected loads them.
        if (records && service != null) loadRecords(recordsQuery, 0);
    }

    /**
     * Runs task on the store thread with the service bound now. done runs on the main thread only
     * while the screen is still the one that asked; otherwise a non-null result goes to dropped
     * (on the store thread), so a label made for a screen that has gone is not left behind.
     */
    private <T> void perform(Work<T> task, Consumer<T> done, Consumer<T> dropped) {
        // Captured on the main thread, so the task runs against this instance even if onStop
        // clears the field meanwhile.
        ProbeService current = service;
        if (current == null) {
            show("本机服务正在准备，请稍后重试。", R.color.ui_error);
            return;
        }
        // Compared on return; a change means onStop ran in between and the result belongs to a
        // screen that has gone.
        int expected = generation;
        work.execute(() -> {
            T result = null;
            Exception failure = null;
            try {
                // Exceptions are held and later shown through reason, not thrown on the store
                // thread.
                result = task.run(current);
            } catch (Exception error) {
                failure = error;
            }
            T value = result;
            Exception error = failure;
            main.post(() -> {
                if (isDestroyed() || !visible || expected != generation) {
                    // Cleanup, such as cancelling a label made for the old screen, is queued back
                    // onto the store thread.
                    if (value != null && dropped != null) background(() -> dropped.accept(value));
                    return;
                }
                if (error != null) show(reason(error), R.color.ui_error);
                else done.accept(value);
            });
        });
    }

    private void background(Runnable task) {
        // After onDestroy's shutdown, cleanup is skipped rather than refused with an exception.
        if (work.isShutdown()) return;
        work.execute(() -> {
            try {
                // Runtime failures of cleanup are ignored.
                task.run();
            } catch (RuntimeException ignored) {
            }
        });
    }

    private String selectedDiagnosis() {
        // Example: position 3 gives index 2, "PHN"; the placeholder gives -1 and so "".
        int position = diagnosis.getSelectedItemPosition() - 1;
        return position >= 0 && position < DIAGNOSES.size() ? DIAGNOSES.get(position) : "";
    }

    /**
     * The form's key, such as "12345|TN": the draft stores it and is dropped when it no longer
     * matches.
     */
    private String inputs() {
        return inpatient.getText().toString().trim() + "|" + selectedDiagnosis();
    }

    /** Drops a profile looked up for another 住院号 and a draft made from other inputs. */
    private void inputsChanged() {
        // Compares against the trimmed field, the same form lookup stored in profileFor.
        if (profile != null && !profileFor.equals(inpatient.getText().toString().trim())) {
            profile = null;
            profileText.setVisibility(View.GONE);
        }
        if (draft != null && !draft.inputs.equals(inputs())) dropDraft();
    }

    private void hidePreview() {
        previewImage.setVisibility(View.GONE);
        previewNumber.setVisibility(View.GONE);
        submitButton.setEnabled(false);
    }

    /**
     * draft is cleared on the main thread at once; the store cancel runs after any store work
     * already queued.
     */
    private void dropDraft() {
        Preview old = draft;
        draft = null;
        hidePreview();
        if (old != null) background(() -> old.labels.cancelDraft(old.id));
    }

    /**
     * Runs on its own thread, not the store thread, so a slow network does not hold up store work.
     */
    private void lookup() {
        String patient = inpatient.getText().toString().trim();
        if (patient.isEmpty()) {
            show("请先填写住院号。", R.color.ui_error);
            return;
        }
        if (!AgentConfig.configured(this)) {
            show("云端未配置，无法查询患者资料；可直接选择诊断打印。", R.color.ui_muted);
            return;
        }
        int expected = generation;
        show("正在查询患者资料…", R.color.ui_muted);
        new Thread(() -> {
            Map<String, Object> found = null;
            try {
                // The client is kept so onStop can cancel a request still waiting on the network.
                found = LocalLabelSync.lookup(this, patient, client -> lookupClient = client);
            } catch (Exception ignored) {
            }
            Map<String, Object> result = found;
            main.post(() -> {
                // A result is also ignored if the 住院号 field changed while the lookup ran.
                if (isDestroyed() || !visible || expected != generation
                        || !patient.equals(inpatient.getText().toString().trim())) return;
                if (result == null) {
                    show("未能查到患者资料（云端暂不可用或无此住院号），可直接选择诊断打印。", R.color.ui_error);
                    return;
                }
                profile = result;
                profileFor = patient;
                Object label = result.get("label");
                // admission_label is shown when present; admission_date is the fallback.
                Object admission = result.get("admission_label") != null
                        ? result.get("admission_label") : result.get("admission_date");
                String facts = facts(result);
                profileText.setText("已查到患者资料" + (admission == null ? "" : " · 入院 " + admission)
                        + (label == null ? "" : " · 资料诊断 " + label)
                        + (facts.isEmpty() ? "" : "\n" + facts));
                profileText.setVisibility(View.VISIBLE);
                show("患者资料会写入本次标签记录。", R.color.ui_success);
            });
        }, "patient-lookup").start();
    }

    private void preview() {
        // Only the emptiness check trims; the text as typed goes to LabelPolicy and prepare.
        String patient = inpatient.getText().toString();
        String code = selectedDiagnosis();
        // The same checks prepare makes, run first so invalid input creates nothing.
        if (patient.trim().isEmpty()) {
            show("请填写住院号。", R.color.ui_error);
            return;
        }
        try {
            LabelPolicy.field(patient);
        } catch (IllegalArgumentException invalid) {
            show("住院号含有换行等不支持的字符，或超过 64 个字符。", R.color.ui_error);
            return;
        }
        if (code.isEmpty()) {
            show("请选择诊断（HA、TN、PHN 或 CH）。", R.color.ui_error);
            return;
        }
        // The previous draft is given back before a new label takes a number.
        dropDraft();
        // profile is passed only if it still belongs to the current 住院号, since inputsChanged
        // clears it otherwise.
        makeLabel("正在生成预览…", current -> current.localLabels().prepare(patient, code, null, null,
                LocalLabelSync.scope(this)), profile);
    }

    private void reprint(Map<String, Object> record) {
        // The original record's intent id, passed to prepareReprint as the source.
        String source = (String) record.get("intent_id");
        String patient = value(record, "inpatient_number");
        String code = value(record, "diagnosis");
        showTab(false);
        dropDraft();
        // setText fires inputsChanged, which can clear a profile for another patient; a reprint
        // attaches no profile anyway.
        inpatient.setText(patient);
        // An unknown code gives indexOf -1, which selects the placeholder.
        diagnosis.setSelection(DIAGNOSES.indexOf(code) + 1);
        makeLabel("正在生成重打预览…", current -> current.localLabels().prepareReprint(source, patient,
                code, null, LocalLabelSync.scope(this), current.store()), null);
    }

    /**
     * Takes a number, prepares the label with prepare and previews it, with found attached when
     * not null; a label made for a screen that has gone is cancelled.
     */
    private void makeLabel(String note, Work<Map<String, Object>> prepare, Map<String, Object> found) {
        // Captured before the work starts, so showPreview can tell whether the form changed while
        // the label was made.
        String made = inputs();
        show(note, R.color.ui_muted);
        perform(current -> {
            // Runs before prepare on the store thread for every label, reprints included.
            LocalLabelSync.numberForPreview(this, current.localLabels());
            return freeze(current.localLabels(), prepare.run(current), found, made);
        }, this::showPreview, old -> old.labels.cancelDraft(old.id));
    }

    /** Renders the prepared label and freezes its pixels; a label that fails here is cancelled. */
    private static Preview freeze(LocalLabelStore labels, Map<String, Object> label,
                                  Map<String, Object> found, String inputs) {
        String id = (String) label.get("intent_id");
        try {
            // The profile is attached before rendering, so a failure here also cancels the draft
            // below.
            if (found != null) labels.attachProfile(id, found);
            LabelRenderer.Result image = LabelRenderer.render((String) label.get("number"),
                    (String) label.get("inpatient_number"), (String) label.get("diagnosis"),
                    (String) label.get("printed_at"), 1);
            // From here the label's pixels are fixed; a later print uses these.
            labels.freeze(id, image.pixels);
            return new Preview(labels, id, (String) label.get("number"), inputs,
                    PreviewPng.encode(image.pixels));
        } catch (RuntimeException error) {
            labels.cancelDraft(id);
            throw error;
        }
    }

    private void showPreview(Preview made) {
        // Inputs changed while the label was being made: it no longer matches the form.
        if (!made.inputs.equals(inputs())) {
            background(() -> made.labels.cancelDraft(made.id));
            show("内容已改动，请重新生成预览。", R.color.ui_muted);
            return;
        }
        // Only one draft exists; dropDraft ran before this label was asked for.
        draft = made;
        previewImage.setImageBitmap(BitmapFactory.decodeByteArray(made.png, 0, made.png.length));
        previewImage.setVisibility(View.VISIBLE);
        previewNumber.setText("编号 " + made.number);
        previewNumber.setVisibility(View.VISIBLE);
        submitButton.setEnabled(true);
        show("请核对预览，无误后确认打印。", R.color.ui_muted);
        // The records list is reloaded so it reflects the new label.
        loadRecords(recordsQuery, 0);
    }

    private void submitDraft() {
        Preview made = draft;
        if (made == null) {
            show("请先生成预览，再确认打印。", R.color.ui_error);
            return;
        }
        perform(current -> {
            // Accepts the draft id held when the button was pressed, even if the form changed
            // since.
            made.labels.accept(made.id);
            return made;
        }, accepted -> {
            // The draft may have been dropped or replaced while accepting; only the same one is
            // cleared.
            if (draft == accepted) {
                draft = null;
                hidePreview();
            }
            show("已提交打印，编号 " + accepted.number + "。打印机连接后会按顺序出纸。", R.color.ui_success);
            loadRecords(recordsQuery, 0);
        }, null);
    }

    @SuppressWarnings("unchecked")
    private void loadRecords(String text, long before) {
        // Twenty records per page; before 0 asks for the first page.
        perform(current -> current.localLabels().recordsPage(current.store(), text, before, 20), page -> {
            // A first page replaces the list; later pages append to it.
            if (before == 0) list.removeAllViews();
            // Stored only on success, so "more" and reloads keep using the last query that loaded.
            recordsQuery = text;
            List<Map<String, Object>> records = (List<Map<String, Object>>) page.get("records");
            for (Map<String, Object> record : records) list.addView(row(record));
            // The empty note appears only when nothing has been listed at all.
            if (list.getChildCount() == 0) {
                TextView empty = new TextView(this);
                empty.setText(text.isEmpty() ? "还没有本机记录。" : "没有找到住院号或编号为 " + text + " 的记录。");
                empty.setTextColor(ContextCompat.getColor(this, R.color.ui_muted));
                list.addView(empty);
            }
            // A missing next_before hides the "more" button.
            nextBefore = (Long) page.get("next_before");
            more.setVisibility(nextBefore == null ? View.GONE : View.VISIBLE);
        }, null);
    }

    private View row(Map<String, Object> record) {
        String id = (String) record.get("intent_id");
        String status = String.valueOf(record.get("status"));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        TextView text = new TextView(this);
        text.setText(summary(record) + "\n" + statusText(status) + flags(record));
        text.setTextColor(ContextCompat.getColor(this, R.color.ui_on_surface));
        row.addView(text);
        LinearLayout actions = new LinearLayout(this);
        button(actions, "详情", view -> showDetail(id));
        button(actions, "修改", view -> edit(record));
        // Rows already finished offer no cancel.
        if (!FINISHED.contains(status)) button(actions, "取消", view -> cancel(id));
        button(actions, "重打", view -> reprint(record));
        // Only records flagged for review offer a resend.
        if (Boolean.TRUE.equals(record.get("sync_needs_review"))) {
            button(actions, "重新回传", view -> perform(current -> {
                current.localLabels().retrySync(id);
                return id;
            }, done -> {
                show("已重新加入回传，稍后自动同步。", R.color.ui_success);
                loadRecords(recordsQuery, 0);
            }, null));
        }
        // The ledger opens at this record through the ledger_record_ref extra.
        button(actions, "台账", view -> startActivity(new Intent(this, LedgerActivity.class)
                .putExtra("ledger_record_ref", id)));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(actions);
        row.addView(scroll);
        return row;
    }

    private void cancel(String id) {
        perform(current -> {
            current.localLabels().cancelUnsent(id, current.store());
            // A job that finished meanwhile is left as it is, so the status is read back.
            Map<?, ?> record = (Map<?, ?>) current.localLabels().detail(id, current.store()).get("record");
            return String.valueOf(record.get("status"));
        }, status -> {
            // CANCELLED means this call cancelled it; any other status is named, so the operator
            // sees it went ahead.
            show("CANCELLED".equals(status) ? "已取消，这张标签不会打印。"
                    : "这张标签" + statusText(status) + "，无需取消。", R.color.ui_success);
            loadRecords(recordsQuery, 0);
        }, null);
    }

    @SuppressWarnings("unchecked")
    private void showDetail(String id) {
        perform(current -> {
            Map<String, Object> detail = current.localLabels().detail(id, current.store());
            byte[] pixels = current.localLabels().pixels(id);
            // The PNG is encoded on the store thread so the main thread only decodes it.
            detail.put("png", pixels == null ? null : PreviewPng.encode(pixels));
            return detail;
        }, detail -> {
            Map<String, Object> record = (Map<String, Object>) detail.get("record");
            Map<String, Object> original = (Map<String, Object>) detail.get("original");
            LinearLayout body = form();
            byte[] png = (byte[]) detail.get("png");
            if (png != null) {
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                body.addView(image);
            }
            StringBuilder text = new StringBuilder(summary(record)).append("\n")
                    .append(statusText(String.valueOf(record.get("status")))).append(" · 第 ")
                    .append(record.get("revision")).append(" 版").append(flags(record));
            String facts = facts(record);
            if (!facts.isEmpty()) text.append("\n").append(facts);
            text.append("\n\n原始打印：").append(summary(original)).append(" · ")
                    .append(value(original, "printed_at").replace("T", " "));
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            for (Map<String, Object> item : (List<Map<String, Object>>) detail.get("history")) {
                // Each history entry names the revision it produced: expected_revision 1 becomes 第
                // 2 版.
                text.append("\n\n第 ").append(((Number) item.get("expected_revision")).intValue() + 1)
                        .append(" 版 · ").append(time.format(new Date(((Number) item.get("at")).longValue())))
                        .append(" · ").append(item.get("operator")).append("：").append(item.get("reason"));
                // Each changed field appears under its caption with its new value.
                for (Map.Entry<String, Object> change : ((Map<String, Object>) item.get("changes")).entrySet()) {
                    text.append("\n    ").append(caption(change.getKey())).append(" → ").append(change.getValue());
                }
            }
            TextView info = new TextView(this);
            info.setText(text);
            info.setTextIsSelectable(true);
            body.addView(info);
            new MaterialAlertDialogBuilder(this).setTitle("记录详情").setView(scroll(body))
                    .setPositiveButton("关闭", null).show();
        }, null);
    }

    private void edit(Map<String, Object> record) {
        String id = (String) record.get("intent_id");
        // The revision shown is sent with the edit, so a record changed since then is refused by
        // the store.
        int revision = ((Number) record.get("revision")).intValue();
        // One edit id per dialog, so a repeated save of the same edit is recognised by the store.
        String editId = UUID.randomUUID().toString().replace("-", "");
        LinearLayout body = form();
        EditText[] fields = new EditText[FIELDS.length];
        for (int index = 0; index < FIELDS.length; index++) {
            // Each field starts from the record's value, empty when the record has none.
            fields[index] = field(body, FIELDS[index][1], value(record, FIELDS[index][0]), EDIT_IDS[index]);
        }
        fields[1].setHint("HA / TN / PHN / CH");
        EditText why = field(body, "修改原因", "", R.id.record_edit_reason);
        EditText who = field(body, "操作人", "", R.id.record_edit_operator);
        new MaterialAlertDialogBuilder(this)
                .setTitle("修改记录 " + value(record, "number"))
                .setView(scroll(body))
                .setNegativeButton("取消", null)
                .setPositiveButton("保存修改", (dialog, which) -> {
                    // Only the fields that differ from the record are sent.
                    Map<String, Object> changes = new LinkedHashMap<>();
                    for (int index = 0; index < FIELDS.length; index++) {
                        String entered = fields[index].getText().toString().trim();
                        // Missing values read as "", so leaving an empty field empty is not a
                        // change; for example a null age with "" entered sends nothing.
                        if (!entered.equals(value(record, FIELDS[index][0]))) changes.put(FIELDS[index][0], entered);
                    }
                    if (changes.isEmpty()) {
                        show("没有改动，记录未变。", R.color.ui_muted);
                        return;
                    }
                    // Reason and operator are sent as typed, untrimmed.
                    String reason = why.getText().toString();
                    String operator = who.getText().toString();
                    perform(current -> {
                        current.localLabels().correct(id, revision, changes, reason, operator, editId);
                        return id;
                    }, done -> {
                        show("修改已保存，原始内容保留在修改记录中。", R.color.ui_success);
                        loadRecords(recordsQuery, 0);
                    }, null);
                })
                .show();
    }

    private void refreshState() {
        ProbeService current = service;
        if (current == null) {
            connectionText.setText("本机服务正在准备…");
            sync.setText("");
            showReview(null);
            return;
        }
        try {
            // A required barrier means the printer must be reconnected from the home screen before
            // the queue moves.
            boolean barrier = current.store().getReadinessBarrier("M2_H").required;
            connectionText.setText("打印机：" + printerText(current.session().state())
                    + (current.isStarted() ? " · 现场服务运行中" : " · 现场服务未启动")
                    + (barrier ? " · 需在首页重新连接打印机" : ""));
            sync.setText(current.localSyncState());
            JobStore.Job job = current.store().blockingJob();
            // The review card appears only when the job blocking the queue is UNKNOWN.
            showReview(job != null && "UNKNOWN".equals(job.status) ? job : null);
        } catch (Exception error) {
            // On failure, sync text and review card keep their last content.
            connectionText.setText("本机任务暂未就绪，请稍后重试。");
        }
    }

    /** Shows the UNKNOWN job that blocks the queue, with its local record when one maps to it. */
    private void showReview(JobStore.Job job) {
        // Unchanged job and version skip the rebuild, so the one-second refresh does not recreate
        // the buttons each tick.
        String signature = job == null ? "" : job.jobId + "|" + job.stateVersion;
        if (signature.equals(lastReview)) return;
        lastReview = signature;
        review.removeAllViews();
        review.setVisibility(job == null ? View.GONE : View.VISIBLE);
        if (job == null) return;
        TextView title = new TextView(this);
        title.setText("有一笔打印结果需要核实");
        title.setTextColor(ContextCompat.getColor(this, R.color.ui_warning));
        title.setTextSize(18);
        review.addView(title);
        String text = "任务 " + job.jobId + " 已发送，但未收到打印机的完成确认；在核实前，后续任务都会等待。请先核对现场纸面。";
        // A job from this workbench carries "local:" and then the record's intent id.
        if (job.idemKey != null && job.idemKey.startsWith("local:")) {
            try {
                // The record lookup runs on the main thread, inside the refresh.
                Map<?, ?> record = (Map<?, ?>) service.localLabels()
                        .detail(job.idemKey.substring("local:".length()), service.store()).get("record");
                text += "\n本机记录：" + summary(record);
            } catch (RuntimeException notLocal) {
                // Not a label of this workbench; the job alone is shown.
            }
        }
        TextView detail = new TextView(this);
        detail.setText(text);
        detail.setTextColor(ContextCompat.getColor(this, R.color.ui_on_surface));
        review.addView(detail);
        LinearLayout actions = new LinearLayout(this);
        // Each button records one decision about whether the paper came out.
        button(actions, "已打印", view -> resolve(job, JobStore.ACT_PRINTED));
        button(actions, "未打印，重新排队", view -> resolve(job, JobStore.ACT_RETRY));
        button(actions, "放弃追查", view -> resolve(job, JobStore.ACT_ABANDON));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(actions);
        review.addView(scroll);
    }

    private void resolve(JobStore.Job job, String action) {
        // A fresh action id per click, with the state version from when the card was drawn.
        String actionId = UUID.randomUUID().toString().replace("-", "");
        perform(current -> current.store().resolveUnknownResult(job.jobId, action, actionId, job.stateVersion), result -> {
            // Forces a redraw, since the job's version or status has changed.
            lastReview = null;
            refreshState();
            loadRecords(recordsQuery, 0);
            if (!result.ok) {
                show("未能记录核实结果：" + result.message, R.color.ui_error);
                return;
            }
            show("已记录核实结果。请回到首页重新连接打印机，队列随后继续。", R.color.ui_success);
        }, null);
    }

    private static String printerText(PrinterSession.State state) {
        switch (state) {
            case CONNECTING: return "正在连接 M2_H";
            case CONNECTED: return "M2_H 已连接";
            case SENDING: return "M2_H 正在打印";
            case CLOSING: return "正在断开";
            case ERROR: return "连接未成功";
            // Any other state, such as idle, reads as not connected.
            default: return "M2_H 未连接";
        }
    }

    private static String statusText(String status) {
        switch (status) {
            case "DRAFT": return "草稿（未提交）";
            case "LOCAL_WAITING": return "已提交，等待排队";
            case "QUEUED": return "排队中";
            case "PREPARING": return "正在准备";
            case "RUNNING": return "正在打印";
            case "SUCCEEDED": return "已打印";
            case "FAILED": return "打印失败";
            case "CANCELLED": return "已取消";
            case "UNKNOWN": return "结果待核实";
            case "CLOSED_UNKNOWN": return "已停止追查";
            // Unknown statuses are shown as their raw code.
            default: return status;
        }
    }

    /** Turns a store error code into a sentence for the operator. */
    private static String reason(Exception error) {
        // A null message maps to the default sentence.
        String code = error.getMessage() == null ? "" : error.getMessage();
        switch (code) {
            case "INVALID_LABEL_FIELD": return "请完整填写，各项不能含换行等特殊字符，且不超过 64 个字符。";
            case "UNSUPPORTED_LABEL_GLYPH": return "内容含有标签无法打印的字符，请修改后重试。";
            case "LABEL_TEXT_OVERFLOW": return "内容过长，标签上放不下，请缩短后重试。";
            case "INVALID_DIAGNOSIS": return "诊断只能是 HA、TN、PHN 或 CH。";
            case "INVALID_EDIT": return "修改内容无效，请检查各项填写。";
            case "INVALID_QUERY": return "查询内容过长，请输入住院号或标签编号。";
            case "NOT_FOUND": return "找不到这条记录，请刷新后重试。";
            case "EDIT_CONFLICT": return "这条记录刚被修改过，请刷新后重新修改。";
            case "PRINT_RESULT_REQUIRED": return "这张标签正在打印或结果待核实，请先核实打印结果。";
            case "PATIENT_CHANGED": return "住院号与患者资料或原记录不一致，请核对后重试。";
            case "SOURCE_SCOPE_CHANGED": return "云端设置已更换，不能按原记录重打，请新建标签。";
            case "PREVIEW_REQUIRED": return "请先生成预览，再确认打印。";
            case "CANCELLED": return "这张标签已取消，不能再打印。";
            case "ALREADY_ACCEPTED": return "这张标签已提交打印。";
            case "FROZEN_CONTENT_CONFLICT": return "预览内容已固定，请重新生成预览。";
            case "JOB_CHANGED": return "打印任务状态刚刚变化，请刷新后重试。";
            case "JOB_MISSING": return "找不到对应的打印任务，请在设置中检查本机存储。";
            default: return "操作未完成，请稍后重试；已有记录会保留。";
        }
    }

    private static String value(Map<?, ?> record, String key) {
        Object value = record.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * voided is not an editable field but can appear in history changes.
     */
    private static String caption(String key) {
        for (String[] field : FIELDS) if (field[0].equals(key)) return field[1];
        return "voided".equals(key) ? "作废" : key;
    }

    private static String summary(Map<?, ?> record) {
        return "编号 " + value(record, "number") + " · 住院号 " + value(record, "inpatient_number")
                + " · 诊断 " + value(record, "diagnosis");
    }

    /**
     * Extra notes for a retired number and for a sync that needs review.
     */
    private static String flags(Map<?, ?> record) {
        return (Boolean.TRUE.equals(record.get("number_retired")) ? " · 编号已收回" : "")
                + (Boolean.TRUE.equals(record.get("sync_needs_review")) ? " · 回传需核对" : "");
    }

    /** The profile fields present (age, laterality, duration, pain site), joined for display. */
    private static String facts(Map<?, ?> values) {
        StringBuilder text = new StringBuilder();
        // Starts at index 2, skipping 住院号 and diagnosis, which summary already shows.
        for (int index = 2; index < FIELDS.length; index++) {
            String item = value(values, FIELDS[index][0]);
            if (!item.isEmpty()) text.append(text.length() == 0 ? "" : " · ").append(FIELDS[index][1]).append(" ").append(item);
        }
        return text.toString();
    }

    private int dp(int value) {
        // Example: density 2.0 turns 8 dp into 16 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void button(LinearLayout parent, String text, View.OnClickListener click) {
        // Outlined style, added in a row with an 8 dp end margin.
        MaterialButton button = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(8));
        parent.addView(button, params);
    }

    private LinearLayout form() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), 0);
        return body;
    }

    private ScrollView scroll(View body) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        return scroll;
    }

    private EditText field(LinearLayout parent, String caption, String text, int id) {
        TextView label = new TextView(this);
        label.setText(caption);
        label.setTextColor(ContextCompat.getColor(this, R.color.ui_muted));
        parent.addView(label);
        EditText input = new EditText(this);
        // Each input gets a fixed id from the layout resources.
        input.setId(id);
        input.setSingleLine(true);
        input.setText(text);
        parent.addView(input);
        return input;
    }

    private void show(String text, int color) {
        message.setText(text);
        message.setTextColor(ContextCompat.getColor(this, color));
        message.setVisibility(View.VISIBLE);
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        // The binding flag keeps a second bindService from starting while the first is pending.
        if (!bound && !binding) {
            binding = bindService(new Intent(this, ProbeService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
        // Runs refresh at once, then every second while visible.
        main.post(refresh);
    }

    @Override protected void onStop() {
        visible = false;
        // Makes every in-flight result stale, and gives back a label previewed but not submitted.
        generation++;
        main.removeCallbacks(refresh);
        // A previewed but unsubmitted label is cancelled, not left as a draft.
        dropDraft();
        AgentClient client = lookupClient;
        // A lookup still waiting on the network is aborted; its result would be dropped anyway.
        if (client != null) client.cancel();
        if (bound || binding) unbindService(connection);
        // onServiceDisconnected is not called for an explicit unbind.
        service = null;
        bound = false;
        binding = false;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Queued store work still finishes; its posted results are dropped.
        work.shutdown();
        super.onDestroy();
    }
}
