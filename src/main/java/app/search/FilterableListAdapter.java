package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cynorex.papp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts with no rows: the list passed in is only the filter source, and rows appear once a filter
 * run copies matching items into the ArrayAdapter storage.
 */
public class FilterableListAdapter extends ArrayAdapter implements Filterable {
     public interface ItemBinder {
         /**
          * Bind the values of the current item to the given views. If the subtext view has
          * an empty string, it may get hidden.
          */
         void bind(Object item, TextView text, TextView subText);

         /**
          * Check whether there is a match bewtween the item and the user input. If not, the item
          * will be hidden.
          * @param item The current item.
          * @param input The current value of the filter field. It will never be null.
          * @return True, if the item matches the input, false otherwise.
          */
         boolean matches(Object item, CharSequence input);
     }

     private final ItemBinder binder;
    private final List items;

    public FilterableListAdapter(Context context, List items, ItemBinder binder) {
        super(context, R.layout.item_dropdown_item);

        this.items = items;
        this.binder = binder;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null constraint leaves the results at count 0, so publishResults keeps whatever
            // rows are shown.
            if (constraint != null) {
                List<Object> filteredItems = new ArrayList<>();
                for (Object item : items) {
                    if (binder.matches(item, constraint))
                        filteredItems.add(item);
                }

                results.values = filteredItems;
                results.count = filteredItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Rows are replaced only when at least one item matches; with zero matches the
            // previous rows stay and only an invalidation is sent.
            if (results != null && results.count > 0) {

                clear();

                for (Object o : (List<Object>)results.values) {
                    add(o);
                }

                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_dropdown_item, parent, false);
        }

        TextView text = convertView.findViewById(R.id.text);
        TextView subText = convertView.findViewById(R.id.subtext);

        Object item = getItem(position);

        binder.bind(item, text, subText);

        // The binder decides visibility: an empty subtext collapses the second line of the row,
        // and a recycled row shows it again for a non-empty one.
        if (subText.getText().equals(""))
            subText.setVisibility(View.GONE);
        else
            subText.setVisibility(View.VISIBLE);

        return convertView;
    }
}
