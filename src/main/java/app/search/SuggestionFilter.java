/*
 * Turns typed text into a drug search and pushes the results into SuggestionAdapter.
 * performFiltering only starts the search and returns empty results, so the framework's own
 * publish step invalidates the dropdown. The search callback later fills the adapter's list and
 * calls publishResults itself.
 */
package app.search;

import android.widget.Filter;

import app.util.DrugSearchHelper;

import java.util.ArrayList;

class SuggestionFilter extends Filter {

    final SuggestionAdapter adapter;

    SuggestionFilter(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // Queries shorter than 3 characters, such as "ab", start no search and leave the
        // suggestions list as it was.
        if (constraint != null && constraint.length() >= 3) {
            DrugSearchHelper.searchPzn(adapter.getContext(), constraint.toString(),
                    results -> applyResults(filterResults, constraint, (ArrayList<DrugSearchHelper.DrugItem>) results));
            adapter.notifyLoading(true);
        }

        return filterResults;
    }

    private void applyResults(FilterResults results, CharSequence constraint, ArrayList<DrugSearchHelper.DrugItem> items) {
        // A null result changes nothing, but the loading state is still ended.
        if (items != null) {
            adapter.suggestions.clear();
            adapter.suggestions.addAll(items);
            results.values = items;
            results.count = items.size();

            publishResults(constraint, results);
        }

        adapter.notifyLoading(false);
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results != null && results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }
}
