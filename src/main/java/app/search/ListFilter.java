/*
 * Narrows a SelectableAdapter's rows to the items that a MatchPredicate accepts, searching a
 * private copy of the full list. performFiltering builds a new list of matches from that copy.
 * publishResults swaps the matches into the adapter and lets DiffUtil report the removed, inserted
 * and moved rows instead of a full refresh.
 */
package app.search;

import android.widget.Filter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import app.function.MatchPredicate;

/**
 * Filters the items of a {@link SelectableAdapter} with a match predicate and dispatches the
 * changes to the adapter with DiffUtil.
 */
class ListFilter extends Filter {
    private final SelectableAdapter adapter;
    private List filtered = new ArrayList();
    private final List source;
    private MatchPredicate matcher;

    ListFilter(SelectableAdapter adapter, List source, MatchPredicate matcher) {
        this.adapter = adapter;
        // Copied so that replaceItems, which clears and refills the adapter's list, cannot shrink
        // the base that later queries search.
        this.source = new ArrayList<>(source);
        this.matcher = matcher;
        filtered.addAll(this.source);
    }

    @Override
    protected FilterResults performFiltering(CharSequence sequence) {
        // Each run publishes a fresh list, so the next run cannot change the one a running
        // publishResults is diffing.
        filtered = new ArrayList();

        FilterResults results = new FilterResults();
        if (sequence == null || sequence.length() == 0) {
            filtered.addAll(source);
        } else {
            // The predicate gets the query lowercased and trimmed, so "  Asp " arrives as "asp".
            // Its result is unboxed to boolean.
            String value = sequence.toString().toLowerCase().trim();
            for (Object current : source) {
                if ((boolean)matcher.test(current, value)) {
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
        List<Object> newItems = (List)results.values;
        // Copied before replaceItems, because getItems returns the adapter's live list and
        // replaceItems empties it. Without the copy the diff would compare the new list with
        // itself.
        List<Object> oldItems = new ArrayList<>(adapter.getItems());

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
                // Identity uses equals just like contents do. For example, old [a, b, c] and new
                // [a, c] diff to a single removal at position 1.
                return oldItems.get(oldPos).equals(newItems.get(newPos));
            }
        }).dispatchUpdatesTo(adapter);
    }
}
