/*
 * Shows a list of arbitrary items as single text rows in a RecyclerView and filters them as text
 * is typed. Binding is handed to the rowBinder predicate and matching to an optional
 * customMatcher. watchText sends each edit to a ListFilter built on first use, which swaps the
 * results in through replaceItems and reports the changes through DiffUtil. Row taps go to an
 * optional OnItemClickListener together with the adapter position.
 */
package app.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.function.MatchPredicate;

import com.cynorex.papp.R;

public class SelectableAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Default matcher: it accepts every item whatever the query is.
     */
    private static final Boolean matchAll(Object current, String filter) {
        return true;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    private final List items = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Used only for its side effect: test(holder, item) fills the row, and its return value is
     * discarded.
     */
    private MatchPredicate rowBinder;
    private MatchPredicate customMatcher;
    private Filter filter;
    private OnItemClickListener clickListener;

    public SelectableAdapter(Context context, List items,
                                 MatchPredicate rowBinder, MatchPredicate customMatcher) {
        this.inflater = LayoutInflater.from(context);
        // Copied, so filtering never changes the caller's list.
        this.items.addAll(items);
        this.rowBinder = rowBinder;
        this.customMatcher = customMatcher;

    }

    /**
     * Clears and refills the same list instance. The caller must send the change notifications, as
     * ListFilter does through DiffUtil.
     */
    void replaceItems(List values) {
        this.items.clear();
        this.items.addAll(values);
    }

    public void watchText(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so each keystroke starts a filter pass over the full
                // base list.
                getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public List getItems() {
        return items;
    }

    public void bindHolder(TextHolder holder, int position) {
        Object value = items.get(position);

        rowBinder.test(holder, value);
    }

    @Override
    public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextHolder(inflater.inflate(R.layout.item_text_view, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((TextHolder) holder, position);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // without a custom matcher every item matches
            MatchPredicate customMatcher = (current, value) -> matchAll(current, (String) value);

            if (this.customMatcher != null) {
                customMatcher = this.customMatcher;
            }

            // Built once, so the items present at this first call become the search base for every
            // later query.
            this.filter = new ListFilter(this, items, customMatcher);
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TextHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView textView;

        public TextHolder(View itemView) {
            super(itemView);

            this.textView = itemView.findViewById(R.id.item_text);
            this.textView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getBindingAdapterPosition can be RecyclerView.NO_POSITION when the row has no bound
            // position, for example while it is being removed. Listeners must be ready for that
            // value.
            if (SelectableAdapter.this.clickListener != null)
                SelectableAdapter.this.clickListener.onItemClick(view, this.getBindingAdapterPosition());
        }
    }
}
