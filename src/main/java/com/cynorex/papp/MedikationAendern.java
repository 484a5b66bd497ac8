/*
 * Shows one medication plan entry as a form whose widgets mirror a MedicationEditor: fillFields
 * copies the editor into the widgets and saveFields copies them back. onCreate reads the entry id,
 * plan id and mode flags from the launching intent and builds the editor. It then fills the
 * fields, wires adapters and listeners, hides fields for observation or comment-only entries, and
 * picks one of two layouts. enterViewMode enables the inputs and enterEditMode disables them; both
 * refresh the options menu, whose items depend on which layout is visible. Drug search details
 * arrive through MedikationAendernLoadCallback and spinner choices through
 * MedikationAendernDosageSelectionListener, and both write into the package-visible fields.
 */
package com.cynorex.papp;

import app.search.FilterableListAdapter;
import app.search.SuggestionAdapter;
import app.dialog.MedicationPicker;
import app.dialog.ProgressDialog;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DrugSearchHelper;
import app.util.PharmaCatalog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cynorex.papp.view.AddVisibleMaxLength;
import com.cynorex.papp.view.DelayedAutoCompleteTextView;

import model.DosageAmounts;
import app.model.MedicationCategory;
import app.model.MedicationEntry;

import model.DosageUnit;
import model.FormEntry;

import app.editor.MedicationEditor;

import java.util.Locale;

/**
 * Medication detail screen supporting both view and edit modes with drug search and validation.
 */
public class MedikationAendern extends AppCompatActivity {

    // ── Medication editor delegate ──
    MedicationEditor medicationController;

    private RelativeLayout viewModeLayout;
    /**
     * Filled from the editor's PZN or a search result. saveFields passes it to setPzn, and
     * confirmSaveThenRun compares it when checking for a name change.
     */
    EditText pznField;
    EditText activeAgentField;
    EditText strengthField;
    private EditText amountField;

    /**
     * Always toggled opposite to viewModeLayout; updateMenuItems reads its visibility to choose
     * the menu items.
     */
    private LinearLayout editModeLayout;
    private EditText dosageText;
    private Spinner dosageSpinner;
    /**
     * Drug name input; when drug search is enabled it offers suggestions, and the chosen one is
     * loaded through MedikationAendernLoadCallback.
     */
    DelayedAutoCompleteTextView searchField;
    private ProgressBar searchProgress;
    /**
     * Its visibility decides where enterViewMode puts focus; hideFieldsForMode hides it for
     * observation and comment-only entries.
     */
    private AddVisibleMaxLength nameCounter;
    private EditText reasonField;
    private AddVisibleMaxLength reasonCounter;
    AutoCompleteTextView formField;
    private AddVisibleMaxLength formCounter;

    private AddVisibleMaxLength amountCounter;
    /**
     * The four part fields hold a split amount and exclude amountField: the focus listeners open
     * showValidationDialog when the other group already has text.
     */
    private EditText firstAmountField;
    private EditText secondAmountField;
    private EditText thirdAmountField;
    private EditText fourthAmountField;
    private AutoCompleteTextView unitField;
    private AddVisibleMaxLength strengthCounter;
    private EditText hintField;
    private AddVisibleMaxLength noteCounter;
    private EditText freeTextField;
    private AddVisibleMaxLength commentCounter;
    private EditText moreInfoField;
    private AddVisibleMaxLength extraCounter;

    /**
     * Keeps only the first dot or comma in a part field and drops any later ones. For "1.2,3" the
     * dot at 1 and the comma at 3 give index 1, the rest "2,3" loses its comma, and the field
     * becomes "1.23". Rewriting the editable runs the watcher again, and that pass finds no second
     * separator, so it stops.
     */
    private final TextWatcher separatorWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Only allow one occurrence of a separator
            String text = editable.toString();

            int separatorIndex = text.indexOf(".");
            int commaIndex = editable.toString().indexOf(",");
            // With both present the earlier wins; with one missing, its -1 loses to the other
            // through max; with both missing the result stays -1.
            separatorIndex = separatorIndex >= 0 && commaIndex >= 0 ? Math.min(separatorIndex, commaIndex) : Math.max(separatorIndex, commaIndex);

