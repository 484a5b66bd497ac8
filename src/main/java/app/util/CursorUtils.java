/*
 * Reads typed column values from the current Cursor row by column name. Each getter returns the
 * caller's default when the column is missing, holds SQL NULL, or the read throws. getBooleanOr
 * treats only the integer 1 as true, so 2 reads as false.
 */
package app.util;

import android.database.Cursor;

public abstract class CursorUtils {
    public static boolean getBooleanOr(Cursor c, String key, boolean defaultValue) {
        try {
            // getColumnIndexOrThrow throws for an unknown name, and the catch turns that into the
            // default; the index is looked up twice per call.
            if (c.isNull(c.getColumnIndexOrThrow(key)))
                return defaultValue;
            return c.getInt(c.getColumnIndexOrThrow(key)) == 1;
        } catch (Exception e) {
            // HarmlesserLesefehler
        }
        return defaultValue;
    }

    public static int getIntOr(Cursor c, String key, int defaultValue) {
        try {
            if (c.isNull(c.getColumnIndexOrThrow(key)))
                return defaultValue;
            return c.getInt(c.getColumnIndexOrThrow(key));
        } catch (Exception e) {
            // HarmlesserLesefehler
        }
        return defaultValue;
    }

    public static long getLongOr(Cursor c, String key, long defaultValue) {
        try {
            if (c.isNull(c.getColumnIndexOrThrow(key)))
                return defaultValue;
            return c.getLong(c.getColumnIndexOrThrow(key));
        } catch (Exception e) {
            // HarmlesserLesefehler
        }
        return defaultValue;
    }

    public static String getStringOr(Cursor c, String key, String defaultValue) {
        try {
            if (c.isNull(c.getColumnIndexOrThrow(key)))
                return defaultValue;
            return c.getString(c.getColumnIndexOrThrow(key));
        } catch (Exception e) {
            // HarmlesserLesefehler
        }
        return defaultValue;
    }
}
