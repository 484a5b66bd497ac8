/*
 * Carries one e-mail address read from a backup, with its id there and its owner profile's id.
 * Only newId is mutable; it starts at -1 until setNewId stores a replacement id.
 */
package app.backup;

/**
 * An ATHINA export e-mail recipient of a profile, as read from a backup.
 */
public class RecipientEmailEntry {
    private final long id;
    private final String email;
    private final long profileId;
    private long newId = -1;

    public RecipientEmailEntry(long id, String email, long profileId) {
        this.id = id;
        this.email = email;
        this.profileId = profileId;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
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
