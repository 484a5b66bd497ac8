/*
 * Shows a full-screen dialog that edits a contact card. A list shows every card in the caller's
 * list by its toString label. Tapping a row copies that card into the five text fields, and
 * swiping a row deletes it. Save builds a new card from the fields and passes it to the save
 * callback. The caller hands in the list, which is changed in place on delete, and sets both
 * callbacks through the package-private setters.
 */
package app.dialog;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorex.papp.R;

import app.info.SwipeActionCallback;

import app.model.ContactCard;
import app.model.IntValueListener;

import app.search.StringAdapter;

import app.util.AppLog;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemEditFragment extends DialogFragment {
    /**
     * Labels mirror items index by index, so both must have entries removed at the same position.
     */
    private final ArrayList<String> labels = new ArrayList<>();
    private final ContactCard initialItem;
    /**
     * This is the caller's own list. Swipe-deletes remove entries from it directly.
     */
    private final List<ContactCard> items;
    private EditText nameInput;
    private EditText streetInput;
    private EditText postalCodeInput;
    private EditText cityInput;
    private EditText emailInput;
    private ItemSaveListener saveCallback;
    private ItemDeleteListener deleteCallback;

    interface ItemDeleteListener {
        void onDelete(ContactCard item);
    }

    interface ItemSaveListener {
        void onSave(ContactCard item);
    }

    /**
     * The callbacks are not passed in here. setSaveCallback and setDeleteCallback set them
     * afterwards.
     */
    ItemEditFragment(ContactCard item, List<ContactCard> contacts) {
        initialItem = item;
        items = contacts;
    }

    /**
     * Used by the framework when it re-creates the shown dialog. What the dialog was given is gone,
     * so it closes again (onCreate) and builds no view.
     */
    public ItemEditFragment() {
        this(null, null);
    }

    private void setupSwipeToDelete(RecyclerView listView, StringAdapter adapter) {
        final SwipeActionCallback swipeCallback = new SwipeActionCallback(requireActivity());
        final ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        // The index is checked against items, so an out-of-range position is ignored. The delete
        // callback runs before removal and receives the card while it is still in the list.
        swipeCallback.addButton(getResources().getColor(R.color.colorSwipeDelete), getResources().getString(R.string.delete), R.drawable.ic_delete_white_24dp, new IntValueListener() {
            @Override
            public void onValue(int index) {
                if (index < items.size()) {
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(items.get(index));
                    }
                    items.remove(index);
                    labels.remove(index);
                    // The adapter gets the shortened label list first. notifyItemRemoved then
                    // animates only the removed row.
                    adapter.replaceItems(labels);
                    adapter.notifyItemRemoved(index);
                }
            }
        });

        // The decoration draws the swiped row's action area on every list redraw.
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
                swipeCallback.drawSwipedItem(canvas);
            }
        });

        // A card with a negative record id cannot be swiped. Its position comes from indexOf, the
        // first element equal to it.
        for (final ContactCard item : items) {
            if (item.getRecordId() < 0) {
                int pos = items.indexOf(item);
                swipeCallback.disableSwipe(pos);
            }
        }
        // The helper is attached only after the button and the disabled rows are set up.
        touchHelper.attachToRecyclerView(listView);
    }

    private void fillFields(ContactCard item) {
        nameInput.setText(item.getName());
        streetInput.setText(item.getStreet());
        postalCodeInput.setText(item.getPostalCode());
        cityInput.setText(item.getCity());
        emailInput.setText(item.getEmail());
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onSaveClicked(View view) {
        if (saveCallback != null) {
            // The card starts from createEmpty, so anything not in the five fields is not carried
            // over from the card that was shown.
            ContactCard updatedItem = ContactCard.createEmpty()
                    .setName(nameInput.getText().toString())
                    .setStreet(streetInput.getText().toString())
                    .setPostalCode(postalCodeInput.getText().toString())
                    .setCity(cityInput.getText().toString())
                    .setEmail(emailInput.getText().toString());
            saveCallback.onSave(updatedItem);
        }
        // The dialog closes whether or not a save callback was set.
        dismiss();
    }

    private void onItemSelected(View view, int position) {
        if (position < items.size()) {
            // This only fills the fields. Nothing is saved until the save button is pressed.
            fillFields(items.get(position));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());
        setStyle(STYLE_NORMAL, R.style.FullscreenDialog);
        // After the framework re-creates the dialog, items is null, which marks that case.
        if (items == null) {
            dismiss();
        }
    }

    void setDeleteCallback(ItemDeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void setSaveCallback(ItemSaveListener saveCallback) {
        this.saveCallback = saveCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logOnCreateView(getClass().getSimpleName());
        super.onCreateView(inflater, container, savedInstanceState);
        // Returning no view pairs with the dismiss in onCreate for the re-created case.
        if (items == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_item_edit, container, false);
        nameInput = view.findViewById(R.id.item_name);
        streetInput = view.findViewById(R.id.item_first_name);
        postalCodeInput = view.findViewById(R.id.item_city);
        cityInput = view.findViewById(R.id.item_street);
        emailInput = view.findViewById(R.id.item_postal_code);
        view.findViewById(R.id.button_cancel).setOnClickListener(v -> onCancelClicked(v));
        view.findViewById(R.id.button_save).setOnClickListener(v -> onSaveClicked(v));
        RecyclerView listView = view.findViewById(R.id.list_item);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.addItemDecoration(AppUtils.createDivider(getContext()));
        // Labels are built here, before the adapter is created, so adapter positions match indexes
        // in items.
        for (ContactCard item : items) {
            labels.add(item.toString());
        }
        StringAdapter adapter = new StringAdapter(getContext(), labels);
        adapter.setClickListener((v, position) -> onItemSelected(v, position));
        listView.setAdapter(adapter);
        setupSwipeToDelete(listView, adapter);
        // initialItem must be non-null here, because fillFields calls its getters.
        fillFields(initialItem);
        AppUtils.hideKeyboardDelayed(requireActivity(), nameInput);
        return view;
    }
}
