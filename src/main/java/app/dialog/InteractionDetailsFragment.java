/*
 * Full-screen dialog that shows details for one DrugItem. For an Interaction it shows the effect,
 * measure, mechanism and hint texts; for a Monograph it shows the formatted title with its text,
 * then the measure. Each part is a bold-labelled HTML row. Below the text, the item itself appears
 * as a one-entry list whose clicks are ignored. show sets the item before display;
 * onSaveInstanceState parcels it so onCreateView can restore it after re-creation.
 */
package app.dialog;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorex.papp.R;

import app.search.ResultsAdapter;
import app.text.CheckTextFormatter;
import app.util.AppLog;
import app.util.AppUtils;

import cyreno.model.DrugItem;
import cyreno.model.Interaction;
import cyreno.model.Monograph;

import java.util.Collections;

public class InteractionDetailsFragment extends DialogFragment {
  /**
   * Set by show, or restored from the saved state; null means an error text is shown.
   */
  private DrugItem checkItem;

  /**
   * A null value drops the row entirely; ("Effect", "x") gives "<b>Effect</b><br/>x<br/><br/>".
   */
  private String formatRow(String rowLabel, String rowValue) {
    if (rowValue != null) {
      return "<b>" + rowLabel + "</b><br/>" + rowValue + "<br/><br/>";
    }
    return "";
  }

  public static void show(FragmentManager fragmentManager, DrugItem checkItem) {
    InteractionDetailsFragment detailDialog = new InteractionDetailsFragment();
    detailDialog.checkItem = checkItem;
    detailDialog.show(fragmentManager, "InteractionCheckDetailsDialog");
  }

  private void onBackClicked(View view) {
    dismiss();
  }

  /**
   * ResultsAdapter needs a click listener, but this list is display-only.
   */
  private static void ignoreItemClick(DrugItem drugItem) {
    // pass, not interested in this
  }

  /**
   * Removes every trailing break in its three spellings, so formatRow's own breaks don't add extra
   * blank space; "a<br/><br>" becomes "a<br/>", then "a". A null input is returned unchanged.
   */
  private String stripTrailingBreaks(String input) {
    if (input != null) {
      // Each pass removes at least four characters, so the loop ends.
      while (input.endsWith("<br>") || input.endsWith("<br/>") || input.endsWith("<br />")) {
        if (input.endsWith("<br>")) {
          input = input.substring(0, input.length() - 4);
        } else if (input.endsWith("<br/>")) {
          input = input.substring(0, input.length() - 5);
        } else if (input.endsWith("<br />")) {
          input = input.substring(0, input.length() - 6);
        }
      }
    }
    return input;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Without this the item would be lost when the dialog is re-created, and the error text would
    // show.
    outState.putParcelable("CheckItem", checkItem);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.logOnCreate(getClass().getSimpleName());

    setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AppLog.logOnCreateView(getClass().getSimpleName());
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.dialog_search_details, container, false);

    // restore state
    if (savedInstanceState != null) {
      // From API 33 the typed getParcelable is used; older versions use the untyped call.
      checkItem =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              ? savedInstanceState.getParcelable("CheckItem", DrugItem.class)
              : savedInstanceState.getParcelable("CheckItem");
    }

    Toolbar toolbar = view.findViewById(R.id.toolbar);
    AppUtils.applyToolbarDefaults(toolbar);
    toolbar.setNavigationOnClickListener(this::onBackClicked);

    TextView detailsTV = view.findViewById(R.id.detailsTV);
    // Lets long detail text scroll inside the TextView itself.
    detailsTV.setMovementMethod(new ScrollingMovementMethod());
    RecyclerView resultsLV = view.findViewById(R.id.resultsLV);
    resultsLV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

    // Set data and adapter
    if (checkItem != null) {
      ResultsAdapter resultsAdapter = null;
      if (checkItem instanceof Interaction interaction) {
        detailsTV.setText(
            Html.fromHtml(
                formatRow(
                        getString(R.string.tab_label_effect), stripTrailingBreaks(interaction.getEffectText()))
                    + formatRow(
                        getString(R.string.tab_label_measure),
                        stripTrailingBreaks(interaction.getActionText()))
                    + formatRow(getString(R.string.tab_label_mechanism), stripTrailingBreaks(interaction.getMechanismText()))
                    + formatRow(getString(R.string.tab_label_hint), interaction.getDescription())));
        // The description is passed unstripped, unlike the other three texts.
        resultsAdapter = new ResultsAdapter(Collections.singletonList(interaction), InteractionDetailsFragment::ignoreItemClick);
      } else if (checkItem instanceof Monograph monograph) {
        detailsTV.setText(
            Html.fromHtml(
                formatRow(CheckTextFormatter.formatTitle(monograph), CheckTextFormatter.formatText(monograph))
                    + formatRow(
                        getString(R.string.tab_label_measure), CheckTextFormatter.formatMeasure(monograph))));
        resultsAdapter =
            new ResultsAdapter(
                Collections.singletonList(monograph),
                InteractionDetailsFragment::ignoreItemClick);
      } else {
        // Any other DrugItem subtype returns a view with no text and no adapter.
        return view;
      }
      resultsLV.setAdapter(resultsAdapter);
    } else {
      // Reached when show was never given an item, or none was restored.
      detailsTV.setText(R.string.error_check_details);
    }

    return view;
  }
}
