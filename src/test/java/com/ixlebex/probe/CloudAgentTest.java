/*
 * Runs the app under TabletHost against AgentServer, an HTTPS server in the same JVM that holds
 * the tablet key, to check the cloud path end to end. saveCloud fills in and saves the settings
 * screen and returns its message. startService saves the local settings, which starts
 * ProbeService, and then waits for the printer to connect. Tasks and previews are queued on the
 * server and their outcome is read back from it; printed pages are read from the host's printer.
 * The active network is shadowed with INTERNET and VALIDATED capabilities so the app sees it
 * online.
 */
package com.ixlebex.probe;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlebex.stubs.host.TabletHost;
import com.ixlebex.stubs.server.AgentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 9, 11, 12: cloud settings, the agent against the server stand-in, sync and lookup. */
@RunWith(RobolectricTestRunner.class)
// The server stand-in's TLS needs the JDK's own EC providers; with Conscrypt first the JDK's TLS
// classes fail to initialise.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudAgentTest {
    private static final String KEY = "tablet-key";
    private static final String PRINTER = "M2_H-01";
    private TabletHost host;
    private AgentServer server;
    private SSLSocketFactory trusted;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        host = TabletHost.install();
        // Port 0 lets the server take any free port.
        server = new AgentServer(0, KEY).start();
        // The value trustInThisJvm returns is kept and set back as the default HTTPS socket
        // factory in tearDown.
        trusted = server.trustInThisJvm();
        ConnectivityManager network = host.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Gives the settings screen 300 ms on the host before a test starts.
        host.run(300);
    }

    @After
    public void tearDown() {
        settings.pause().stop().destroy();
        host.shutdown();
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
    }

    /** Settings › 保存云端并测试; returns the message the screen shows. */
    private String saveCloud(String url) {
        SettingsActivity screen = settings.get();
        ((EditText) screen.findViewById(R.id.settings_server_input)).setText(url);
        ((EditText) screen.findViewById(R.id.settings_printer_input)).setText(PRINTER);
        ((EditText) screen.findViewById(R.id.settings_token_input)).setText(KEY);
        screen.findViewById(R.id.btn_save_settings).performClick();
        TextView message = screen.findViewById(R.id.settings_operation_text);
        // The wait ends once the message begins with 设置, which is the start of both the success
        // and the failure texts the tests expect.
        assertTrue(host.await(() -> message.getText().toString().startsWith("设置"), 8000));
        return message.getText().toString();
    }

    /** Settings › 保存本地设置 starts the service, which connects the printer. */
    private void startService() {
        ((Button) settings.get().findViewById(R.id.btn_save_local_printer)).performClick();
        assertTrue("printer connected", host.await(() -> host.service().session().state()
                == PrinterSession.State.CONNECTED, 5000));
    }

    private boolean online() {
        // The service's public state begins with 公网在线 once it is reaching the server.
        return host.service().publicState().startsWith("公网在线 · ");
    }

    @Test
    public void taskAndPreviewFromServerArePrintedAndReported() throws Exception {
        // Saving runs a connection test whose heartbeat the server records, and it submits no
        // print task.
        assertEquals("设置已安全保存，公网连接测试成功；本次没有提交打印任务", saveCloud(server.url()));
        assertNotNull(server.lastHeartbeat(PRINTER));
        startService();
        assertTrue(host.await(this::online, 5000));

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        TextView title = home.get().findViewById(R.id.home_status_title);
        // The home screen must show ready and connected before any task is queued.
        assertTrue(host.await(() -> "已就绪".equals(title.getText().toString()), 3000));
        assertEquals("已连接", ((TextView) home.get().findViewById(R.id.home_service_state)).getText().toString());
        home.pause().stop().destroy();

        String task = server.queueTask(PRINTER, "000123", "ZY2024001", "HA", 1);
        // The task counts as done only when the server marks it DONE, and exactly one page with
        // black dots is printed.
        assertTrue(host.await(() -> "DONE".equals(server.task(task).get("status")), 15000));
        assertEquals(1, host.printer().pages().size());
        assertTrue(host.printer().pages().get(0).blackDots() > 0);

        String preview = server.queuePreview(PRINTER, "000124", "ZY2024002", "TN", 1);
        assertTrue(host.await(() -> server.previewResult(preview) != null, 25000));
        Map<String, Object> result = server.previewResult(preview);
        assertEquals("READY", result.get("status"));
        byte[] png = (byte[]) result.get("png");
        // A preview returns a PNG, checked by its first four signature bytes, and prints nothing:
        // the page count stays 1.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(1, host.printer().pages().size());
    }

    @Test
    public void wrongAddressIsSavedButNotConnected() {
        // Port 1 is not served. Saving therefore keeps the settings but reports the server
        // unreachable, and the service later reports it unreachable too.
        assertEquals("设置已保存，公网暂未连通；启动后会安全重试，请检查地址与平板密钥",
                saveCloud("https://localhost:1"));
        assertTrue(AgentConfig.configured(host.app()));
        startService();
        assertTrue(host.await(() -> host.service().publicState().startsWith("公网服务暂不可达"), 5000));
    }

    @Test
    public void resolutionForUnknownTaskIsAppliedOnce() throws Exception {
        saveCloud(server.url());
        startService();
        // The silent printer never answers, so the delivery ends UNKNOWN on the server until an
        // operator resolves it as printed.
        host.printer().setSilent(true);
        String task = server.queueTask(PRINTER, "000200", "ZY2024003", "CH", 1);
        assertTrue(host.await(() -> "UNKNOWN".equals(server.task(task).get("status")), 25000));
        String action = server.resolve(task, "printed");
        assertTrue(host.await(() -> "DONE".equals(server.task(task).get("status")), 25000));
        // The extra time after DONE lets any repeated delivery of the resolution arrive. The
        // counts below then show it took effect once.
        host.run(1500);

        // The local job is found by the idempotency key built from the task id and delivery d1.
        JobStore.Job job = host.service().store().getJobByIdempotencyKey("relay:" + task + ":d1");
        assertEquals(JobStore.ST_SUCCEEDED, job.status);
        assertEquals(1, host.service().store().events(job.jobId).stream()
                .filter(line -> line.contains("UNKNOWN→SUCCEEDED")).count());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> reports = (List<Map<String, Object>>) server.task(task).get("reports");
        // Exactly one report carries the resolution's action id, and the last report names the
        // operator as its source.
        assertEquals(1, reports.stream().filter(r -> action.equals(r.get("resolution_action_id"))).count());
        assertEquals("operator", reports.get(reports.size() - 1).get("result_source"));
    }

    @Test
    public void localRecordSyncsWithLeasedNumberAndPatientIsLookedUp() {
        saveCloud(server.url());
        startService();
        ActivityController<LocalWorkbenchActivity> bench =
                Robolectric.buildActivity(LocalWorkbenchActivity.class).setup();
        LocalWorkbenchActivity screen = bench.get();
        host.run(300);
        ((EditText) screen.findViewById(R.id.local_inpatient)).setText("ZY2024009");
        ((Spinner) screen.findViewById(R.id.local_diagnosis)).setSelection(1);
        screen.findViewById(R.id.local_preview_button).performClick();
        Button submit = screen.findViewById(R.id.local_submit);
        assertTrue(host.await(submit::isEnabled, 8000));
        assertEquals(1, server.numberLeases().size());
        assertEquals("编号 000001", ((TextView) screen.findViewById(R.id.local_preview_number)).getText().toString());
        // Submitting prints one page, and the local record reaches SUCCEEDED.
        submit.performClick();
        LocalLabelStore labels = host.service().localLabels();
        JobStore store = host.service().store();
        assertTrue(host.await(() -> "SUCCEEDED".equals(labels.records(store, 1).get(0).get("status")), 10000));
        assertEquals(1, host.printer().pages().size());

        // The next sync pass (the service starts one at once) sends the printed record.
        host.service().userStop();
        startService();
        assertTrue(host.await(() -> server.localRecords().size() == 1, 10000));
        String intent = (String) server.localRecords().get(0).get("intent_id");

        // Lookup finds the patient from the synced record. The next preview's record then points
        // at it through profile_ref record:<intent_id>.
        screen.findViewById(R.id.local_lookup).performClick();
        TextView profile = screen.findViewById(R.id.local_profile);
        assertTrue(host.await(() -> profile.getText().toString().startsWith("已查到患者资料"), 8000));
        screen.findViewById(R.id.local_preview_button).performClick();
        assertTrue(host.await(submit::isEnabled, 8000));
        Map<String, Object> newest = labels.records(store, 1).get(0);
        assertEquals("record:" + intent, newest.get("profile_ref"));
        bench.pause().stop().destroy();
    }
}
