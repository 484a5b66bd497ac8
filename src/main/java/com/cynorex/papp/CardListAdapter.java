/*
 * Binds a list of DoseTally records to cards built from the list_entry layout, showing each
 * medication's name, dosage and tally count. getItemViewType splits rows into section headers
 * (type 1) and ordinary rows (type 2), and onCreateViewHolder adjusts the inflated view by that
 * type. onBindViewHolder passes through bindHolder to bindCard, which sets texts, visibility and
 * background from the entry's fields. Taps on the card and on its two dividers become position
 * callbacks on a CardClickListener. A shared clickEnabled flag, which the owner can toggle at any
 * time, gates those callbacks.
 */
package com.cynorex.papp;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.DoseTally;
import app.model.MedicationEntry;

import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * Raw list read by position and cast to DoseTally in bindHolder and getItemViewType; any other
     * element type fails there with ClassCastException.
     */
    private final List items;
    /**
     * Run instead of binding when a holder's position is at or past the end of items; it may be
     * null, in which case nothing happens.
     */
    private final Runnable emptyAction;
    /**
     * Checked at tap time by all three click handlers, so turning it off blocks taps on rows that
     * are already bound, without rebinding them.
     */
    private boolean clickEnabled = true;
    private boolean showHeader = true;
    private CardClickListener listener;

    CardListAdapter(Activity activity, List items, Runnable emptyAction) {
        this.activity = activity;
        this.items = items;
        this.emptyAction = emptyAction;
    }

    /**
     * Each view property is set in both branches of each choice because holders are recycled and
     * would otherwise keep the previous card's state. Order matters: the header/R/X check after
     * the dosage branch overrides whatever visibility that branch chose.
     */
    private void bindCard(DoseTally tally, CardViewHolder holder) {
        MedicationEntry medication = tally.getEntry();
        holder.nameText.setText(medication.getDisplayTitle(activity));
        // Without free-text dosage the four-slot breakdown is shown, and a missing slot shows "0".
        // E.g. morning "1", noon null, evening "" and night "2" display as 1, 0, 0, 2.
        if (medication.getDosageText() == null || medication.getDosageText().equals("")) {
            holder.valueText.setText(medication.getDosageText());
            holder.valueText.setVisibility(View.GONE);
            holder.hintText.setVisibility(View.GONE);
            holder.detailsLayout.setVisibility(View.VISIBLE);

            if (medication.getMorningDose() == null || medication.getMorningDose().equals(""))
                holder.morningText.setText("0");
            else holder.morningText.setText(medication.getMorningDose());

            if (medication.getNoonDose() == null || medication.getNoonDose().equals(""))
                holder.noonText.setText("0");
            else holder.noonText.setText(medication.getNoonDose());

            if (medication.getEveningDose() == null || medication.getEveningDose().equals(""))
                holder.eveningText.setText("0");
            else holder.eveningText.setText(medication.getEveningDose());

            if (medication.getNightDose() == null || medication.getNightDose().equals(""))
                holder.nightText.setText("0");
            else holder.nightText.setText(medication.getNightDose());

        } else {
            // With free-text dosage the breakdown is hidden and the text is shown with the hint
            // line beside it.
            holder.valueText.setText(medication.getDosageText());
            holder.valueText.setVisibility(View.VISIBLE);
            holder.hintText.setVisibility(View.VISIBLE);
            holder.detailsLayout.setVisibility(View.GONE);
        }
        // Headers and entries of type R or X show only their name: all dosage views are hidden,
        // even those the branch above made visible.
        if (medication.isSectionHeader() || medication.getType().equals("R") || medication.getType().equals("X")) {
            holder.valueText.setVisibility(View.GONE);
            holder.hintText.setVisibility(View.GONE);
            holder.detailsLayout.setVisibility(View.GONE);
        }
        // Headers are bolded but get no count and no click handlers; headers have their own view
        // type, so their holders are never handed to ordinary rows that would need the listeners.
        if (medication.isSectionHeader()) {
            holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
        } else {
            holder.countText.setText(String.valueOf(tally.getCount()));
            // Listeners are set anew on every bind, and each lambda reads the holder's position
            // when tapped, so a row that has shifted reports its current index.
            holder.itemView.setOnClickListener((v) -> this.onCardClick(holder, v));
            // The bottom divider asks for a decrease and the top divider for an increase of the
            // count.
            holder.bottomDivider.setOnClickListener((v) -> this.onDecreaseClick(holder, v));
            holder.topDivider.setOnClickListener((v) -> this.onIncreaseClick(holder, v));
        }
        // An active tally takes precedence over the header/X styling and uses the highlighted card
        // drawable.
        if (tally.isActive()) {
            holder.container.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.card_current, activity.getTheme()));
        } else if (medication.isSectionHeader() || medication.getType().equals("X")) {
            holder.container.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.color.flat_row_background, activity.getTheme()));
            // setElevation exists only from API 21, hence the version check; flat rows sit at
            // elevation 0 and ordinary cards at 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.container.setElevation(0);
            }
        } else {
            holder.container.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.card_light, activity.getTheme()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.container.setElevation(2);
            }
        }
        // The thumbnail is hidden on every bind, so no card shows it.
        holder.thumbnail.setVisibility(View.GONE);
    }

    private void onCardClick(CardViewHolder holder, View v) {
        if (!clickEnabled) return;
        // If the holder is no longer bound, getBindingAdapterPosition returns
        // RecyclerView.NO_POSITION (-1), and that value is passed on unchanged.
        if (listener != null) listener.onItemClick(holder.getBindingAdapterPosition());
    }

    private void onIncreaseClick(CardViewHolder holder, View v) {
        if (!clickEnabled) return;
        if (listener != null) listener.onIncreaseRequested(holder.getBindingAdapterPosition());
    }

    private void onDecreaseClick(CardViewHolder holder, View v) {
        if (!clickEnabled) return;
        if (listener != null) listener.onDecreaseRequested(holder.getBindingAdapterPosition());
    }

    private void runEmptyAction() {
        if (emptyAction != null) {
            emptyAction.run();
        }
    }

    /**
     * Uses the holder's binding position rather than the position argument. A position at or past
     * the end runs emptyAction and leaves the holder's old contents in place.
     */
    public void bindHolder(CardViewHolder holder, int position) {
        if (holder.getBindingAdapterPosition() >= items.size()) {
            runEmptyAction();
            return;
        }
        DoseTally tally = (DoseTally) items.get(holder.getBindingAdapterPosition());
        bindCard(tally, holder);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View card = inflater.inflate(R.layout.list_entry, parent, false);
        // The value compared is 2, which getItemViewType(int) returns for non-header rows. Side icons
        // are hidden in every case.
        if (viewType == 2)
            card.findViewById(R.id.show_hide_light).setVisibility(View.VISIBLE);
        card.findViewById(R.id.right_icon).setVisibility(View.GONE);
        card.findViewById(R.id.left_icon).setVisibility(View.GONE);
        return new CardViewHolder(card);
    }

    void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    void setListener(CardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A negative position is reported as the header type without reading the list; a position
        // past the end is not checked and would throw from items.get.
        if (position >= 0) {
            DoseTally tally = (DoseTally) items.get(position);
            if (tally.getEntry().isSectionHeader()) {
                return 1;
            }
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CardViewHolder) holder, position);
    }

    CardListAdapter(Activity activity, List items, boolean showHeader, Runnable emptyAction) {
        this(activity, items, emptyAction);
        this.showHeader = showHeader;
    }

    /**
     * Receives adapter positions from the tap handlers; calls arrive only while clickEnabled is
     * true and a listener is set.
     */
    interface CardClickListener {
        void onItemClick(int position);

        void onDecreaseRequested(int position);

        void onIncreaseRequested(int position);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView titleText;
        ImageView thumbnail;
        TextView nameText;
        TextView hintText;
        TextView valueText;
        LinearLayout detailsLayout;
        TextView morningText;
        TextView noonText;
        TextView eveningText;
        TextView nightText;
        TextView countText;
        View topDivider;
        View bottomDivider;

        /**
         * Field names differ from the view ids: morningText is debit_text, noonText is
         * total_text, eveningText is discount_text and nightText is balance_text. These are the same
         * slots ItemListAdapter uses for the morning, noon, evening and night doses.
         */
        public CardViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.light_background);
            titleText = view.findViewById(R.id.index_text);
            thumbnail = view.findViewById(R.id.badge_icon);
            nameText = view.findViewById(R.id.title_text);
            hintText = view.findViewById(R.id.subtitle_text);
            valueText = view.findViewById(R.id.value_text);
            detailsLayout = view.findViewById(R.id.amounts_layout);
            morningText = view.findViewById(R.id.debit_text);
            noonText = view.findViewById(R.id.total_text);
            eveningText = view.findViewById(R.id.discount_text);
            nightText = view.findViewById(R.id.balance_text);
            countText = view.findViewById(R.id.more_info_text);
            topDivider = view.findViewById(R.id.top_divider);
            bottomDivider = view.findViewById(R.id.bottom_divider);
        }
    }
}
