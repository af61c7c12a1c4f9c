/*
 * Keeps the host list under the key "hosts" in the private preferences file tcping_history. save
 * reads the current list, puts the host at the front and writes the joined list back with apply,
 * which saves asynchronously.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The tcping hosts behind the history chips, newest first and without repeats, kept as one
 * ":-P"-joined string in SharedPreferences.
 */
public class HistoryStore {
    private final SharedPreferences prefs;

    private HistoryStore(Context context) {
        prefs = context.getSharedPreferences("tcping_history", Context.MODE_PRIVATE);
    }

    public static HistoryStore getInstance(Context context) {
        return new HistoryStore(context);
    }

    public void save(String host) {
        ArrayList<String> hosts = new ArrayList<>(Arrays.asList(getHistoryList()));
        // Removing the host first drops an earlier copy, so saving a known host moves it to the
        // front. When the history is empty, the list starts as one empty string that stays behind
        // the new host; for example, a first save of "a" stores "a:-P".
        hosts.remove(host);
        hosts.add(0, host);
        prefs.edit().putString("hosts", TextUtils.join(":-P", hosts)).apply();
    }

    /** With no history, one empty entry. */
    public String[] getHistoryList() {
        return prefs.getString("hosts", "").split(":-P");
    }

    public void cleanHistory() {
        prefs.edit().remove("hosts").apply();
    }
}
