/*
 * Receives the drug details requested after a search suggestion is chosen in MedikationAendern.
 * Every outcome closes the progress dialog. Only success changes the screen: it writes name, PZN,
 * active agent, strength and form into the owner's fields and shows a toast.
 */
package com.cynorex.papp;

import android.view.View;
import android.widget.Toast;

import app.dialog.ProgressDialog;

import app.util.DrugSearchHelper;

import app.model.MedicationEntry;

class MedikationAendernLoadCallback implements DrugSearchHelper.DrugCallback {
    final MedikationAendern owner;

    @Override
    public void onNotFound(String query) {
        ProgressDialog.dismissProgress();
    }

    @Override
    public void onSuccess(MedicationEntry med) {
        Toast.makeText(owner, R.string.toast_search_result_processing, Toast.LENGTH_LONG).show();

        owner.searchField.setText(med.getDrugName());
        owner.pznField.setText(med.getPzn());
        owner.activeAgentField.setText(med.getActiveAgent());
        owner.strengthField.setText(med.getStrength());
        owner.formField.setText(med.getForm());
        // After the fields are filled, focus moves to the view below the search field.
        owner.searchField.focusSearch(View.FOCUS_DOWN).requestFocus();
        ProgressDialog.dismissProgress();
    }

    @Override
    public void onFailure() {
        ProgressDialog.dismissProgress();
    }

    MedikationAendernLoadCallback(MedikationAendern owner) {
        this.owner = owner;
    }
}
