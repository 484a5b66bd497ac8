package com.cynorex.papp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.WorkOnPcDialog;

import app.model.Patient;

import app.scan.ScanController;

import app.util.AppLog;

import app.util.AppPreferences;

/**
 * Represents one page of the onboarding screen.
 */
public class OnboardingPageFragment extends Fragment {

    private int position;
    private ScanController scanController;
    private CheckBox firstCheckBox;
    private CheckBox secondCheckBox;
    private Button profileButton;
    private Button scanButton;
    private Button sampleButton;

    /**
     * Only a successful sync leaves onboarding for the main screen. A failed sync leaves the page
     * as it is, and profileId is not used here.
     */
    private void onSyncResult(boolean success, long profileId) {
        if (success) {
            finishWithMain();
        }
    }

    /**
     * Finishes with RESULT_OK only when at least one profile exists once the dialog reports back.
     * Otherwise the user stays on onboarding.
     */
    private void finishIfProfileExists(MedicationDbHelper db, Void unused) {
        if (!db.isProfileTableEmpty()) {
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        }
    }

    private void onWorkOnPcClicked(MedicationDbHelper db, View v) {
        // The same db helper is captured so that the profile check runs when the dialog callback
        // fires, not when the button is clicked.
        WorkOnPcDialog.show(requireActivity().getSupportFragmentManager(), unused -> finishIfProfileExists(db, unused));
    }


    private void onFirstCheckChanged(CompoundButton buttonView, boolean isChecked) {
        updateButtonStates();
    }


    private void onSecondCheckChanged(CompoundButton buttonView, boolean isChecked) {
        updateButtonStates();
    }


    /**
     * item_pos is used by InfoItemDetailActivity as an index into AboutFragment.buildItems to pick
     * the title, so it must stay within that list.
     */
    private void openFirstDetail(View v) {
        Intent intent = new Intent(requireActivity(), InfoItemDetailActivity.class);
        intent.putExtra("item_pos", 5);
        startActivity(intent);
    }


    private void openSecondDetail(View v) {
        Intent intent = new Intent(requireActivity(), InfoItemDetailActivity.class);
        intent.putExtra("item_pos", 1);
        startActivity(intent);
    }


    /**
     * The result is set before finish so the caller receives RESULT_OK. The editor is opened with
     * is_meta_profil set to true.
     */
    private void openProfileEdit(View v) {
        requireActivity().setResult(Activity.RESULT_OK);
        Intent intent = new Intent(requireActivity(), ProfilAendern.class);
        intent.putExtra("is_meta_profil", true);
        startActivity(intent);
        requireActivity().finish();
    }


    private void onScanClick(View v) {
        scanController.launchScanner();
    }


    /**
     * A sample patient is inserted and made the current profile, so the main screen opens with a
     * non-empty profile table.
     */
    private void onSampleClick(View v) {
        Patient sampleProfile = Patient.createSample();
        MedicationDbHelper db = MedicationDbHelper.getInstance(requireActivity());
        long profileId = db.insertProfile(sampleProfile);
        AppPreferences appSettings = AppPreferences.getInstance(requireActivity());
        appSettings.setCurrentProfile(profileId);
        finishWithMain();
    }


