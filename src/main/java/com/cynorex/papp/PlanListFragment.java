/*
 * Shows the stored profiles in a vertical RecyclerView and rebuilds the list on every resume and
 * after each swipe action or PC-dialog signal. onCreateView binds the views and the shared
 * database helper, so it must run before reloadProfiles. reloadProfiles queries all profiles and
 * builds a fresh adapter. It also builds a fresh three-button swipe callback and replaces the
 * previous ItemTouchHelper and its drawing decoration with new ones. Taps, the add button, the
 * header and the menu items all end by starting ProfilAendern with intent extras.
 */
package com.cynorex.papp;

import app.info.SwipeActionCallback;
import app.info.TrackInfo;
import app.dialog.WorkOnPcDialog;
import app.model.IntValueListener;
import app.util.AppPreferences;
import app.util.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists stored profiles with swipe actions to select, edit and delete them, or shows an empty view
 * when none exist.
 */
public class PlanListFragment extends Fragment {

    /**
     * Shown only when reloadProfiles finds no profiles, and hidden otherwise.
     */
    private View emptyView;
    private RecyclerView profileList;
    /**
     * Set in onCreateView and used by reloadProfiles and by every swipe listener to map positions
     * to profile ids.
     */
    private MedicationDbHelper planRepository;
    /**
     * Kept across reloads, together with swipeDecoration, so the next reloadProfiles can detach
     * both before attaching new ones.
     */
    private ItemTouchHelper swipeHelper;
    private RecyclerView.ItemDecoration swipeDecoration;
    /**
     * Clicking it opens the meta profile, and onResume writes the pharmacy name into it.
     */
    private View headerView;

    private void onAddClick(View v) { createProfile(); }

    /**
     * Opens ProfilAendern with is_meta_profil set and without a "cp" profile id.
     */
    private void onMetaProfileClick(View v) {
        Intent intent = new Intent(getContext(), ProfilAendern.class);
        intent.putExtra("is_meta_profil", true);
        startActivity(intent);
    }

    /**
     * Taps on a list row open the profile with deactivate set to true.
     */
    private void onProfileClick(long profileId) { openProfile(profileId, true); }

    /**
     * Signal from WorkOnPcDialog, whose value is ignored. It only triggers a reload.
     */
    private void onRefreshSignal(Void v) { reloadProfiles(); }

