package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;

import app.model.MedicationCategory;

import app.search.SelectableAdapter;

import app.util.AppUtils;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import java.util.ArrayList;
import java.util.List;

public abstract class MedicationPicker {

  /**
   * Stored categories are shown bold and the others italic. The return value is always null.
   */
  private static Void bindItemView(SelectableAdapter.TextHolder h, SelectableMedication i) {
    h.textView.setText(i.getName());
    if (i.isChecked()) {
      h.textView.setTypeface(h.textView.getTypeface(), Typeface.BOLD);
    } else {
      h.textView.setTypeface(h.textView.getTypeface(), Typeface.ITALIC);
    }
    return null;
  }

  private static Boolean matchesQuery(SelectableMedication i, String q) {
    // q is used as given, so it must be lowercase to match. A name equal to the query is hidden
    // from the results.
    return i.getName().toLowerCase().contains(q) && !i.getName().toLowerCase().equals(q);
  }

  private static class SelectableMedication extends MedicationCategory {

    private final boolean checked;

    public SelectableMedication(MedicationCategory item, boolean checked) {
      super(item.getCode(), item.getName());
      this.checked = checked;
    }

    public boolean isChecked() {
      return checked;
    }
  }

  private static void fillSearchField(EditText contactInput, SelectableAdapter adapter, View v, int position) {
    // position indexes adapter.getItems(), not the original elements list.
    contactInput.setText(((SelectableMedication) adapter.getItems().get(position)).getName());
    contactInput.setSelection(contactInput.getText().length());
  }

  private static void onConfirmClick(ApiCallback<String> callback, EditText contactInput, DialogInterface di, int btnId) {
    // Passes the untrimmed text; surrounding spaces reach the callback.
    callback.onResult(contactInput.getText().toString());
  }

  private static void onDismissClick(ApiCallback<String> callback, DialogInterface dialog) {
    // Reports null, so callers must treat null as no input.
    callback.onResult(null);
  }

  public static void show(Context context,
                          long familyId,
                          MedicationCategory medicationType,
                          ApiCallback<String> callback) {

    MedicationDbHelper medicationDbHelper = MedicationDbHelper.getInstance(context);
    List recipientTypes = medicationDbHelper.getSectionCategories(familyId);
    List elements = new ArrayList<>();

    // Stored categories are listed first and checked. Duplicates within the stored list are kept.
    for (MedicationCategory medicationCategory : (List<MedicationCategory>) recipientTypes) {
      elements.add(new SelectableMedication(medicationCategory, true));
    }
    // add the remaining categories that are not in the stored list
    for (MedicationCategory category : MedicationCategory.values()) {
      boolean checked = false;
      for (MedicationCategory bookingCategory : (List<MedicationCategory>) recipientTypes) {
        // Matched by name, so a value already stored is not listed a second time as unchecked.
        if (bookingCategory.getName().equals(category.getName())) {
          checked = true;
          break;
        }
      }
      if (!checked) {
        elements.add(new SelectableMedication(category, false));
      }
    }

    AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);
    View contentView = LayoutInflater.from(builder.getContext())
        .inflate(R.layout.dialog_pick_section, new LinearLayout(builder.getContext()), false);
    EditText contactInput = contentView.findViewById(R.id.fave_name);
    RecyclerView recyclerView = contentView.findViewById(R.id.list);
    SelectableAdapter adapter = new SelectableAdapter(context, elements,
        (holder, item) -> bindItemView((SelectableAdapter.TextHolder) holder, (SelectableMedication) item),
        (item, query) -> matchesQuery((SelectableMedication) item, (String) query));
    recyclerView.setAdapter(adapter);
    adapter.setClickListener((v, i) -> fillSearchField(contactInput, adapter, v, i));
    adapter.watchText(contactInput);
    AlertDialog dialog = builder
        .setTitle(R.string.enter_medication)
        .setView(contentView)
        .setPositiveButton(R.string.done, (di, btnId) -> onConfirmClick(callback, contactInput, di, btnId))
        .setOnCancelListener((dialog1) -> onDismissClick(callback, dialog1))
        .show();
    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // Starts disabled; the watcher below enables it only while the trimmed text is non-empty, so
    // whitespace-only input can't be confirmed.
    button.setEnabled(false);

    contactInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        button.setEnabled(!charSequence.toString().trim().isEmpty());
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });
  }
}
