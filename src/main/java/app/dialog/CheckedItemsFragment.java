/*
 * Shows the drug items handed over in the fragment arguments as a list, or an empty view when
 * there are none, with the time of the check beneath. onCreateView inflates the layout and keeps
 * its views in fields, and onViewCreated, which runs after it, fills them from the "check_items"
 * and "check_date" arguments. Tapping a row opens the interaction details for that item.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorex.papp.R;

import app.search.ResultsAdapter;

import cyreno.model.DrugItem;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CheckedItemsFragment extends Fragment {
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private TextView dateText;

    private void openItemDetails(DrugItem item) {
        // The details are shown through the activity's fragment manager, not this fragment's child
        // manager.
        InteractionDetailsFragment.show(getActivity().getSupportFragmentManager(), item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing key and an empty list both lead to the empty view.
        ArrayList checkItems = requireArguments().getParcelableArrayList("check_items");
        Date date = (Date) requireArguments().getSerializable("check_date");
        if (checkItems == null || checkItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Each clicked row object is cast to DrugItem, so the parcelled list is expected to
            // hold DrugItem instances.
            ResultsAdapter adapter = new ResultsAdapter(checkItems, item -> openItemDetails((DrugItem) item));
            recyclerView.setAdapter(adapter);
        }
        // The pattern gives a zero-padded day and month, a four-digit year and a 24-hour time,
        // e.g. "dd.MM.yyyy HH:mm" with dots and a colon.
        Format formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        dateText.setText(getString(R.string.last_update, formatter.format(Long.valueOf(date.getTime()))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checked, container, false);
        recyclerView = view.findViewById(R.id.list_checked);
        emptyView = view.findViewById(R.id.empty_view);
        dateText = view.findViewById(R.id.text_last_update);
        // The list is laid out vertically, top to bottom, and not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        return view;
    }
}
