/*
 * Shows a workbench page from the configured server in a WebView and keeps it on one origin,
 * derived from that server URL. The app fetches the main document itself so the response carries a
 * fixed content policy. After each accepted page finishes loading, the page receives a message
 * port. Checked messages on that port become token or recovery reads and writes, which run on a
 * single background thread. Their replies return on the main thread only if the same channel
 * generation is still current. A broadcast, a changed stored revision or a changed origin blanks
 * the page and reloads it. While the activity is visible it binds ProbeService and may restart it
 * according to WorkbenchHomePolicy.
 */
package com.ixlebex.probe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkbenchActivity extends AppCompatActivity {
    /**
     * Action for a receiver registered as not exported. On receipt the page is blanked, and the
     * next onResume reloads it because resetRequested is then set.
     */
    static final String ACTION_ACCESS_CHANGED = "com.ixlebex.probe.WORKBENCH_ACCESS_CHANGED";
    /**
     * Attached to each main document served by secureDocument. Scripts and connections stay on the
     * page's own origin, and frames, plugins and form submission are refused.
     */
    private static final String CSP = "default-src 'self'; img-src 'self' data:; style-src 'self' 'unsafe-inline'; script-src 'self'; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'self'; form-action 'none'";
    /**
     * Carries background results and error display back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so storage reads and writes run one at a time in the order they were
     * queued.
     */
    private final ExecutorService storage = Executors.newSingleThreadExecutor();
    private WebView web;
    private View error;
    private WebMessagePort channel;
    private ProbeService service;
    /**
     * Scheme-and-host origin set by loadTrusted and empty before the first load. It is volatile
     * because shouldInterceptRequest reads it off the main thread, and every document and resource
     * check is made against it.
     */
    private volatile String origin = "";
    private boolean visible;
    private boolean serviceBinding;
    private boolean closed;
    private boolean resetRequested;
    /**
     * WorkbenchAccess revision recorded at load, or after a successful remember or forget.
     * onResume reloads the page when the stored revision no longer matches.
     */
    private String seenRevision = "";
    /**
     * Incremented by each closeChannel. Callbacks capture the value and drop their work once it
     * has moved on.
     */
    private int generation;
    /**
     * Set by showError from any thread and cleared before each new main fetch. While it is true,
     * onPageFinished opens no channel.
     */
    private volatile boolean mainFailed;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_workbench);
        MainActivity.configureChrome(this);
        web = findViewById(R.id.workbench_web);
        error = findViewById(R.id.workbench_error);
        findViewById(R.id.workbench_settings).setOnClickListener(view ->
                startActivity(new Intent(this, SettingsActivity.class)));
        // The local workbench replaces this screen instead of stacking above it.
        findViewById(R.id.workbench_local).setOnClickListener(view -> {
            startActivity(new Intent(this, LocalWorkbenchActivity.class));
            finish();
        });
        // Retrying goes through loadTrusted, so the server URL and revision are read again.
        findViewById(R.id.workbench_retry).setOnClickListener(view -> loadTrusted());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // With nothing pending the screen closes at once; otherwise the user must confirm
                // leaving.
                if (!WorkbenchAccess.hasAnyPending(WorkbenchActivity.this)) {
                    finish();
                    return;
                }
                new MaterialAlertDialogBuilder(WorkbenchActivity.this)
                        .setTitle("提交尚待核实").setMessage("返回后会保留本机核查标识，下次打开工作台可继续核实。")
                        .setNegativeButton("继续核实", null).setPositiveButton("返回", (dialog, which) -> finish()).show();
            }
        });
        // Combined, these settings give the page scripts and DOM storage but no file or content
        // access, popups, geolocation or mixed content.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " M2HTablet/2.7");
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Confirm dialogs appear only for documents that pass trustedDocument; any other
                // page gets an immediate cancel. Returning true tells WebView the app will
                // complete the result, and the cancel listener completes it when the dialog is
                // dismissed without a button.
                if (!trustedDocument(url)) { result.cancel(); return true; }
                new MaterialAlertDialogBuilder(WorkbenchActivity.this)
                        .setMessage(message)
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }
            // Every page permission request is denied outright.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, false, false);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath,
                                                      FileChooserParams params) {
                // Passing null completes the chooser with no files, so the page never receives
                // one.
                filePath.onReceiveValue(null);
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Main-frame ledger links open LedgerActivity natively with the record id from
                // ProductRoutes.record, and the WebView does not navigate.
                if (request.isForMainFrame() && LedgerActivity.document(url)) {
                    startActivity(new Intent(WorkbenchActivity.this, LedgerActivity.class)
                            .putExtra("return_to_cloud", true)
                            .putExtra("record_task_id", ProductRoutes.record(url)));
                    return true;
                }
                // Returning true cancels the navigation. Only about:blank, which the access
                // receiver uses, and documents that pass trustedDocument may load.
                return !"about:blank".equals(url) && !trustedDocument(url);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Any new page invalidates the previous page's port before the new page can use
                // it.
                closeChannel();
                // A second check at page start: a non-blank page that fails trustedDocument is
                // stopped and the error view is shown.
                if (!"about:blank".equals(url) && !trustedDocument(url)) {
                    view.stopLoading();
                    showError();
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                // The channel opens only if no main-frame failure was recorded since the fetch.
                // The replacement extras are removed so later reloads through loadTrusted do not
                // append the replace fragment again.
                if (!mainFailed && trustedDocument(url)) {
                    error.setVisibility(View.GONE);
                    openChannel();
                    getIntent().removeExtra("replace_task_id");
                    getIntent().removeExtra("number_replace_ref");
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError loadError) {
                // Failures of subresources are ignored; only the main frame shows the error view.
                if (request.isForMainFrame()) showError();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) showError();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
                // SSL errors are never passed through; the load is cancelled and the error view
                // shown.
                handler.cancel();
                showError();
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Every request, subresources included, must pass allowedResource for the current
                // origin. Returning null lets WebView fetch a subresource normally, while the main
                // frame must also pass trustedDocument and be a GET request.
                if (!WorkbenchSecurity.allowedResource(origin, url)) return blocked();
                if (!request.isForMainFrame()) return null;
                if (!trustedDocument(url) || !"GET".equals(request.getMethod())) return blocked();
                // A new main document clears the last failure here, before its fetch, because
                // onPageStarted only runs after this fetch has answered.
                mainFailed = false;
                return secureDocument(url);
            }
        });
        ContextCompat.registerReceiver(this, accessChanges,
                new IntentFilter(ACTION_ACCESS_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        loadTrusted();
    }

    /**
     * replace_task_id takes priority; number_replace_ref is used only when the first does not
     * validate. Returns null when neither does.
     */
    private String replacementRef() {
        String replacement = ProductRoutes.validId(
                getIntent().getStringExtra("replace_task_id"));
        if (replacement != null) return replacement;
        return ProductRoutes.validId(
                getIntent().getStringExtra("number_replace_ref"));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A replacement forces a full reload. Otherwise, on a page that passes trustedDocument,
        // the tab is switched by clicking the records item when show_records is set, or the print
        // item if not.
        if (replacementRef() != null) {
            loadTrusted();
            return;
        }
        if (web == null || !trustedDocument(web.getUrl())) return;
        String opener = intent.getBooleanExtra("show_records", false)
                ? "document.getElementById('nav-records').click()"
                : "document.getElementById('nav-print').click()";
        web.evaluateJavascript(opener, null);
    }

    private boolean trustedDocument(String url) {
        // The URL must pass allowedDocument and carry the query parameter app=1. For example,
        // ...?app=1 passes, while app=0 or a missing parameter fails. A parse exception counts as
        // a failure.
        if (!WorkbenchSecurity.allowedDocument(origin, url)) return false;
        try { return "1".equals(Uri.parse(url).getQueryParameter("app")); }
        catch (RuntimeException unparsable) { return false; }
    }

    private void showError() {
        // The flag is set at once on the calling thread, which may be the intercept thread. The
        // view change is posted to the main thread and skipped after destroy.
        mainFailed = true;
        main.post(() -> { if (!closed && error != null) error.setVisibility(View.VISIBLE); });
    }

    private static WebResourceResponse blocked() {
        // An empty 403 answer that stops WebView from fetching the resource.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", new HashMap<>(),
                new ByteArrayInputStream(new byte[0]));
    }

    // Fetches the workbench page itself so it can be served with a strict CSP.
    private WebResourceResponse secureDocument(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx answer fails the status check below and is
            // treated as unavailable.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setUseCaches(false);
            // Asks for an uncompressed body so the bytes read are the page exactly as served.
            conn.setRequestProperty("Accept-Encoding", "identity");
            String contentType = conn.getContentType();
            // The status must be 200 and the content type must start with text/html, compared
            // case-insensitively. For example, "text/html; charset=utf-8" passes and
            // "application/json" fails.
            if (conn.getResponseCode() != 200 || contentType == null
                    || !contentType.toLowerCase(Locale.ROOT).startsWith("text/html")) {
                throw new IllegalStateException("WORKBENCH_UNAVAILABLE");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int count; (count = input.read(chunk)) != -1;) {
                    // The limit is checked before each write. With 1,995,000 bytes held, an
                    // 8,192-byte chunk gives 2,003,192, which exceeds 2,000,000 and throws.
                    if (body.size() + count > 2_000_000) throw new IllegalStateException("WORKBENCH_TOO_LARGE");
                    body.write(chunk, 0, count);
                }
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Security-Policy", CSP);
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            // None of the server's headers are passed on; only these three are sent. The body is
            // declared UTF-8 whatever charset the server named.
            return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                    new ByteArrayInputStream(body.toByteArray()));
        } catch (Exception unavailable) {
            showError();
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable", new HashMap<>(),
                    new ByteArrayInputStream(new byte[0]));
        } finally {
            // Runs on every path, so the connection is released after both success and failure.
            if (conn != null) conn.disconnect();
        }
    }

    private void loadTrusted() {
        try {
            // The origin is recomputed on every load. A bad server URL throws and ends in the
            // error view.
            origin = WorkbenchSecurity.origin(AgentConfig.displayServerUrl(this));
            seenRevision = WorkbenchAccess.revision(this);
            resetRequested = false;
            mainFailed = false;
            error.setVisibility(View.GONE);
            String replace = replacementRef();
            // A replacement id is passed to the page as the fragment "#replace=<id>".
            web.loadUrl(WorkbenchSecurity.page(origin)
                    + (replace == null ? "" : "#replace=" + replace));
        } catch (Exception misconfigured) {
            showError();
        }
    }

    // Bumping the generation invalidates callbacks still pending for older channels.
    private void closeChannel() {
        // Incremented even when no channel exists, so any callback still pending becomes stale.
        generation++;
        if (channel != null) {
            // Errors while closing are ignored; the field is cleared either way.
            try { channel.close(); } catch (Exception ignored) {}
            channel = null;
        }
    }

    private void openChannel() {
        closeChannel();
        // Captured after closeChannel has incremented it, so this channel's callbacks stay valid
        // only until the next close.
        int current = generation;
        WebMessagePort[] pair = web.createWebMessageChannel();
        channel = pair[0];
        channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // Messages are dropped after destroy, from a stale generation or another port, or
                // once the page no longer passes trustedDocument. Null data and data over 8,192
                // characters are dropped too.
                if (closed || current != generation || channel != port || !trustedDocument(web.getUrl())) return;
                String data = message.getData();
                if (data == null || data.length() > 8192) return;
                try {
                    Map<String, Object> object = AgentJson.object(data);
                    // Exactly {"kind":"ready"} starts bootstrap and anything else goes to
                    // handleMessage. A parse error is ignored with no reply.
                    if ("ready".equals(object.get("kind")) && object.size() == 1) {
                        bootstrap(port, current);
                        return;
                    }
                    handleMessage(port, current, object);
                } catch (RuntimeException ignored) {}
            }
        });
        // Transfers the other end of the channel to the page in a named message, delivered only to
        // the current origin.
        web.postWebMessage(new WebMessage("m2h-workbench-port-v1", new WebMessagePort[]{pair[1]}),
                Uri.parse(origin));
    }

    private void bootstrap(WebMessagePort port, int expected) {
        String targetOrigin = origin;
        // The revision is captured before the background read. If it changes meanwhile, the page
        // receives an empty token instead of the possibly outdated one.
        String beforeRevision = WorkbenchAccess.revision(this);
        storage.execute(() -> {
            String token = "";
            try {
                String raw = WorkbenchAccess.load(this, targetOrigin);
                // Any failure while loading the token leaves it empty.
                if (raw != null) token = WorkbenchSecurity.token(raw);
            } catch (Exception ignored) {}
            final String finalToken = token;
            Map<String, Object> recovery = null;
            boolean recoveryOk = false;
            try {
                recovery = WorkbenchAccess.recovery(this, targetOrigin);
                // recoveryOk lets the page tell a failed recovery read apart from a stored value
                // that is null.
                recoveryOk = true;
            } catch (Exception ignored) {}
            final Map<String, Object> restoredRecovery = recovery;
            final boolean recoveryReadable = recoveryOk;
            main.post(() -> {
                // Checked again on the main thread, because the channel may have been replaced
                // while storage was read.
                if (closed || expected != generation || channel != port) return;
                Map<String, Object> init = new LinkedHashMap<>();
                init.put("kind", "init");
                init.put("token", beforeRevision.equals(WorkbenchAccess.revision(this)) ? finalToken : "");
                init.put("recovery", restoredRecovery);
                init.put("recoveryOk", recoveryReadable);
                port.postMessage(new WebMessage(AgentJson.stringify(init)));
            });
        });
    }

    private void handleMessage(WebMessagePort port, int expected, Map<String, Object> object) {
        Object idValue = object.get("id");
        Object kindValue = object.get("kind");
        // The id must be "r" followed by 1 to 16 digits with no leading zero. For example, "r42"
        // passes, while "r0" and "r012" fail.
        if (!(idValue instanceof String id) || !id.matches("r[1-9][0-9]{0,15}")
                || !(kindValue instanceof String kind)) return;
        String targetOrigin = origin;
        String beforeRevision = WorkbenchAccess.revision(this);
        // Only exact shapes are accepted. Recovery save is {kind, id, value} with a non-null
        // value; recovery clear is {kind, id, value: null, expected}; remember is {kind, id,
        // token} with a string token; forget is {kind, id}. Anything else is dropped with no
        // reply.
        boolean recoverySave = "recovery".equals(kind) && object.size() == 3
                && object.containsKey("value") && object.get("value") != null;
        boolean recoveryClear = "recovery".equals(kind) && object.size() == 4
                && object.containsKey("value") && object.get("value") == null
                && object.containsKey("expected");
        boolean save = "remember".equals(kind) && object.size() == 3
                && object.get("token") instanceof String;
        boolean clear = "forget".equals(kind) && object.size() == 2;
        if (!recoverySave && !recoveryClear && !save && !clear) return;
        storage.execute(() -> {
            boolean ok;
            try {
                if (recoverySave) {
                    WorkbenchAccess.saveRecovery(this, targetOrigin, object.get("value"));
                } else if (recoveryClear) {
                    WorkbenchAccess.clearRecovery(this, targetOrigin, object.get("expected"));
                } else if (save) WorkbenchAccess.saveIfRevision(
                        this, targetOrigin, (String) object.get("token"), beforeRevision);
                else WorkbenchAccess.forgetIfRevision(this, targetOrigin, beforeRevision);
                ok = true;
            } catch (Exception ignored) { ok = false; }
            final boolean finalOk = ok;
            main.post(() -> {
                if (closed || expected != generation || channel != port) return;
                // After its own successful remember or forget, the new revision is recorded so
                // onResume does not reload the page for that change.
                if (finalOk && (save || clear)) seenRevision = WorkbenchAccess.revision(this);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("kind", "result");
                result.put("id", id);
                result.put("ok", finalOk);
                // Each accepted request receives one reply carrying its id and whether storage
                // succeeded.
                port.postMessage(new WebMessage(AgentJson.stringify(result)));
            });
        });
    }

    private void restoreAgentIfNeeded() {
        // Acts only while the screen is visible and the service is bound.
        if (!visible || service == null) return;
        try {
            BootReceiver.ensureAutomaticDefaults(this);
            BootReceiver.Config config = BootReceiver.loadConfig(this);
            // Below API 31 no runtime Bluetooth permission is checked. Without the permission the
            // adapter is not queried and Bluetooth counts as off.
            boolean permission = Build.VERSION.SDK_INT < 31
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
            BluetoothAdapter adapter = permission ? BluetoothAdapter.getDefaultAdapter() : null;
            boolean bluetoothEnabled = adapter != null && adapter.isEnabled();
            JobStore.Job active = service.store().blockingJob();
            // A restore is needed when the blocking job has status UNKNOWN or the M2_H readiness
            // barrier is required.
            boolean needsRestore = (active != null && "UNKNOWN".equals(active.status))
                    || service.store().getReadinessBarrier("M2_H").required;
            PrinterSession.State printerState = service.session().state();
            boolean printerLost = printerState == PrinterSession.State.ERROR
                    || printerState == PrinterSession.State.DISCONNECTED;
            boolean shouldStart = WorkbenchHomePolicy.shouldRestore(
                    config.enabled, AgentConfig.configured(this),
                    !config.deviceAddress.isEmpty(), permission, bluetoothEnabled,
                    service.isStarted(), config.paused, needsRestore, printerLost);
            if (shouldStart) ProbeService.start(this);
        } catch (Exception restoreFailed) {
            Snackbar.make(findViewById(R.id.page_root),
                    "现场服务暂未恢复，请在设置中检查连接。", Snackbar.LENGTH_LONG)
                    .setAction("设置", view -> startActivity(new Intent(this, SettingsActivity.class)))
                    .show();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        // Binds only once. If bindService returns false or throws, the flag stays false and the
        // next onStart tries again.
        if (!serviceBinding) {
            try {
                serviceBinding = bindService(new Intent(this, ProbeService.class),
                        connection, Context.BIND_AUTO_CREATE);
            } catch (Exception bindFailed) {
                serviceBinding = false;
            }
        }
    }

    @Override protected void onStop() {
        visible = false;
        if (serviceBinding) {
            // Unbinds only after a successful bind; the service reference is cleared either way.
            unbindService(connection);
            serviceBinding = false;
        }
        service = null;
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        try {
            // Reloads when the broadcast asked for a reset, when the revision was changed
            // elsewhere, or when the configured origin differs from the loaded one.
            if (web != null && (resetRequested || !seenRevision.equals(WorkbenchAccess.revision(this))
                    || !origin.equals(WorkbenchSecurity.origin(AgentConfig.displayServerUrl(this))))) {
                loadTrusted();
            }
        } catch (RuntimeException reloadFailed) { showError(); }
    }

    @Override protected void onDestroy() {
        // Set first, so posted callbacks see it and stop. shutdown lets queued storage tasks
        // finish, but their main-thread replies then return early.
        closed = true;
        closeChannel();
        unregisterReceiver(accessChanges);
        storage.shutdown();
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection that arrives after onStop is ignored.
            if (!visible) return;
            service = ((ProbeService.LocalBinder) binder).service();
            restoreAgentIfNeeded();
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    private final BroadcastReceiver accessChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The blank load passes both navigation checks. The real reload waits for onResume
            // through resetRequested.
            resetRequested = true;
            closeChannel();
            if (web != null) {
                web.stopLoading();
                web.loadUrl("about:blank");
            }
        }
    };
}
