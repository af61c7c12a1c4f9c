/*
 * Robolectric tests of the curl screen, driven through its views: each test opens the screen from
 * the launcher's intent so it gets its option, then clicks buttons and reads back TextViews,
 * toasts and started intents. The timing test runs the bundled curl against a local HTTP server,
 * so the test machine must be able to execute it. Waits for the worker thread go through the
 * MainActivityTest helpers, which run the main looper while polling.
 */
package cn.sollelia.nettools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.acker.simplezxing.activity.CaptureActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class Activity_option_curlTest {

    /**
     * setup runs create, start and resume, so the views exist and their listeners are attached on
     * return.
     */
    private static Activity_option_curl open() {
        return Robolectric.buildActivity(Activity_option_curl.class, MainActivityTest.launch(R.id.curl)).setup().get();
    }

    private static String text(Activity_option_curl screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks ok: curl runs off the UI thread, so the progress bar shows until its reply is back. */
    private static void start(Activity_option_curl screen) throws InterruptedException {
        screen.findViewById(R.id.ok).performClick();
        // awaitHidden first asserts that the bar is visible, so a click that starts no run fails
        // here; emptyUrlRunsNothing clicks without it.
        MainActivityTest.awaitHidden(screen.findViewById(R.id.pg_ad));
    }

    @Test
    public void timesUrlWithBundledCurl() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress. The
        // handler answers every path with 200 and the 5-byte body "hello".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "hello".getBytes();
                // Sending the length up front gives the response a fixed Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            Activity_option_curl screen = open();
            ((TextView) screen.findViewById(R.id.url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            start(screen);
            assertEquals("200", text(screen, R.id.result_httpcode));
            for (int id : new int[]{R.id.result_time_name, R.id.result_time_connect, R.id.result_time_conn,
                    R.id.result_time_pre, R.id.result_time_first, R.id.result_time_total}) {
                // parseDouble throws NumberFormatException on text that is not a number, so this
                // loop is the check that each timing field holds one.
                Double.parseDouble(text(screen, id));
            }
            assertTrue(text(screen, R.id.result_bytes).endsWith("Bps"));
            // After a run, the curl binary sits executable in the screen's files dir.
            assertTrue(new File(screen.getFilesDir(), "curl").canExecute());

            int closedPort;
            // Binding port 0 and closing the socket at once yields a port that was just free, so a
            // connection to it is expected to be refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            ((TextView) screen.findViewById(R.id.url)).setText("http://127.0.0.1:" + closedPort + "/");
            start(screen);
            // With no response at all, curl reports its HTTP code as 000.
            assertEquals("000", text(screen, R.id.result_httpcode));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emptyUrlRunsNothing() {
        Activity_option_curl screen = open();
        screen.findViewById(R.id.ok).performClick();
        // No wait is needed: an empty URL starts no run, the code field stays empty, and curl is
        // never copied out, so the copy happens only when a run starts.
        assertEquals("", text(screen, R.id.result_httpcode));
        assertFalse(new File(screen.getFilesDir(), "curl").exists());
    }

    @Test
    public void readableFileSizeSteps() {
        // Each case is a step of the sizing: 0 prints a bare "0", 512 stays in bytes, and 1536 /
        // 1024 = 1.5 gives KBps.
        assertEquals("0", Activity_option_curl.readableFileSize(0d));
        assertEquals("512 Bps", Activity_option_curl.readableFileSize(512d));
        assertEquals("1.5 KBps", Activity_option_curl.readableFileSize(1536d));
    }

    @Test
    public void scanAsksForCameraThenFillsUrl() {
        Activity_option_curl screen = open();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.url_qrcode).performClick();
        // The camera permission is asked with request code 4369, which is 0x1111, and Robolectric
        // records the system permission dialog as an activity started for result.
        assertEquals(4369, shadow.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());

        // The user's answer is delivered by calling onRequestPermissionsResult directly; a denial
        // only shows a toast.
        screen.onRequestPermissionsResult(4369, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你必须充许应用使用该权限，否则无法使用该功能！", ShadowToast.getTextOfLatestToast());

        // The grant is also recorded in the shadow application so the screen's permission check
        // passes. The GRANTED reply must then start the scanner with request code 61680 and a
        // full-screen scan setting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(4369, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(61680, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(scan.intent.getBundleExtra("SETTING_BUNDLE").getBoolean("SCAN_AREA_FULL_SCREEN"));

        // receiveResult routes this reply to the screen's onActivityResult; RESULT_OK copies
        // SCAN_RESULT into the URL field.
        shadow.receiveResult(scan.intent, Activity_option_curl.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://scanned.test/"));
        assertEquals("http://scanned.test/", text(screen, R.id.url));

        // granted already: the scanner starts at once
        screen.findViewById(R.id.url_qrcode).performClick();
        scan = shadow.getNextStartedActivityForResult();
        // On RESULT_CANCELED, the SCAN_RESULT text is shown as a toast instead of filling the
        // field.
        shadow.receiveResult(scan.intent, Activity_option_curl.RESULT_CANCELED, new Intent().putExtra("SCAN_RESULT", "cancelled"));
        assertEquals("cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suggestionsFilterAndDeleteFromHistory() throws InterruptedException {
        // Seeds three entries with a trailing separator. commit writes synchronously, so the data
        // is in place before the screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("recent_history", Context.MODE_PRIVATE).edit()
                .putString("history_custom", "http://a.test:-Phttp://B.TEST/x:-Pother:-P").commit();
        Activity_option_curl screen = open();
        AutoCompleteTextView url = screen.findViewById(R.id.url);
        AutoCompleteAdapter adapter = (AutoCompleteAdapter) url.getAdapter();
        MainActivityTest.type(url, "b.test");
        assertEquals(1, adapter.getCount());
        assertEquals("http://B.TEST/x", adapter.getItem(0));
        // One match gives a drop-down one row high.
        assertEquals(adapter.getSimpleItemHeight(), url.getDropDownHeight());
        assertTrue(adapter.getSimpleItemHeight() > 0);

        adapter.getView(0, null, null).findViewById(R.id.item_delete).performClick();
        assertEquals(0, adapter.getCount());
        assertEquals("http://a.test:-Pother:-P", screen.getSharedPreferences("recent_history", Context.MODE_PRIVATE)
                .getString("history_custom", null));
    }

    @Test
    public void clearShareAndBack() {
        Activity_option_curl screen = open();
        screen.findViewById(R.id.share).performClick();
        // Share with an empty result only shows a toast.
        assertEquals("无数据，请先执行后再分享或检测数据格式！", ShadowToast.getTextOfLatestToast());

        ((TextView) screen.findViewById(R.id.result)).setText("200 ok");
        screen.findViewById(R.id.share).performClick();
        // Share starts a chooser whose inner intent carries the result text as EXTRA_TEXT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("200 ok", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.clear).performClick();
        assertEquals("", text(screen, R.id.result));
        screen.findViewById(R.id.back).performClick();
        // Back finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
