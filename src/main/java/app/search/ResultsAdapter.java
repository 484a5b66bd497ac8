/*
 * Shows a mixed list of substances, interactions and monographs in a RecyclerView, with one row
 * layout per kind. getItemViewType picks a type from the element's class, and onCreateViewHolder
 * inflates the matching holder. bindHolder then casts the element back by holder class and fills
 * the row. Interaction and monograph rows send the clicked element to the ApiCallback, while
 * substance rows serve as headers and get no click listener. The list is held by reference, so the
 * caller's later changes appear once the adapter is notified.
 */
package app.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.callback.ApiCallback;
import com.cynorex.papp.R;
import cyreno.model.DrugItem;
import cyreno.model.Interaction;
import cyreno.model.Monograph;
import cyreno.model.Substance;

public class ResultsAdapter extends RecyclerView.Adapter {
    /**
     * Type codes must stay distinct from each other and from -1, which getItemViewType returns for
     * an unknown element.
     */
    private static final int TYPE_SUBSTANCE = 1;
    private static final int TYPE_INTERACTION = 2;
    private static final int TYPE_MONOGRAPH = 3;
    private final ApiCallback<DrugItem> listener;

    /**
     * Not copied: every count and bind reads the caller's list directly.
     */
    private final List items;

    public ResultsAdapter(List items, ApiCallback<DrugItem> listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Substance maps to TYPE_SUBSTANCE, Interaction to TYPE_INTERACTION and Monograph to
     * TYPE_MONOGRAPH; any other object yields -1.
     */
    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        int type;

        if (o instanceof Substance) {
            type = TYPE_SUBSTANCE;
        } else if (o instanceof Interaction) {
            type = TYPE_INTERACTION;
        } else if (o instanceof Monograph) {
            type = TYPE_MONOGRAPH;
        } else {
            type = -1;
        }

        return type;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;

        // TYPE_INTERACTION builds an ItemHolder and TYPE_MONOGRAPH a CategoryHolder. bindHolder casts
        // the element by holder class, so these pairs must stay in step with getItemViewType.
        if (viewType == TYPE_SUBSTANCE) {
            inflater = LayoutInflater.from(parent.getContext());
            // Substance elements become header rows that show only a title.
            return new HeaderHolder(inflater.inflate(R.layout.item_header, parent, false));
        } else if (viewType == TYPE_INTERACTION) {
            inflater = LayoutInflater.from(parent.getContext());
            return new ItemHolder(inflater.inflate(R.layout.item_interaction, parent, false));
        } else if (viewType == TYPE_MONOGRAPH) {
            inflater = LayoutInflater.from(parent.getContext());
            return new CategoryHolder(inflater.inflate(R.layout.item_category_interaction, parent, false));
        }

        return new HeaderHolder(parent);
    }

