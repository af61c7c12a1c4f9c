/*
 * Wraps an activity so callers can set a TextView's text by id; each getEndView call makes a new
 * wrapper.
 */
package ui;

import android.app.Activity;
import android.widget.TextView;

/** Sets texts on the views of one screen. */
public class ViewHelper {
    private final Activity activity;

    private ViewHelper(Activity activity) {
        this.activity = activity;
    }

    public static ViewHelper getEndView(Activity activity) {
        return new ViewHelper(activity);
    }

    /**
     * The id must name a TextView in the activity's current layout.
     */
    public void settext(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
