/*
 * Shows person profiles from a caller-supplied Cursor as a selectable, reorderable list. The
 * constructor first rewrites every profile's stored position to match the cursor order. The
 * current profile id comes from `AppPreferences` and decides which row's radio button is checked.
 * Tapping a radio button changes and saves the selection. Tapping elsewhere on a row only reports
 * the id to the `PersonSelectListener`. Reordering works like the plan list: moves are shown
 * during the drag and saved on drop, after which all profiles are re-queried.
 */
package com.cynorex.papp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.cynorex.papp.view.CircularImageView;

import app.util.AppPreferences;
import app.util.BitmapLoader;
import app.util.CursorUtils;

public class PersonListAdapter extends RecyclerView.Adapter implements SwipeCallback.SwipeListener {

    private final Context context;
    /**
     * Writes profile positions and re-queries profiles after a drop.
     */
    private final MedicationDbHelper database;
    /**
     * Starts as the caller's cursor. After the first persisted drop it is closed and replaced by
     * `queryAllProfiles`.
     */
    private Cursor cursor;
    private final PersonSelectListener selectionListener;
    /**
     * Compared with each row's `_id` during binding. Only the row whose id matches is shown as
     * selected.
     */
    private long selectedId;
    private int dragFrom = -1;
    private int dragTo = -1;

    private ItemTouchHelper touchHelper;



    /**
     * Besides caching the row's views, it switches the name and photo border between highlighted
     * and plain colors.
     */
    private class PersonViewHolder extends RecyclerView.ViewHolder {

        CircularImageView photo;

        TextView nameText;
        RadioButton selectRadio;
        ImageView dragHandle;
        ImageView placeholderIcon;

        TextView birthdayText;

        /**
         * When selected, the name and the photo border both use the primary color. Otherwise the
         * name uses the body color and the border uses the placeholder color.
         */
        void applySelectionColors(Context c, boolean isSelected) {
            if(isSelected) {
                nameText.setTextColor(c.getResources().getColor(R.color.primary));
                photo.setBorderColor(c.getResources().getColor(R.color.primary));
            } else {
                nameText.setTextColor(c.getResources().getColor(R.color.body));
                photo.setBorderColor(c.getResources().getColor(R.color.svg_placeholder));
            }
        }

        PersonViewHolder(View personItemView) {
            super(personItemView);

            photo = personItemView.findViewById(R.id.personItemPhoto);
            nameText = personItemView.findViewById(R.id.personItemName);
            selectRadio = personItemView.findViewById(R.id.personItemSelected);
            dragHandle = personItemView.findViewById(R.id.personItemHandle);
            placeholderIcon = personItemView.findViewById(R.id.personItemPlhIcon);

            birthdayText = personItemView.findViewById(R.id.personItemBirthday);
        }
    }

    /**
     * Receives the profile id of a tapped row. The adapter's own selection is not changed by this.
     */
    public interface PersonSelectListener {
        void onPersonSelected(long profileId);
    }


    public PersonListAdapter(Context context, Cursor cursor, PersonSelectListener selectionListener) {
        this.context = context;
        this.cursor = cursor;
        this.selectionListener = selectionListener;
        database = MedicationDbHelper.getInstance(context);

        // Walks the cursor from its current position and stores each row's index as its position.
        // For example, ids 7, 3 and 9 get positions 0, 1 and 2. A cursor that has not been moved
        // yet starts at the first row. Afterwards the cursor sits past the last row, which is fine
        // because binding always moves it explicitly.
        int pos = 0;
        while(cursor.moveToNext()) {
            int profileId = CursorUtils.getIntOr(cursor, "_id", -1);
            database.updateProfilePosition(profileId, pos);
            pos++;
        }

        selectedId = AppPreferences.getInstance(context).getCurrentProfile();
    }


    private void selectPerson(long personId) {
        selectedId = personId;
        // Rebinds all rows so the previously checked radio button clears, then saves the new
        // current profile.
        this.notifyDataSetChanged();
        AppPreferences.getInstance(context).setCurrentProfile(personId);
    }


