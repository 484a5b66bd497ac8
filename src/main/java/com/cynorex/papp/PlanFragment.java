/*
 * Shows one plan's medication entries, active or paused depending on an argument, in a
 * RecyclerView that switches between swipe buttons and drag reordering. rebuildList is the central
 * path: it runs any pending action, reloads entries through the database helper, creates or
 * updates the adapter, strips old decorations and attaches a fresh ItemTouchHelper for the current
 * mode. On a locked plan, edit and reorder first go through a copy dialog; confirming it replaces
 * planId with the copy, tells the listener, then resumes the interrupted action. onCreateView must
 * run before any rebuild, since it sets dbHelper, recyclerView and the ids; onResume leaves
 * reorder mode and rebuilds.
 */
package com.cynorex.papp;

import app.info.SwipeActionCallback;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.model.MedicationPlan;
import app.model.IntValueListener;
import app.model.MedicationEntry;

import app.util.AppLog;
import app.util.AppUtils;

import java.util.Iterator;
import java.util.List;

import common.Pair2;

public class PlanFragment extends Fragment {

    /**
     * Sum of vertical scroll deltas from the scroll listener; rebuildList replays it after a delay
     * and resets it, and toggleReorderMode and setPlanId zero it so an old offset is not replayed.
     */
    private int scrollOffset = 0;
    private RecyclerView recyclerView;
    private boolean reorderMode;
    /**
     * Runs at the start of every rebuildList; rebuildList does not clear it, so it runs again on
     * each rebuild until setPendingAction replaces it.
     */
    private Runnable pendingAction;

    // To check if the meds in the plan are active or backlog
    boolean isActive;
    /**
     * Helper currently attached to the list; each rebuildList detaches it and builds a new one for
     * the current mode.
     */
    ItemTouchHelper dragHelper;
    /**
     * Told the new plan id after a locked plan is copied, so the hosting screen can follow the
     * copy.
     */
    private DisplayMedsActivity.PlanIdListener planIdListener;
    MedicationDbHelper dbHelper;
    long planId;
    long profileId;

    public PlanFragment() {
        reorderMode = false;
    }

    /**
     * A locked plan opens the copy dialog with position -1 and this menu item, so onCopyConfirmed
     * calls back into this method for the copied plan. Otherwise the mode flips and the item's
     * icon, title and placement follow it.
     */
    private void toggleReorderMode(final MenuItem item) {
        MedicationPlan plan = dbHelper.getPlan(planId);
        if (plan.isLockedFlag()) {
            showItemDialog(-1, item);
        } else {
            reorderMode = !reorderMode;
            if (reorderMode) {
                item.setIcon(R.drawable.ic_check_white_24dp);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setTitle(R.string.item_check);
            } else {
                // Leaving reorder mode renumbers the stored positions so they match the order the
                // drags produced.
                dbHelper.renumberMeds(planId);
                item.setIcon(R.drawable.ic_edit_white_24dp);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setTitle(R.string.item_reorder);
            }
            scrollOffset = 0;
            rebuildList(true, true);
            // Forces onCreateOptionsMenu to run again, which inflates plan_reorder or the
            // plan-state menu.
            getActivity().invalidateOptionsMenu();
        }
    }

    private void refreshList() {
        rebuildList(true, false);
    }

