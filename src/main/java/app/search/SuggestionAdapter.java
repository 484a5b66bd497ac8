/*
 * Feeds drug search suggestions to a dropdown from its own suggestions list, which
 * SuggestionFilter fills from a DrugSearchHelper.searchPzn callback. Each row shows the drug name,
 * with a second line built from the getPzn value and the package size. Loading state changes are
 * passed to an optional listener.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.util.DrugSearchHelper;
import com.cynorex.papp.R;

import java.util.ArrayList;

public class SuggestionAdapter extends ArrayAdapter implements Filterable {
    public interface LoadingListener {
        void onLoadingChanged(boolean loading);
    }

    private final LoadingListener listener;
    /**
     * Package-private so SuggestionFilter can replace its contents. getItem and getCount read this
     * list instead of ArrayAdapter's own.
     */
    final ArrayList<DrugSearchHelper.DrugItem> suggestions = new ArrayList<>();

    public SuggestionAdapter(Context context, LoadingListener listener) {
        super(context, R.layout.item_dropdown_item);

        this.listener = listener;
    }

    final void notifyLoading(boolean value) {
        if (this.listener != null) {
            this.listener.onLoadingChanged(value);
        }
    }

    @Override
    public DrugSearchHelper.DrugItem getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on every call, so no filter state carries over from one request to
        // the next.
        return new SuggestionFilter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_dropdown_item, parent, false);
        }

        TextView text = convertView.findViewById(R.id.text);
        TextView subText = convertView.findViewById(R.id.subtext);

        DrugSearchHelper.DrugItem item = getItem(position);
        text.setText(item.getDrugName());
        // The second line comes from a formatted string resource filled with the getPzn value and
        // the package size.
        subText.setText(getContext().getString(R.string.string_drugSearch_packageSize_value, item.getPzn(), item.getPackageSize()));

        return convertView;
    }


}