    private boolean onDragHandleTouch(PersonViewHolder holder, View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            if(touchHelper != null)
                touchHelper.startDrag(holder);
        return false;
    }

    void setItemTouchHelper(ItemTouchHelper helper) {
        touchHelper = helper;
    }

    private void onRadioClicked(PersonViewHolder holder, View view) {
        // The id comes from the tag set at bind time, so it is the profile of the row as it was
        // last bound. The stored `Long` is unboxed here.
        long profileId = (long) holder.selectRadio.getTag();
        selectPerson(profileId);
    }

    private void onItemClicked(PersonViewHolder holder, View view) {
        long profileId = (long) holder.selectRadio.getTag();
        // A null listener makes row taps do nothing.
        if(selectionListener != null)
            selectionListener.onPersonSelected(profileId);
    }


    @Override
    public void onItemMove(RecyclerView.ViewHolder fromHolder, RecyclerView.ViewHolder toHolder) {
        // Forwards every move without a type check. The stored order changes only on drop in
        // onSelectedChanged.
        this.notifyItemMoved(fromHolder.getAdapterPosition(), toHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Same protocol as the plan list: the drag state records the start, the idle state the drop.
        if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragFrom = viewHolder.getAdapterPosition();
        } else if(actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            dragTo = viewHolder.getAdapterPosition();
            if(dragFrom != dragTo && dragFrom > -1 && dragTo > -1) {
                cursor.moveToPosition(dragFrom);
                // The int returned here is widened to long. A missing `_id` gives -1.
                long profileId = CursorUtils.getIntOr(cursor, "_id", -1);
                database.moveProfile(profileId, dragFrom, dragTo);

                cursor.close();
                // Reloads every profile from the database instead of reusing the caller's query,
                // so the new order comes from the stored positions.
                cursor = database.queryAllProfiles();
                notifyDataSetChanged();
            }
            dragFrom = -1;
            dragTo = -1;
        }
    }


    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Uses the bind position directly. The shared cursor must point at this row before any
        // column is read.
        cursor.moveToPosition(position);
        PersonViewHolder holder = (PersonViewHolder) viewHolder;

        if(touchHelper == null) {
            holder.dragHandle.setVisibility(View.GONE);
            holder.placeholderIcon.setVisibility(View.VISIBLE);
        } else {
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.placeholderIcon.setVisibility(View.GONE);

            holder.dragHandle.setOnTouchListener((view, event) -> onDragHandleTouch(holder, view, event));
        }

        // Each column falls back to null.
        String imgPath = CursorUtils.getStringOr(cursor, "img_path", null);
        String firstName = CursorUtils.getStringOr(cursor, "vorname", null);
        String lastName = CursorUtils.getStringOr(cursor, "name", null);
        String birthday = CursorUtils.getStringOr(cursor, "geburtstag", null);
        // If either name part is null, Java string concatenation prints it as the text "null".
        String nameStr = lastName + ", " + firstName;
        long profileId = CursorUtils.getLongOr(cursor, "_id", -1L);
        // A row whose `_id` falls back to -1 matches only if `selectedId` is also -1.
        boolean isSelected = (this.selectedId == profileId);

        holder.selectRadio.setChecked(isSelected);
        holder.applySelectionColors(context, isSelected);
        // The tag carries the row's id to both click handlers, which read it when clicked rather
        // than at bind time.
        holder.selectRadio.setTag(profileId);
        // Listeners are set again on every bind, so a recycled holder acts for its current row.
        holder.selectRadio.setOnClickListener(view -> onRadioClicked(holder, view));
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, view));

        holder.nameText.setText(nameStr);
        holder.birthdayText.setText(birthday);

        // The photo is loaded on every bind, by the row's image path, which may be null.
        Bitmap image = BitmapLoader.loadBitmap(context, imgPath);
        holder.photo.setImageBitmap(image);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.visual_listitem_person, parent, false);
        return new PersonViewHolder(view);
    }


}
