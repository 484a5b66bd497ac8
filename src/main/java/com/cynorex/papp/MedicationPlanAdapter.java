/*
 * Shows the medication plans as a RecyclerView list read from a Cursor. For each row, the adapter
 * reads the `_id` column, loads the full `MedicationPlan` from `MedicationDbHelper` and fills the
 * row's views. In normal mode, tapping a row opens `DisplayMedsActivity` for that plan. While a
 * drag is in progress, only the on-screen rows move, through `notifyItemMoved`. When the row is
 * dropped, the move is written to the database and the cursor is replaced. Binding, clicks and
 * drops all share the single cursor, so each of them moves it to the needed row before reading.
 * `setItemTouchHelper` should be called before rows are bound, because each bind decides between
 * the normal and the reorder layout.
 */
package com.cynorex.papp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.model.MedicationPlan;

import app.util.AppLog;
import app.util.CursorUtils;

/**
 * Lists plans from cursorProvider's cursor. In reorder mode (touchHelper set) rows show a drag
 * handle instead of the edit controls, and a finished drag is saved through movePlanToPosition before
 * the cursor is reloaded.
 */
public class MedicationPlanAdapter extends RecyclerView.Adapter implements SwipeCallback.SwipeListener {

    /**
     * Used for inflating, resources, strings, logging and starting the meds screen for a result.
     */
    private final Activity activity;
    /**
     * Supplies the plan cursor, both at construction and again after each persisted drop.
     */
    private final CursorProvider cursorProvider;
    /**
     * Not final, because a drop closes this cursor and swaps in a freshly queried one.
     */
    private Cursor cursor;
    private final MedicationDbHelper database;
    /**
     * -1 means no drag is in progress. These hold adapter positions from drag start to drop.
     */
    private int dragFrom = -1;
    private int dragTo = -1;

    private ItemTouchHelper touchHelper;



    /**
     * Looks up each row's child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class PlanViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout itemLayout;

        public ImageView statusIcon;
        public ImageView favoriteIcon;

        public ImageView dragHandle;
        public ImageView editIcon;

        public TextView countText;
        public TextView titleText;
        public TextView subtitleText;
        public TextView detailText;

        public TextView actionText;
        public TextView dateText;

        public PlanViewHolder(View planItemView) {
            super(planItemView);
            itemLayout = planItemView.findViewById(R.id.pItemLayout);
            statusIcon = planItemView.findViewById(R.id.pItemStatus);
            favoriteIcon = planItemView.findViewById(R.id.pItemFavorite);
            dragHandle = planItemView.findViewById(R.id.pItemHandle);
            editIcon = planItemView.findViewById(R.id.pItemEdit);
            countText = planItemView.findViewById(R.id.pItemCount);
            titleText = planItemView.findViewById(R.id.pItemTitle);
            subtitleText = planItemView.findViewById(R.id.pItemSubtitle);
            detailText = planItemView.findViewById(R.id.pItemDetail);
            actionText = planItemView.findViewById(R.id.pItemAction);
            dateText = planItemView.findViewById(R.id.pItemDate);
        }
    }


    public MedicationPlanAdapter(Activity activity, CursorProvider cursorProvider) {
        this.activity = activity;
        this.cursorProvider = cursorProvider;
        // Queried immediately, so `getItemCount` always has a cursor to count from the start.
        cursor = cursorProvider.getPlansCursor();
        database = MedicationDbHelper.getInstance(activity);
    }

    private void showPlanMeds(int adapterPos, View clickView) {
        Intent showMedsIntent = new Intent(activity, DisplayMedsActivity.class);
        // The cursor is shared, so it has to be moved to this row before `_id` is read. If `_id`
        // cannot be read, -1 is sent as the plan id.
        cursor.moveToPosition(adapterPos);
        int planId = CursorUtils.getIntOr(cursor, "_id", -1);
        showMedsIntent.putExtra("current_plan", planId);
        // The result comes back to the activity's `onActivityResult` under request code 206.
        activity.startActivityForResult(showMedsIntent, 206);
    }


    /**
     * Only ACTION_DOWN reaches touchHelper.startDrag. Returning false leaves the event unconsumed, so the
     * handle's other touch handling still runs.
     */
    private boolean onDragHandleTouch(PlanViewHolder holder, View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            if(touchHelper != null)
                touchHelper.startDrag(holder);
        return false;
    }

    /**
     * A non-null helper switches later binds to the reorder layout. Rows that are already bound
     * keep their current look until they are bound again.
     */
    void setItemTouchHelper(ItemTouchHelper helper) {
        touchHelper = helper;
    }


