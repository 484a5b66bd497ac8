/*
 * Shows an alert dialog in which the user sets a date in one of two modes: spinners on a
 * DatePicker, or a one-line text field holding "dd.MM.yyyy". Both views are built in the
 * constructor, but only the one for the chosen mode becomes the dialog's content. The neutral
 * button switches modes by opening a new dialog of the other mode that starts at the current date.
 * The positive button reports the date through the OnDateSetListener, with a 0-based month as
 * DatePicker uses.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.cynorex.papp.R;

import app.util.AppUtils;

import java.util.Calendar;

public class DatePickerInputDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final EditText textInput;
    private final DatePicker picker;
    private final Context context;
    private final boolean pickerMode;
    private final DatePickerDialog.OnDateSetListener dateSetListener;

    public DatePickerInputDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int dayOfMonth, boolean usePicker) {
        super(context, R.style.CustomDatePickerDialogTheme);
        this.context = context;
        dateSetListener = listener;
        pickerMode = usePicker;
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
        picker = new DatePicker(context);
        // The change callback does nothing. Picker values are only read when a button is clicked.
        picker.init(year, month, dayOfMonth, (view, newYear, newMonth, newDay) -> ignoreDateChange(view, newYear, newMonth, newDay));
        // Only the spinner picker gets this upper bound of the current time.
        picker.setMaxDate(Calendar.getInstance().getTimeInMillis());
        picker.setSpinnersShown(true);
        picker.setCalendarViewShown(false);
        textInput = new EditText(context);
        textInput.setSingleLine(true);
        textInput.setMaxLines(1);
        // With day 7 and month index 2, the text starts "07.03.", followed by the year padded to
        // four digits.
        String text = String.format("%02d.", dayOfMonth) + String.format("%02d.", month + 1) + String.format("%04d", year);
        textInput.setText(text);
        int neutralButton;
        if (usePicker) {
            // In picker mode the constructor clicks one of the picker's touchable children before
            // the picker is set as content.
            clickPickerToggle();
            super.setView(picker);
            // The neutral button is labelled with the mode it switches to.
            neutralButton = R.string.text_enter;
        } else {
            super.setTitle(R.string.enter_date);
            super.setView(textInput);
            neutralButton = R.string.tab_selection;
        }
        // All three buttons report to this dialog's onClick.
        super.setButton(BUTTON_NEUTRAL, context.getString(neutralButton), this);
        super.setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
        super.setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
    }

    private static void ignoreDateChange(DatePicker datePicker, int year, int month, int day) {
    }

    /**
     * Clicks touchable child 1 on API 21–22 and child 0 on API 23 and up. Below API 21 nothing is
     * clicked. Any exception, such as a missing child, is swallowed, and the picker stays as it
     * is.
     */
    private void clickPickerToggle() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                picker.getTouchables().get(1).performClick();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                picker.getTouchables().get(0).performClick();
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int buttonId) {
        // The negative button needs no handling here.
        if (buttonId != BUTTON_NEUTRAL) {
            if (buttonId == BUTTON_POSITIVE && dateSetListener != null) {
                if (pickerMode) {
                    // The picker's values are passed on unchanged.
                    dateSetListener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                } else {
                    // Text is parsed as "d.M.y", so unpadded input is accepted as well. The month
                    // is 0-based.
                    Calendar cal = AppUtils.parseDateField(textInput, "d.M.y");
                    // The picker is passed as the view argument in text mode too, although its
                    // values are not the ones reported.
                    dateSetListener.onDateSet(picker, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            }
        } else if (pickerMode) {
            // The new text-mode dialog starts at the picker's current date. This dialog closes on
            // the button click, as AlertDialog buttons do.
            new DatePickerInputDialog(context, dateSetListener, picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), false).show();
        } else {
            // The typed text is parsed so the new picker dialog opens on that date.
            Calendar cal = AppUtils.parseDateField(textInput, "d.M.y");
            new DatePickerInputDialog(context, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), true).show();
        }
    }
}
