/*
 * Carries one message read from a backup: its id there, its text and its owner profile's id. Only
 * newId can change, and it stays -1 until setNewId records another id.
 */
package app.backup;

/**
 * An ATHINA export message of a profile, as read from a backup.
 */
public class AthinaMessageEntry {
    private final long id;
    private final String text;
    private final long profileId;
    private long newId = -1;

    public AthinaMessageEntry(long id, String text, long profileId) {
        this.id = id;
        this.text = text;
        this.profileId = profileId;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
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
