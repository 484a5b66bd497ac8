/*
 * Collects static helpers used across the app: small Android UI chores (dividers, keyboard, action
 * bar, toolbar, alert dialogs, a date picker wired to text fields, an animated info tip), text and
 * XML attribute building, stream and file reading, date formatting, and cleanup of the app's PDF
 * and share directories. Most methods stand alone; the private ones are the targets of lambdas in
 * public ones. For example, showInfoTip hands clicks to dismissTipAndRun, and
 * dateFieldClickListener leads through showDatePicker to setDateOnField. Every XML helper ends in
 * attribute and then escapeXml, so each emitted value is escaped.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DatePickerInputDialog;
import app.data.ExtendedJsonObject;
import app.model.MedicationPlan;
import app.print.TextMeasurer;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AppUtils {
    public static final char[] FRACTION_CHARS = new char[]{'¼', '½', '¾', '/'};
    /**
     * Code points compared in escapeXml; each string holds one character, so codePointAt(0) yields
     * its value.
     */
    private static final int QUOTE_CODE_POINT = "\"".codePointAt(0);
    private static final int AMP_CODE_POINT = "&".codePointAt(0);
    private static final int LT_CODE_POINT = "<".codePointAt(0);

    /**
     * Receives the values found by passStringIfPresent and passLongIfPresent.
     */
    public interface ResultCallback<T> {
        void accept(T result);
    }

    /**
     * Result of pickTextLayout; the constant depends on the number of line breaks and on the
     * widths measured at sizes 12 and 10.
     */
    enum TextFit {
        PT12, PT10, SECOND_LINE, THREE_LINES, KOMBI_PRAEP
    }

    /**
     * Separates vertical list items with the R.drawable.divider drawable instead of the default
     * divider.
     */
    public static RecyclerView.ItemDecoration createDivider(Context context) {
        DividerItemDecoration decorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        decorator.setDrawable(ContextCompat.getDrawable(context, R.drawable.divider));
        return decorator;
    }

    /**
     * Finishes the activity and returns true only for the toolbar's home item, so the caller can
     * report the menu event as consumed; any other item returns false.
     */
    public static boolean handleHomeOption(AppCompatActivity activity, MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * On API 29 and above, a network counts only if its capabilities list cellular, Wi-Fi or
     * Ethernet transport, so an active network with only another transport gives false. Older
     * versions rely on NetworkInfo.isConnected, and a missing ConnectivityManager also gives
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }

    public static void hideKeyboardDelayed(final Context context, final View view) {
        // The hide is posted 300 ms later on the Looper of the calling thread, which new Handler()
        // binds to.
        new Handler().postDelayed(() -> AppUtils.hideKeyboard(context, view), 300);
    }

    public static boolean isValidEmail(String email) {
        // Define the regular expression pattern for a valid email address
        String emailPattern = "[A-Za-z0-9._%+\\-äÄöÖüÜß]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        return Pattern.matches(emailPattern, email);
    }
    public static boolean isFeatureDisabled() {
        return false;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view is replaced by a new, unattached View so that clearFocus and getWindowToken
        // below still have an object to work on.
        if (view == null) view = new View(context);
        view.clearFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static void animateSlideIn(LinearLayout parent, TextView labelView) {
        // Slides the tip row right from its current x by the row's left padding, the label's left
        // padding and the label's width, over one second. The width is read only when this runs,
        // after the row was added to the container.
        ObjectAnimator slide = ObjectAnimator.ofFloat(parent, "x",
                parent.getX(),
                parent.getX() + parent.getPaddingLeft() + labelView.getPaddingLeft() + labelView.getWidth()
        );
        slide.setDuration(1000);
        slide.start();
    }

    /**
     * Adapts the dialog button callback to the Runnable; the dialog and the button index are
     * ignored.
     */
    private static void runOnPositive(Runnable action, DialogInterface dialog, int which) {
        action.run();
    }

    private static void dismissTipAndRun(ViewGroup container, LinearLayout tipRoot, int title, int tip, int yesButton, Runnable action, View view) {
        // The tip is removed before the dialog is built, so one click dismisses it whether the
        // user then answers yes or no. The no button has no listener and only closes the dialog.
        container.removeView(tipRoot);

        createAlertBuilder(container.getContext())
                .setTitle(title)
                .setMessage(tip)
                .setPositiveButton(yesButton, (dialog, which) -> runOnPositive(action, dialog, which))
                .setNegativeButton(R.string.no, null).show();
    }

    private static void selectAllOnFocus(EditText editText, View view, boolean hasFocus) {
        // Selecting everything on focus lets typing replace the prefilled plan name in one step.
        if (hasFocus) {
            editText.selectAll();
        }
    }

    private static void saveEditedText(Activity activity, final long planId, EditText editText, DialogInterface dialog, int which) {
        // Writes the field's text to the plan with planId exactly as typed; no trimming or empty
        // check happens here.
        MedicationDbHelper db = MedicationDbHelper.getInstance(activity);
        db.renamePlan(planId, editText.getText().toString());
    }

    /**
     * Seeds the picker. An EditText is parsed as d.M.y by parseDateField: an empty field gives
     * today minus 50 years and unparsable text gives today. Its error marker is also cleared. Any
     * other view starts at today minus 50 years. The chosen date is written back by
     * setDateOnField.
     */
    private static void showDatePicker(Context context, KeyListener keyListener, View view) {
        Calendar calendar;
        if (view instanceof EditText) {
            EditText txtDate = (EditText) view;
            calendar = parseDateField(txtDate, "d.M.y");
            txtDate.setError(null);
        } else {
            calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -50);
        }
        // Calendar.MONTH is zero-based and is passed to the dialog unchanged.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerInputDialog dialog = new DatePickerInputDialog(context, (picker, year1, month1, day1) -> setDateOnField(view, keyListener, picker, year1, month1, day1),
                year, month, day, true);
        dialog.show();
    }

    private static void setDateOnField(View view, KeyListener inputType, DatePicker picker, int year, int month, int day) {
        if (view instanceof EditText) {
            EditText txtDate = (EditText) view;
            // month + 1 turns the zero-based month into its calendar number, and each part is
            // zero-padded: day 5, month index 2 and year 987 give "05.03.0987".
            txtDate.setText(
                    String.format("%02d.", day)
                            + String.format("%02d.", (month + 1))
                            + String.format("%04d", year));
            // Reinstates the KeyListener that was handed to dateFieldClickListener, then focuses
            // the field.
            txtDate.setKeyListener(inputType);
            txtDate.requestFocus();
        }
    }

    private static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request for the keyboard rather than a forced one.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Edit distance with unit costs. dp[i][j] holds the fewest insertions, deletions and
     * substitutions that turn the first i chars of word1 into the first j of word2: "cat" and
     * "cut" give 1, "ab" and "" give 2. Uses (m+1)(n+1) ints and compares UTF-16 chars, not code
     * points.
     */
    public static int levenshteinDistance(String word1, String word2) {
        int[][] dp = new int[word1.length() + 1][word2.length() + 1];

        for (int i = 0; i <= word1.length(); i++) {
            for (int j = 0; j <= word2.length(); j++) {
                // Row 0 and column 0 are the costs of building from, or reducing to, an empty
                // prefix: j insertions or i deletions.
                if (i == 0) {
                    dp[i][j] = j;
                } else if (j == 0) {
                    dp[i][j] = i;
                } else {
                    // The three candidates are deleting from word1, inserting into it, or keeping
                    // or substituting the last character at cost 0 or 1.
                    dp[i][j] = Math.min(
                            Math.min(
                                    dp[i - 1][j] + 1,
                                    dp[i][j - 1] + 1
                            ),
                            dp[i - 1][j - 1] + (word1.charAt(i - 1) == word2.charAt(j - 1) ? 0 : 1)
                    );
                }
            }
        }

        return dp[word1.length()][word2.length()];
    }

    public static void makeMultiline(EditText editText) {
        // Turning off horizontal scrolling lets the text wrap, and the unlimited line count lets
        // the field grow with it.
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(Integer.MAX_VALUE);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static void sendBackKey(View view) {
        // Create a new BaseInputConnection with the view
        BaseInputConnection connection = new BaseInputConnection(view, true);
        KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Down and then up are sent, in that order, so the pair forms one full Back key press.
        connection.sendKeyEvent(eventDown);
        connection.sendKeyEvent(eventUp);
    }


    /**
     * Negative values are skipped but zero is still written: optLongAttribute("n", 0) gives `
     * n="0"`, while optIntAttribute("n", 0) gives "".
     */
    public static String optLongAttribute(String name, long value) {
        if (value < 0) {
            return "";
        }
        return attribute(name, String.valueOf(value));
    }

    public static String optIntAttribute(String name, int value) {
        // Through optAttribute, zero yields no attribute, but negative ints are written.
        return optAttribute(name, String.valueOf(value));
    }

    public static String optAttribute(String name, String value) {
        // Null, empty and the string "0" all count as absent, so no attribute is produced.
        if (value == null || value.equals("") || value.equals("0")) {
            return "";
        }
        return attribute(name, value);
    }

    public static String intAttribute(String name, int value) {
        // Always emits the attribute, zero included, since attribute drops only null or empty
        // values.
        return attribute(name, String.valueOf(value));
    }

    /**
     * Returns the attribute with a leading space, ready to append inside a tag. For example, name
     * "n" with value "a&b" gives ` n="a&#x26;b"`. Null or empty gives "".
     */
    public static String attribute(String name, String value) {
        if (value == null || value.equals("")) {
            return "";
        }
        return " " + name + "=\"" + escapeXml(value) + "\"";
    }

    public static String booleanAttribute(String name, boolean value) {
        // Always emits, either "true" or "false".
        return attribute(name, value ? "true" : "false");
    }

    /**
     * Emits the attribute only when base is null or empty; a non-empty base suppresses it.
     */
    public static String attributeUnlessSet(String name, String value, String base) {
        if (base == null || base.equals("")) {
            return attribute(name, value);
        }
        return "";
    }

    public static String attributeIfNotZero(String name, String value) {
        // value must not be null. "0" yields nothing, while other values go to attribute, which
        // still drops "".
        if (!value.equals("0")) {
            return attribute(name, value);
        }
        return "";
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. On IOException or
     * OutOfMemoryError the error is logged and an empty array is returned, and any bytes already
     * read are discarded. The stream is not closed here.
     */
    public static byte[] readBytes(InputStream input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } catch (IOException | OutOfMemoryError e) {
            AppLog.printException(e);
            return new byte[0];
        }
        return output.toByteArray();
    }

    /**
     * Opening is a separate step, so a missing file is logged and returns "" without entering
     * try-with-resources. The second block closes the reader on every path. Read errors are
     * handled inside readAllLines, so its catch covers the close.
     */
    public static String readFileText(File inputFile) {
        FileReader in;
        try {
            in = new FileReader(inputFile);
        } catch (FileNotFoundException e) {
            AppLog.printException(e);
            return "";
        }
        try (in) {
            return readAllLines(in);
        } catch (IOException e) {
            AppLog.printException(e);
            return "";
        }
    }

    public static String readStreamText(InputStream inputStream) {
        // Decodes with the platform default charset and leaves the stream open for the caller.
        return readAllLines(new InputStreamReader(inputStream));
    }

    /**
     * Every line, the last included, is followed by "\n", so "a\r\nb" becomes "a\nb\n". On a read
     * error the lines gathered so far are returned after logging.
     */
    private static String readAllLines(InputStreamReader in) {
        StringBuilder buffer = new StringBuilder();
        try {
            BufferedReader buffered = new BufferedReader(in);
            String line;
            while ((line = buffered.readLine()) != null) {
                buffer.append(line).append("\n");
            }
        } catch (IOException e) {
            AppLog.printException(e);
        }
        return buffer.toString();
    }

    public static String truncateAtMarker(String txt) {
        // Returns the text before the first occurrence of the fixed marker string, or the whole
        // text when the marker is absent.
        return txt.indexOf("db2d771a-fec3-41b8-873e-20f52a0a2cd2") >= 0 ?
                txt.substring(0, txt.indexOf("db2d771a-fec3-41b8-873e-20f52a0a2cd2")) : txt;
    }

    public static String replaceMarkerWithString(Context context, String text) {
        // Every occurrence of the marker is replaced by the withIUHintInsteadOfMarker string; text
        // without a marker gets that string appended instead.
        if (text.contains("db2d771a-fec3-41b8-873e-20f52a0a2cd2")) {
            return text.replace("db2d771a-fec3-41b8-873e-20f52a0a2cd2",
                    context.getString(R.string.withIUHintInsteadOfMarker));
        } else {
            return text + context.getString(R.string.withIUHintInsteadOfMarker);
        }
    }

    /**
     * Calls back only when the key exists. The cast to T is unchecked and erased, so a type
     * mismatch shows up as a ClassCastException where the value is later used as a concrete type,
     * not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> void passStringIfPresent(ResultCallback<T> resultCallback, String key, ExtendedJsonObject json) {
        if (json.has(key)) {
            resultCallback.accept((T) json.get(key));
        }
    }

    /**
     * Like passStringIfPresent, but reads through getLong and boxes to Long before the unchecked
     * cast, so T should be Long.
     */
    @SuppressWarnings("unchecked")
    public static <T> void passLongIfPresent(ResultCallback<T> resultCallback, String key, ExtendedJsonObject json) {
        if (json.has(key)) {
            resultCallback.accept((T) (Long) json.getLong(key));
        }
    }

    /**
     * Counts overlapping matches, because each search restarts one character after the previous
     * hit: "aaa" with "aa" gives 2. The contains check returns 0 early when there is no match.
     */
    public static int countOccurrences(String source, String lookup) {
        if (!source.contains(lookup)) return 0;
        int count = 0;
        // the search starts at the first character
        int index = -1;
        while ((index = source.indexOf(lookup, index + 1)) != -1) {
            count++;
        }
        return count;
    }

    public static void configureActionBar(AppCompatActivity activity) {
        // getSupportActionBar must return non-null here, so the activity needs a support action
        // bar. The up arrow enabled here is the item that handleHomeOption handles.
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.logo);
    }

    /**
     * Returns true at the first value that isNotBlank; with no arguments it returns false.
     */
    public static boolean anyNotBlank(String... values) {
        for (String value : values) {
            if (isNotBlank(value)) return true;
        }
        return false;
    }

    public static void applyToolbarDefaults(Toolbar toolbar) {
        toolbar.setTitle(R.string.app_name);
        toolbar.setLogo(R.drawable.logo);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_48dp);
    }

    /**
     * Text with any line break is classed by the count: three or more give KOMBI_PRAEP, two give
     * THREE_LINES, one gives SECOND_LINE. Single-line text is measured at 12 and then at 10, each
     * time with twice PrintLayout.strokeWidth added. With width 100, stroke 2 and widths of 98 at
     * 12 and 82 at 10, 102 exceeds 100 but 86 fits, so the result is PT10.
     */
    public static TextFit pickTextLayout(String text, float textAvailWidth, TextMeasurer measure) {
        if (text.contains("\n")) {
            if (countOccurrences(text, "\n") >= 3) {
                return TextFit.KOMBI_PRAEP;
            } else if (countOccurrences(text, "\n") >= 2) {
                return TextFit.THREE_LINES;
            } else {
                return TextFit.SECOND_LINE;
            }
        } else {
            if (measure.measureText(text, 12) + PrintLayout.strokeWidth * 2 > textAvailWidth) {
                if (measure.measureText(text, 10) + PrintLayout.strokeWidth * 2 > textAvailWidth) {
                    return TextFit.SECOND_LINE;
                } else {
                    return TextFit.PT10;
                }
            } else {
                return TextFit.PT12;
            }
        }
    }

    /**
     * Appends an info row to container holding an icon, the "info" label and the title, and slides
     * it three seconds later. A click removes the row and asks a yes/no question built from title
     * and tip; yes runs action.
     */
    public static void showInfoTip(ViewGroup container, int title, int tip, int yesButton, Runnable action) {
        LinearLayout tipRoot = new LinearLayout(container.getContext());
        tipRoot.setOrientation(LinearLayout.VERTICAL);
        tipRoot.setGravity(Gravity.END);

        LinearLayout linearLayout = new LinearLayout(container.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 150;
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackground(ResourcesCompat.getDrawable(container.getResources(), R.drawable.rounded_corners, container.getContext().getTheme()));
        linearLayout.setPadding(10, 10, 30, 10);

        TextView infoView = new TextView(container.getContext());
        infoView.setGravity(Gravity.CENTER_VERTICAL);
        infoView.setCompoundDrawablePadding(10);
        infoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_info_outline_24, 0, 0, 0);
        infoView.setTextColor(ResourcesCompat.getColor(container.getResources(), R.color.text_grey, container.getContext().getTheme()));
        infoView.setTypeface(null, Typeface.BOLD);
        infoView.setText(R.string.info);

        TextView labelView = new TextView(container.getContext());
        labelView.setPadding(10, 0, 0, 0);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        labelView.setTextColor(ResourcesCompat.getColor(container.getResources(), R.color.text_grey, container.getContext().getTheme()));
        labelView.setText(title);

        linearLayout.addView(infoView);
        linearLayout.addView(labelView);
        tipRoot.addView(linearLayout);
        container.addView(tipRoot);
        labelView.postDelayed(() -> animateSlideIn(linearLayout, labelView), 3000);
        // The click removes the row for good; nothing adds it back.
        linearLayout.setOnClickListener(view -> dismissTipAndRun(container, tipRoot, title, tip, yesButton, action, view));
    }

    /**
     * Recursively deletes files last modified more than 5 × 60 × 1000 = 300000 ms ago, then tries
     * to delete each directory. File.delete fails on a non-empty directory, so folders that still
     * hold newer files stay. A null dir is ignored; a null listing skips the loop but the
     * directory delete is still tried.
     */
    public static void clearStaleFiles(File dir) {
        if (dir != null) {
            final File[] files = dir.listFiles();
            if (files != null) {
                for (final File child : files) {
                    if (child != null) {
                        if (child.isDirectory()) {
                            clearStaleFiles(child);
                        } else {
                            if (child.lastModified() < System.currentTimeMillis() - 5 * 60 * 1000)
                                child.delete();
                        }
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * Loads the plan by id and prefills the field with LastUpdateFrom, formatted with the plan's
     * update date. The dialog cannot be cancelled and has only an OK button, which renames the
     * plan through saveEditedText. Focusing and the keyboard request follow show().
     */
    public static AlertDialog showEditDialog(Activity activity, final long planId) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        MedicationDbHelper db = MedicationDbHelper.getInstance(activity);
        final MedicationPlan plan = db.getPlan(planId);
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        editText.setText(activity.getString(R.string.LastUpdateFrom, plan.getDateUpdated()));
        editText.setOnFocusChangeListener((view, hasFocus) -> selectAllOnFocus(editText, view, hasFocus));
        builder.setTitle(R.string.PlanName)
                .setMessage(R.string.EnterMedPlanName)
                .setView(editText)
                .setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> saveEditedText(activity, planId, editText, dialog, which))
                .setCancelable(false);
        AlertDialog dialog = builder.show();
        focusAndShowKeyboard(editText);
        return dialog;
    }

    public static String currentCompactDate() {
        // Gives the current time as eight digits, year then month then day, in the default time
        // zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
        return dateFormat.format(cal.getTime());
    }

    public static void focusAndShowKeyboard(final View view) {
        // Focus is taken at once; the keyboard is requested 300 ms later through a Handler on the
        // calling thread.
        view.requestFocus();
        new Handler().postDelayed(() -> showKeyboard(view), 300);
    }

    public static String escapeXml(String in) {
        StringBuilder result = new StringBuilder();
        int cp;
        // Walks code points, so a surrogate pair becomes one reference: U+1F600 gives "&#x1f600;".
        for (int i = 0; i < in.length(); i += Character.charCount(cp)) {
            cp = in.codePointAt(i);
            // Non-ASCII, &, ", <, LF and CR become hex references; "ä" gives "&#xe4;". The
            // characters > and ' pass through, which is fine inside the double-quoted values built
            // by attribute.
            if (cp > 127 || cp == AMP_CODE_POINT || cp == QUOTE_CODE_POINT || cp == LT_CODE_POINT || cp == 0xA || cp == 0xD) {
                result.append("&#x");
                result.append(Integer.toHexString(cp));
                result.append(";");
            } else {
                result.append((char) cp);
            }
        }
        return result.toString();
    }

    public static boolean isNotBlank(String s) {
        // Null and whitespace-only strings both count as blank.
        return s != null && !s.trim().equals("");
    }

    public static String sanitizeFileName(String filename) {
        // Each of / \ : ? % * | " < > becomes an underscore: "a/b:c" gives "a_b_c".
        return filename.replaceAll("[/\\\\:?%*|\"<>]", "_");
    }


    public static String formatDate(long when) {
        // Formats epoch milliseconds as dd.MM.yyyy in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(when);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        return dateFormat.format(cal.getTime());
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        // From API 21 on, dialogs use LightDialogTheme; earlier versions get the default theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new AlertDialog.Builder(context, R.style.LightDialogTheme)
                : new AlertDialog.Builder(context);
    }

    public static String deviceOsVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static Calendar parseDateField(EditText txtDate, String simpleDateFormat) {
        // An empty field yields today minus 50 years; text that fails to parse is logged and today
        // is returned. The format uses the default locale.
        DateFormat formatter = new SimpleDateFormat(simpleDateFormat, Locale.getDefault());
        try {
            Calendar calendar = Calendar.getInstance();
            if (txtDate.getEditableText().toString().equals("")) {
                calendar.add(Calendar.YEAR, -50);
                return calendar;
            }
            calendar.setTime(formatter.parse(txtDate.getEditableText().toString()));
            return calendar;
        } catch (ParseException e) {
            AppLog.saveException(txtDate.getContext(), e);
        }
        return Calendar.getInstance();
    }

    public static View.OnClickListener dateFieldClickListener(Context context, KeyListener inputType) {
        return v -> AppUtils.showDatePicker(context, inputType, v);
    }

    public static int dpToPx(Context context, int dip) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, so 26.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static File pdfDirectory(Context context) {
        // Stale files are cleared first, which can delete the directory itself, so it is recreated
        // when missing. shareDirectory does the same for "shares".
        File pdfFilesPath = new File(context.getFilesDir(), "pdfs");
        AppUtils.clearStaleFiles(pdfFilesPath);
        if (!pdfFilesPath.exists()) { //if directory doesn't exist then create it
            pdfFilesPath.mkdirs();
        }
        return pdfFilesPath;
    }

    public static File shareDirectory(Context context) {
        File pdfFilesPath = new File(context.getFilesDir(), "shares");
        AppUtils.clearStaleFiles(pdfFilesPath);
        if (!pdfFilesPath.exists()) { //if directory doesn't exist then create it
            pdfFilesPath.mkdirs();
        }
        return pdfFilesPath;
    }

    public static String firstNonBlankOr(String text, String default_) {
        // Whitespace-only text counts as blank, so "  " returns default_.
        return isNotBlank(text) ? text : default_;
    }

    public static int getVersionCode(Context context) {
        // A failed package lookup is logged and a fixed fallback is returned; getVersionName does
        // the same with a fixed name.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.saveException(context, e);
        }
        return 156;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.saveException(context, e);
        }
        return "2.0.0";
    }
}