    /**
     * The page index is stored under "pos". The resource arrays are indexed with it directly, so
     * it must be a valid index into onboardingBackgrounds, onboardingTitles and
     * onboardingDescriptions.
     */
    public static OnboardingPageFragment newInstance(int pos) {
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The result is set before the activity finishes, so the caller sees RESULT_OK even though
     * MainActivity is started here.
     */
    private void finishWithMain() {
        requireActivity().setResult(Activity.RESULT_OK);
        startActivity(new Intent(requireActivity(), MainActivity.class));
        requireActivity().finish();
    }


    /**
     * All three action buttons are enabled only when both checkboxes are checked. If either is
     * unchecked, all three are disabled.
     */
    private void updateButtonStates() {
        if (!secondCheckBox.isChecked() || !firstCheckBox.isChecked()) {
            profileButton.setEnabled(false);
            sampleButton.setEnabled(false);
            scanButton.setEnabled(false);
        } else {
            profileButton.setEnabled(true);
            scanButton.setEnabled(true);
            sampleButton.setEnabled(true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());

        // Without arguments, position stays 0 and the first-page layout is used.
        if (getArguments() != null) {
            position = getArguments().getInt("pos");
        }

        scanController = new ScanController(requireActivity(), this, this::onSyncResult, true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logOnCreateView(getClass().getSimpleName());

        // Inflate the layout
        View root = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

        // Set the background color
        root.setBackgroundColor(getResources().getIntArray(R.array.onboardingBackgrounds)[position]);

        // Set the title
        TextView title = root.findViewById(R.id.title);
        title.setText(getResources().getStringArray(R.array.onboardingTitles)[position]);

        // Set the description text
        String description = getResources().getStringArray(R.array.onboardingDescriptions)[position];
        TextView textView = root.findViewById(R.id.description);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(Html.fromHtml(description));
        // These lengths count the raw resource string, HTML tags included. Over 150 characters the
        // font shrinks, and over 200 the text is also start-aligned.
        if (description.length() > 150)
            textView.setTextSize(18F);
        if (description.length() > 200)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        // Set hyperlinks from resources
        TextView firstHyperlink = root.findViewById(R.id.first_hyperlink);
        TextView secondHyperlink = root.findViewById(R.id.second_hyperlink);

        // Load the checkboxes
        firstCheckBox = root.findViewById(R.id.first_checkbox);
        secondCheckBox = root.findViewById(R.id.second_checkbox);

        LinearLayout layout = root.findViewById(R.id.last_screen_layout);
        LinearLayout base = root.findViewById(R.id.base_layout);
        TextView note = root.findViewById(R.id.last_screen_note);
        profileButton = root.findViewById(R.id.show_profile);
        scanButton = root.findViewById(R.id.next_button);
        sampleButton = root.findViewById(R.id.cancel_button);
        TextView header = root.findViewById(R.id.last_screen_header);
        Button workOnPcButton = root.findViewById(R.id.buy_button);
        firstHyperlink.setText(Html.fromHtml(getResources().getString(R.string.onboarding_last_screen_first_hyperlink)));
        secondHyperlink.setText(Html.fromHtml(getResources().getString(R.string.onboarding_last_screen_second_hyperlink)));

        // Set the layout depending on the page
        if (position <= 0) {//If the page corresponds to the first page
            MedicationDbHelper db = MedicationDbHelper.getInstance(requireActivity());
            layout.setVisibility(View.GONE);
            base.setVisibility(View.VISIBLE);
            note.setVisibility(View.GONE);
            profileButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            workOnPcButton.setVisibility(View.GONE);

            if (db.isProfileTableEmpty()) {
                workOnPcButton.setVisibility(View.VISIBLE);
                workOnPcButton.setText(Html.fromHtml(getResources().getString(R.string.auf_noob_zur_demo)));

                workOnPcButton.setOnClickListener(v -> onWorkOnPcClicked(db, v));

            } else {
                workOnPcButton.setVisibility(View.GONE);
            }
        } else if (position >= getResources().getStringArray(R.array.onboardingDescriptions).length - 1) {
            root.findViewById(R.id.illustration).setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            base.setVisibility(View.GONE);
            note.setVisibility(View.VISIBLE);
            profileButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            header.setVisibility(View.VISIBLE);
            workOnPcButton.setVisibility(View.GONE);
            header.setText(R.string.onboarding_last_screen_title);

            // Set the listeners
            firstCheckBox.setOnCheckedChangeListener(this::onFirstCheckChanged);
            secondCheckBox.setOnCheckedChangeListener(this::onSecondCheckChanged);
            firstHyperlink.setOnClickListener(this::openFirstDetail);
            secondHyperlink.setOnClickListener(this::openSecondDetail);
            profileButton.setOnClickListener(this::openProfileEdit);
            scanButton.setOnClickListener(this::onScanClick);
            sampleButton.setOnClickListener(this::onSampleClick);

            MedicationDbHelper db = MedicationDbHelper.getInstance(requireActivity());
            // With profiles already stored, both boxes are locked in the checked state. Checking
            // them fires the listeners above, which enable the buttons.
            if (!db.isProfileTableEmpty()) {
                firstCheckBox.setChecked(true);
                firstCheckBox.setEnabled(false);
                secondCheckBox.setChecked(true);
                secondCheckBox.setEnabled(false);
            }
        } else { // Set the illustration
            layout.setVisibility(View.GONE);
            base.setVisibility(View.VISIBLE);
            note.setVisibility(View.GONE);
            profileButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            sampleButton.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            workOnPcButton.setVisibility(View.GONE);

            ImageView imageView = root.findViewById(R.id.illustration);
            // getResourceId returns 0 when the entry is missing or is not a resource reference.
            TypedArray drawables = getResources().obtainTypedArray(R.array.onboarding_illustrations);
            int drawableResId = drawables.getResourceId(position, 0);
            drawables.recycle();
            imageView.setImageResource(drawableResId);
        }

        return root;
    }
}
