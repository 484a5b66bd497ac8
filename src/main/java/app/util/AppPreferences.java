/*
 * Keeps the app's settings in one private SharedPreferences file behind a single shared instance:
 * a current profile id, a group of contact fields mapped to and from a TrackInfo, and a set of
 * usage timestamps. Timestamps are stored as formatted strings in a string set. recordUsageToday
 * loads them, appends the current instant and saves, then pruneOldDates loads and saves again,
 * keeping only entries newer than 90 days. Every write goes through one shared editor and is
 * committed synchronously.
 */
package app.util;

import app.info.TrackInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AppPreferences {

    /**
     * Second precision: because entries live in a set, two usages within the same second collapse
     * into one stored string.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);

    private static AppPreferences instance = null;

    protected Context context;
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;

    private AppPreferences(Context context)
    {
        this.context = context;
        this.prefs = context.getSharedPreferences("de.rwth_aachen.phapp", Context.MODE_PRIVATE);
        // One editor serves the object's whole lifetime; each write calls commit, which blocks
        // until the file is written.
        this.editor = prefs.edit();
    }

    private void pruneOldDates()
    {
        List<Date> usedDates = loadUsedDates();

        List<Date> newDates = new ArrayList<>();

        // 90 days in milliseconds is 7,776,000,000, which exceeds the int range, so the 90L
        // literal keeps the arithmetic in long.
        long threeMonthsAgo = new Date().getTime() - (90L * 24 * 60 * 60 * 1000);

        for (Date date : usedDates)
        {
            // Strictly greater, so a date exactly at the cutoff is dropped.
            if (date.getTime() > threeMonthsAgo)
            {
                newDates.add(date);
            }
        }

        saveUsedDates(newDates);
    }

    public static synchronized AppPreferences getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context is kept so the singleton outlives any activity; later calls
            // ignore their argument.
            instance = new AppPreferences(context.getApplicationContext());
        }

        return instance;
    }

    @SuppressLint("CommitPrefEdits")
    private void saveUsedDates(List<Date> usedDates)
    {
        Set<String> usedDatesSet = new HashSet<>();

        for (Date date : usedDates)
        {
            usedDatesSet.add(dateFormat.format(date.getTime()));
        }

        editor.putStringSet("medicheck_used_dates", usedDatesSet).commit();
    }

    public long getCurrentProfile()
    {
        // Returns -1 until a profile has been set.
        return prefs.getLong("current_profil", -1);
    }

    public List<Date> loadUsedDates()
    {
        // Set iteration order is unspecified, so the returned list is not in chronological order.
        Set<String> usedDatesSet = prefs.getStringSet("medicheck_used_dates", new HashSet<>());

        List<Date> usedDates = new ArrayList<>();

        for (String dateString : usedDatesSet)
        {
            try
            {
                Date date = dateFormat.parse(dateString);

                usedDates.add(date);
            }
            catch (ParseException e)
            {
                // An unparseable entry is logged and skipped, so the next save drops it from
                // storage.
                AppLog.printException(e);
            }
        }

        return usedDates;
    }

    public TrackInfo loadPharmacyInfo()
    {
        TrackInfo pharmacyInfo = new TrackInfo();

        pharmacyInfo.setName(prefs.getString("meta_aponame", ""));
        pharmacyInfo.setPhone(prefs.getString("meta_telnr", ""));
        pharmacyInfo.setEmail(prefs.getString("meta_email", ""));
        pharmacyInfo.setStreet(prefs.getString("meta_strasse", ""));
        pharmacyInfo.setPostalCode(prefs.getString("meta_plz", ""));
        pharmacyInfo.setCity(prefs.getString("meta_ort", ""));
        pharmacyInfo.setImagePath(prefs.getString("meta_img_path", ""));
        pharmacyInfo.setLastRecipientId(prefs.getLong("meta_last_email_id", -1));
        pharmacyInfo.setLastSalutationId(prefs.getLong("meta_last_salut_id", -1));

        // A blank TrackInfo yields null rather than an object filled with defaults.
        if (pharmacyInfo.isBlank())
        {
            return null;
        }

        return pharmacyInfo;
    }

    @SuppressWarnings("UnusedReturnValue")
    @SuppressLint("CommitPrefEdits")
    public void setCurrentProfile(long profileId)
    {
        editor.putLong("current_profil", profileId).commit();
    }

    @SuppressWarnings("UnusedReturnValue")
    @SuppressLint("CommitPrefEdits")
    public void savePharmacyInfo(TrackInfo pharmacyInfo)
    {
        editor.putString("meta_aponame", pharmacyInfo.getName());
        editor.putString("meta_telnr", pharmacyInfo.getPhone());
        editor.putString("meta_email", pharmacyInfo.getEmail());
        editor.putString("meta_strasse", pharmacyInfo.getStreet());
        editor.putString("meta_plz", pharmacyInfo.getPostalCode());
        editor.putString("meta_ort", pharmacyInfo.getCity());
        editor.putString("meta_img_path", pharmacyInfo.getImagePath());
        editor.putLong("meta_last_email_id", pharmacyInfo.getLastRecipientId());
        editor.putLong("meta_last_salut_id", pharmacyInfo.getLastSalutationId());
        // All nine values go to disk in this single commit.
        editor.commit();
    }

    @SuppressWarnings("UnusedReturnValue")
    public void recordUsageToday()
    {
        List<Date> usedDates = loadUsedDates();

        // This is the current instant, not the start of the day.
        usedDates.add(new Date());

        saveUsedDates(usedDates);

        // This makes the date count automatically prune itself as it gets written.
        pruneOldDates();
    }
}
