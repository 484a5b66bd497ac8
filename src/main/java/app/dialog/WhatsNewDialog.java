package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.cynorex.papp.R;

import app.util.AppUtils;

/**
 * Static helper that builds a scrollable release-notes dialog, with a bold header and a text block
 * per version, newest first.
 */
public abstract class WhatsNewDialog {
  private static final int IMAGE_PADDING_DP = 16;

  /**
   * Html.fromHtml turns the markup in the string resource into styled spans, so the resource can
   * use tags such as bold and line breaks.
   */
  private static TextView htmlTextView(Context context, @StringRes int textId) {
    return textViewFromSpanned(context, Html.fromHtml(context.getString(textId)));
  }

  private static ImageView imageView(Context context, @DrawableRes int drawableId) {
    ImageView imageView = new ImageView(context);
    // Load Drawable into the ImageView
    imageView.setImageDrawable(
        ResourcesCompat.getDrawable(context.getResources(), drawableId, context.getTheme()));
    imageView.setAdjustViewBounds(true);  // Adjust bounds to maintain aspect ratio
    // Full width and wrapped height, together with adjusted bounds, make the image scale to the
    // dialog width and take its height from the aspect ratio.
    imageView.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Set padding (16dp -> px)
    int paddingPx = AppUtils.dpToPx(context, IMAGE_PADDING_DP);
    imageView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

    // Set click listener to open the image in a dialog
    imageView.setOnClickListener(v -> showZoomedImage(context, drawableId));

    return imageView;
  }

  private static TextView newTextView(Context context) {
    TextView textView = new TextView(context);
    // Text views reuse the image padding constant so text and image edges line up.
    int paddingPx = AppUtils.dpToPx(context, IMAGE_PADDING_DP);
    textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    textView.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return textView;
  }

  private static TextView textViewFromResource(Context context, @StringRes int textId) {
    return textViewFromString(context, context.getString(textId));
  }

  private static TextView textViewFromSpanned(Context context, Spanned text) {
    TextView textView = newTextView(context);
    textView.setText(text);
    return textView;
  }

  private static TextView textViewFromString(Context context, String text) {
    TextView textView = newTextView(context);
    textView.setText(text);
    return textView;
  }

  // Helper to create a header view
  private static View headerView(Context context, String version) {
    String text = context.getString(R.string.release_update, version);
    // Create a SpannableString for bold formatting
    SpannableString spannableString = new SpannableString(text);
    // The span covers the whole string, from 0 to its length, so the entire header is bold.
    spannableString.setSpan(
        new StyleSpan(Typeface.BOLD), // Bold style
        0, // Start index of the text to style
        text.length(), // End index of the text to style
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE // Exclude start and end
    );

    TextView textView = textViewFromSpanned(context, spannableString);
    int paddingPx = AppUtils.dpToPx(context, IMAGE_PADDING_DP);
    // Double top padding (16dp becomes 32dp) separates each section from the one above, and zero
    // bottom padding keeps the header close to its own text.
    textView.setPadding(paddingPx, paddingPx * 2, paddingPx, 0);
    // The single-argument setTextSize takes the value in sp.
    textView.setTextSize(20);

    return textView;
  }

  // Method to show a zoomed-in view of the image in a dialog
  private static void showZoomedImage(Context context, @DrawableRes int drawableId) {
    // Create a new dialog to show the image
    AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(context, com.cynorex.papp.R.style.CustomAlertDialog);
    dialogBuilder.setCancelable(true);

    // Create an ImageView for the dialog
    ImageView zoomImageView = new ImageView(context);
    zoomImageView.setImageDrawable(
        ResourcesCompat.getDrawable(context.getResources(), drawableId, context.getTheme()));
    // The colored background sets the enlarged image apart from the dialog surface.
    zoomImageView.setBackgroundColor(context.getResources().getColor(com.cynorex.papp.R.color.dividerColor));

    // Set padding (16dp -> px)
    int paddingPx = AppUtils.dpToPx(context, IMAGE_PADDING_DP);
    zoomImageView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

    // Set the image view as the dialog's content
    dialogBuilder.setView(zoomImageView);

    // Show the dialog
    Dialog dialog = dialogBuilder.show();

    // Dismiss the dialog when the image is clicked
    zoomImageView.setOnClickListener(v -> dialog.dismiss());
  }

