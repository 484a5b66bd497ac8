/*
 * Shows a notice about the medication contingent and a button that hands control back to the
 * parent fragment. onCreateView inflates the layout, finds the notice and the button, and takes
 * the parent as listener. onViewCreated then reads the argument bundle and picks one of three
 * texts. It enables the button only when the global-contingent and personal-contingent flags are
 * both true. A click calls the parent's onContingentAction.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynorex.papp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the contingent status related to the medications that are being queried.
 */
public class ContingentFragment extends Fragment {

  private Button actionButton;
  private TextView infoView;
  /**
   * Assigned in onCreateView from the parent fragment and called on each button click.
   */
  private ContingentListener listener;

  /**
   * Implemented by the parent fragment to continue the check.
   */
  public interface ContingentListener {

    void onContingentAction();
  }

  private void onActionClick(View v) {
    listener.onContingentAction();
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Keys written by InteractionCheckFragment.showContingentStep. actionButton and infoView come
    // from onCreateView.
    Bundle args = requireArguments();
    boolean hasGlobalContingent = args.getBoolean("has_global_contingent");
    boolean personalContingentAvailable = args.getBoolean("personal_contingent_available");
    int personalContingentAmount = args.getInt("personal_contingent_amount");
    Date contingentUntilDate = (Date) args.getSerializable("contingent_until_date");
    Date newContingentAtDate = (Date) args.getSerializable("new_contingent_at_date");
    String additionalInfo = args.getString("additional_info");
    // Dates always use the day.month.year pattern with the German locale, whatever the device
    // locale is.
    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

    CharSequence infoText;
    // Three cases: both flags true enables the button; personal contingent missing shows the HTML
    // notice with the date of the next contingent; otherwise (personal available, no global
    // contingent) shows the plain debit text. Each branch formats only the date it displays.
    if (hasGlobalContingent && personalContingentAvailable) {
      actionButton.setEnabled(true);
      // The plural form is chosen by personalContingentAmount (for example 1 versus 3), and the
      // same amount is also passed as the second format argument, after the until-date and before
      // additionalInfo.
      infoText = getResources()
              .getQuantityString(R.plurals.run_check_from_contingent, personalContingentAmount,
                      dateFormat.format(contingentUntilDate),
                      String.valueOf(personalContingentAmount),
                      additionalInfo);
    } else {
      actionButton.setEnabled(false);
      if (!personalContingentAvailable) {
        // additionalInfo is escaped so its characters are not parsed as markup, while the markup
        // in the resource string itself is kept and its links become clickable.
        infoText = Html.fromHtml(getString(R.string.personal_contingent_for_this,
                dateFormat.format(newContingentAtDate),
                Html.escapeHtml(additionalInfo)));
      } else {
        // No HTML parsing happens here, so additionalInfo is inserted unescaped.
        infoText = getString(R.string.Debit_not_possible,
                additionalInfo);
      }
    }
    infoView.setText(infoText);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View rootView = inflater.inflate(R.layout.fragment_contingent, container, false);

    infoView = rootView.findViewById(R.id.drug_check_contingent_notice);
    actionButton = rootView.findViewById(R.id.drug_check_proceed);
    // The object returned by getParentFragment() must implement ContingentListener, or this cast throws.
    listener = (ContingentListener) getParentFragment();

    // enable clickable links in the notice text
    infoView.setMovementMethod(LinkMovementMethod.getInstance());
    actionButton.setOnClickListener((view) -> {
      onActionClick(view);
    });
    return rootView;
  }
}
