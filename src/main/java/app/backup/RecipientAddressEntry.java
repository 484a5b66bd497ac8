/*
 * Holds one contact card read from a backup, with its owner profile's id and the recipient flag.
 * All fields are final and set only by the constructor, so an entry never changes once built.
 */
package app.backup;

import app.model.ContactCard;

/**
 * A letter recipient or sender of a profile, as read from a backup.
 */
public class RecipientAddressEntry {
    private final long profileId;
    private final boolean recipient;
    private final ContactCard contact;

    public RecipientAddressEntry(long profileId, boolean recipient, ContactCard contact) {
        this.profileId = profileId;
        this.recipient = recipient;
        this.contact = contact;
    }

    public ContactCard getContact() {
        return contact;
    }

    /**
     * The owner profile's id.
     */
    public long getProfileId() {
        return profileId;
    }

    public boolean isRecipient() {
        return recipient;
    }
}
