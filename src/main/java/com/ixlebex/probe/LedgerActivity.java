/*
 * Hosts a ledger web page in a WebView and lets that page ask the app to save an export file.
 * Navigation and resource loads are limited to routes accepted by ProductRoutes, and workspace
 * links leave this activity for a workbench activity. Once the ledger document finishes loading, a
 * message channel is opened and one end is handed to the page. A save message launches the system
 * document picker, the chosen file is written on a single background thread, and a receipt goes
 * back over the port. A generation counter, bumped on every page start, port reopen and destroy,
 * plus a per-save cancelled flag, lets callbacks from an older page or channel be dropped.
 */
package com.ixlebex.probe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LedgerActivity extends AppCompatActivity {
    public static final String ORIGIN = ProductRoutes.ORIGIN;
    public static final String PAGE = ProductRoutes.LEDGER;
    private TextView status;
    private LinearLayout recovery;
    private MaterialButton openSaved;
    private WebView web;
    private WebMessagePort port;
    /**
     * Picker request codes start at 61 and wrap back to 61 once they pass 30,000, so
     * onActivityResult can match the code to the active save; for example, a save given 30000
     * leaves nextRequest at 30001, which is reset to 61.
     */
    private int nextRequest = 61;
    // Bumped whenever the page or channel changes so stale messages and saves are ignored.
    private volatile int generation;
    /**
     * At most one save is in progress; it is cleared on completion, refusal or cancellation so the
     * next request is accepted.
     */
    private volatile Save activeSave;
    /**
     * Set by main-frame errors and cleared on each page start; it stops onPageFinished from hiding
     * the error row and opening a port for a failed load.
     */
    private boolean mainFailed;
    private Uri lastSavedUri;
    private String lastSavedMime;
    /**
     * A single thread keeps file writes off the UI thread and runs them one after another; it is
     * shut down in onDestroy.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();

    public static boolean document(String s) {
        return ProductRoutes.ledgerDocument(s);
    }

    private static boolean resource(String s) {
        return ProductRoutes.ledgerResource(s);
    }

    /**
     * Returns to the cloud workbench only when the launch intent carries return_to_cloud as true,
     * otherwise to the local one; CLEAR_TOP with SINGLE_TOP reuses an existing instance below this
     * one, and this activity finishes.
     */
    private void workspace(boolean records) {
        Class<?> target = getIntent().getBooleanExtra("return_to_cloud", false) ? WorkbenchActivity.class : LocalWorkbenchActivity.class;
        startActivity(new Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("show_records", records));
        finish();
    }

    /**
     * Shows the message together with the back and retry row.
     */
    private void problem(String text) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
        recovery.setVisibility(View.VISIBLE);
    }

    /**
     * Prefers record_task_id and falls back to ledger_record_ref, each passed through validId; a
     * usable id gives PAGE plus "#record=" and the id, otherwise PAGE alone.
     */
    private String initialPage() {
        String record = ProductRoutes.validId(getIntent().getStringExtra("record_task_id"));
        record = record == null ? ProductRoutes.validId(getIntent().getStringExtra("ledger_record_ref")) : record;
        return PAGE + (record == null ? "" : "#record=" + record);
    }

    /**
     * Always goes to the cloud workbench, carrying the id as replace_task_id.
     */
    private void replaceLabel(String id) {
        startActivity(new Intent(this, WorkbenchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("replace_task_id", id));
        finish();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.page_root);
        LinearLayout page = new LinearLayout(this);
        page.setId(R.id.page_content);
        page.setOrientation(LinearLayout.VERTICAL);
        layout.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
        MainActivity.configureChrome(this);
        status = new TextView(this);
        status.setTextSize(13);
        status.setTextColor(getColor(R.color.ui_muted));
        status.setPadding(20, 12, 20, 12);
        status.setText("正在打开打印台账…");
        page.addView(status);
        recovery = new LinearLayout(this);
        recovery.setVisibility(View.GONE);
        MaterialButton back = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        back.setText("返回工作台");
        back.setOnClickListener(v -> workspace(false));
        recovery.addView(back);
        MaterialButton retry = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        retry.setText("重新连接");
        // Retry reloads the page built from the launch intent, not the WebView's current URL.
        retry.setOnClickListener(v -> web.loadUrl(initialPage()));
        recovery.addView(retry);
        page.addView(recovery);
        openSaved = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        openSaved.setText("打开最近导出的文件");
        openSaved.setVisibility(View.GONE);
        // Opens the most recent export with a read grant; if no app can view it, only the status
        // text changes.
        openSaved.setOnClickListener(v -> {
            if (lastSavedUri == null) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(lastSavedUri, lastSavedMime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception e) {
                status.setText("已保存文件，可在系统文件管理器中打开。");
            }
        });
        page.addView(openSaved);
        web = new WebView(this);
        page.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() {
            // Every permission the page asks for is denied.
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Main-frame workspace URLs are handled natively, by replacing a label when a
            // replacement id is present or else by returning to the workbench with the records
            // flag; any other URL loads only if document() accepts it, since returning true
            // cancels the load.
            public boolean shouldOverrideUrlLoading(WebView requestView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (request.isForMainFrame() && ProductRoutes.workspace(url)) {
                    String replacement = ProductRoutes.replacement(url);
                    if (replacement != null) replaceLabel(replacement);
                    else workspace(ProductRoutes.records(url));
                    return true;
                }
                return !document(url);
            }

            public WebResourceResponse shouldInterceptRequest(
                    WebView requestView, WebResourceRequest request) {
                // Returning null lets the WebView fetch the resource normally; anything resource()
                // rejects gets an empty 403 response instead.
                if (resource(request.getUrl().toString())) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            public void onPageStarted(WebView requestView, String url, Bitmap icon) {
                // Closing the port here bumps the generation and cancels a pending save, so
                // messages and receipts tied to the previous page are dropped.
                closePort();
                mainFailed = false;
                recovery.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                status.setText("正在打开打印台账…");
            }

            public void onPageFinished(WebView requestView, String url) {
                // onPageFinished can still fire after a main-frame error, so the mainFailed check
                // keeps the error visible and no port is opened.
                if (document(url) && !mainFailed) {
                    status.setVisibility(View.GONE);
                    recovery.setVisibility(View.GONE);
                    openPort();
                }
            }

            public void onReceivedError(WebView requestView, WebResourceRequest request,
                    WebResourceError error) {
                // Errors on subresources are ignored; only a main-frame failure shows the recovery
                // row.
                if (request.isForMainFrame()) {
                    mainFailed = true;
                    problem("暂时无法连接打印台账。");
                }
            }

            public void onReceivedHttpError(WebView requestView, WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    mainFailed = true;
                    problem("暂时无法连接打印台账。");
                }
            }
        });
        web.loadUrl(initialPage());
    }

    /**
     * Setting the flag stops the background writer at its next chunk, and clearing activeSave lets
     * a new save be accepted.
     */
    private void cancelSave() {
        Save save = activeSave;
        if (save != null) save.cancelled = true;
        activeSave = null;
    }

    private void closePort() {
        // The increment comes first so any callback that captured the old value fails its
        // generation check.
        generation++;
        cancelSave();
        if (port != null) {
            try { port.close(); } catch (Exception ignored) {}
            port = null;
        }
    }

    /**
     * Keeps ports[0] for this side and transfers ports[1] to the page in a message restricted to
     * ORIGIN; the page must reply through that port.
     */
    private void openPort() {
        closePort();
        int current = generation;
        WebMessagePort[] ports = web.createWebMessageChannel();
        port = ports[0];
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            public void onMessage(WebMessagePort source, WebMessage message) {
                // Drops messages from a replaced port, from an older generation, or arriving after
                // the WebView has left the ledger document.
                if (source != port || current != generation || !document(web.getUrl())) return;
                String text = message.getData();
                // The raw length is capped before parsing, and the parser is given the same limit.
                if (text == null || text.length() > 12_000_000) return;
                try {
                    Map<String, Object> value = AgentJson.object(text, 12_000_000);
                    // A cancel only takes effect when its id equals the active save's id, and no
                    // receipt is sent for it.
                    if ("cancel".equals(value.get("kind"))) {
                        Save save = activeSave;
                        if (save != null && Objects.equals(save.id, value.get("id")))
                            cancelSave();
                        return;
                    }
                    // A save message must have exactly five entries; a value of the wrong type
                    // fails its cast below and is reported through the catch block.
                    if (!"save".equals(value.get("kind")) || value.size() != 5) return;
                    String id = (String) value.get("id");
                    String mime = (String) value.get("mime");
                    String name = (String) value.get("name");
                    String data = (String) value.get("data");
                    // Only one save at a time; a second request is answered as not saved.
                    if (activeSave != null) {
                        // A busy refusal is answered only when the id is well formed; otherwise
                        // the message is dropped silently.
                        if (id != null && id.matches("d[a-f0-9]{16,64}"))
                            receipt(id, false, current);
                        return;
                    }
                    // The id must be "d" followed by 16 to 64 lowercase hex digits, the MIME type
                    // must be JSON or an xlsx spreadsheet, and the name must match one of two
                    // fixed forms.
                    if (id == null || !id.matches("d[a-f0-9]{16,64}")
                            || !("application/json".equals(mime)
                            || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime))
                            || !("患者台账.xlsx".equals(name)
                            || name.matches("phone-[a-f0-9]{12}-encrypted.json"))) return;
                    // Invalid Base64 throws and ends in the catch block; decoded data above
                    // 8,000,000 bytes is dropped with no receipt.
                    byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                    if (bytes.length > 8_000_000) return;
                    Save save = new Save(bytes, id, mime, current, nextRequest++);
                    if (nextRequest > 30_000) nextRequest = 61;
                    activeSave = save;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                            .putExtra(Intent.EXTRA_TITLE, name);
                    try {
                        // The picker's answer arrives in onActivityResult under save.request.
                        startActivityForResult(intent, save.request);
                    } catch (RuntimeException noPicker) {
                        // No app takes the request: the save ends here as not saved, so the next
                        // one is not refused as busy.
                        activeSave = null;
                        receipt(id, false, current);
                        // The rethrow reaches the outer catch, which also shows the retry text
                        // after the false receipt has been sent.
                        throw noPicker;
                    }
                } catch (Exception e) {
                    // Parse, cast, decode and launch failures end here with a status message and,
                    // except for a missing picker, no receipt to the page.
                    status.setVisibility(View.VISIBLE);
                    status.setText("导出暂未完成，请重试。");
                }
            }
        });
        web.postWebMessage(new WebMessage("m2h-ledger-download-v1", new WebMessagePort[]{ports[1]}),
                Uri.parse(ORIGIN));
    }

    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Save save = activeSave;
        // Results are ignored unless they carry the active save's request code and that save is
        // neither cancelled nor from an older generation.
        if (save == null || request != save.request || save.cancelled || save.generation != generation) return;
        // A cancelled picker or a missing URI ends the save with a false receipt.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            activeSave = null;
            receipt(save.id, false, save.generation);
            return;
        }
        Uri uri = data.getData();
        // Writes in 8 KB chunks and checks cancellation and generation between chunks; a
        // 20,000-byte export, for example, is written as 8192, 8192 and 3616 bytes.
        files.execute(() -> {
            boolean ok = false;
            if (!save.cancelled && save.generation == generation) {
                try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                    if (out != null) {
                        int offset = 0;
                        while (offset < save.bytes.length && !save.cancelled
                                && save.generation == generation) {
                            int size = Math.min(8192, save.bytes.length - offset);
                            out.write(save.bytes, offset, size);
                            offset += size;
                        }
                        out.flush();
                        // ok is true only if the loop ran to the end while the save stayed
                        // current; an exception while opening or writing leaves it false.
                        ok = !save.cancelled && save.generation == generation;
                    }
                } catch (Exception ignored) {}
            }
            boolean saved = ok;
            runOnUiThread(() -> {
                // Back on the UI thread, the result is applied only if this save is still active
                // and current; otherwise it is dropped without a receipt.
                if (save.cancelled || save.generation != generation || activeSave != save) return;
                activeSave = null;
                if (saved) {
                    lastSavedUri = uri;
                    lastSavedMime = save.mime;
                    openSaved.setVisibility(View.VISIBLE);
                }
                receipt(save.id, saved, save.generation);
            });
        });
    }

    /**
     * Updates the status and posts a JSON object with id and ok to the page, but only for the
     * current generation and only while a port is open.
     */
    private void receipt(String id, boolean ok, int expected) {
        if (expected != generation) return;
        status.setVisibility(View.VISIBLE);
        status.setText(ok ? "导出文件已保存。" : "导出未保存，可重新选择保存位置。");
        if (port == null || expected != generation) return;
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", id);
        value.put("ok", ok);
        port.postMessage(new WebMessage(AgentJson.stringify(value)));
    }

    protected void onDestroy() {
        // Closing the port bumps the generation, so a write still running stops at its next chunk
        // check and its UI callback is discarded.
        closePort();
        files.shutdown();
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Fields are fixed at creation except cancelled, which is volatile because the UI thread sets
     * it and the writer thread reads it.
     */
    private static final class Save {
        final byte[] bytes;
        final String id;
        final String mime;
        /**
         * The activity generation when the save was created, compared against the current one at
         * every later step.
         */
        final int generation;
        final int request;
        volatile boolean cancelled;

        Save(byte[] bytes, String id, String mime, int generation, int request) {
            this.bytes = bytes;
            this.id = id;
            this.mime = mime;
            this.generation = generation;
            this.request = request;
        }
    }
}
