/*
 * Receives DrugSearchHelper results for a code saved from DisplayMedsActivity: a saved item marks
 * the plan updated, closes the progress dialog and lets the activity refresh and scroll; a failure
 * only closes the dialog.
 */
package com.cynorex.papp;

import app.dialog.ProgressDialog;

import app.util.DrugSearchHelper;

class PlanSaveCallback implements DrugSearchHelper.EntryListener {
    final DisplayMedsActivity activity;
    PlanSaveCallback(DisplayMedsActivity activity) { this.activity = activity; }

    @Override
    public void onItemParsed(final int processed, final int total, final long id,
                             final String msg) {}

    @Override
    public void onItemSaved(final long id, final int position) {
        activity.database.updatePlan( activity.database.getPlan( activity.planId ), true );
        if (!activity.isDestroyed())
            ProgressDialog.dismissProgress();

        activity.onSaveFinished(position);
    }

    @Override
    public void onFinished(final long id) {}

    @Override
    public void onFailed() {
        ProgressDialog.dismissProgress();
    }
}
