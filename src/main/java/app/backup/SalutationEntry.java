/*
 * Keeps a message and its closing apart, with the entry's backup id and its owner profile's id.
 * newId stays -1 until setNewId is called. getText joins message and closing into one string.
 */
package app.backup;

import app.util.AppUtils;

/**
 * A repeat-prescription message of a profile, as read from a backup.
 */
public class SalutationEntry {
    private final long id;
    private final String message;
    private final String closing;
    private final long profileId;
    private long newId = -1;

    public SalutationEntry(long id, String message, String closing, long profileId) {
        this.id = id;
        this.message = message;
        this.closing = closing;
        this.profileId = profileId;
    }

    public long getId() {
        return id;
    }

    /**
     * The stored form: message and closing joined by the separator, as the export splits them.
     */
    public String getText() {
        String text = AppUtils.nullToEmpty(message);
        // Without a non-blank closing, the result is the message alone. Otherwise the message,
        // BackupManager.MESSAGE_SEPARATOR and the closing are concatenated in that order.
        return AppUtils.isNotBlank(closing) ? text + BackupManager.MESSAGE_SEPARATOR + closing : text;
    }

    /**
     * The owner profile's id.
     */
    public long getProfileId() {
        return profileId;
    }

    public void setNewId(long newId) {
        this.newId = newId;
    }
}