    /**
     * animate and initialSetup are passed straight to the adapter's updateItems; refreshList uses
     * (true, false), resume and mode toggles use (true, true).
     */
    private void rebuildList(boolean animate, boolean initialSetup) {
        if (pendingAction != null)
            pendingAction.run();

        final MedicationPlan plan = dbHelper.getPlan(planId);
        // With no plan stored for planId the adapter and touch helper stay as they were.
        if (plan == null)
            return;
        ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();
        final List<MedicationEntry> items = currentMeds();
        if (adapter == null) {
            // The adapter hands back a Boolean that postRefresh uses as the animate flag,
            // deferring a rebuild to the next UI pass; initialSetup is the value from this first
            // creation.
            adapter = new ItemListAdapter(getActivity(), items, v -> postRefresh(initialSetup, v));
            adapter.setListener(new ItemListAdapter.ItemActionListener() {
                @Override
                public void onMoveUp(MedicationEntry item) {
                    // Position 0 has nothing above it; otherwise the entry's section group and its
                    // index in it are passed to shiftMeds. The list refreshes in both cases.
                    if (item.getPosition() != 0) {
                        Pair2<List<MedicationEntry>, Integer> itemInfo = dbHelper.groupBySection(item, items);
                        List<MedicationEntry> groupItems = itemInfo.getFirst();
                        int itemIndex = itemInfo.getSecond();
                        dbHelper.shiftMeds(groupItems, itemIndex);
                    }
                    refreshList();
                }

                @Override
                public void onMoveDown(MedicationEntry item) {
                    // look for the next entry after the given one and move that one up
                    Iterator<MedicationEntry> iterator = items.iterator();
                    // Only section headers are inspected: the header whose title matches the
                    // item's sets found, and the next header after it is taken. Example: headers
                    // A, B, C and an item in B select header C, which is then moved up; an item in
                    // C leaves next null.
                    boolean found = false;
                    MedicationEntry next;
                    while (true) {
                        if (!iterator.hasNext()) {
                            next = null;
                            break;
                        }
                        next = iterator.next();
                        if (!next.isSectionHeader())
                            continue;
                        if (found)
                            break;
                        if (next.getSectionTitle().equals(item.getSectionTitle()))
                            found = true;
                    }
                    // Null means the item's section is the last one, so nothing moves and no
                    // refresh happens.
                    if (next != null) {
                        Pair2<List<MedicationEntry>, Integer> itemInfo = dbHelper.groupBySection(next, items);
                        List<MedicationEntry> groupItems = itemInfo.getFirst();
                        int itemIndex = itemInfo.getSecond();
                        dbHelper.shiftMeds(groupItems, itemIndex);
                        refreshList();
                    }
                }

                @Override
                public void onDetailClick(ItemListAdapter.ItemViewHolder holder, MedicationEntry item) {
                    // Opens the editor read-only (is_editable false), passing the locked flag of
                    // the entry's own plan.
                    MedicationPlan plan = dbHelper.getPlan(item.getPlanId());
                    Intent intent = new Intent(getActivity(), MedikationAendern.class);
                    intent.putExtra("current_med", item.getEntryId());
                    intent.putExtra("is_editable", false);
                    intent.putExtra("is_locked", plan.isLockedFlag());
                    getActivity().startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateItems(items, animate, initialSetup);
        }
        // Detach before a new helper is built below, so the old callback stops receiving gestures.
        // The old decoration goes too; the divider from onCreateView stays at index 0.
        if (dragHelper != null)
            dragHelper.attachToRecyclerView(null);
        while (recyclerView.getItemDecorationCount() > 1)
            recyclerView.removeItemDecorationAt(1);
        if(reorderMode) {
            // Each frame the decoration disables dragging at visible rows whose view type is 1, so
            // those rows cannot be picked up.
            final SwipeCallback reorderHelper = new SwipeCallback(adapter);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View view = parent.getChildAt(i);
                        int position = parent.getChildAdapterPosition(view);
                        if (parent.getAdapter().getItemViewType(position) == 1) {
                            reorderHelper.disableDragAt(position);
                        }
                    }
                }
            });
            dragHelper = new ItemTouchHelper(reorderHelper);
            // The adapter gets the helper so its rows can start drags; the swipe branch sets null
            // so no drag starts there.
            adapter.setDragHelper(dragHelper);
        } else {
            adapter.setDragHelper(null);
            SwipeActionCallback swipeActionCallback = new SwipeActionCallback(getActivity());
            // Held in an array so the decoration below can read the index assigned later; -1 means
            // no edit button was added (archived or locked plans), and markHidden is then skipped.
            final int[] editButtonIndex = {-1};
            switch (plan.getState()) {
                case CREATED:
                case COPIED:
                    // value is the swiped adapter position; an empty list returns early, otherwise
                    // the entry at that position gets a delete confirmation.
                    swipeActionCallback.addButton(getResources().getColor(R.color.red), getString(R.string.item_delete), R.drawable.ic_delete_white_24dp,
                            new IntValueListener() {
                                @Override
                                public void onValue(int value) {
                                    List<MedicationEntry> meds = currentMeds();
                                    if (meds.size() <= 0)
                                        return;
                                    MedicationEntry item = meds.get(value);
                                    showItemOptions(value, item);
                                }
                            });

                    // The plan is read again at click time because a copy may have changed planId
                    // since this button was built; a locked plan goes through the copy dialog,
                    // which then opens the editor at the same position.
                    editButtonIndex[0] = swipeActionCallback.addButton(getResources().getColor(R.color.grey), getResources().getString(R.string.item_edit), R.drawable.ic_list_black_24dp,
                            new IntValueListener() {
                                @Override
                                public void onValue(int value) {
                                    MedicationPlan plan =  dbHelper.getPlan(planId);
                                    if (plan.isLockedFlag()) {
                                        showItemDialog(value, null);
                                    } else {
                                        editMedication(value);
                                    }
                                }
                            });
                    break;
                case ARCHIVED:
                    case LOCKED:
                        // Confirming the action dialog opens the copy editor for the current plan
                        // through the hosting activity.
                        swipeActionCallback.addButton(getResources().getColor(R.color.grey_dark), getResources().getString(R.string.item_unlock), R.drawable.ic_lock_open_white_24dp,
                                new IntValueListener() {
                                    @Override
                                    public void onValue(int value) {
                                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                DisplayMedsActivity.openPlanCopyEditor((DisplayMedsActivity) getActivity(), planId, true);
                                            }
                                        };
                                        DialogHelper.showActionDialog(PlanFragment.this.getActivity(), planId, listener);
                                    }
                                });
                        break;
                    default:
                        break;
                }

                // Each frame disables swiping on view-type-1 rows and hides the edit button on
                // entries that cannot be edited. The bounds check skips views with no adapter
                // position (RecyclerView.NO_POSITION is -1) and views past the captured list.
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            View view = parent.getChildAt(i);
                            int position = parent.getChildAdapterPosition(view);
                            if (parent.getAdapter().getItemViewType(position) == 1) {
                                swipeActionCallback.disableSwipe(position);
                            }
                            if (position >= 0 && position < items.size()) {
                                MedicationEntry item = items.get(position);
                                if(!item.canEdit() && editButtonIndex[0] >= 0) {
                                    swipeActionCallback.markHidden(editButtonIndex[0], position);
                                }
                            }
                        }

                        if(!reorderMode)
                            swipeActionCallback.drawSwipedItem(c);

                    }
                });
                dragHelper = new ItemTouchHelper(swipeActionCallback);
            }
        // Both branches above assign dragHelper, so it is set here.
        dragHelper.attachToRecyclerView(recyclerView);
        // The field is copied and zeroed before posting so later rebuilds do not replay it again.
        // Example: scrolling down 120 and up 30 leaves 90, replayed as scrollBy(0, 90) 300 ms
        // later.
        if (scrollOffset > 0) {
            final int offset = this.scrollOffset;
            scrollOffset = 0;
            recyclerView.postDelayed(() -> scrollBy(offset), 300);
        }
    }

    /**
     * Title and message depend on isObservationNote; the dialog is not cancelable, so only its two
     * buttons close it.
     */
    private void showItemOptions(int position, final MedicationEntry item) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(getActivity());
        builder.setTitle(item.isObservationNote() ?  R.string.item_action_asneeded_cancel : R.string.item_action_cancel);
        builder.setMessage(item.isObservationNote() ?  R.string.item_action_asneeded_cancel_text : R.string.item_action_cancel_text);
        builder.setCancelable(false)
                .setPositiveButton(R.string.item_delete, (dialog, id) -> onDeleteConfirmed(item, position, dialog, id))
                .setNegativeButton(R.string.cancel, (dialog, id) -> onCancelDialog(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * position 0 or more means editing resumes after the copy; -1 with a menu item means reorder
     * mode resumes.
     */
    private void showItemDialog(final int position, final MenuItem item) {
        DialogHelper.createItemDialog(getActivity(), planId, (dialog, id) -> onCopyConfirmed(position, item, dialog, id)).show();
    }

    /**
     * position indexes a fresh currentMeds list, so it must follow the adapter's order; request
     * code 1 is the one onActivityResult checks.
     */
    private void editMedication(int position) {
        long entryId = currentMeds().get(position).getEntryId();
        Intent intent = new Intent(getActivity(), MedikationAendern.class);
        intent.putExtra("current_med", entryId);
        intent.putExtra("is_editable", true);
        MedicationPlan plan = dbHelper.getPlan(planId);
        intent.putExtra("is_locked", plan.isLockedFlag());
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * isActive selects active or paused entries; every call queries the database again.
     */
    private List<MedicationEntry> currentMeds() {
        return isActive ? dbHelper.getActiveMeds(planId) : dbHelper.getPausedMeds(planId);
    }

    /**
     * scrollToPosition refreshes the list and clamps the position, since the deleted row is gone.
     */
    private void onDeleteConfirmed(MedicationEntry item, int position, DialogInterface dialog, int id) {
        dbHelper.deleteMedication(item);
        Toast.makeText(getActivity(), R.string.message_item_deleted, Toast.LENGTH_LONG).show();
        scrollToPosition(position);
        getActivity().invalidateOptionsMenu();
    }

    private static void onCancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * planId is replaced before the refresh so the list shows the copy; the listener hears of it
     * before the interrupted edit or reorder resumes.
     */
    private void onCopyConfirmed(int position, MenuItem item, DialogInterface dialog, int id) {
        planId = dbHelper.copyPlan(planId);
        refreshList();
        if(planIdListener != null) {
            planIdListener.onPlanId(planId);
        }
        if (position >= 0) {
            editMedication(position);
        } else if (item != null) {
            toggleReorderMode(item);
        }
    }

    /**
     * Parameter order here is (animate, initialSetup), the reverse of postRefresh.
     */
    private void refreshAfterPost(Boolean animate, boolean initialSetup) {
        rebuildList(animate, initialSetup);
    }

    /**
     * Posting defers the rebuild until the current RecyclerView pass has finished.
     */
    private void postRefresh(final boolean initialSetup, final Boolean animate) {
        recyclerView.post(() -> refreshAfterPost(animate, initialSetup));
    }

    private void scrollBy(final int offset) {
        recyclerView.scrollBy(0, offset);
    }

    /**
     * Clearing the offset keeps the previous plan's scroll from being replayed on the new one.
     */
    void setPlanId(long planId) {
        this.planId = planId;
        scrollOffset = 0;
        refreshList();
    }

    /**
     * Refreshes, then clamps the target: negative goes to 0 and past the end goes to the last
     * index. Example: with 5 entries, position 7 scrolls to 4.
     */
    public void scrollToPosition(int position) {
        refreshList();
        if (position < 0) {
            recyclerView.scrollToPosition(0);
        } else if (position < currentMeds().size()) {
            recyclerView.scrollToPosition(position);
        } else {
            recyclerView.scrollToPosition(currentMeds().size()-1);
        }
    }

    public void setPlanIdListener(DisplayMedsActivity.PlanIdListener planIdListener) {
        this.planIdListener = planIdListener;
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the editor opened with code 1 refreshes; other results leave the
        // list unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                refreshList();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without a plan no menu is inflated; in reorder mode only the reorder menu appears,
        // otherwise the plan state picks it.
        MedicationPlan plan = dbHelper.getPlan(planId);
        if (plan == null)
            return;
        if (reorderMode) {
            inflater.inflate(R.menu.plan_reorder, menu);
        } else {
            switch (plan.getState()) {
                case CREATED:
                case COPIED:
                    inflater.inflate(R.menu.plan, menu);
                    break;
                case ARCHIVED:
                    inflater.inflate(R.menu.plan_arch, menu);
                    break;
                case LOCKED:
                    inflater.inflate(R.menu.plan_lock, menu);
                    break;
                default:
                    break;
            }

            // getMedsForPlan covers the whole plan, not only the active or paused list, so items
            // are disabled only when the plan has no entries at all; each item is checked because
            // not every state menu contains it.
            if (dbHelper.getMedsForPlan(planId).isEmpty()) {
                if(menu.findItem(R.id.action_show_datamatrix) != null)
                    menu.findItem(R.id.action_show_datamatrix).setEnabled(false);
                if(menu.findItem(R.id.action_send) != null)
                    menu.findItem(R.id.action_send).setEnabled(false);
                // the reorder item may be missing from the inflated menu
                if(menu.findItem(R.id.action_reorder) != null)
                    menu.findItem(R.id.action_reorder).setEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logOnCreateView(this.getClass().getSimpleName());
        setHasOptionsMenu(true);

        // getArguments must be set, since these ids are read without a null check.
        planId = getArguments().getLong("current_plan");
        profileId = getArguments().getLong("current_profil");
        isActive = getArguments().getBoolean("is_active");
        View rootView = inflater.inflate(R.layout.fragment_plan, container, false);

        dbHelper = MedicationDbHelper.getInstance(getActivity());
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // This divider is decoration 0, which rebuildList keeps while removing every later
        // decoration.
        recyclerView.addItemDecoration(AppUtils.createDivider(getActivity()));

        // setOnScrollListener holds a single listener, replacing any earlier one; dy accumulates
        // into scrollOffset for the replay in rebuildList.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the reorder item is handled here; every item is still passed on to super.
        if (item.getItemId() == R.id.action_reorder) {
            toggleReorderMode(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming always leaves reorder mode and rebuilds as an initial setup, before the menu is
        // recreated.
        reorderMode = false;
        rebuildList(true, true);
    }
}
