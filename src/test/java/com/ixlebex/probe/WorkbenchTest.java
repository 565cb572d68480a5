/*
 * Tests WorkbenchActivity, its message bridge to the web page, and the WorkbenchAccess and
 * WorkbenchSecurity rules behind it, on the stub host. An AgentConfig naming ORIGIN is saved
 * before each test. The bridge test finishes the page load by hand so the activity creates a
 * message port, then exchanges JSON through send(), which posts a message and waits for a reply.
 * Other tests cover a page that fails to load, the settings screen's forget and repair actions on
 * stored workbench data, and the pure origin, document, resource, token and recovery-mark checks.
 */
package com.ixlebex.probe;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.ixlebex.stubs.host.TabletHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchTest {
    private static final String ORIGIN = "https://clinic.example";
    /**
     * A recovery mark that serves both as a saved value and as the expected value when clearing
     * it.
     */
    private static final String MARK = "{\"key\":\"task-7\",\"type\":\"task\"}";
    private TabletHost host;
    private Application app;

    @Before public void setUp() {
        host = TabletHost.install();
        app = host.app();
        // Saved before any activity is built, so the workbench loads from ORIGIN.
        AgentConfig.save(app, ORIGIN, "tablet-key-1", "M2_H-01");
    }

    @After public void tearDown() { host.shutdown(); }

    private List<String> send(RoboWebMessagePort page, String message) {
        // Counting before posting makes the wait end on the first new reply; last() then picks
        // that reply.
        int before = page.getReceivedMessages().size();
        page.postMessage(new WebMessage(message));
        assertTrue(host.await(() -> page.getReceivedMessages().size() > before, 5000));
        return page.getReceivedMessages();
    }

    private static String last(List<String> messages) { return messages.get(messages.size() - 1); }

    @Test public void pageTalksThroughThePortAndBackAsksWhileAMarkIsPending() {
        ActivityController<WorkbenchActivity> controller =
                Robolectric.buildActivity(WorkbenchActivity.class).setup();
        WorkbenchActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.workbench_web);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(ORIGIN + "/?app=1&v=2.7.0-native", shadow.getLastLoadedUrl());
        // Calling onPageFinished by hand is what gets the activity to create the port pair.
        shadow.getWebViewClient().onPageFinished(web, web.getUrl());
        // Element 1 of the first created pair is the page's end of the channel.
        RoboWebMessagePort page = shadow.getCreatedPorts().get(0)[1];

        // The first ready gets an empty token and no recovery mark.
        assertEquals("{\"kind\":\"init\",\"token\":\"\",\"recovery\":null,\"recoveryOk\":true}",
                last(send(page, "{\"kind\":\"ready\"}")));
        assertEquals("{\"kind\":\"result\",\"id\":\"r1\",\"ok\":true}",
                last(send(page, "{\"id\":\"r1\",\"kind\":\"remember\",\"token\":\"web-token-1\"}")));
        assertEquals("{\"kind\":\"result\",\"id\":\"r2\",\"ok\":true}",
                last(send(page, "{\"id\":\"r2\",\"kind\":\"recovery\",\"value\":" + MARK + "}")));
        // After remember and recovery, a new ready returns both the saved token and the mark.
        assertEquals("{\"kind\":\"init\",\"token\":\"web-token-1\",\"recovery\":" + MARK + ",\"recoveryOk\":true}",
                last(send(page, "{\"kind\":\"ready\"}")));

        // The page's forget waits on WorkbenchAccess's lock while a change made elsewhere lands.
        synchronized (WorkbenchAccess.class) {
            page.postMessage(new WebMessage("{\"id\":\"r3\",\"kind\":\"forget\"}"));
            WorkbenchAccess.forgetAll(app);
        }
        // The forget queued behind the lock reports ok false; a fresh forget afterwards succeeds.
        assertTrue(host.await(() -> page.getReceivedMessages()
                .contains("{\"kind\":\"result\",\"id\":\"r3\",\"ok\":false}"), 5000));
        assertEquals("{\"kind\":\"result\",\"id\":\"r4\",\"ok\":true}",
                last(send(page, "{\"id\":\"r4\",\"kind\":\"forget\"}")));

        // The pending mark makes back ask first; 继续核实 keeps the page.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // While a mark is pending, back shows this dialog instead of finishing.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        // r5 clears the mark, passing MARK as the expected value; the next back then finishes
        // without asking.
        assertEquals("{\"kind\":\"result\",\"id\":\"r5\",\"ok\":true}", last(send(page,
                "{\"id\":\"r5\",\"kind\":\"recovery\",\"value\":null,\"expected\":" + MARK + "}")));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test public void pageThatCannotBeFetchedShowsTheErrorAndGetsNoPort() {
        // An origin on local port 1, so fetching the page fails.
        AgentConfig.save(app, "https://localhost:1", "tablet-key-1", "M2_H-01");
        ActivityController<WorkbenchActivity> controller =
                Robolectric.buildActivity(WorkbenchActivity.class).setup();
        WorkbenchActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.workbench_web);
        ShadowWebView shadow = shadowOf(web);
        String page = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        // The WebView asks for the document first, then reports the page started and finished.
        assertEquals(503, client.shouldInterceptRequest(web, LedgerTest.request(page)).getStatusCode());
        client.onPageStarted(web, page, null);
        client.onPageFinished(web, page);
        host.run(50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.workbench_error).getVisibility());
        // A page that failed to load never receives a port.
        assertTrue(shadow.getCreatedPorts().isEmpty());
        controller.pause().stop().destroy();
    }

    @Test public void settingsForgetAndRepairClearWhatWasSaved() {
        // Saving at the current revision stores the token, which enables the forget button.
        WorkbenchAccess.saveIfRevision(app, ORIGIN, "web-token-1", WorkbenchAccess.revision(app));
        Context context = app;
        // A damaged mark for this origin, a readable one elsewhere, and one under an origin that
        // no longer parses.
        context.getSharedPreferences("workbench_access_v1", Context.MODE_PRIVATE).edit()
                .putString("recovery:" + ORIGIN, "{\"key\":")
                .putString("recovery:https://other.example", MARK)
                .putString("recovery:not a url", MARK).commit();
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        host.run(200);
        // Forget is enabled because a token is saved, and repair shows because of the damaged
        // mark.
        assertTrue(settings.findViewById(R.id.btn_forget_workbench).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_repair_workbench).getVisibility());

        confirm(settings, R.id.btn_forget_workbench);
        // Forget removes the token and disables its button.
        assertNull(WorkbenchAccess.load(app, ORIGIN));
        assertFalse(settings.findViewById(R.id.btn_forget_workbench).isEnabled());

        confirm(settings, R.id.btn_repair_workbench);
        // Repair removes the damaged mark for ORIGIN, keeps the readable one elsewhere, deletes
        // the key whose origin doesn't parse, and hides its button.
        assertFalse(WorkbenchAccess.recoveryNeedsReview(app, ORIGIN));
        assertNull(WorkbenchAccess.recovery(app, ORIGIN));
        assertEquals(Map.of("key", "task-7", "type", "task"),
                WorkbenchAccess.recovery(app, "https://other.example"));
        assertFalse(app.getSharedPreferences("workbench_access_v1", Context.MODE_PRIVATE)
                .contains("recovery:not a url"));
        assertEquals(View.GONE, settings.findViewById(R.id.btn_repair_workbench).getVisibility());
        // Each confirmed action sends one access-changed broadcast, so two are expected in all.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(intent ->
                WorkbenchActivity.ACTION_ACCESS_CHANGED.equals(intent.getAction())).count());
        controller.pause().stop().destroy();
    }

    private void confirm(SettingsActivity settings, int button) {
        settings.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the host for 50 ms so the confirmed action and the screen refresh finish before the
        // checks.
        host.run(50);
    }

    @Test public void securityRules() {
        // Host case is lowered and the default port 443 is dropped, while a non-default port such
        // as 8443 is kept.
        assertEquals("https://clinic.example", WorkbenchSecurity.origin("https://Clinic.EXAMPLE:443/"));
        assertEquals("https://clinic.example:8443", WorkbenchSecurity.origin("https://clinic.example:8443"));
        // Rejected cases are plain http, user info, a path, a query and leading whitespace.
        for (String bad : new String[]{"http://clinic.example", "https://u@clinic.example",
                "https://clinic.example/app", "https://clinic.example/?x=1", " https://clinic.example"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> WorkbenchSecurity.origin(bad));
        }
        // Only the origin's root or index.html is allowed as a document, and only on the exact
        // origin and port.
        assertTrue(WorkbenchSecurity.allowedDocument(ORIGIN, ORIGIN + "/index.html?app=1"));
        assertFalse(WorkbenchSecurity.allowedDocument(ORIGIN, ORIGIN + "/labels/?app=1"));
        assertFalse(WorkbenchSecurity.allowedDocument(ORIGIN, "https://clinic.example:8443/?app=1"));
        assertTrue(WorkbenchSecurity.allowedResource(ORIGIN, ORIGIN + "/js/app.js"));
        // Image data URLs are allowed; HTML data URLs and other hosts are not.
        assertTrue(WorkbenchSecurity.allowedResource(ORIGIN, "data:image/png;base64,AA"));
        assertFalse(WorkbenchSecurity.allowedResource(ORIGIN, "data:text/html,x"));
        assertFalse(WorkbenchSecurity.allowedResource(ORIGIN, "https://cdn.example/app.js"));

        // An ASCII token without spaces is returned unchanged; an empty, spaced, non-ASCII or
        // 513-character token is rejected.
        assertEquals("~!a", WorkbenchSecurity.token("~!a"));
        for (String bad : new String[]{"", "a b", "令牌", "x".repeat(513)}) {
            assertThrows(IllegalArgumentException.class, () -> WorkbenchSecurity.token(bad));
        }
        // A null mark is allowed and returned as null, and a mark of type batch is accepted.
        assertNull(WorkbenchSecurity.recovery(null));
        assertEquals("batch", WorkbenchSecurity.recovery(Map.of("key", "b:1", "type", "batch")).get("type"));
        // Rejected marks are a bare string, an unknown type, a key with a space and an extra
        // field.
        for (Object bad : new Object[]{"task-7", Map.of("key", "k", "type", "job"),
                Map.of("key", "k k", "type", "task"), Map.of("key", "k", "type", "task", "x", "1")}) {
            assertThrows(IllegalArgumentException.class, () -> WorkbenchSecurity.recovery(bad));
        }
    }
}
