package app.backup;

import app.util.AppUtils;

/**
 * A repeat-prescription message of a profile, as read from a backup.
 */
public class SalutationEntry {
    private static final String SEPARATOR = "db2d771a-fec3-41b8-873e-20f52a0a2cd2";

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
        return AppUtils.isNotBlank(closing) ? text + SEPARATOR + closing : text;
    }

    /**
     * The owner profile's id.
     */
    public long getPlanId() {
        return profileId;
    }

    public void setNewId(long newId) {
        this.newId = newId;
    }
}