  /**
   * Stores the same number that shouldShowWhatsNew compares against, so both must be raised
   * together for a new release. It is written right after the dialog is shown, not when it is
   * dismissed.
   */
  private static void markNewFunctionsSeen(Context context) {
    SharedPreferences.Editor edit =
        context.getSharedPreferences("sp_new_functions", Context.MODE_PRIVATE).edit();
    edit.putInt("last_shown_version", 9);
    edit.apply();
  }

  private static boolean shouldShowWhatsNew(Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences("sp_new_functions", Context.MODE_PRIVATE);
    // With no stored value the default of 9 applies, which counts as already seen; only a stored
    // value below 9 returns true.
    int versionShown = prefs.getInt("last_shown_version", 9);
    return versionShown < 9;
  }

  /**
   * Shows every section.
   */
  public static void show(Context context) {
    show(context, false);
  }

  /**
   * With showNewOnly only the newest section is shown; otherwise all sections are shown newest
   * first. Either way the dialog is marked as seen.
   */
  public static void show(Context context, boolean showNewOnly) {
    AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);

    // Create ScrollView
    ScrollView scrollView = new ScrollView(context);
    scrollView.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Create LinearLayout as the container
    LinearLayout container = new LinearLayout(context);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The newest section appears in both branches, so a new release has to be added to each.
    if (showNewOnly) {
      // =====
      // 2.0.0
      // =====
      container.addView(headerView(context, "2.0.0"));
      // Add formatted text
      container.addView(htmlTextView(context, R.string.whats_new_2_0));
    }

    // Add sections with headers and text
    if (!showNewOnly) {
      // =====
      // 2.0.0
      // =====
      container.addView(headerView(context, "2.0.0"));
      // Add formatted text
      container.addView(htmlTextView(context, R.string.whats_new_2_0));

      // =====
      // 1.8.0
      // =====
      container.addView(headerView(context, "1.8.0"));
      // Add formatted text
      container.addView(htmlTextView(context, R.string.whats_new_1_8));

      // =====
      // 1.7.0
      // =====
      container.addView(headerView(context, "1.7.0"));
      // Add formatted text
      container.addView(htmlTextView(context, R.string.whats_new_1_7));

      // =====
      // 1.6.7
      // =====
      container.addView(headerView(context, "1.6.7"));
      // Add plain text
      container.addView(textViewFromResource(context, R.string.whats_new));

      // ====
      // 1.6
      // ====
      container.addView(headerView(context, "1.6"));
      // Add formatted text
      container.addView(htmlTextView(context, R.string.whats_new_1_6));

      // =====
      // 1.3.5
      // =====
      container.addView(headerView(context, "1.3.5"));
      // Add formatted text
      container.addView(htmlTextView(context, R.string.whats_new_1_3_5));

      // Add ImageView at the end
      container.addView(imageView(context, R.drawable.medicheck_pills));
    }

    // Add the content container to the ScrollView
    scrollView.addView(container);

    // Set the ScrollView as the dialog's view
    builder
        .setTitle(R.string.whats_new_title)
        .setView(scrollView)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, null);
    // Show the dialog
    builder.show();

    // save that the user saw this
    markNewFunctionsSeen(context);
  }

  /**
   * Shows only the newest section, and show() marks it seen, so the next call stays silent until
   * the stored number is raised.
   */
  public static void showIfNew(Context context) {
    if (shouldShowWhatsNew(context)) {
      WhatsNewDialog.show(context, true);
    }
  }
}
