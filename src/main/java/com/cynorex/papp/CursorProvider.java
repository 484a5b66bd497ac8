/*
 * A Fragment that lists one page of plans in a RecyclerView. getPlansCursor picks the active or
 * archived query by the "is_active" argument for the profile that is current at call time.
 * onCreateView sets up the list, and onResume builds a new MedicationPlanAdapter each time, hands
 * it the current touch helper and then runs the change listener. The reorder menu item attaches or
 * detaches an ItemTouchHelper with SwipeCallback and keeps the adapter informed, so reorder mode
 * survives an adapter rebuild.
 */
package com.cynorex.papp;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * One page of the Plans tab: the current profile's active plans ("is_active" true) or its
 * archived plans. The reorder menu item switches drag handles on and off.
 */
public class CursorProvider extends Fragment {

    private RecyclerView planList;
    private MedicationPlanAdapter adapter;
    private ItemTouchHelper touchHelper;
    private Runnable onPlansChanged;

    /**
     * Plans of the current profile, ordered by position.
     */
    public Cursor getPlansCursor() {
        long profileId = AppPreferences.getInstance(requireContext()).getCurrentProfile();
        MedicationDbHelper db = MedicationDbHelper.getInstance(requireContext());
        // Missing arguments count as the archived page.
        if (getArguments() != null && getArguments().getBoolean("is_active"))
            return db.queryActivePlans(profileId);
        return db.queryArchivedPlans(profileId);
    }

    /**
     * Runs after the list was reloaded or a reorder has ended.
     */
    public void setOnPlansChangedListener(Runnable listener) {
        onPlansChanged = listener;
    }

    private void notifyPlansChanged() {
        if (onPlansChanged != null)
            onPlansChanged.run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plan_page, container, false);
        planList = root.findViewById(R.id.plan_page_list);
        planList.setLayoutManager(new LinearLayoutManager(getContext()));
        planList.addItemDecoration(AppUtils.createDivider(getContext()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity starts the plan screen for result, so MainActivity receives code 206.
        adapter = new MedicationPlanAdapter(requireActivity(), this);
        adapter.setItemTouchHelper(touchHelper);
        planList.setAdapter(adapter);
        notifyPlansChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.plan_reorder, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_reorder)
            return super.onOptionsItemSelected(item);

        // Turning reorder on attaches the helper and rebinds every row; turning it off detaches it
        // and notifies the listener, since ending a reorder counts as a change.
        if (touchHelper == null) {
            touchHelper = new ItemTouchHelper(new SwipeCallback(adapter));
            touchHelper.attachToRecyclerView(planList);
            adapter.setItemTouchHelper(touchHelper);
            adapter.notifyDataSetChanged();
        } else {
            touchHelper.attachToRecyclerView(null);
            touchHelper = null;
            adapter.setItemTouchHelper(null);
            adapter.notifyDataSetChanged();
            notifyPlansChanged();
        }
        return true;
    }
}