    @Override
    public void onItemMove(RecyclerView.ViewHolder fromHolder, RecyclerView.ViewHolder toHolder) {
        // Only moves between two plan rows are forwarded. Each is logged through
        // AppLog.infoAndSave before notifyItemMoved is called with both positions.
        if(fromHolder instanceof PlanViewHolder && toHolder instanceof PlanViewHolder) {
            AppLog.infoAndSave(activity, "onItemMove", "onItemMove(" + fromHolder.getAdapterPosition() + "," + toHolder.getAdapterPosition() + ")");
            notifyItemMoved(fromHolder.getAdapterPosition(), toHolder.getAdapterPosition());
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The drag state records where the drag started and the idle state marks the drop; any
        // other value is ignored.
        if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragFrom = viewHolder.getAdapterPosition();
        } else if(actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // `dragFrom` is taken at drag start from the cursor's original order. `dragTo` is
            // where the row sits after the `notifyItemMoved` calls. Example: picking up row 1 and
            // dropping it on row 3 gives `movePlanToPosition(id of row 1, 1, 3)`.
            dragTo = viewHolder.getAdapterPosition();
            // Nothing is written when the row is dropped where it started, or when either position
            // is unknown (-1).
            if(dragFrom != dragTo && dragFrom > -1 && dragTo > -1) {
                MedicationDbHelper database = MedicationDbHelper.getInstance(activity);
                // During a drag the cursor is never reordered, because only the views moved. So
                // `dragFrom` still indexes the plan that was picked up.
                cursor.moveToPosition(dragFrom);
                int planId = CursorUtils.getIntOr(cursor, "_id", -1);
                database.movePlanToPosition(planId, dragFrom, dragTo);
                // The old cursor is closed and the list is reloaded, so the cursor order matches
                // the stored order. `notifyDataSetChanged` then rebinds every row from the new
                // cursor.
                cursor.close();
                cursor = cursorProvider.getPlansCursor();
                notifyDataSetChanged();
            }
            // Reset so that a later idle event without a drag start cannot reuse stale positions.
            dragFrom = -1;
            dragTo = -1;
        }
    }

    @Override
    public int getItemCount() {
        // Row count comes from the current cursor, so it follows the reload done after a drop.
        return cursor.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        PlanViewHolder holder = (PlanViewHolder) viewHolder;

        // The click lambda below captures this position at bind time. The row opens that position
        // until it is bound again.
        int adapterPos = viewHolder.getAdapterPosition();
        cursor.moveToPosition(adapterPos);

        if(touchHelper == null) {
            holder.dragHandle.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.VISIBLE);
            holder.dateText.setVisibility(View.VISIBLE);
            holder.actionText.setVisibility(View.VISIBLE);

            holder.itemLayout.setOnClickListener(view -> showPlanMeds(adapterPos, view));
        } else {
            // Clears the click listener so that tapping a row in reorder mode does not open its
            // meds.
            holder.itemLayout.setOnClickListener(null);
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.editIcon.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            holder.actionText.setVisibility(View.GONE);
            
            holder.dragHandle.setOnTouchListener((view, event) -> onDragHandleTouch(holder, view, event));
        }

        int planId = CursorUtils.getIntOr(cursor, "_id", -1);
        // The plan is loaded from the database on every bind, by the id read from the cursor row.
        final MedicationPlan plan = database.getPlan(planId);
        Drawable statusIcon = null;
        // Locked plans get no status icon. Unlocked editable plans show `documents`, and unlocked
        // non-editable plans show `folder`.
        if(!plan.isLocked()) {
            if (plan.isEditable()) {
                statusIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.documents, activity.getTheme());
            } else {
                statusIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.folder, activity.getTheme());
            }
        }

        if (statusIcon==null){
            // `INVISIBLE` rather than `GONE` keeps the icon's space, so the row's text stays
            // aligned whether or not an icon is shown.
            holder.statusIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageDrawable(statusIcon);
        }

        // `favoriteIcon` is shown only for plans where `isArchived()` is true.
        if(plan.isArchived()){
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
        }

        holder.titleText.setText(plan.getTitle());
        // countText shows the plan's list position.
        holder.countText.setText(String.valueOf(plan.getListPosition()));
        // The modified flag picks both labels together. A modified plan shows the modified status
        // with the update action, otherwise the approved status with the edit action.
        if(plan.isModified()) {
            holder.subtitleText.setText(activity.getString(R.string.plan_status_modified));
            holder.actionText.setText(activity.getString(R.string.update_plan));
        }    else {
            holder.subtitleText.setText(activity.getString(R.string.plan_status_approved));
            holder.actionText.setText(activity.getString(R.string.edit_plan));
        }
        holder.detailText.setText(plan.getLatestUpdater());
        holder.dateText.setText(plan.getDateUpdated());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params. RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.visual_listitem_plan, parent, false);
        return new PlanViewHolder(view);
    }
}