    public void bindHolder(BaseHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder)holder).bind((Substance)items.get(position));
        } else if (holder instanceof ItemHolder){
            final Interaction item = (Interaction)items.get(position);
            ((ItemHolder)holder).bind(item);
            // The listener is set again on every bind, so a recycled row reports the element it
            // now shows and not the one it showed before.
            holder.itemView.setOnClickListener(view -> onInteractionClick(item, view));
        } else if (holder instanceof CategoryHolder) {
            final Monograph item = (Monograph) items.get(position);
            ((CategoryHolder)holder).bind(item);
            holder.itemView.setOnClickListener(view -> onMonographClick(item, view));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView passes a plain ViewHolder. Every holder this adapter creates extends
        // BaseHolder, so the cast holds for its own holders.
        this.bindHolder((BaseHolder) holder, position);
    }

    /**
     * Both click handlers pass the element captured at bind time straight to the listener's
     * onResult.
     */
    private void onMonographClick(Monograph item, View view) {
        listener.onResult(item);
    }

    private void onInteractionClick(Interaction interaction, View view) {
        listener.onResult(interaction);
    }

    /**
     * Common supertype, so onCreateViewHolder can declare one return type and bindHolder can
     * branch on the subclass.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class HeaderHolder extends ResultsAdapter.BaseHolder {
        private TextView title;

        public HeaderHolder(View view) {
            super(view);

            this.title = view.findViewById(R.id.title);
        }

        public void bind(Substance substance) {
            this.title.setText(substance.getName());
        }
    }

    public class ItemHolder extends ResultsAdapter.BaseHolder {
        private final View indicator;
        private final TextView title;
        private final TextView secondaryText;
        private final TextView primaryText;

        public ItemHolder(View view) {
            super(view);

            this.indicator = view.findViewById(R.id.indicator);
            this.title = view.findViewById(R.id.txt_header);
            this.primaryText = view.findViewById(R.id.txt_primary_subject);
            this.secondaryText = view.findViewById(R.id.txt_secondary_subject);
        }

        /**
         * Maps the score to a colour and a label. Scores of -1 or below keep green and the unknown
         * text, and scores above -1 up to 0 give blue and the none text. Scores above 0 up to 2
         * also keep the green defaults. Scores above 2 up to 5 give orange and scores above 5 up
         * to 8 give red, both with the same orange-red text. Scores above 8 give black. For
         * example, 7 passes > -1, fails <= 0, passes > 2, fails <= 5, passes <= 8 and ends red.
         */
        public void bind(Interaction item) {
            int indicatorId = R.color.mc_green;
            int textId = R.string.string_unknown;

            if ((item.getScore() > -1)) {
                if (item.getScore() <= 0) {
                    indicatorId = R.color.mc_blue;
                    textId = R.string.string_none;
                } else if (item.getScore() > 2) {
                    if (item.getScore() <= 5) {
                        indicatorId = R.color.mc_orange;
                        textId = R.string.string_orange_red;
                    } else if (item.getScore() <= 8) {
                        indicatorId = R.color.mc_red;
                        textId = R.string.string_orange_red;
                    } else {
                        indicatorId = R.color.mc_black;
                        textId = R.string.string_black;
                    }
                }
            }

            this.indicator.setBackgroundColor(ResourcesCompat.getColor(itemView.getResources(), indicatorId, null));
            this.title.setText(textId);

            primaryText.setText(item.getMedication1().getName());
            // Both medication names follow the same pattern: a selected one turns purple with a
            // package icon at the end, and any other turns black with no icon. Each branch sets
            // both colour and drawable, because the holder is reused and would otherwise keep the
            // previous row's styling.
            if (item.getMedication1().isSelected()) {
                this.primaryText.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.mc_purple_800, null));
                primaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_packages_24dp, 0);
            } else {
                this.primaryText.setTextColor(ResourcesCompat.getColor(itemView.getResources(), android.R.color.black, null));
                primaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            secondaryText.setText(item.getMedication2().getName());
            if (item.getMedication2().isSelected()) {
                this.secondaryText.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.mc_purple_800, null));
                secondaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_packages_24dp, 0);
            } else {
                this.secondaryText.setTextColor(ResourcesCompat.getColor(itemView.getResources(), android.R.color.black, null));
                secondaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    public class CategoryHolder extends ResultsAdapter.BaseHolder {
        private final View indicator;
        private final TextView title;
        private final TextView firstLabel;
        private final TextView secondLabel;
        private final ViewGroup subItemContainer;

        public CategoryHolder(View view) {
            super(view);

            this.indicator = view.findViewById(R.id.indicator);
            this.title = view.findViewById(R.id.txt_header);
            this.firstLabel = view.findViewById(R.id.txt_first_label);
            this.secondLabel = view.findViewById(R.id.txt_second_label);
            this.subItemContainer = view.findViewById(R.id.monograph_container);
        }

        /**
         * Orders medications by name while ignoring case, so "aspirin" comes before "Ibuprofen".
         */
        private final static Comparator<DrugItem.Medication> sortByName = (m1, m2) -> {
            return String.CASE_INSENSITIVE_ORDER.compare(m1.getName(), m2.getName());
        };

        /**
         * Applies the same score thresholds as ItemHolder.bind to the monograph's highest score,
         * with category texts in place of the interaction texts.
         */
        public void bind(Monograph item) {
            int indicatorId = R.color.mc_green;
            int textId = R.string.interaction_category_unknown_text;

            if ((item.getMaxScore() > -1)) {
                if (item.getMaxScore() <= 0) {
                    indicatorId = R.color.mc_blue;
                    textId = R.string.interaction_category_none_text;
                } else if (item.getMaxScore() > 2) {
                    if (item.getMaxScore() <= 5) {
                        indicatorId = R.color.mc_orange;
                        textId = R.string.interaction_category_orange_red_text;
                    } else if (item.getMaxScore() <= 8) {
                        indicatorId = R.color.mc_red;
                        textId = R.string.interaction_category_orange_red_text;
                    } else {
                        indicatorId = R.color.mc_black;
                        textId = R.string.interaction_category_black_text;
                    }
                }
            }

            this.indicator.setBackgroundColor(ResourcesCompat.getColor(itemView.getResources(), indicatorId, null));
            this.title.setText(textId);

            // getCommonType must not be null, since equals is called on it. Only the exact string
            // SUBSTANCE selects the substance label; any other value selects the item label.
            if (item.getCommonType().equals("SUBSTANCE")) {
                firstLabel.setText(R.string.string_substance);
            } else {
                firstLabel.setText(R.string.string_item);
            }
            secondLabel.setText(item.getCommon());

            // Cleared first because the holder is recycled. Without this, the previous monograph's
            // medication lines would stay above the new ones.
            subItemContainer.removeAllViews();

            List<DrugItem.Medication> items = item.getMedications();
            // Sorts the list that getMedications returns in place, not a copy of it.
            Collections.sort(items, sortByName);

            for (DrugItem.Medication medication : items) {
                // Each medication becomes a single-line text view built in code. The name is
                // preceded by a bullet, cut off with an ellipsis at the end, and padded by 10
                // pixels above and below.
                TextView subItemText = new TextView(this.itemView.getContext());
                subItemText.setSingleLine();
                subItemText.setMaxLines(1);
                subItemText.setEllipsize(TextUtils.TruncateAt.END);
                subItemText.setPadding(0, 10, 0, 10);
                subItemText.setText("\u2022 " + medication.getName());

                if (medication.isSelected()) {
                    subItemText.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.mc_purple_800, null));
                    subItemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_packages_24dp, 0);
                } else {
                    subItemText.setTextColor(ResourcesCompat.getColor(itemView.getResources(), android.R.color.black, null));
                    subItemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                subItemContainer.addView(subItemText);
            }
        }
    }
}
