/*
 * Receives the drug lookup result for one tally, writes it into that tally's entry and saves the
 * entry with the given helper. On success the found comment is copied; when nothing is found the
 * comment becomes "?", which the letter text treats as unresolved; on failure the entry is left
 * untouched.
 */
package com.cynorex.papp;

import app.model.DoseTally;
import app.model.MedicationEntry;

import app.util.DrugSearchHelper;

class SelectionCallback implements DrugSearchHelper.DrugCallback {

    final DoseTally dose;
    final MedicationDbHelper helper;
    final ReorderMedsActivity activity;

    SelectionCallback(ReorderMedsActivity activity, DoseTally dose, MedicationDbHelper helper) {
        this.activity = activity;
        this.dose = dose;
        this.helper = helper;
    }

    @Override
    public void onSuccess(MedicationEntry entry) {
        this.dose.getEntry().setComment(entry.getComment());
        this.helper.saveMedication(this.dose.getEntry());
    }

    @Override
    public void onNotFound(String s) {
        this.dose.getEntry().setComment("?");
        this.helper.saveMedication(this.dose.getEntry());
    }

    @Override
    public void onFailure() {

    }
}
