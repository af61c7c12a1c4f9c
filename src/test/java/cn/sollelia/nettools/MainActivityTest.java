/*
 * Launcher tests, plus helpers that the screen tests call statically. launch returns the intent a
 * button would start without starting it. The two wait helpers poll while idling the main looper,
 * because Robolectric runs posted main-thread work only when that looper is idled.
 */
package cn.sollelia.nettools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import cn.sollelia.nettools.tcping.Activity_option_tcping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens each screen with its option. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Clicks the launcher's button and returns the intent it starts. */
    public static Intent launch(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        // Robolectric records started activities instead of running them, and this returns the
        // recorded intent, or null if the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Checks that a worker's progress bar shows, then lets the main thread take posts until it hides. */
    public static void awaitHidden(View bar) throws InterruptedException {
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Polls up to 400 times at 25 ms, about 10 seconds, running posted UI work each round; the
        // final assertion fails if the bar is still shown after that.
        for (int i = 0; i < 400 && bar.getVisibility() != View.GONE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Types into a suggestion field and lets the drop-down's filter finish. */
    public static void type(AutoCompleteTextView input, String text) throws InterruptedException {
        input.setText(text);
        // Stops as soon as the filter has published any row, or after about 2 seconds. It asserts
        // nothing, so a field expected to show no matches just waits out the loop.
        for (int i = 0; i < 100 && input.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachButtonOpensItsScreenWithItsOption() {
        Intent curl = launch(R.id.curl);
        assertEquals(Activity_option_curl.class.getName(), curl.getComponent().getClassName());
        // The option is the button label, here "Curl", and the opened screen shows it as its
        // title.
        assertEquals("Curl", curl.getStringExtra("option"));
        Activity curlScreen = Robolectric.buildActivity(Activity_option_curl.class, curl).setup().get();
        assertEquals("Curl", ((TextView) curlScreen.findViewById(R.id.title)).getText().toString());

        Intent tcping = launch(R.id.tcping);
        assertEquals(Activity_option_tcping.class.getName(), tcping.getComponent().getClassName());
        assertEquals("Tcping", tcping.getStringExtra("option"));
        Activity tcpingScreen = Robolectric.buildActivity(Activity_option_tcping.class, tcping).setup().get();
        // The tcping screen shows its title in a view with a different id, mytitle.
        assertEquals("Tcping", ((TextView) tcpingScreen.findViewById(R.id.mytitle)).getText().toString());
    }
}