            if (separatorIndex >= 0) {
                String rest = text.substring(separatorIndex+1);
                if(rest.contains(".") || rest.contains(",")) {
                    rest = rest.replace(".", "").replace(",", "");
                    text = text.substring(0, separatorIndex+1) + rest;
                    editable.clear();
                    editable.append(text);
                    return;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Created in the constructor; attachFocusListener wraps them so that any listener already on a
     * field still runs.
     */
    private final View.OnFocusChangeListener partFocusListener;
    private final View.OnFocusChangeListener amountFocusListener;

    /**
     * Last known section category; applyDosageChange puts it back into the editor when the picker
     * returns null.
     */
    MedicationCategory currentDosage;
    /**
     * Copied from the is_locked extra; when true no options menu is inflated at all.
     */
    private boolean locked;
    /**
     * Also shows the cursor on an EditText, which disableView hides.
     */
    private void enableView(View v) {
        v.setEnabled(true);
        if(v instanceof EditText) {
            ((EditText) v).setCursorVisible(true);
        }
    }

    /**
     * Enables every input, gives the search or free-text field focus with the caret at the end,
     * opens the keyboard, then shows viewModeLayout and hides editModeLayout.
     */
    private void enterViewMode() {

        // A locked plan section keeps the dosage widgets disabled even while every other input is
        // enabled.
        if(medicationController.getPlan().isSectionLocked()) {
            disableView(dosageText);
            disableView(dosageSpinner);
        } else {
            enableView(dosageText);
            enableView(dosageSpinner);
        }

        disableView(pznField);
        enableView(searchField);

        // Focus goes to the search field when the name counter is visible. When it is hidden, as
        // in observation or comment-only mode, focus goes to the free-text field.
        if (nameCounter.getVisibility() == View.VISIBLE) {
            searchField.requestFocus();
            searchField.setSelection(searchField.getText().length());
        } else if (freeTextField.getVisibility() == View.VISIBLE) {
            freeTextField.requestFocus();
            freeTextField.setSelection(freeTextField.getText().length());
        }

        // Falls back to a new unattached View so focusAndShowKeyboard never gets null when neither
        // field took focus.
        View currentView = this.getCurrentFocus();

        if (currentView == null) {
            currentView = new View(this);
        }
        AppUtils.focusAndShowKeyboard(currentView);

        enableView(activeAgentField);
        enableView(strengthField);
        enableView(formField);
        enableView(amountField);
        enableView(firstAmountField);
        enableView(secondAmountField);
        enableView(thirdAmountField);
        enableView(fourthAmountField);
        enableView(unitField);
        enableView(hintField);
        enableView(reasonField);
        enableView(freeTextField);
        enableView(moreInfoField);


        viewModeLayout.setVisibility(View.VISIBLE);
        editModeLayout.setVisibility(View.GONE);
        // Re-runs onCreateOptionsMenu so updateMenuItems sees the new layout visibility.
        invalidateOptionsMenu();

    }

    /**
     * Captures the field's current listener, which may be null, and installs a wrapper that calls
     * it before the new one, so attaching never drops an earlier listener.
     */
    private void attachFocusListener(EditText field, View.OnFocusChangeListener listener) {
        View.OnFocusChangeListener inner = field.getOnFocusChangeListener();
        field.setOnFocusChangeListener((v, hasFocus) -> chainFocus(inner, listener, v, hasFocus));
    }

    /**
     * Shown when a focus change finds the other amount group already filled. Discard empties all
     * five amount fields. Edit or cancelling moves focus to the first part when amountField is
     * empty, otherwise to amountField.
     */
    private void showValidationDialog() {
        AlertDialog.Builder dialog =
                AppUtils.createAlertBuilder(this)
                        .setTitle(R.string.new_impossible)
                        .setMessage(R.string.discard_amount)
                        .setPositiveButton(R.string.discard, this::clearAmountFields)
                        .setNegativeButton(R.string.edit, this::focusEmptyAmount)
                        .setOnCancelListener(this::focusEmptyAmountOnDismiss);

        dialog.show();
    }

    /**
     * Also hides the cursor, so a disabled EditText shows no caret.
     */
    private void disableView(View v) {
        v.setEnabled(false);
        if(v instanceof EditText) {
            ((EditText) v).setCursorVisible(false);
        }
    }

    /**
     * Requires a valid editor; otherwise it shows a toast and falls back to enterViewMode. After
     * that it hides the keyboard, swaps the layouts, disables every input and hides each length
     * counter and the amount warning.
     */
    private void enterEditMode() {
        if (!medicationController.isValid()) {
            Toast.makeText(MedikationAendern.this,
                    R.string.toast_cannot_edit, Toast.LENGTH_SHORT).show();
            enterViewMode();
            return;
        }
        AppUtils.hideKeyboardDelayed(this, searchField);

        viewModeLayout.setVisibility(View.GONE);
        editModeLayout.setVisibility(View.VISIBLE);
        disableView(dosageText);
        disableView(dosageSpinner);
        disableView(pznField);
        disableView(searchField);
        nameCounter.setCounterVisible(false);
        disableView(activeAgentField);
        disableView(strengthField);
        disableView(formField);
        formCounter.setCounterVisible(false);
        disableView(amountField);
        amountCounter.setCounterVisible(false);
        disableView(firstAmountField);
        disableView(secondAmountField);
        disableView(thirdAmountField);
        disableView(fourthAmountField);
        disableView(unitField);
        strengthCounter.setCounterVisible(false);
        disableView(hintField);
        noteCounter.setCounterVisible(false);
        disableView(reasonField);
        reasonCounter.setCounterVisible(false);
        disableView(freeTextField);
        commentCounter.setCounterVisible(false);
        disableView(moreInfoField);
        extraCounter.setCounterVisible(false);
        findViewById(R.id.amountSeparateWarning).setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Copies the editor's values into the widgets. The section is applied only when the editor has
     * a name for it; otherwise currentDosage keeps its previous value.
     */
    private void fillFields() {
        if (medicationController.getSectionName() != null) {
            updateDosageDisplay(medicationController.getSectionName());
            currentDosage = MedicationCategory.fromName(medicationController.getSectionName());
        }
        pznField.setText(medicationController.getPzn());
        searchField.setText(medicationController.getDrugName());
        activeAgentField.setText(medicationController.getActiveAgent());
        strengthField.setText(medicationController.getStrength());
        formField.setText(medicationController.getForm());

        // Split entries fill the four part fields and leave amountField as it is; other entries
        // fill only amountField.
        if(medicationController.hasSplitAmounts()) {
            firstAmountField.setText(medicationController.getFirstAmount());
            secondAmountField.setText(medicationController.getSecondAmount());
            thirdAmountField.setText(medicationController.getThirdAmount());
            fourthAmountField.setText(medicationController.getFourthAmount());
        } else {
            amountField.setText(medicationController.getAmount());
        }
        unitField.setText(medicationController.getUnit());
        hintField.setText(medicationController.getHint());
        reasonField.setText(medicationController.getReason());
        freeTextField.setText(medicationController.getFreeText());
        moreInfoField.setText(medicationController.getMoreInfo());
    }

    /**
     * The clicked view is passed on, but appendCharToFocused ignores it and writes into whichever
     * EditText has focus.
     */
    private View.OnClickListener charKeyListener(char c) {
        return view -> appendCharToFocused(c, view);
    }


    /**
     * With the spinner, position 1 maps to as-needed and any other position, including 0 and 2, to
     * permanent. Without the spinner, the dosage text becomes a named-only category.
     */
    final MedicationCategory buildDosage() {
        if(medicationController.usesSectionSpinner()) {
            return dosageSpinner.getSelectedItemPosition() == 1
                    ? new MedicationCategory.AsNeededCategory() : new MedicationCategory.PermanentCategory();
        }
        return new MedicationCategory.NamedOnlyCategory(dosageText.getText().toString());
    }

    /**
     * inner is null when the field had no listener before attachFocusListener ran; outer is always
     * called, after inner.
     */
    private static void chainFocus(View.OnFocusChangeListener inner, View.OnFocusChangeListener outer, View v, boolean hasFocus) {
        if (inner != null) {
            inner.onFocusChange(v, hasFocus);
        }
        outer.onFocusChange(v, hasFocus);
    }

    /**
     * Empties both amount groups. If focus is on one of them, the warning is shown, just as the
     * focus listeners show it while the other group is empty.
     */
    private void clearAmountFields(DialogInterface dialog, int which) {
        amountField.setText("");
        firstAmountField.setText("");
        secondAmountField.setText("");
        thirdAmountField.setText("");
        fourthAmountField.setText("");
        if (getCurrentFocus() != null) {
            int focusedId = getCurrentFocus().getId();
            if (focusedId == R.id.amount || focusedId == R.id.firstPart
                    || focusedId == R.id.secondPart
                    || focusedId == R.id.thirdPart || focusedId == R.id.fourth) {
                findViewById(R.id.amountSeparateWarning).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Edit button: focus goes to the first part field when amountField is empty, otherwise to
     * amountField.
     */
    private void focusEmptyAmount(DialogInterface dialog, int which) {
        if (amountField.getText().toString().equals("")) {
            firstAmountField.requestFocus();
        } else {
            amountField.requestFocus();
        }
    }

    /**
     * Same choice as focusEmptyAmount, used for a cancelled dialog, whose listener gets no button
     * index.
     */
    private void focusEmptyAmountOnDismiss(DialogInterface dialog) {
        if (amountField.getText().toString().equals("")) {
            firstAmountField.requestFocus();
        } else {
            amountField.requestFocus();
        }
    }

    /**
     * append always adds at the end of the text, not at the cursor; nothing happens when focus is
     * not on an EditText.
     */
    private void appendCharToFocused(char c, View view) {
        // Write symbol on the selected field
        View currentView = this.getCurrentFocus();
        if (currentView instanceof EditText) {
            ((EditText) currentView).append(String.valueOf(c));
        }
    }

    /**
     * While amountField is empty, the warning follows focus: it is shown on gaining focus and
     * hidden on losing it. When amountField has text, gaining focus opens the validation dialog
     * and losing it changes nothing.
     */
    private void onPartFocusChanged(View v, boolean hasFocus) {
        if (amountField.getText().toString().equals("")) {
            findViewById(R.id.amountSeparateWarning).setVisibility(
                    hasFocus ? View.VISIBLE : View.GONE);
        } else if (hasFocus) {
            showValidationDialog();
        }
    }

    /**
     * Mirror of onPartFocusChanged: the warning follows focus only while all four part fields are
     * empty, and if any of them holds text, focusing amountField opens the validation dialog.
     */
    private void onAmountFocusChanged(View v, boolean hasFocus) {
        if (firstAmountField.getText().toString().equals("")
                && secondAmountField.getText().toString().equals("")
                && thirdAmountField.getText().toString().equals("")
                && fourthAmountField.getText().toString().equals("")) {
            findViewById(R.id.amountSeparateWarning).setVisibility(
                    hasFocus ? View.VISIBLE : View.GONE);
        } else if (hasFocus) {
            showValidationDialog();
        }
    }

    /**
     * Reloads the editor and refills every widget, so text typed since the last fill is replaced
     * by the editor's reloaded values.
     */
    private void discardChanges() {
        medicationController.reload();
        fillFields();
    }

    /**
     * The dropdown row shows the form's description, but the field receives its name.
     */
    private void onFormSelected(FilterableListAdapter list, AdapterView<?> parent, View view, int position, long id) {
        var item = (FormEntry)list.getItem(position);
        if (item != null) {
            formField.setText(item.getName());
        }
    }

    /**
     * As with forms, the row shows the unit's description while the field receives its name.
     */
    private void onUnitSelected(FilterableListAdapter list, AdapterView<?> parent, View view, int position, long id) {
        var item = (DosageUnit)list.getItem(position);
        if (item != null) {
            unitField.setText(item.getName());
        }
    }

    private  void showInfoDialog(View view) {
        AppUtils.createAlertBuilder(this)
                .setMessage(R.string.legendmedicationwindow)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(true)
                .show();
    }

    private void onSaveClick(View view) {
        finishWithResult(true);
    }

    private void onDiscardClick(View view) {
        finishWithResult(false);
    }

    /**
     * checkUnsavedChanges may show a dialog whose buttons run later, while enterEditMode runs
     * right away and disables the inputs.
     */
    private void onEditClick(View view) {
        checkUnsavedChanges();
        enterEditMode();
    }

    /**
     * Attached to the form field. "Next" jumps to the single amount field when all part
     * fields are empty, otherwise to the first part. The event is consumed.
     */
    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // Check if fields are empty or separated
            View nextView = firstAmountField.getText().toString().equals("") &&
                    secondAmountField.getText().toString().equals("") &&
                    thirdAmountField.getText().toString().equals("") &&
                    fourthAmountField.getText().toString().equals("") ? amountField : firstAmountField;
            nextView.requestFocus();
            return true;
        }
        return false;
    }


    private void setProgressVisible(boolean visible) {
        searchProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  
    /**
     * Passed to SuggestionAdapter as its loading callback; posting through runOnUiThread lets it
     * be called from any thread.
     */
    private void setSearchLoading(boolean loading) {
        runOnUiThread(() -> setProgressVisible(loading));
    }

    /**
     * Only the drug id is copied, as the PZN, into a new MedicationEntry. requestDrugDetails looks
     * up the rest, and the callback fills the fields and closes the progress dialog opened here.
     */
    private void onSearchResultSelected(SuggestionAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
        DrugSearchHelper.DrugItem drug = adapter.getItem(position);
        if (drug == null) {
            return;
        }

        ProgressDialog.showProgress(this);
        var med = new MedicationEntry();
        med.setPzn(drug.getDrugId());
        DrugSearchHelper.requestDrugDetails(this, med, new MedikationAendernLoadCallback(this));
    }

    /**
     * A non-null name becomes the editor's section, the shown dosage and currentDosage. A null
     * name puts currentDosage back into the editor and the display.
     */
    private void applyDosageChange(String selected) {
        if (selected != null) {
            medicationController.setSection(MedicationCategory.fromName(selected));
            updateDosageDisplay(selected);
            currentDosage = MedicationCategory.fromName(selected);
        } else {
            medicationController.setSection(currentDosage);
            updateDosageDisplay(currentDosage.getName());
        }
    }

    /**
     * currentDosage is handed to the picker first, then replaced by the category buildDosage makes
     * from the current widgets.
     */
    private void openDosagePicker(View view) {
        MedicationPicker.show(this, medicationController.getPlan().getPlanId(),
                currentDosage, selected -> applyDosageChange(selected));
        currentDosage = buildDosage();
    }


    /**
     * Save choice: writes the typed drug name with the flag true, then every other field, then
     * runs action.
     */
    private void saveAndRun(Runnable action, DialogInterface dialog, int which) {
        medicationController.setDrugName(searchField.getText().toString(), true);
        saveFields();
        action.run();
    }

    /**
     * Not-save choice: skips setDrugName, so the editor keeps its drug name, but saveFields still
     * writes every other field before action runs.
     */
    private void runWithoutSaving(Runnable action, DialogInterface dialog, int which) {
        saveFields();
        action.run();
    }

    /**
     * Needs the views bound by onCreate. Wires the drug search, form and unit suggestions, the
     * dosage controls, the buttons, the keypad and the amount watchers and focus listeners.
     */
    private void setupAdapters() {
        if(medicationController.isDrugSearchEnabled()) {
            SuggestionAdapter adapter = new SuggestionAdapter(this, this::setSearchLoading);
            searchField.setAdapter(adapter);
            // Suggestions start at three typed characters, after the field's own 300 delay;
            // without drug search the field stays plain text.
            searchField.setThreshold(3);
            searchField.setAutoCompleteDelay(300);
            searchField.setOnItemClickListener((parent, view, position, id) -> {
                onSearchResultSelected(adapter, parent, view, position, id);
            });
        }

        dosageSpinner.setOnItemSelectedListener(new MedikationAendernDosageSelectionListener(this));
        // Use button instead of spinner
        dosageText.setFocusable(false);
        dosageText.setOnClickListener(this::openDosagePicker);

        FilterableListAdapter adapter =
                new FilterableListAdapter(this, PharmaCatalog.getForms(),
                        new FilterableListAdapter.ItemBinder() {
                            @Override
                            public void bind(Object item, TextView primary, TextView secondary) {
                                var entry = (FormEntry)item;
                                primary.setText(entry.getDescription());
                                secondary.setText(getString(
                                        R.string.medcin_entety, entry.getName(),
                                        entry.getCode()));
                            }

                            @Override
                            public boolean matches(Object item, CharSequence query) {
                                var entry = (FormEntry)item;
                                // Case-insensitive substring match on description, name or code,
                                // lowercased with German rules.
                                var lower = query.toString().toLowerCase(Locale.GERMANY);
                                return entry.getDescription().toLowerCase(Locale.GERMANY).contains(lower)
                                        || entry.getName().toLowerCase(Locale.GERMANY).contains(lower)
                                        || entry.getCode().toLowerCase(Locale.GERMANY).contains(lower);
                            }
                        }
                );
        formField.setAdapter(adapter);
        // Form and unit suggestions appear after one typed character.
        formField.setThreshold(1);
        formField.setOnItemClickListener((parent, view, position, id) -> {
            onFormSelected(adapter, parent, view, position, id);
        });


        FilterableListAdapter units =
                new FilterableListAdapter(this, PharmaCatalog.getUnits(), new FilterableListAdapter.ItemBinder() {
                    @Override
                    public void bind(Object item, TextView primary, TextView secondary) {
                        primary.setText(((DosageUnit)item).getDescription());
                    }

                    @Override
                    public boolean matches(Object item, CharSequence query) {
                        // Same case-insensitive match as for forms, over description, name and
                        // code, lowercased with German rules.
                        var unit = (DosageUnit)item;
                        var lower = query.toString().toLowerCase(Locale.GERMANY);
                        return unit.getDescription().toLowerCase(Locale.GERMANY).contains(lower)
                                || unit.getName().toLowerCase(Locale.GERMANY).contains(lower)
                                || unit.getCode().toLowerCase(Locale.GERMANY).contains(lower);
                    }
                });
        unitField.setAdapter(units);
        unitField.setThreshold(1);
        unitField.setOnItemClickListener((parent, view, position, id) -> {
            onUnitSelected(units, parent, view, position, id);
        });

        ImageView infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(this::showInfoDialog);

        findViewById(R.id.save).setOnClickListener(this::onSaveClick);

        // discard changes
        findViewById(R.id.no_save).setOnClickListener(this::onDiscardClick);

        // click on edit button
        findViewById(R.id.editMedicationWindow).setOnClickListener(this::onEditClick);

        //When pressing next button, jump to the next field
        formField.setOnEditorActionListener(this::onSearchEditorAction);

        // Disallow to type multiple point separators (dot or comma)
        firstAmountField.addTextChangedListener(separatorWatcher);
        // These watchers are added after fillFields in onCreate, so values loaded from the editor
        // are not passed through them.
        secondAmountField.addTextChangedListener(separatorWatcher);
        thirdAmountField.addTextChangedListener(separatorWatcher);
        fourthAmountField.addTextChangedListener(separatorWatcher);

        // Add custom symbols to the keyboard
        setupNumericKeypad();

        // amountField gets the single-amount rule and each part field the part rule; between them
        // only one group should end up filled.
        attachFocusListener(amountField, amountFocusListener);
        attachFocusListener(firstAmountField, partFocusListener);
        attachFocusListener(secondAmountField, partFocusListener);
        attachFocusListener(thirdAmountField, partFocusListener);
        attachFocusListener(fourthAmountField, partFocusListener);
    }

    /**
     * With the spinner, position 1 is chosen only when selected equals the as-needed category's
     * toString, otherwise 0. Without it, the name goes into dosageText.
     */
    final void updateDosageDisplay(String selected) {

        if(medicationController.usesSectionSpinner()) {
            dosageSpinner.setSelection(selected.equals(new MedicationCategory.AsNeededCategory()
                    .toString()) ? 1 : 0);
        } else {
            dosageText.setText(selected);
        }

        updateDosageVisibility();
    }

    /**
     * Non-editable plan: both items hidden. Editable with the edit layout hidden: only add-comment
     * shown. Editable with the edit layout shown: only action_justed shown.
     */
    private void updateMenuItems(Menu menu) {

        if (!medicationController.getPlan().isEditable()) {
            menu.findItem(R.id.action_justed).setVisible(false);
        } else {

            if (editModeLayout.getVisibility() != View.VISIBLE) {
                menu.findItem(R.id.action_justed).setVisible(false);
                menu.findItem(R.id.action_addComment).setVisible(true);
                return;
            } else {
                menu.findItem(R.id.action_justed).setVisible(true);
            }
        }

        menu.findItem(R.id.action_addComment).setVisible(false);
    }

    /**
     * Part fields accept digits, dot, comma and every AppUtils.FRACTION_CHARS entry. Each fraction
     * character also gets a keypad button that appends it to the focused EditText. amountField
     * keeps its own input type.
     */
    private void setupNumericKeypad() {
        LinearLayout keypadLayout = findViewById(R.id.keyTableLayout);

        // Starts with digits and both separators; the loop appends each fraction character, so
        // typing and the keypad accept the same set.
        final StringBuilder allowedAmountChars = new StringBuilder("0123456789.,");
        for (char c : AppUtils.FRACTION_CHARS) {
            TextView button = new TextView(this);
            button.setText(String.valueOf(c));
            button.setOnClickListener(charKeyListener(c));
            button.setTextSize(32.0f);
            button.setTextColor(getResources().getColor(R.color.colorPrimary));
            button.setPadding(16, 16, 16, 16);
            keypadLayout.addView(button);
            allowedAmountChars.append(c);
        }

        String chars = allowedAmountChars.toString();
        // DigitsKeyListener rejects any typed character outside this set.
        firstAmountField.setKeyListener(DigitsKeyListener.getInstance(chars));
        secondAmountField.setKeyListener(DigitsKeyListener.getInstance(chars));
        thirdAmountField.setKeyListener(DigitsKeyListener.getInstance(chars));
        fourthAmountField.setKeyListener(DigitsKeyListener.getInstance(chars));
    }

    /**
     * Exactly one of the two dosage widgets is visible, chosen by usesSectionSpinner.
     */
    private void updateDosageVisibility() {
        if (medicationController.usesSectionSpinner()) {
            dosageText.setVisibility(View.GONE);
            dosageSpinner.setVisibility(View.VISIBLE);
        } else {
            dosageText.setVisibility(View.VISIBLE);
            dosageSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Observation and comment-only entries hide all medication fields and show the comment form.
     * The more-info form stays visible only for observations.
     */
    private void hideFieldsForMode() {
        // The dosage widget choice applies to every entry; everything after it changes only
        // observation and comment-only entries.
        updateDosageVisibility();
        if (medicationController.isObservation() || medicationController.isCommentOnly()) {
            findViewById(R.id.nameFieldForm).setVisibility(View.GONE);
            pznField.setVisibility(View.GONE);
            findViewById(R.id.infoButton).setVisibility(View.GONE);
            findViewById(R.id.legendMedicationWindow).setVisibility(View.GONE);
            nameCounter.setVisibility(View.GONE);
            findViewById(R.id.usualIntakeForm).setVisibility(View.GONE);
            activeAgentField.setVisibility(View.GONE);
            findViewById(R.id.reasonForm).setVisibility(View.GONE);
            strengthField.setVisibility(View.GONE);
            findViewById(R.id.ingredientForm).setVisibility(View.GONE);
            formCounter.setVisibility(View.GONE);
            findViewById(R.id.amountForm).setVisibility(View.GONE);
            amountCounter.setVisibility(View.GONE);
            findViewById(R.id.firstPartForm).setVisibility(View.GONE);
            firstAmountField.setVisibility(View.GONE);
            findViewById(R.id.secondPartForm).setVisibility(View.GONE);
            secondAmountField.setVisibility(View.GONE);
            findViewById(R.id.thirdPartForm).setVisibility(View.GONE);
            thirdAmountField.setVisibility(View.GONE);
            findViewById(R.id.fourthPartForm).setVisibility(View.GONE);
            fourthAmountField.setVisibility(View.GONE);
            findViewById(R.id.categoryForm).setVisibility(View.GONE);
            strengthCounter.setVisibility(View.GONE);
            findViewById(R.id.noteForm).setVisibility(View.GONE);
            noteCounter.setVisibility(View.GONE);
            findViewById(R.id.intakeForm).setVisibility(View.GONE);
            reasonCounter.setVisibility(View.GONE);
            findViewById(R.id.commentForm).setVisibility(View.VISIBLE);
            commentCounter.setVisibility(View.VISIBLE);
            if (freeTextField.isEnabled()) {
                freeTextField.requestFocus();
            }

            if (medicationController.isObservation()) {
                findViewById(R.id.validityForm).setVisibility(View.VISIBLE);
                extraCounter.setVisibility(View.VISIBLE);
            } else {
                // Comment-only entries also hide textView19, which observations keep.
                findViewById(R.id.validityForm).setVisibility(View.GONE);
                findViewById(R.id.textView19).setVisibility(View.GONE);
                extraCounter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes every widget except the drug name back into the editor; callers set the name first.
     * Both amount groups go into one DosageAmounts: the four parts, then the single amount.
     */
    private void saveFields() {
        String name = pznField.getText().toString();
        medicationController.setPzn(name);

        // Construct intake
        medicationController.setSection(buildDosage());
        medicationController.setForm(formField.getText().toString());
        var intake = new DosageAmounts(firstAmountField.getText().toString(),
                secondAmountField.getText().toString(),thirdAmountField.getText().toString(),
                fourthAmountField.getText().toString(),amountField.getText().toString());
        medicationController.setAmounts(intake);
        medicationController.setUnit(unitField.getText().toString());

        medicationController.setHint(hintField.getText().toString());
        medicationController.setReason(reasonField.getText().toString());
        medicationController.setFreeText(freeTextField.getText().toString());
        medicationController.setMoreInfo(moreInfoField.getText().toString());
        medicationController.setStrength(strengthField.getText().toString());
        medicationController.setActiveAgent(activeAgentField.getText().toString());
    }

    /**
     * Only a save sets RESULT_OK, with an empty intent. Otherwise no result is set, which leaves
     * Android's default RESULT_CANCELED.
     */
    public void finishWithResult(boolean saved) {
        if(saved) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Assigns the two final focus listeners; setupAdapters attaches them to the amount fields
     * later.
     */
    public MedikationAendern() {
        this.partFocusListener = (v, hasFocus) -> onPartFocusChanged(v, hasFocus);
        this.amountFocusListener = (v, hasFocus) -> onAmountFocusChanged(v, hasFocus);
    }

    /**
     * Saves pending changes, asking first if the names changed, then reloads the fields.
     */
    public void checkUnsavedChanges() {
        // An invalid editor skips both the save and the reload.
        if(!medicationController.isValid()) {
            return;
        }

        confirmSaveThenRun(this::discardChanges);
    }

    /**
     * When the typed name or PZN differs from the editor's, a dialog that cannot be cancelled asks
     * whether to save, and either button runs action. Otherwise the name is written with the flag
     * false, the fields are saved and action runs at once.
     */
    void confirmSaveThenRun(Runnable action) {
        if (medicationController.hasNameChanged(searchField.getText().toString(), pznField.getText().toString())) {
            AppUtils.createAlertBuilder(this)
                    .setTitle(R.string.save_confirmation_title)
                    .setMessage(R.string.save_confirmation_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.save, (dialog, which) -> saveAndRun(action,dialog, which))
                    .setNegativeButton(R.string.notsave, (dialog, which) -> runWithoutSaving(action, dialog, which))
                    .show();
        } else {
            medicationController.setDrugName(searchField.getText().toString(), false);
            saveFields();
            action.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());
        setContentView(R.layout.activity_medication);
        AppUtils.configureActionBar(this);

        // Every view must be bound here before fillFields, setupAdapters and hideFieldsForMode
        // touch them.
        dosageText = findViewById(R.id.dosage);
        dosageSpinner = findViewById(R.id.spinnerDosage);
        pznField = findViewById(R.id.nameField);
        searchField = findViewById(R.id.searchMedication);
        nameCounter = findViewById(R.id.textView13);
        searchProgress = findViewById(R.id.searchmedication_progressbar);
        activeAgentField = findViewById(R.id.usualIntake);
        strengthField = findViewById(R.id.reason);
        formField = findViewById(R.id.ingredientField);
        formCounter = findViewById(R.id.textView6);
        amountField = findViewById(R.id.amount);
        amountCounter = findViewById(R.id.textView6c);
        firstAmountField = findViewById(R.id.firstPart);
        secondAmountField = findViewById(R.id.secondPart);
        thirdAmountField = findViewById(R.id.thirdPart);
        fourthAmountField = findViewById(R.id.fourth);
        unitField = findViewById(R.id.categoryField);
        strengthCounter = findViewById(R.id.textView6b);
        hintField = findViewById(R.id.note);
        noteCounter = findViewById(R.id.textView16);
        reasonField = findViewById(R.id.timing);
        reasonCounter = findViewById(R.id.textView16b);
        freeTextField = findViewById(R.id.remark);
        commentCounter = findViewById(R.id.textView16c);
        moreInfoField = findViewById(R.id.validity);
        extraCounter = findViewById(R.id.textView19b);
        editModeLayout = findViewById(R.id.edit_mode);
        viewModeLayout = findViewById(R.id.view_mode);

        Intent intent = getIntent();

        // ID -1 means invalid !
        long currentMed = intent.getLongExtra("current_med", -1);
        // Defaults when extras are missing: editable true, locked false, and both ids -1.
        boolean editable = intent.getBooleanExtra("is_editable", true);
        boolean locked = intent.getBooleanExtra("is_locked", false);
        long planId = intent.getLongExtra("plan_id", -1);

        // Optional section to insert the medication in
        String section = intent.getStringExtra("section");
        medicationController = new MedicationEditor(this, currentMed, planId);

        // A blank or missing section leaves the editor's own section.
        if(AppUtils.isNotBlank(section)){
            medicationController.setSection(MedicationCategory.fromName(section));
        }

        this.locked = locked;

        // Runs after the section extra, so an observation always ends up in the patient
        // observation category.
        if (intent.getBooleanExtra("add_observation", false)) {
            medicationController.markAsObservation();
            medicationController.setSection(new MedicationCategory.PatientObservationCategory());
        }

        // Spinner entries come from partOfDay. The selection listener treats position 2 as the
        // picker entry, and buildDosage treats 1 as as-needed.
        String[] categories = getResources().getStringArray(R.array.partOfDay);

        final ArrayAdapter<String> categoryAdapter;
        categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories);

        dosageSpinner.setAdapter(categoryAdapter);

        AppUtils.makeMultiline(searchField);
        AppUtils.makeMultiline(hintField);
        AppUtils.makeMultiline(reasonField);
        AppUtils.makeMultiline(freeTextField);
        AppUtils.makeMultiline(moreInfoField);

        // Order matters: fields are filled before watchers attach, and hideFieldsForMode sets
        // nameCounter's visibility, which enterViewMode reads to choose focus.
        fillFields();
        setupAdapters();
        hideFieldsForMode();

        // is_editable true leads to enterViewMode, which enables the inputs; false leads to
        // enterEditMode, which disables them.
        if(editable) {
            enterViewMode();
        } else {
            enterEditMode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!locked) {
            getMenuInflater().inflate(R.menu.medication, menu);
            updateMenuItems(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppUtils.handleHomeOption(this, item)) return true;

        // action_justed re-enables the inputs through enterViewMode. Add-comment first saves or
        // confirms pending changes, then calls enterEditMode.
        if (item.getItemId() == R.id.action_justed) {
            enterViewMode();
        } else if (item.getItemId() == R.id.action_addComment) {
            checkUnsavedChanges();
            enterEditMode();
        }

        return super.onOptionsItemSelected(item);
    }
}
