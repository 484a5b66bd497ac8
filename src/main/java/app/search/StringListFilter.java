/*
 * Filters a StringAdapter's strings by case-insensitive substring match against a fixed copy of
 * the list taken at construction. performFiltering builds the list of matches. publishResults
 * copies the rows on screen, replaces them with the matches and sends the resulting diff to the
 * adapter.
 */
package app.search;

import android.widget.Filter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

class StringListFilter extends Filter {

    private final StringAdapter adapter;
    private List<String> filtered = new ArrayList<>();
    private final List<String> source;

    StringListFilter(StringAdapter adapter, List<String> source) {
        this.adapter = adapter;
        this.source = new ArrayList<>(source);
        filtered.addAll(this.source);
    }

    @Override
    protected FilterResults performFiltering(CharSequence sequence) {
        // Each run publishes a fresh list, so a running diff never sees the next run's changes.
        filtered = new ArrayList<>();

        FilterResults results = new FilterResults();
        // A null or empty query brings back the full base list.
        if (sequence == null || sequence.length() == 0) {
            filtered.addAll(source);
        } else {
            // Only the query is trimmed, not the stored strings. A query of two spaces counts as
            // non-empty here, trims to "", and then matches every string, since contains("") is
            // always true.
            String value = sequence.toString().toLowerCase().trim();
            for (String current : source) {
                if (current.toLowerCase().contains(value)) {
                    filtered.add(current);
                }
            }
        }

        results.values = filtered;
        results.count = filtered.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        List<String> newItems = (List<String>)results.values;
        // Copied before replaceItems empties the adapter's live list, so the diff still has the
        // old rows to compare.
        List<String> oldItems = new ArrayList<>(adapter.getItems());

        adapter.replaceItems(newItems);

        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areContentsTheSame(int oldPos, int newPos) {
                return oldItems.get(oldPos).equals(newItems.get(newPos));
            }

            @Override
            public boolean areItemsTheSame(int oldPos, int newPos) {
                // Equality stands in for identity, so a changed string shows as one removal plus
                // one insertion, never as an in-place change.
                return oldItems.get(oldPos).equals(newItems.get(newPos));
            }
        }).dispatchUpdatesTo(adapter);
    }
}
