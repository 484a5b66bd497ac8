/*
 * Drives three shared dialog helpers against a real activity under Robolectric: the ProgressDialog
 * overlay, the ListPickerDialog tip shown for an empty list, and DatePickerInputDialog in its
 * typed and picker forms. Each test shows a dialog and fetches it with
 * ShadowDialog.getLatestDialog. It then clicks buttons or fills fields, and drains the main looper
 * so posted callbacks have run before anything is asserted. ProgressDialog and ListPickerDialog
 * are driven only through static calls and keep one current dialog between calls, so setUp resets
 * the sandbox before each test.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cynorex.papp.R;
import com.cynorex.papp.SandboxState;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The progress overlay, the empty-list tip and the date entry dialog, as their callers use them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedDialogsTest {
    /**
     * Fully set-up activity that hosts the dialogs of one test; it is built anew for every test.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        SandboxState.reset();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void progressOverlayIsSingleAndCancellable() {
        // A second showProgress while one is shown must reuse it, so exactly one dialog is shown,
        // and the plain overlay cannot be cancelled by the user.
        ProgressDialog.showProgress(activity);
        Dialog first = ShadowDialog.getLatestDialog();
        ProgressDialog.showProgress(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(shadowOf(first).isCancelable());
        ProgressDialog.dismissProgress();
        assertFalse(first.isShowing());

        // The one-element array lets the lambda count calls.
        int[] cancelled = {0};
        // The cancellable variant must build a new dialog rather than reuse the one just
        // dismissed.
        ProgressDialog.showProgressWithCancel(activity, d -> cancelled[0]++);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        // The cancel callback can arrive through the main looper, so the looper is idled before
        // the count is read.
        second.cancel();
        idle();
        assertEquals(1, cancelled[0]);
        // After a cancel the helper must not hand back the cancelled dialog; a fresh one is
        // expected.
        ProgressDialog.showProgress(activity);
        assertNotSame(second, ShadowDialog.getLatestDialog());
        ProgressDialog.dismissProgress();

        // A screen closed while its progress shows does not block the next screen's progress.
        ActivityController<AppCompatActivity> closed = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // This dialog stays showing while its activity is destroyed, and the next showProgress on
        // the live activity must create its own dialog instead of treating the stale one as
        // current.
        ProgressDialog.showProgress(closed.get());
        Dialog left = ShadowDialog.getLatestDialog();
        closed.pause().stop().destroy();
        ProgressDialog.showProgress(activity);
        assertNotSame(left, ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyListTipShowsTextAndCancelRunsListener() {
        int[] cancelled = {0};
        ListPickerDialog.showList(activity, ListType.MEDS_LIST);
        // The listener is set after showList, so it applies to the tip already on screen.
        ListPickerDialog.setCancelListener(d -> cancelled[0]++);
        Dialog tip = ShadowDialog.getLatestDialog();
        // MEDS_LIST puts the empty medication list text into the title view.
        assertEquals(activity.getString(R.string.action_empty_medlist), ((TextView) tip.findViewById(R.id.title)).getText().toString());
        // Idling lets layout run; a zero height would mean the cancel button is not visible on the
        // tip.
        idle();
        assertTrue(tip.findViewById(R.id.incomplete_cancel).getHeight() > 0);
        // One click both runs the listener once and closes the tip.
        tip.findViewById(R.id.incomplete_cancel).performClick();
        assertEquals(1, cancelled[0]);
        assertFalse(tip.isShowing());

        ListPickerDialog.showList(activity, ListType.PLANS_LIST);
        ListPickerDialog.setCancelListener(d -> cancelled[0]++);
        Dialog plans = ShadowDialog.getLatestDialog();
        // PLANS_LIST uses the description label rather than the title.
        assertEquals(activity.getString(R.string.label_empty_plans_list_full),
                ((TextView) plans.findViewById(R.id.incomplete_label_description)).getText().toString());
        // dismiss() closes the tip without running the cancel listener, so the count stays at 1.
        ListPickerDialog.dismiss();
        assertFalse(plans.isShowing());
        assertEquals(1, cancelled[0]);

        // Back runs the listener as the cancel button does.
        ListPickerDialog.showList(activity, ListType.MEDS_LIST);
        ListPickerDialog.setCancelListener(d -> cancelled[0]++);
        // Back counts as a cancel, raising the count from 1 to 2.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertEquals(2, cancelled[0]);
    }

    /**
     * Runs every task queued on the main looper, such as posted listener calls and layout passes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search: returns v itself if it matches, else the first match among
     * its children in order, else null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void dateDialogTypedSwitchedAndPicked() {
        int[] date = new int[3];
        // The listener packs the result as year*10000 + month*100 + day, with the zero-based
        // month; false opens the typed form.
        new DatePickerInputDialog(activity, (p, y, m, d) -> date[0] = y * 10000 + m * 100 + d, 1990, 2, 5, false).show();
        AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = find(typed.getWindow().getDecorView(), EditText.class);
        // Initial values 1990, 2, 5 show as day 05, month 03 (shifted to one-based) and year 1990,
        // zero-padded and dot-separated.
        assertEquals("05.03.1990", field.getText().toString());
        // Unpadded input is accepted: day 7, month 4, year 1985 reach the listener as 1985, 3, 7,
        // which packs to 19850307.
        field.setText("7.4.1985");
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(19850307, date[0]);

        // Unreadable text gives today's date.
        new DatePickerInputDialog(activity, (p, y, m, d) -> date[0] = y * 10000 + m * 100 + d, 1990, 2, 5, false).show();
        typed = (AlertDialog) ShadowDialog.getLatestDialog();
        // Text that does not parse as a date falls back to the current date, compared below in the
        // same packed form.
        find(typed.getWindow().getDecorView(), EditText.class).setText("gestern");
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH), date[0]);

        // true opens the picker form instead of the text field.
        new DatePickerInputDialog(activity, (p, y, m, d) -> date[0] = y * 10000 + m * 100 + d, 1990, 2, 5, true).show();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker spinner = find(picker.getWindow().getDecorView(), DatePicker.class);
        // The picker's upper limit must be no earlier than a minute before now, which allows for
        // the time since the dialog was built.
        assertTrue(spinner.getMaxDate() >= System.currentTimeMillis() - 60000);
        // A NumberPicker inside shows that the spinner style is used rather than a calendar.
        assertNotNull(find(spinner, android.widget.NumberPicker.class));
        spinner.updateDate(2001, 0, 31);
        // The neutral button replaces the picker with a new typed dialog that carries the picked
        // date: day 31 of zero-based month 0 in 2001 is shown with month 01.
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog switched = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(picker, switched);
        assertEquals("31.01.2001", find(switched.getWindow().getDecorView(), EditText.class).getText().toString());

        new DatePickerInputDialog(activity, (p, y, m, d) -> date[0] = y * 10000 + m * 100 + d, 1990, 2, 5, true).show();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(19900205, date[0]);
    }
}
