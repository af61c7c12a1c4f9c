/*
 * Backs an AutoCompleteTextView's drop-down with a list of history strings that the caller
 * supplies. The filter builds a new list of matching entries on a worker thread from a snapshot of
 * the full list. publishResults then swaps that list in as the rows shown and reports the count,
 * and getView draws only those rows. Deleting a row removes the string from both lists and passes
 * it to the deleted listener, which is how the caller can keep its stored history in step. Mode
 * and preview take effect on the next filter or redraw.
 */
package cn.sollelia.nettools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Drop-down of history entries for an AutoCompleteTextView: it offers the entries that match the
 * typed text, and each row has a delete button that removes its entry.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    public interface OnFilterResultsListener {
        void onFilterResultsListener(int count);
    }

    public interface OnSimpleItemDeletedListener {
        void onSimpleItemDeletedListener(String tag);
    }

    private final Context context;
    /**
     * This is the very list passed to the constructor, not a copy, so add and row deletion change
     * the caller's list in place.
     */
    private final ArrayList<String> entries;
    /**
     * Empty until the first filter publishes, and replaced as a whole by each filter result rather
     * than edited.
     */
    private ArrayList<String> shown = new ArrayList<>();
    // Mode 6: an entry matches when it holds the typed text anywhere, ignoring case; with any other
    // mode it must start with it. Preview: a row shows its whole entry, else one line of it.
    private int defaultMode;
    private boolean supportPreview;
    private OnFilterResultsListener onFilterResultsListener;
    private OnSimpleItemDeletedListener onSimpleItemDeletedListener;

    public AutoCompleteAdapter(Context context, ArrayList<String> entries) {
        this.context = context;
        this.entries = entries;
    }

    public void setDefaultMode(int defaultMode) {
        this.defaultMode = defaultMode;
    }

    public void setSupportPreview(boolean supportPreview) {
        this.supportPreview = supportPreview;
    }

    public void setOnFilterResultsListener(OnFilterResultsListener listener) {
        onFilterResultsListener = listener;
    }

    public void setOnSimpleItemDeletedListener(OnSimpleItemDeletedListener listener) {
        onSimpleItemDeletedListener = listener;
    }

    public void add(String entry) {
        entries.add(entry);
    }

    /** One row's height in pixels. */
    public int getSimpleItemHeight() {
        // The row is inflated with no parent and measured with UNSPECIFIED specs, so this is the
        // layout's natural height, not one fitted to a list; callers can use it to size the
        // drop-down.
        View row = LayoutInflater.from(context).inflate(R.layout.item_autocomplete, null);
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return row.getMeasuredHeight();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public String getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and its delete listener is replaced below, so an old row never
        // deletes the entry it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_autocomplete, parent, false);
        }
        final String entry = getItem(position);
        TextView text = convertView.findViewById(R.id.item_text);
        text.setText(entry);
        // Without preview, a long entry is cut to a single line.
        text.setSingleLine(!supportPreview);
        convertView.findViewById(R.id.item_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ArrayList.remove takes out only the first equal string from each list, so if the
                // history holds duplicates, one copy stays.
                entries.remove(entry);
                shown.remove(entry);
                // The redraw uses shown as it now is and does not run the filter again.
                notifyDataSetChanged();
                // The listener receives the deleted string after both lists have dropped it.
                if (onSimpleItemDeletedListener != null) {
                    onSimpleItemDeletedListener.onSimpleItemDeletedListener(entry);
                }
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                ArrayList<String> matches = new ArrayList<>();
                // The loop walks a snapshot, not the live entries list, which add and row deletion
                // change on the main thread.
                for (String entry : new ArrayList<>(entries)) {
                    String lower = entry.toLowerCase();
                    if (defaultMode == 6 ? lower.contains(typed) : lower.startsWith(typed)) {
                        matches.add(entry);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This runs on the main thread and replaces the rows shown with the worker's list.
                shown = (ArrayList<String>) results.values;
                if (onFilterResultsListener != null) {
                    // The listener sees the match count before the rows are redrawn.
                    onFilterResultsListener.onFilterResultsListener(results.count);
                }
                notifyDataSetChanged();
            }
        };
    }
}
