/*
 * Drives an editable list of medication entries grouped under section headers, in two modes chosen
 * by whether an ItemTouchHelper has been set. Without one, rows show edit controls and taps go to
 * onDetailClick. With one, entries get a drag handle and headers get up/down arrows gated by
 * MedicationDbHelper.scoreList. A drag runs through onSelectedChanged (start), onItemMove (each
 * step, visual only) and onSelectedChanged again (release), which saves the move with
 * moveMedToPosition. bindHolder may swap in a database copy of an entry and registers for a
 * rebind, and updateItems replaces the list through DiffUtil.
 */
package com.cynorex.papp;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.model.MedicationEntry;
import app.model.MedicationGroup;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.GroupingUtils;
import app.callback.ApiCallback;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter implements SwipeCallback.SwipeListener {
    private final Activity activity;
    /**
     * Same list object the caller passed in; updateItems clears and refills it in place, so the
     * caller's reference sees the new contents.
     */
    private final List items;
    private final MedicationDbHelper database;
    /**
     * Told true when a bind finds the holder's position past the list's end, and false after a
     * drag release that changed position; may be null.
     */
    private final ApiCallback<Boolean> loadingCallback;
    private ItemActionListener listener;
    /**
     * Null means edit mode; a helper switches bindItem to drag mode and lets onDragTouch start
     * drags.
     */
    private ItemTouchHelper dragHelper;
    private boolean showMoveButtons;
    /**
     * Drag start and drop positions, written by onSelectedChanged and onItemMove; -1 means no
     * position recorded yet.
     */
    private int fromPosition = -1, toPosition = -1;

    public ItemListAdapter(Activity activity, List items, ApiCallback<Boolean> callback) {
        this(activity, items, callback, true);
    }

    /**
     * Walks the whole list on every bind, so each row bind costs time proportional to the list
     * length.
     */
    private void bindItem(MedicationEntry medication, ItemViewHolder holder) {
        // Number the header rows and remember the position of the last one
        int headerPosition = -1;
        int headerCount = 0;
        int index = 0;
        for (MedicationEntry item : (List<MedicationEntry>) items) {
            if (item.isSectionHeader()) {
                headerCount++;
                // Each header's stored position is rewritten to its list index on every bind; the
                // arrow checks and the index text below read these values.
                item.setPosition(index);
                headerPosition = index;
            }
            // The holder's index becomes the number of headers up to and including the bound row's
            // section. E.g. for [H, A, B, H, C], A and B get 1, C gets 2, and headerPosition ends
            // at 3.
            if (item.equals(medication)) holder.setIndex(headerCount);
            index++;
        }

        // Edit mode: the drag handle and arrows are hidden and their listeners cleared, so a
        // holder recycled from drag mode cannot fire them.
        if (dragHelper == null) {
            holder.leftIcon.setVisibility(View.GONE);
            holder.dragLayout.setVisibility(View.GONE);
            holder.upIcon.setOnClickListener(null);
            holder.downIcon.setOnClickListener(null);
            holder.editLayout.setVisibility(View.VISIBLE);
            if (!medication.isSectionHeader())
                holder.buttonsLayout.setOnClickListener((v) -> this.onContentClick(holder, medication, v));
            if (medication.isSectionHeader()) holder.rightIcon.setVisibility(View.GONE);
            else holder.rightIcon.setVisibility(showMoveButtons ? View.VISIBLE : View.GONE);
        } else {
            holder.rightIcon.setVisibility(View.GONE);
            if (medication.isSectionHeader()) {
                holder.leftIcon.setVisibility(View.GONE);
                holder.dragLayout.setVisibility(View.VISIBLE);
                // A header's arrows are offered only if moving its whole group one step leaves an
                // ordering scoreList accepts: both scores non-negative, or the current score
                // negative and the proposed one no lower. E.g. current -2 and proposed -1 shows
                // the arrow; current 3 and proposed -1 hides it.
                final int currentScore = database.scoreList(items);
                // Position 0 is the first row, which cannot move up. The group list is rebuilt for
                // each test because remove and add change it in place.
                if (medication.getPosition() != 0) {
                    List<MedicationGroup> groups = GroupingUtils.groupByKey(items);
                    int groupPosition = GroupingUtils.indexOfGroup(groups, medication.getSectionTitle());
                    MedicationGroup reordered = groups.get(groupPosition);
                    groups.remove(groupPosition);
                    groups.add(groupPosition - 1, reordered);
                    int proposedScore = database.scoreList(GroupingUtils.flattenGroups(groups));
                    if ((currentScore >= 0 && proposedScore >= 0)
                            || (currentScore < 0 && proposedScore >= currentScore)) {
                        holder.upIcon.setVisibility(View.VISIBLE);
                        holder.upIcon.setOnClickListener((v) -> this.onMoveUpClick(holder, v));
                    } else {
                        // INVISIBLE rather than GONE keeps the arrow's space, so the other arrow
                        // does not shift sideways.
                        holder.upIcon.setVisibility(View.INVISIBLE);
                        holder.upIcon.setOnClickListener(null);
                    }
                } else {
                    holder.upIcon.setVisibility(View.INVISIBLE);
                    holder.upIcon.setOnClickListener(null);
                }
                // headerPosition holds the last header's index, so the last group gets no down
                // arrow.
                if (medication.getPosition() != headerPosition) {
                    List<MedicationGroup> groups = GroupingUtils.groupByKey(items);
                    int groupPosition = GroupingUtils.indexOfGroup(groups, medication.getSectionTitle());
                    MedicationGroup reordered = groups.get(groupPosition);
                    groups.remove(groupPosition);
                    groups.add(groupPosition + 1, reordered);
                    int proposedScore = database.scoreList(GroupingUtils.flattenGroups(groups));
                    if ((currentScore >= 0 && proposedScore >= 0)
                            || (currentScore < 0 && proposedScore >= currentScore)) {
                        holder.downIcon.setVisibility(View.VISIBLE);
                        holder.downIcon.setOnClickListener((v) -> this.onMoveDownClick(holder, v));
                    } else {
                        holder.downIcon.setVisibility(View.INVISIBLE);
                        holder.downIcon.setOnClickListener(null);
                    }
                } else {
                    holder.downIcon.setVisibility(View.INVISIBLE);
                    holder.downIcon.setOnClickListener(null);
                }
            } else {
                // MedicationEntry rows in drag mode show only the handle. Edit controls are hidden.
                holder.leftIcon.setVisibility(View.VISIBLE);
                holder.dragLayout.setVisibility(View.GONE);
                holder.upIcon.setOnClickListener(null);
                holder.downIcon.setOnClickListener(null);
                holder.editLayout.setVisibility(View.GONE);
                holder.leftIcon.setOnTouchListener((v, event) -> this.onDragTouch(holder, v, event));
            }
        }
        holder.titleText.setText(medication.getDisplayTitle(activity));
        // If any of the four dose slots is non-blank, the breakdown is shown with "0" for blank
        // slots; otherwise the free-text dosage is shown instead.
        if (AppUtils.anyNotBlank(medication.getMorningDose(),
                medication.getNoonDose(),
                medication.getEveningDose(),
                medication.getNightDose())) {
            holder.valueText.setVisibility(View.GONE);
            holder.subtitleText.setVisibility(View.GONE);
            holder.amountsLayout.setVisibility(View.VISIBLE);
            holder.debitText.setText(AppUtils.firstNonBlankOr(medication.getMorningDose(), "0"));
            holder.totalText.setText(AppUtils.firstNonBlankOr(medication.getNoonDose(), "0"));
            holder.discountText.setText(AppUtils.firstNonBlankOr(medication.getEveningDose(), "0"));
            holder.balanceText.setText(AppUtils.firstNonBlankOr(medication.getNightDose(), "0"));
        } else {
            holder.valueText.setVisibility(View.VISIBLE);
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.amountsLayout.setVisibility(View.GONE);
            holder.valueText.setText(medication.getDosageText());
        }
        // Runs after the dose branch and hides every dose view for headers and R/X entries. R
        // entries keep the card drawable, while headers and X entries get the flat background; all
        // of them lie at elevation 0.
        if (medication.isSectionHeader() || medication.getType().equals("R") || medication.getType().equals("X")) {
            if (medication.getType().equals("R"))
                holder.contentLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.card_light, activity.getTheme()));
            else
                holder.contentLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.color.flat_row_background, activity.getTheme()));
            // setElevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.contentLayout.setElevation(0);
            }
            holder.valueText.setVisibility(View.GONE);
            holder.subtitleText.setVisibility(View.GONE);
            holder.amountsLayout.setVisibility(View.GONE);
        } else {
            holder.contentLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.card_light, activity.getTheme()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.contentLayout.setElevation(2);
            }
        }
        if (medication.isSectionHeader()) {
            holder.titleText.setTypeface(holder.titleText.getTypeface(), Typeface.BOLD);
        }
        // The badge marks entries that carry non-empty more-info text.
        if (medication.getMoreInfo() == null || medication.getMoreInfo().equals("")) {
            holder.badgeIcon.setVisibility(View.GONE);
        } else {
            holder.badgeIcon.setVisibility(View.VISIBLE);
        }
        // Headers show their index and list position both in parentheses, e.g. "(2). (3)"; entries
        // show "(2). 5", using the position stored on the entry.
        if (medication.isSectionHeader())
            holder.indexText.setText("(" + (holder.getIndex()) + "). (" + medication.getPosition() + ")");
        else
            holder.indexText.setText("(" + holder.getIndex() + "). " + medication.getPosition());
    }

    private void onContentClick(ItemViewHolder holder, MedicationEntry medication, View v) {
        // Passes the entry captured at bind time, not one re-read at click time.
        if (listener != null) listener.onDetailClick(holder, medication);
    }

    /**
     * Reads the item at holder.getBindingAdapterPosition() at click time, not the medication bound earlier. Requires a
     * listener to be set.
     */
    private void onMoveUpClick(ItemViewHolder holder, View v) {
        listener.onMoveUp((MedicationEntry) items.get(holder.getBindingAdapterPosition()));
    }

    private void onMoveDownClick(ItemViewHolder holder, View v) {
        listener.onMoveDown((MedicationEntry) items.get(holder.getBindingAdapterPosition()));
    }

    /**
     * Starts the drag on finger down and returns false, so the touch is not consumed.
     */
    private boolean onDragTouch(ItemViewHolder holder, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (dragHelper != null) dragHelper.startDrag(holder);
        }
        return false;
    }

    /**
     * Target of the database listener: rebinding with the delivered entry re-runs all of bindItem,
     * including the header walk.
     */
    private void refreshItem(ItemViewHolder holder, MedicationEntry medication) {
        bindItem(medication, holder);
    }

    private void notifyLoading(boolean loading) {
        if (loadingCallback != null) loadingCallback.onResult(loading);
    }

    /**
     * Reads by the holder's binding position. Past the end, it reports loading through
     * loadingCallback and leaves the row unbound.
     */
    public void bindHolder(ItemViewHolder holder, int position) {
        if (holder.getBindingAdapterPosition() >= items.size()) {
            notifyLoading(true);
            return;
        }
        MedicationEntry medication = (MedicationEntry) items.get(holder.getBindingAdapterPosition());
        // A drug name that is empty or all digits triggers a lookup of the stored entry by id, and
        // the stored copy replaces the list item when found.
        if (medication.getDrugName().matches("^[0-9]*$")) {
            MedicationEntry detailed = database.getMedication(medication.getEntryId());
            if (detailed != null) medication = detailed;
        }
        // If the name is still empty or all digits, a listener is registered with the database to
        // rebind this holder with the entry it later delivers.
        if (medication.getDrugName().matches("^[0-9]*$")) {
            database.registerListener(medication.getEntryId(), item -> refreshItem(holder, item));
        }
        bindItem(medication, holder);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View row = inflater.inflate(R.layout.list_entry, parent, false);
        return new ItemViewHolder(row);
    }

    public void updateItems(List newItems, boolean animate, boolean keepItems) {
        // calculateDiff must run before items.clear(), because the callback holds this.items
        // itself, not a copy. newItems must be a different list object, or clear would empty it
        // too. keepItems makes every matched entry count as changed, forcing a rebind; with
        // animate false no change is dispatched.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(this.items, newItems, keepItems));
        items.clear();
        items.addAll(newItems);
        if (animate) {
            result.dispatchUpdatesTo(this);
        }
    }

    void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    void setDragHelper(ItemTouchHelper helper) {
        dragHelper = helper;
    }

    @Override
    public void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (source instanceof ItemViewHolder && target instanceof ItemViewHolder) {
            ItemViewHolder sourceHolder = (ItemViewHolder) source;
            ItemViewHolder targetHolder = (ItemViewHolder) target;
            MedicationEntry item = (MedicationEntry) items.get(target.getBindingAdapterPosition());
            // Dropping onto a header shows a warning and pulls toPosition one step back toward the
            // source. E.g. dragging down from 2 over a header at 5 gives 4, and dragging up gives
            // the header's position plus 1. The visual move still happens.
            if (item.isSectionHeader()) {
                Toast.makeText(activity, R.string.not_group, Toast.LENGTH_SHORT).show();
                toPosition = target.getBindingAdapterPosition();
                if (fromPosition < toPosition) {
                    toPosition = toPosition - 1;
                } else {
                    toPosition = toPosition + 1;
                }
            }
            AppLog.infoAndSave(activity, "onItemMove", "(" + sourceHolder.getBindingAdapterPosition() + "," + targetHolder.getBindingAdapterPosition() + ")");
            notifyItemMoved(sourceHolder.getBindingAdapterPosition(), targetHolder.getBindingAdapterPosition());
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder curr, int actionState) {
        // 2: drag started, 0: item released
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            fromPosition = curr.getBindingAdapterPosition();
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // On release the holder's current position, when it still has one, overrides any value
            // onItemMove set.
            if (curr.getBindingAdapterPosition() >= 0) toPosition = curr.getBindingAdapterPosition();
            // Nothing is saved unless the row actually moved and both positions are known.
            if (fromPosition != toPosition && fromPosition > -1 && toPosition > -1) {
                MedicationDbHelper database = MedicationDbHelper.getInstance(activity);
                int currentIndex = 1;
                if (curr instanceof ItemViewHolder)
                    currentIndex = ((ItemViewHolder) curr).getIndex();
                // Both positions are shifted down by the holder's header count. E.g. fromPosition
                // 4, toPosition 6 and index 2 give actualFrom 2 and actualTo 4.
                int actualFrom = fromPosition - currentIndex;
                int actualTo = toPosition - currentIndex;
                // Ids come from items, which the drag has not reordered, so "to" is the entry that
                // was originally at the drop position.
                long from = ((MedicationEntry) items.get(fromPosition)).getEntryId();
                long to = ((MedicationEntry) items.get(toPosition)).getEntryId();
                if (actualTo >= 0) {
                    // The move is saved only if both entries exist in the database, the target is
                    // not a header and both share a section title; other drops leave the stored
                    // order unchanged.
                    if (database.getMedication(from) != null && database.getMedication(to) != null) {
                        if (!database.getMedication(to).isSectionHeader() &&
                                database.getMedication(from).getSectionTitle().equals(database.getMedication(to).getSectionTitle())) {
                            // The first argument is true when the moved entry is not paused.
                            database.moveMedToPosition(!((MedicationEntry) items.get(fromPosition)).isPaused(), from, actualFrom, actualTo, true);
                        }
                    }
                }
                // Loading is reported false after any release with a changed position, whether or
                // not the move was saved.
                notifyLoading(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions, negative or past the end, are reported as the header type
        // without reading the list.
        if (position >= 0 && position < items.size()) {
            MedicationEntry medication = (MedicationEntry) items.get(position);
            if (medication.isSectionHeader()) return 1;
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemViewHolder) holder, position);
    }

    public ItemListAdapter(Activity activity, List items, ApiCallback<Boolean> loadingCallback, boolean showMoveButtons) {
        this.activity = activity;
        this.items = items;
        this.loadingCallback = loadingCallback;
        this.showMoveButtons = showMoveButtons;
        // The database helper is the shared instance, fetched once here and used for lookups,
        // scoring and listener registration.
        database = MedicationDbHelper.getInstance(activity);
    }

    /**
     * onMoveUp and onMoveDown receive header entries, since only header rows get arrow listeners.
     */
    interface ItemActionListener {
        public void onMoveDown(MedicationEntry medication);

        public void onMoveUp(MedicationEntry medication);

        public void onDetailClick(ItemViewHolder holder, MedicationEntry medication);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public LinearLayout buttonsLayout;
        public TextView indexText;
        public ImageView badgeIcon;
        public TextView titleText;
        public LinearLayout editLayout;
        public TextView subtitleText;
        public TextView valueText;
        public LinearLayout amountsLayout;
        public TextView dateText;
        public TextView debitText;
        public TextView creditText;
        public TextView totalText;
        public TextView taxText;
        public TextView discountText;
        public TextView extraText;
        public TextView balanceText;
        public ImageView leftIcon;
        public ImageView rightIcon;
        LinearLayout dragLayout;
        ImageView upIcon;
        ImageView downIcon;
        /**
         * Header count for the bound row, written by bindItem; onSelectedChanged reads it on
         * release to convert list positions.
         */
        private int index = 1;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public ItemViewHolder(View view) {
            super(view);
            contentLayout = view.findViewById(R.id.light_background);
            buttonsLayout = view.findViewById(R.id.content_buttons_layout);
            indexText = view.findViewById(R.id.index_text);
            badgeIcon = view.findViewById(R.id.badge_icon);
            titleText = view.findViewById(R.id.title_text);
            editLayout = view.findViewById(R.id.edit_layout);
            subtitleText = view.findViewById(R.id.subtitle_text);
            valueText = view.findViewById(R.id.value_text);
            amountsLayout = view.findViewById(R.id.amounts_layout);
            dateText = view.findViewById(R.id.date_text);
            debitText = view.findViewById(R.id.debit_text);
            creditText = view.findViewById(R.id.credit_text);
            totalText = view.findViewById(R.id.total_text);
            taxText = view.findViewById(R.id.tax_text);
            discountText = view.findViewById(R.id.discount_text);
            extraText = view.findViewById(R.id.extra_text);
            balanceText = view.findViewById(R.id.balance_text);
            leftIcon = view.findViewById(R.id.left_icon);
            rightIcon = view.findViewById(R.id.right_icon);
            dragLayout = view.findViewById(R.id.drag_layout);
            upIcon = view.findViewById(R.id.move_up_icon);
            downIcon = view.findViewById(R.id.move_down_icon);
        }
    }

    /**
     * Compares old and new lists for updateItems: identity is by entry id, and content is by
     * equals unless forceChanged is set.
     */
    private static class ItemDiffCallback extends DiffUtil.Callback {
        private final List oldItems;
        private final List newItems;
        private final boolean forceChanged;

        public ItemDiffCallback(List oldItems, List newItems, boolean forceChanged) {
            this.oldItems = oldItems;
            this.newItems = newItems;
            this.forceChanged = forceChanged;
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            MedicationEntry oldItem = (MedicationEntry) oldItems.get(oldItemPosition);
            MedicationEntry newItem = (MedicationEntry) newItems.get(newItemPosition);
            return oldItem.getEntryId() == newItem.getEntryId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Reporting every match as changed makes DiffUtil issue change events, so each such
            // row is rebound.
            if (forceChanged) return false;
            MedicationEntry oldItem = (MedicationEntry) oldItems.get(oldItemPosition);
            return oldItem.equals(newItems.get(newItemPosition));
        }
    }
}
