package com.ixlebex.probe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlebex.stubs.host.TabletHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    /**
     * Both activity tests expect this URL for record task-42, whichever of the two extra keys
     * carried the id.
     */
    private static final String PAGE = "https://app.example/labels/#record=task-42";
    private TabletHost host;

    @Before public void setUp() { host = TabletHost.install(); }
    @After public void tearDown() { host.shutdown(); }

    /**
     * key selects which extra carries task-42, and fromCloud fills return_to_cloud, which decides
     * the workbench the back link opens.
     */
    private static LedgerActivity open(String key, boolean fromCloud) {
        return Robolectric.buildActivity(LedgerActivity.class, new Intent()
                .putExtra(key, "task-42").putExtra("return_to_cloud", fromCloud)).setup().get();
    }

    private static WebView web(Activity activity) {
        ViewGroup page = activity.findViewById(R.id.page_content);
        // The WebView is taken as the last child of page_content, so adding a view after it in
        // that container would break every lookup.
        return (WebView) page.getChildAt(page.getChildCount() - 1);
    }

    /** A main-frame GET of url, as the WebView hands it to a client. */
    static WebResourceRequest request(String url) {
        // Always a main-frame GET with a user gesture and no headers, so the client treats each
        // call as a user navigation to url.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void opensARecordSavesAnExportAndReturnsToTheWorkspace() throws Exception {
        LedgerActivity ledger = open("record_task_id", false);
        WebView web = web(ledger);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // null lets the WebView load the page itself; a request for another host gets a 403
        // response in its place.
        assertNull(client.shouldInterceptRequest(web, request(PAGE)));
        assertEquals(403, client.shouldInterceptRequest(web,
                request("https://ledger-host.example/labels/")).getStatusCode());
        // Robolectric does not run page loads, so start and finish are signalled by hand. After
        // finish the activity has created a message channel, and the test speaks through the
        // second port of the first channel.
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        RoboWebMessagePort page = shadowOf(web).getCreatedPorts().get(0)[1];

        // The save message carries a request id, a MIME type, a file name and the bytes in Base64
        // without line breaks. The name must reappear as the picker's title.
        byte[] export = "{\"rows\":[1,2]}".getBytes(StandardCharsets.UTF_8);
        page.postMessage(new WebMessage("{\"kind\":\"save\",\"id\":\"d0123456789abcdef\","
                + "\"mime\":\"application/json\",\"name\":\"phone-0123456789ab-encrypted.json\","
                + "\"data\":\"" + Base64.encodeToString(export, Base64.NO_WRAP) + "\"}"));
        ShadowActivity shadow = shadowOf(ledger);
        Intent picker = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("phone-0123456789ab-encrypted.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = File.createTempFile("ledger", ".json");
        // The picker result points at a temp file. The page must then get an ok reply echoing the
        // same id, and the file must hold exactly the decoded bytes.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(host.await(() -> page.getReceivedMessages()
                .contains("{\"id\":\"d0123456789abcdef\",\"ok\":true}"), 5000));
        assertArrayEquals(export, Files.readAllBytes(chosen.toPath()));

        // true means the client handles the navigation itself. The root records link opens
        // LocalWorkbenchActivity with show_records set, and the ledger finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://app.example/#records")));
        Intent back = shadow.getNextStartedActivity();
        assertEquals(LocalWorkbenchActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("show_records", false));
        assertTrue(ledger.isFinishing());
    }

    @Test public void fromTheCloudTheReferenceOpensAndTheLinkReturnsToTheCloudWorkbench() {
        LedgerActivity ledger = open("ledger_record_ref", true);
        WebView web = web(ledger);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, request("https://app.example/")));
        Intent back = shadowOf(ledger).getNextStartedActivity();
        assertEquals(WorkbenchActivity.class.getName(), back.getComponent().getClassName());
        // The default passed is true, so this passes only if show_records is present and false.
        assertFalse(back.getBooleanExtra("show_records", true));
    }

    @Test public void productRoutes() {
        // A document page may be on another host, but an explicit port or user info is refused.
        assertTrue(ProductRoutes.ledgerDocument("https://mirror.example/labels/index.html"));
        assertFalse(ProductRoutes.ledgerDocument("https://app.example:8443/labels/"));
        assertFalse(ProductRoutes.ledgerDocument("https://u@app.example/labels/"));
        assertTrue(ProductRoutes.ledgerResource("https://app.example/labels/app.js"));
        // Resources are accepted only from app.example under labels. Dot segments, a
        // double-encoded dot and a percent-encoded path letter are all rejected.
        assertFalse(ProductRoutes.ledgerResource("https://mirror.example/labels/app.js"));
        assertFalse(ProductRoutes.ledgerResource("https://app.example/labels/../secret"));
        assertFalse(ProductRoutes.ledgerResource("https://app.example/labels/%252e/secret"));
        assertFalse(ProductRoutes.ledgerResource("https://app.example/%6cabels/app.js"));
        // Records links count only at the root, not under labels. Replacement ids must be literal,
        // so an encoded space gives null.
        assertTrue(ProductRoutes.records("https://app.example/index.html#records"));
        assertFalse(ProductRoutes.records("https://app.example/labels/#records"));
        assertEquals("t-1", ProductRoutes.replacement("https://app.example/#replace=t-1"));
        assertNull(ProductRoutes.replacement("https://app.example/#replace=t%201"));
        assertNull(ProductRoutes.record("https://app.example/labels/#replace=t-1"));
        // An id of 129 characters is rejected.
        assertNull(ProductRoutes.validId("x".repeat(129)));
    }
}