    /**
     * Lists profiles from database if profiles exist.<br/>
     * Otherwise, empty image and message will be displayed.
     */
    private void reloadProfiles() {
        Cursor cursor = planRepository.queryAllProfiles();
        // Both checks must pass: the cursor has rows and the profile table is not empty. If either
        // fails, the empty view is shown and the adapter is removed.
        if(cursor.getCount() > 0 && !planRepository.isProfileTableEmpty()) {
            emptyView.setVisibility(View.GONE);
            PersonListAdapter adapter = new PersonListAdapter(getContext(), cursor, this::onProfileClick);
            // Detaches the previous helper and its decoration so only one ItemTouchHelper handles
            // swipes on the list.
            if(swipeHelper != null) {
                swipeHelper.attachToRecyclerView(null);
                profileList.removeItemDecoration(swipeDecoration);
            }
            // The adapter gets no helper; swipes are handled by swipeHelper, which is attached
            // below.
            adapter.setItemTouchHelper(null);
            // A new callback is made on each reload. Each setButton call gives an index, a colour,
            // a label, an icon and a listener that receives the swiped row position.
            SwipeActionCallback swipeCallback = new SwipeActionCallback(getActivity());

            final AppPreferences preferences = AppPreferences.getInstance(getContext());
            // Button index 2 makes the swiped profile current and then rebuilds the list.
            swipeCallback.setButton(2, getResources().getColor(R.color.swipeLightGreen), getResources().getString(R.string.swipe_action_print_plan), R.drawable.ic_print, new IntValueListener() {
                @Override
                public void onValue(int position) {
                    long profileId = planRepository.findProfileIdAtPosition(position);
                    preferences.setCurrentProfile(profileId);
                    reloadProfiles();
                }
            });
            // Button index 1 also makes the profile current, then opens it for editing with
            // deactivate set to false.
            swipeCallback.setButton(1, getResources().getColor(R.color.swipeOrange), getResources().getString(R.string.swipe_action_edit_plan), R.drawable.ic_edit_white_24dp, new IntValueListener() {
                @Override
                public void onValue(int position) {
                    long profileId = planRepository.findProfileIdAtPosition(position);
                    preferences.setCurrentProfile(profileId);
                    openProfile(profileId, false);
                }
            });
            // Button index 0 only asks for confirmation. The profile is deleted from the dialog's
            // positive button.
            swipeCallback.setButton(0, getResources().getColor(R.color.swipeRed), getResources().getString(R.string.swipe_action_delete_plan), R.drawable.ic_baseline_delete_24dp, new IntValueListener() {
                private void confirmDelete(long profileId, AppPreferences preferences, DialogInterface dialog, int which) {
                    planRepository.deleteProfile(profileId);
                    // If the deleted profile was current and others remain, the current profile moves
                    // to the last profile id. With an empty table the setting is left unchanged.
                    if(!planRepository.isProfileTableEmpty() && preferences.getCurrentProfile() == profileId) {
                        preferences.setCurrentProfile(planRepository.getLastProfileId());
                    }
                    reloadProfiles();
                }

                private void cancelDialog(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

                @Override
                public void onValue(int position) {
                    // The id is looked up when the swipe fires, and the dialog buttons act on that
                    // captured id.
                    final long profileId = planRepository.findProfileIdAtPosition(position);
                    AlertDialog.Builder alert = AppUtils.createAlertBuilder(getContext());
                    // Because it is not cancelable, back or an outside tap cannot close the
                    // dialog; only its two buttons do.
                    alert.setTitle(R.string.dialog_confirm_title)
                            .setCancelable(false)
                            .setMessage(R.string.dialog_confirm_text)
                            .setPositiveButton(R.string.swipe_action_delete_plan, (d, w) -> confirmDelete(profileId, preferences, d, w))
                            .setNegativeButton(R.string.cancel, (d, w) -> cancelDialog(d, w));
                    alert.create().show();
                }
            });
            // On every draw pass of the list, this lets swipeCallback paint the swiped item. It is
            // stored so the next reload can remove it.
            swipeDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    swipeCallback.drawSwipedItem(c);
                }
            };
            profileList.addItemDecoration(swipeDecoration);
            swipeHelper = new ItemTouchHelper(swipeCallback);
            swipeHelper.attachToRecyclerView(profileList);

            // The adapter is set last, after the new helper is attached.
            profileList.setAdapter(adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            profileList.setAdapter(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_debug, whose items are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_debug, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.add_record) {
            createProfile();
            return true;
        } else if(item.getItemId() == R.id.visitStandard) {
            // Opens the profile id stored as current in AppPreferences, for editing.
            openProfile(AppPreferences.getInstance(getContext()).getCurrentProfile(), false);
            return true;
        } else if(item.getItemId() == R.id.pc_print_help) {
            // When the dialog signals back, the list is reloaded.
            WorkOnPcDialog.show(getActivity().getSupportFragmentManager(), (Void v) -> onRefreshSignal(v));
            return true;
        }
        // Unhandled items fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_plan_list, container, false);
        profileList = v.findViewById(R.id.list_view_persons);

        v.findViewById(R.id.button_next_step).setOnClickListener(this::onAddClick);

        planRepository = MedicationDbHelper.getInstance(getContext());

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        profileList.setLayoutManager(manager);

        // The divider is added once here. reloadProfiles removes only its own swipe decoration, so
        // the divider stays.
        RecyclerView.ItemDecoration itemDecoration = AppUtils.createDivider(getContext());
        profileList.addItemDecoration(itemDecoration);

        emptyView = v.findViewById(R.id.no_personnel);

        headerView = v.findViewById(R.id.pharma);
        headerView.setOnClickListener(this::onMetaProfileClick);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume makes changes made in ProfilAendern visible when the user
        // returns.
        reloadProfiles();
        // The header shows the pharmacy name stored in preferences, refreshed on each resume.
        TrackInfo info = AppPreferences.getInstance(getContext()).loadPharmacyInfo();
        ((TextView)headerView.findViewById(R.id.pharmacName)).setText(info.getName());
    }

    /** Opens the profile editor for a new profile. Method calls
     * {@link #openProfile(long, boolean)}*/
    public void createProfile() {
        // -1 tells ProfilAendern to create a new profile.
        openProfile(-1, false);
    }

    /** Opens the profile editor for the profile with the given identifier.
     * With -1 instead of an identifier, a new patient will be created.
     */
    public void openProfile(long profileId, boolean deactivate) {
        // "deactivate" is passed through: taps on a profile send true, and the edit paths send false.
        Intent intent = new Intent(getContext(), ProfilAendern.class);
        // The "cp" extra carries the profile id, or -1 from createProfile for a new profile.
        intent.putExtra("cp", profileId);
        intent.putExtra("deactivate", deactivate);
        startActivity(intent);
    }
}
