/*
 * Opens a dialog for choosing or typing a section name for a medication plan. show lists the
 * plan's stored sections first, marked checked and shown bold. It then adds each
 * MedicationCategory value whose name is not among them, unchecked and shown italic. A
 * SelectableAdapter filters that list by the text in the input field, and tapping a row copies its
 * name into the input. Done reports the typed text through the callback, and cancelling reports
 * null. The Done button is enabled only while the input holds non-blank text.
 */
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
   * Returns Void so it can serve as the adapter's binder; the style is derived from the view's
   * current typeface.
   */
  private static Void bindItemView(SelectableAdapter.TextHolder holder, SelectableMedication item) {
    holder.textView.setText(item.getName());
    if (item.isChecked()) {
      holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
    } else {
      holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.ITALIC);
    }
    return null;
  }

  /**
   * Example: name "Pain" with query "pai" is shown, while query "pain" hides it because the
   * lowercased name equals the query.
   */
  private static Boolean matchesQuery(SelectableMedication item, String query) {
    // query is used as given, so it must be lowercase to match. A name equal to the query is hidden
    // from the results.
    return item.getName().toLowerCase().contains(query) && !item.getName().toLowerCase().equals(query);
  }

  /**
   * Pairs a category's code and name with whether it came from the plan's stored sections.
   */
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

  /**
   * setText also fires the input's text watchers, so the list is filtered again and Done is
   * enabled; the cursor is moved to the end so typing continues after the name.
   */
  private static void fillSearchField(EditText sectionInput, SelectableAdapter adapter, View v, int position) {
    sectionInput.setText(((SelectableMedication) adapter.getItems().get(position)).getName());
    sectionInput.setSelection(sectionInput.getText().length());
  }

  /**
   * The text is passed untrimmed, so leading or trailing spaces reach the callback.
   */
  private static void onConfirmClick(ApiCallback<String> callback, EditText sectionInput, DialogInterface di, int btnId) {
    callback.onResult(sectionInput.getText().toString());
  }

  /**
   * Cancelling reports null, which differs from any confirmed result because Done requires
   * non-blank text.
   */
  private static void onDismissClick(ApiCallback<String> callback, DialogInterface dialog) {
    callback.onResult(null);
  }

  public static void show(Context context,
                          long planId,
                          MedicationCategory currentSection,
                          ApiCallback<String> callback) {

    MedicationDbHelper medicationDbHelper = MedicationDbHelper.getInstance(context);
    List planSections = medicationDbHelper.getSectionCategories(planId);
    List elements = new ArrayList<>();

    for (MedicationCategory medicationCategory : (List<MedicationCategory>) planSections) {
      elements.add(new SelectableMedication(medicationCategory, true));
    }
    // add the remaining categories that are not in the stored list
    for (MedicationCategory category : MedicationCategory.values()) {
      // Matching is by name only, so a category whose name equals a stored section is not added a
      // second time even if its code differs.
      boolean checked = false;
      for (MedicationCategory storedCategory : (List<MedicationCategory>) planSections) {
        if (storedCategory.getName().equals(category.getName())) {
          checked = true;
          break;
        }
      }
      if (!checked) {
        elements.add(new SelectableMedication(category, false));
      }
    }

    AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);
    // Inflating with the builder's context applies the dialog theme; the throwaway LinearLayout
    // only supplies layout params and the view is not attached to it.
    View contentView = LayoutInflater.from(builder.getContext())
        .inflate(R.layout.dialog_pick_section, new LinearLayout(builder.getContext()), false);
    EditText sectionInput = contentView.findViewById(R.id.fave_name);
    RecyclerView recyclerView = contentView.findViewById(R.id.list);
    SelectableAdapter adapter = new SelectableAdapter(context, elements,
        (holder, item) -> bindItemView((SelectableAdapter.TextHolder) holder, (SelectableMedication) item),
        (item, query) -> matchesQuery((SelectableMedication) item, (String) query));
    recyclerView.setAdapter(adapter);
    adapter.setClickListener((v, position) -> fillSearchField(sectionInput, adapter, v, position));
    adapter.watchText(sectionInput);
    AlertDialog dialog = builder
        .setTitle(R.string.enter_medication)
        .setView(contentView)
        .setPositiveButton(R.string.done, (di, btnId) -> onConfirmClick(callback, sectionInput, di, btnId))
        .setOnCancelListener((cancelledDialog) -> onDismissClick(callback, cancelledDialog))
        .show();
    // The window and its buttons exist only after show(), so the width and the button state are
    // set afterwards.
    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // The input starts empty, so Done starts disabled until the watcher below sees text.
    button.setEnabled(false);

    sectionInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Only whitespace, such as "  ", trims to empty and keeps Done disabled.
        button.setEnabled(!charSequence.toString().trim().isEmpty());
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });
  }
}
