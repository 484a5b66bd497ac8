/*
 * Handles selections on MedikationAendern's dosage spinner. Choosing position 2 opens the
 * MedicationPicker for the plan, and any other position rebuilds owner.currentDosage through
 * buildDosage. A picked name becomes the section, the display and currentDosage, while null
 * restores currentDosage.
 */
package com.cynorex.papp;

import android.view.View;
import android.widget.AdapterView;

import app.dialog.MedicationPicker;

import app.model.MedicationCategory;

class MedikationAendernDosageSelectionListener implements AdapterView.OnItemSelectedListener {
    final MedikationAendern owner;

    private void applyDosageSelection(String selected) {
        // Same logic as MedikationAendern.applyDosageChange, done through the owner's
        // package-visible fields.
        if (selected != null) {
            owner.medicationController.setSection(MedicationCategory.fromName(selected));
            owner.updateDosageDisplay(selected);
            owner.currentDosage = MedicationCategory.fromName(selected);
        } else {
            owner.medicationController.setSection(owner.currentDosage);
            owner.updateDosageDisplay(owner.currentDosage.getName());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        if (position == 2) {
            MedicationPicker.show(owner, owner.medicationController.getPlan().getPlanId(),
                    owner.currentDosage, selected -> applyDosageSelection(selected));
        } else {
            owner.currentDosage = owner.buildDosage();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    MedikationAendernDosageSelectionListener(MedikationAendern owner) {
        this.owner = owner;
    }
}
