/*
 * Robolectric tests of the tcping screen, each opened through the launcher's intent. A run fills
 * host, port and count, clicks start, then waits for the progress bar to hide while the worker
 * streams lines into pingView. Hosts saved after a run appear both in the suggestion history file
 * shared with the curl screen and as chips under R.id.temp. The ping test calls the screen's ping
 * method directly and so needs a ping program on the test machine.
 */
package cn.sollelia.nettools.tcping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import cn.sollelia.nettools.MainActivityTest;
import cn.sollelia.nettools.R;

import com.acker.simplezxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Activity_option_tcpingTest {

    private static Activity_option_tcping open() {
        return Robolectric.buildActivity(Activity_option_tcping.class, MainActivityTest.launch(R.id.tcping)).setup().get();
    }

    private static String output(Activity_option_tcping screen) {
        return ((TextView) screen.findViewById(R.id.pingView)).getText().toString();
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the count is right when the text ends with
        // part; for example, "a time=1 time=2" splits into 3 pieces, giving 2. part is read as a
        // regex, so it must hold no special characters.
        return text.split(part, -1).length - 1;
    }

    /** Starts a run and waits until the progress bar hides. */
    private static void run(Activity_option_tcping screen, String host, int port, int count) throws InterruptedException {
        ((TextView) screen.findViewById(R.id.hostInput)).setText(host);
        ((TextView) screen.findViewById(R.id.portInput)).setText(String.valueOf(port));
        ((TextView) screen.findViewById(R.id.countInput)).setText(String.valueOf(count));
        screen.findViewById(R.id.startBtn).performClick();
        MainActivityTest.awaitHidden(screen.findViewById(R.id.progressBar));
        // hidden on the main thread: off it the change throws and the window is never laid out again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(screen.getWindow().getDecorView().isLayoutRequested());
    }

    @Test
    public void tcpingsOpenPortAndKeepsHostHistory() throws Exception {
        Activity_option_tcping screen = open();
        ViewGroup chips = screen.findViewById(R.id.temp);
        assertEquals(0, chips.getChildCount());
        // A backlog of 10 lets the system complete both connections even though nothing calls
        // accept.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            run(screen, "127.0.0.1", server.getLocalPort(), 2);
        }
        // A count of 2 gives two reply lines with a time and no error message.
        assertEquals(2, count(output(screen), " time="));
        assertFalse(output(screen).contains("msg="));

        // the host: a suggestion and a chip, with the clean icon after it
        assertTrue(screen.getSharedPreferences("recent_history", Context.MODE_PRIVATE)
                .getString("history_custom", "").contains("127.0.0.1:-P"));
        AutoCompleteTextView host = screen.findViewById(R.id.hostInput);
        MainActivityTest.type(host, "127");
        assertEquals(1, host.getAdapter().getCount());
        assertEquals("127.0.0.1", host.getAdapter().getItem(0));
        assertEquals(2, chips.getChildCount());
        host.setText("");
        // Clicking a chip's text puts its host back into the input.
        chips.getChildAt(0).findViewById(R.id.history_t).performClick();
        assertEquals("127.0.0.1", host.getText().toString());
        // The clean icon removes every chip.
        chips.getChildAt(1).findViewById(R.id.cleanhistroy_btn).performClick();
        assertEquals(0, chips.getChildCount());
    }

    @Test
    public void emptyHostIsNotSavedAndTwoRefusalsEndTheRun() throws Exception {
        Activity_option_tcping screen = open();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // an empty host resolves to the loopback address
        run(screen, "", closedPort, 4);
        // An empty host still runs, but shows this toast and adds no chip.
        assertEquals("Please type something again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.temp)).getChildCount());
        // Only 2 of the 4 attempts appear, and with no success no average is printed.
        assertEquals(2, count(output(screen), "msg=IOException"));
        assertFalse(output(screen).contains("average="));

        // an empty port as well: a second toast, and no run
        ((TextView) screen.findViewById(R.id.portInput)).setText("");
        // An empty host and an empty port each give a toast, so one click adds two. The run never
        // starts, so the bar stays gone and start stays enabled.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.startBtn).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertTrue(screen.findViewById(R.id.startBtn).isEnabled());
    }

    @Test
    public void pingStreamsLinesAndSimpleModeHidesReplies() {
        Activity_option_tcping screen = open();
        TextView mode = screen.findViewById(R.id.btnMode);
        // Each click flips the mode button's label, so two clicks bring back the first one.
        mode.performClick();
        assertEquals("简约模式", mode.getText().toString());
        mode.performClick();
        assertEquals("正常模式", mode.getText().toString());

        // ping runs synchronously with the given options and returns text ending in "successful~"
        // for a run that works; its lines also appear in pingView.
        assertTrue(screen.ping("127.0.0.1", "-c 1", false).endsWith("successful~"));
        assertTrue(output(screen).contains("bytes from 127.0.0.1"));
        assertTrue(output(screen).contains("1 packets transmitted"));

        // button2 empties the output.
        screen.findViewById(R.id.button2).performClick();
        assertEquals("", output(screen));
        // With the simple flag set, reply lines and the PING header are dropped and only the
        // summary stays.
        screen.ping("127.0.0.1", "-c 1", true);
        assertFalse(output(screen).contains("bytes from"));
        assertFalse(output(screen).contains("PING"));
        assertTrue(output(screen).contains("1 packets transmitted"));
    }

    @Test
    public void scanAsksForCameraThenFillsHost() {
        Activity_option_tcping screen = open();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.button).performClick();
        // This is the same permission request code as the curl screen's 4369, but here the scanner
        // is started with request code 1.
        assertEquals(0x1111, shadow.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());

        screen.onRequestPermissionsResult(0x1111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // RESULT_OK copies SCAN_RESULT into the host field.
        shadow.receiveResult(scan.intent, Activity_option_tcping.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "scanned.test"));
        assertEquals("scanned.test", ((TextView) screen.findViewById(R.id.hostInput)).getText().toString());
    }

    @Test
    public void shareAndHome() {
        Activity_option_tcping screen = open();
        // Share with an empty output only shows a toast.
        screen.findViewById(R.id.imageShare).performClick();
        assertEquals("无数据，请先执行后再分享或检测数据格式！", ShadowToast.getTextOfLatestToast());

        ((TextView) screen.findViewById(R.id.pingView)).setText("1's tcping");
        screen.findViewById(R.id.imageShare).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's inner intent carries the output text.
        assertEquals("1's tcping", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.imagehome).performClick();
        // The home button finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
