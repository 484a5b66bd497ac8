/*
 * Shows strings as text rows in a RecyclerView, cutting long ones short, and filters them through
 * a StringListFilter created on first request. Rows can be removed by position. Taps report the
 * view and its adapter position to an optional StringClickListener.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorex.papp.R;

import java.util.ArrayList;
import java.util.List;

public class StringAdapter extends RecyclerView.Adapter implements Filterable {
    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface StringClickListener {
        void onItemClick(View view, int position);
    }

    private final LayoutInflater inflater;
    private StringClickListener clickListener;
    private Filter filter;

    private final List<String> items = new ArrayList<>();

    public StringAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        // Copied so that filtering and removal leave the caller's list unchanged.
        this.items.addAll(items);
    }

    public void replaceItems(List<String> values) {
        this.items.clear();
        this.items.addAll(values);
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Removes the string from the displayed list only. A filter that already exists keeps its own
     * full copy, so its next run can bring the string back. A position outside the list makes
     * List.remove throw.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void bind(StringHolder holder, int position) {
        String text = items.get(position);
        // Strings longer than 300 characters show their first 300 followed by three dots, so a
        // 450-character string displays 303 characters. The stored string stays unchanged.
        if (text.length() > 300) {
            text = text.substring(0, 300) + "...";
        }

        holder.textView.setText(text);
    }

    @Override
    public StringHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StringHolder(inflater.inflate(R.layout.item_text_view, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((StringHolder) holder, position);
    }

    public void setClickListener(StringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // The filter copies the items held at this first call and searches that copy from then
            // on.
            this.filter = new StringListFilter(this, items);
        }

        return filter;
    }

    class StringHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView textView;

        public StringHolder(View itemView) {
            super(itemView);

            this.textView = itemView.findViewById(R.id.item_text);
            this.textView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (StringAdapter.this.clickListener != null)
                StringAdapter.this.clickListener.onItemClick(view, this.getBindingAdapterPosition());
        }
    }
}
