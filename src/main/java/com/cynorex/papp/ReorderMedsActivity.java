/*
 * Shows a plan's active and paused medications as tallies the user can switch on and count, and
 * opens the reorder letter dialog once at least one tally is active. On create, tallies are loaded
 * from the database and the adapter is bound. A background thread then fills in missing drug
 * details one entry at a time, stopping when the screen is destroyed. The medicines list is shared
 * by the adapter, that thread and LetterDialogListener, which reads it and calls buildPdf from its
 * own thread.
 */
package com.cynorex.papp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.PrinterEditDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.ContactCard;
import app.model.DoseTally;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.DrugSearchHelper;
import app.util.PrescriptionPdfBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReorderMedsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Written on the UI thread in onDestroy and read by the resolveItems thread, hence volatile,
     * so that loop sees it and stops.
     */
    private volatile boolean destroyed = false;

    /**
     * Package-private so LetterDialogListener can read the helper, plan id and tallies directly.
     */
    MedicationDbHelper db;
    long planId = -1;
    List<DoseTally> medicines = new ArrayList<DoseTally>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(this.getClass().getSimpleName());
        setContentView(R.layout.activity_reorder_meds);
        AppUtils.configureActionBar(this);
        db = MedicationDbHelper.getInstance(this);
        Bundle b = getIntent().getExtras();
        // The starting intent must carry extras, since a missing bundle throws here; a bundle
        // without plan_id yields 0.
        this.planId = b.getLong("plan_id");
        this.fab = findViewById(R.id.reorder_meds_fab);
        // The button stays hidden until some tally becomes active, as updateFabState decides.
        this.fab.hide();
        this.fab.setOnClickListener(view -> this.onFabClicked(view));
        this.recyclerView = findViewById(R.id.reorder_meds_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.recyclerView.addItemDecoration(AppUtils.createDivider(this));
        this.medicines = this.loadItems();
        // The adapter is bound before the lookup thread starts, so rows show at once while
        // comments are still being filled in.
        this.setupAdapter();
        (new Thread(this::resolveItems)).start();
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    private void onFabClicked(View v) {
        this.showLetterDialog();
    }

    /**
     * Active entries come first; then, only if any paused ones exist, a pause header and the
     * paused entries follow. Entries of a type other than "M" or "R" are skipped, so two active M
     * and one paused R give [M, M, header, R].
     */
    private List<DoseTally> loadItems() {
        List<DoseTally> tallies = new ArrayList<DoseTally>();
        List<MedicationEntry> entriesActive = this.db.getActiveMeds(this.planId);
        for (MedicationEntry entry : entriesActive) {
            if (!(entry.getType().equals("M") || entry.getType().equals("R"))) {
                continue;
            }
            tallies.add(new DoseTally(entry));
        }
        List<MedicationEntry> entriesPaused = this.db.getPausedMeds(this.planId);
        List<DoseTally> pausedTallies = new ArrayList<DoseTally>();
        for (MedicationEntry entry : entriesPaused) {
            if (!(entry.getType().equals("M") || entry.getType().equals("R"))) {
                continue;
            }
            pausedTallies.add(new DoseTally(entry));
        }
        if (pausedTallies.size() > 0) {
            tallies.add(new DoseTally(MedicationEntry.createSectionHeader(this.getString(R.string.pause_header), this.planId)));
            tallies.addAll(pausedTallies);
        }
        return tallies;
    }

    // Fills in the comment of entries that have none yet or are still unresolved.
    private void resolveItems() {
        MedicationDbHelper db = MedicationDbHelper.getInstance(this);
        for (DoseTally dose : this.medicines) {
            // Checked before each entry, so a closed screen stops issuing lookups and saves.
            if (this.destroyed) {
                return;
            }
            if (!"".equals(dose.getEntry().getComment()) && !dose.getEntry().isUnresolved()) {
                continue;
            }
            // Without a PZN nothing can be looked up, so the entry is marked "?" at once, the same
            // mark SelectionCallback sets when a lookup finds nothing.
            if (dose.getEntry().getPzn() == null || dose.getEntry().getPzn().equals("")) {
                dose.getEntry().setComment("?");
                // Entries with a negative id are not written to the database. The save runs on the
                // UI thread, where the plan screen's listener redraws its rows.
                if (dose.getEntry().getEntryId() >= 0) {
                    this.runOnUiThread(() -> db.saveMedication(dose.getEntry()));
                }
                continue;
            }
            // Each lookup reports to its own SelectionCallback bound to this tally.
            DrugSearchHelper.requestDrugDetails(this, dose.getEntry(), new SelectionCallback(this, dose, db));
        }
    }

    private void setupAdapter() {
        // The adapter's refresh callback rebuilds it through refreshAdapter, which posts to the
        // view so the rebuild runs on the UI thread after the current pass.
        CardListAdapter adapter = new CardListAdapter(this, this.medicines, false, () -> this.refreshAdapter());
        adapter.setListener(new CardListAdapter.CardClickListener() {
            private void updateFabState() {
                adapter.notifyDataSetChanged();
                // After the redraw, the first active tally ends the scan, and the button is shown
                // and enabled only if one exists.
                boolean anyTally = false;
                for (DoseTally dose : medicines) {
                    anyTally |= dose.isActive();
                    if (anyTally) {
                        break;
                    }
                }
                if (anyTally) {
                    fab.setEnabled(true);
                    fab.show();
                } else {
                    fab.setEnabled(false);
                    fab.hide();
                }
            }

            @Override
            public void onItemClick(int position) {
                (medicines.get(position)).toggle();
                this.updateFabState();
            }

            @Override
            public void onDecreaseRequested(int position) {
                (medicines.get(position)).decrement();
                this.updateFabState();
            }

            @Override
            public void onIncreaseRequested(int position) {
                (medicines.get(position)).increment();
                this.updateFabState();
            }
        });
        this.recyclerView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        this.recyclerView.post(() -> this.setupAdapter());
    }

    private void showLetterDialog() {
        ((CardListAdapter) this.recyclerView.getAdapter()).setClickEnabled(false);
        PrinterEditDialog dialog = new PrinterEditDialog(this, this.planId);
        dialog.show(this.getSupportFragmentManager().beginTransaction(), "MyReorderMedsEditLetterTemplateDialog");
        dialog.setDismissListener(d -> this.onLetterDialogDismissed(d));
        dialog.setEditListener(new LetterDialogListener(this));
    }

    private void onLetterDialogDismissed(DialogInterface dialog) {
        ((CardListAdapter) this.recyclerView.getAdapter()).setClickEnabled(true);
    }

    /**
     * Called from a background thread by LetterDialogListener. Only active tallies go into the
     * PDF. The patient profile is looked up by the plan's profile id. Returns null, after
     * logging, when the PDF cannot be written.
     */
    final File buildPdf(String textBefore, String textAfter, ContactCard card, ContactCard sender) {
        MedicationPlan plan = this.db.getPlan(this.planId);
        Patient patient = this.db.getProfile(plan.getProfileId());
        try {
            List<DoseTally> activeDoses = new ArrayList<DoseTally>();
            for (DoseTally dose : this.medicines) {
                if (dose.isActive()) {
                    activeDoses.add(dose);
                }
            }
            PrescriptionPdfBuilder builder = new PrescriptionPdfBuilder(this);
            return builder.createPdf(patient, plan, activeDoses, textBefore, textAfter, card, sender);
        } catch (IOException | RuntimeException e) {
            AppLog.saveException(this, e);
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handleHomeOption returns true when it has handled the item; all other items go to the
        // default handling.
        if (AppUtils.handleHomeOption(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
