/*
 * Full-screen dialog to enter a value in one or two inputs, with a list of stored values to pick
 * from. A two-field value is kept as a single string: currentText joins the inputs with SEPARATOR,
 * and fillInputs splits on it. Tapping a list entry fills the inputs. Swiping an entry deletes it
 * only when the validator accepts it. Save hands the current text to the ResultCallback and
 * closes. Callers set the validator and callback after construction; when items is null the dialog
 * dismisses itself and builds no view.
 */
package app.dialog;

import app.info.SwipeActionCallback;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorex.papp.R;

import app.model.IntValueListener;
import app.search.StringAdapter;

import app.util.AppLog;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ListEditorFragment extends DialogFragment {
  // separates the first and the second input inside one stored value
  private static final String SEPARATOR = "db2d771a-fec3-41b8-873e-20f52a0a2cd2";

  private final String initialValue;
  private final boolean hasSecondField;
  /**
   * The caller's list of raw stored strings; deletions remove entries from it directly.
   */
  private final List items;
  private EditText primaryInput;
  private EditText secondaryInput;
  private ItemValidator validator;
  private ResultCallback resultCallback;

  ListEditorFragment(String initialValue, List items, boolean withSecondField) {
    this.initialValue = initialValue;
    this.items = items;
    hasSecondField = withSecondField;
  }

  /**
   * Used by the framework when it re-creates the shown dialog. What the dialog was given is gone,
   * so it closes again (onCreate) and builds no view.
   */
  public ListEditorFragment() {
    this(null, null, false);
  }

  /**
   * Adds a delete button to swiped rows, plus a decoration so the callback can paint the swiped
   * row.
   */
  private void attachSwipeToDelete(RecyclerView storageList, StringAdapter storageAdapter) {
    SwipeActionCallback swipeActionCallback =
        new SwipeActionCallback(getActivity());
    swipeActionCallback.addButton(
        getResources().getColor(R.color.dangerColor),
        getResources().getString(R.string.delete),
        R.drawable.ic_outline_delete_24,
        new IntValueListener() {
          @Override
          public void onValue(int position) {
            // Without a validator no entry can be deleted; the validator receives the raw stored
            // string, not the displayed one.
            if (validator != null && validator.validate((String) items.get(position))) {
              // Both lists are shortened at the same position, so list positions still match items
              // for clicks and later swipes.
              items.remove(position);
              storageAdapter.removeItem(position);
            }
          }
        });
    storageList.addItemDecoration(
        new RecyclerView.ItemDecoration() {
          @Override
          public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            swipeActionCallback.drawSwipedItem(c);
          }
        });
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeActionCallback);
    itemTouchHelper.attachToRecyclerView(storageList);
  }

  /**
   * With inputs "a" and "b", the result is "a", then SEPARATOR, then "b".
   */
  private String currentText() {
    if (hasSecondField) {
      return primaryInput.getText().toString()
          + SEPARATOR
          + secondaryInput.getText().toString();
    } else {
      return primaryInput.getText().toString();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.logOnCreate(getClass().getSimpleName());

    setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    if (items == null) {
      // Only the no-argument constructor leaves items null, so a re-created dialog closes at once.
      dismiss();
    }
  }

  void setValidator(ItemValidator validator) {
    this.validator = validator;
  }

  void setResultCallback(ResultCallback resultCallback) {
    this.resultCallback = resultCallback;
  }

  private void onCancelClicked(View view) {
    dismiss();
  }

  private void onSaveClicked(View view) {
    if (resultCallback != null) {
      // The callback receives the joined text before the dialog closes.
      resultCallback.accept(currentText());
    }
    dismiss();
  }

  private void onItemClicked(View view, int position) {
    fillInputs((String) items.get(position));
  }

  /**
   * "x" + SEPARATOR + "y" splits into ["x", "y"]. A string equal to SEPARATOR splits into an empty
   * array, so the whole string goes into the first input. A missing second part clears the second
   * input.
   */
  private void fillInputs(String selected) {
    String[] content = selected.split(SEPARATOR);
    if (content.length > 0) {
      primaryInput.setText(content[0]);
    } else {
      primaryInput.setText(selected);
    }
    if (hasSecondField) {
      secondaryInput.setText((content.length > 1) ? content[1] : "");
    }
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AppLog.logOnCreateView(getClass().getSimpleName());
    super.onCreateView(inflater, container, savedInstanceState);
    // Matches the dismissal in onCreate: no view is built for a re-created dialog.
    if (items == null) {
      return null;
    }
    View view;
    if (hasSecondField) {
      view = inflater.inflate(R.layout.dialog_input_editor, container, false);
      secondaryInput = view.findViewById(R.id.inputText2);
    } else {
      view = inflater.inflate(R.layout.dialog_input_editor_single, container, false);
    }
    primaryInput = view.findViewById(R.id.inputText);

    // Cancel
    view.findViewById(R.id.cancelButton).setOnClickListener(this::onCancelClicked);

    // Save
    view.findViewById(R.id.saveButton).setOnClickListener(this::onSaveClicked);

    // set items in the list
    RecyclerView storageList = view.findViewById(R.id.storageList);
    storageList.setLayoutManager(new LinearLayoutManager(getContext()));

    storageList.addItemDecoration(AppUtils.createDivider(getContext()));

    // make strings to show to the user
    List<String> parts = new ArrayList<>();
    // Only the display strings are transformed; items keeps the raw values that fillInputs and the
    // validator use.
    for (String item : (List<String>) items) {
      parts.add(
          hasSecondField
              ? AppUtils.replaceMarkerWithString(getActivity(), item)
              : AppUtils.truncateAtMarker(item));
    }
    StringAdapter storageAdapter = new StringAdapter(getContext(), parts);
    storageAdapter.setClickListener(
        (itemView, position) -> ListEditorFragment.this.onItemClicked(itemView, position));
    storageList.setAdapter(storageAdapter);
    attachSwipeToDelete(storageList, storageAdapter);

    // Prefills the inputs with the value the dialog was opened with.
    fillInputs(initialValue);
    AppUtils.hideKeyboardDelayed(this.getActivity(), primaryInput);
    return view;
  }

  interface ItemValidator {
    boolean validate(String value);
  }

  interface ResultCallback {
    void accept(String value);
  }
}
