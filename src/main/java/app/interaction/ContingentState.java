/*
 * Works out, once at construction, how many personal interaction checks remain and when the window
 * ends or a new check becomes available. It uses the server's reminder and the use dates stored in
 * AppPreferences. Every value is final, so a new instance is needed after the dates or the
 * reminder change.
 */
package app.interaction;

import android.content.Context;

import app.util.AppPreferences;

import cyreno.model.Frequency;
import cyreno.model.Reminder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The contingent of interaction checks: the server's global one (enabled) and the personal one,
 * so many checks (the interval) per window given by the frequency, counted from the stored use
 * dates. WEEKLY, MONTHLY and THREE_MONTHLY are rolling windows of 7, 30 and 90 days ending now;
 * MONTH and QUARTER_YEAR are the current calendar month or quarter.
 */
public class ContingentState {
    private final boolean global;
    private final int amount;
    private final Date untilDate;
    private final Date newAtDate;
    private final String info;

    public ContingentState(Context context, Reminder reminder) {
        global = reminder.isEnabled();
        info = reminder.getMessage() == null ? "" : reminder.getMessage();

        // Both calendars start at the current moment. The rolling cases only set days, and the
        // shifts below move them.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        int days = 0;
        switch (reminder.getFrequency()) {
            case WEEKLY: days = 7; break;
            case MONTHLY: days = 30; break;
            case THREE_MONTHLY: days = 90; break;
            default:
                // first day of the current month or quarter, and of the next one
                start.set(Calendar.DAY_OF_MONTH, 1);
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                if (reminder.getFrequency() == Frequency.QUARTER_YEAR) {
                    // Integer division maps the month to the first month of its quarter. For
                    // example, May (index 4) gives 4 / 3 * 3 = 3, which is April.
                    start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
                }
                end.setTime(start.getTime());
                end.add(Calendar.MONTH, reminder.getFrequency() == Frequency.QUARTER_YEAR ? 3 : 1);
        }
        if (days > 0) {
            // A rolling window starts days before now, and end moves the same number of days
            // ahead; for WEEKLY that is 7 days back and 7 days forward.
            start.add(Calendar.DAY_OF_YEAR, -days);
            end.add(Calendar.DAY_OF_YEAR, days);
        }

        List<Date> usedDates = AppPreferences.getInstance(context).loadUsedDates();
        int used = 0;
        Date oldest = null;
        for (Date date : usedDates) {
            // A date exactly at start counts as a use, and so does any date after now.
            if (!date.before(start.getTime())) {
                used++;
                if (oldest == null || date.before(oldest)) {
                    oldest = date;
                }
            }
        }
        // Clamped at zero: for example, an interval of 5 with 7 counted uses gives 0, not -2.
        amount = Math.max(0, reminder.getInterval() - used);

        if (days > 0) {
            untilDate = end.getTime();
            // A check frees up when the oldest counted use leaves the window. For example, a use
            // three days ago in a 7-day window frees up four days from now. With no uses, the end
            // date is taken instead.
            newAtDate = oldest == null ? end.getTime() : new Date(oldest.getTime() + days * 24L * 60 * 60 * 1000);
        } else {
            // A calendar window ends one millisecond before the next period begins. The new
            // contingent starts exactly at that beginning.
            end.add(Calendar.MILLISECOND, -1);
            untilDate = end.getTime();
            end.add(Calendar.MILLISECOND, 1);
            newAtDate = end.getTime();
        }
    }

    public boolean hasGlobalContingent() {
        return global;
    }

    public boolean isPersonalContingentAvailable() {
        return amount > 0;
    }

    public int getPersonalContingentAmount() {
        return amount;
    }

    public Date getContingentUntilDate() {
        return untilDate;
    }

    public Date getNewContingentAtDate() {
        return newAtDate;
    }

    public String getAdditionalInfo() {
        return info;
    }
}
