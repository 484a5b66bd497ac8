/*
 * Collects the lists of records parsed from a backup or plan file, plus a single pharmacy record.
 * The lists and the pharmacy are then read from the same object.
 */
package app.backup;

import app.info.TrackInfo;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything read from a backup or plan XML, before it is stored.
 */
public class ParseResult {
    /**
     * Every list is created empty here and never replaced. The getters return these live lists
     * rather than copies, so a parser fills the result by adding to them, and later readers see
     * those same objects.
     */
    private final List<MedicationPlan> plans = new ArrayList<>();
    private final List<MedicationEntry> entries = new ArrayList<>();
    private final List<Patient> profiles = new ArrayList<>();
    private final List<SalutationEntry> salutations = new ArrayList<>();
    private final List<RecipientAddressEntry> recipients = new ArrayList<>();
    private final List<AthinaMessageEntry> athinaMessages = new ArrayList<>();
    private final List<RecipientEmailEntry> recipientEmails = new ArrayList<>();
    /**
     * Null until setPharmacy is called; no other member sets it.
     */
    private TrackInfo pharmacy;

    public List<MedicationPlan> getPlans() {
        return plans;
    }

    public List<MedicationEntry> getEntries() {
        return entries;
    }

    public List<Patient> getProfiles() {
        return profiles;
    }

    public List<SalutationEntry> getSalutations() {
        return salutations;
    }

    public List<RecipientAddressEntry> getRecipients() {
        return recipients;
    }

    public List<AthinaMessageEntry> getAthinaMessages() {
        return athinaMessages;
    }

    public List<RecipientEmailEntry> getRecipientEmails() {
        return recipientEmails;
    }

    public TrackInfo getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(TrackInfo pharmacy) {
        this.pharmacy = pharmacy;
    }
}
