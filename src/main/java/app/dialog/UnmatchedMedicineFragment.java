/*
 * Lists the medication entries that could not be matched, grouped under section headers.
 * onCreateView binds the views and takes the parent fragment as listener. onViewCreated then joins
 * up to four parcelled argument lists into one adapter list, placing a header entry before each
 * list that is non-empty. The floating button asks the parent to show the checked items, and it is
 * hidden when fewer than two were checked. The parent fragment must implement UnmatchedListener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cynorex.papp.ItemListAdapter;
import com.cynorex.papp.R;

import app.model.MedicationEntry;
import app.util.AppUtils;

import java.util.ArrayList;

public class UnmatchedMedicineFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private FloatingActionButton fab;
    private UnmatchedListener listener;

    public interface UnmatchedListener {
        void showCheckItems();
    }

    private void onFabClicked(View view) {
        listener.showCheckItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        // Each key may be absent or empty. Such a list adds neither a header nor entries.
        ArrayList mediplan_no_pzn = args.getParcelableArrayList("meds_no_pzn");
        ArrayList mediplan_not_in_db = args.getParcelableArrayList("meds_not_in_db");
        ArrayList mediplan_not_in_therafox = args.getParcelableArrayList("meds_not_in_therafox");
        ArrayList mediplan_no_ifap = args.getParcelableArrayList("meds_no_ifap_original");
        // If the key is missing, getInt returns 0, and the button is then hidden.
        int checkedCount = args.getInt("checked_pzn_count");
        // Sections are added in this order: not in therafox, not found by PZN, no ifap number, no
        // PZN. This differs from the order in which the lists are read.
        ArrayList items = new ArrayList<>();
        if (mediplan_not_in_therafox != null && !mediplan_not_in_therafox.isEmpty()) {
            // Header entries use -1 as their id, which sets them apart from the medication
            // entries.
            items.add(MedicationEntry.createSectionHeader(getString(R.string.section_not_in_therafox), -1L));
            items.addAll(mediplan_not_in_therafox);
        }
        if (mediplan_not_in_db != null && !mediplan_not_in_db.isEmpty()) {
            items.add(MedicationEntry.createSectionHeader(getString(R.string.section_did_not_find_using_pzn), -1L));
            items.addAll(mediplan_not_in_db);
        }
        if (mediplan_no_ifap != null && !mediplan_no_ifap.isEmpty()) {
            items.add(MedicationEntry.createSectionHeader(getString(R.string.section_no_ifap_number), -1L));
            items.addAll(mediplan_no_ifap);
        }
        if (mediplan_no_pzn != null && !mediplan_no_pzn.isEmpty()) {
            items.add(MedicationEntry.createSectionHeader(getString(R.string.section_no_pzn), -1L));
            items.addAll(mediplan_no_pzn);
        }
        if (items.isEmpty()) {
            // The same text view shows either a no-items message or, when there are entries, a
            // heading label.
            emptyText.setText(R.string.no_items_unmatched);
        } else {
            emptyText.setText(R.string.drug_noun);
            // The adapter is set only when there are entries, so an empty result leaves the list
            // without one.
            recyclerView.setAdapter(new ItemListAdapter(getActivity(), items, null, false));
        }
        // A count of 0 or 1 hides the button. A count of 2 or more keeps it visible.
        if (checkedCount < 2) {
            fab.hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unmatched, container, false);
        emptyText = view.findViewById(R.id.empty_view_unmatched);
        recyclerView = view.findViewById(R.id.list_unmatched);
        fab = view.findViewById(R.id.fab_unmatched);
        // The cast fails with ClassCastException if the object returned by getParentFragment() does not implement
        // UnmatchedListener.
        listener = (UnmatchedListener) getParentFragment();
        // The list is laid out vertically, with dividers between rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(AppUtils.createDivider(getContext()));
        fab.setOnClickListener(v -> onFabClicked(v));
        return view;
    }
}
