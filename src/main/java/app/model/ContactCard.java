/*
 * Holds a person's name, postal address and e-mail as one mutable card, filled through chained
 * setters or copied from a medication plan's creator or from a patient. Equality and hashing
 * compare only the five text fields, so cards built from different sources match when their
 * contents do. toString renders the card as a printable address block.
 */
package app.model;

import java.util.Objects;

public class ContactCard {
    /**
     * Gives a card with every text field null and the record id at -1. The constructor is private,
     * so outside code gets cards only here or from the two copying factories.
     */
    public static ContactCard createEmpty() {
        return new ContactCard();
    }

    private ContactCard() {
    }

    public long getRecordId() {
        return recordId;
    }

    /**
     * Stays -1 until setRecordId is called. equals and hashCode leave it out, so two cards that
     * differ only in this id are equal.
     */
    private long recordId = -1;
    private String name;
    private String street;
    private String postalCode;
    private String city;
    private String email;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStreet() {
        return street;
    }

    public ContactCard setName(String name) {
        this.name = name;
        return this;
    }

    public ContactCard setCity(String city) {
        this.city = city;
        return this;
    }

    public ContactCard setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public ContactCard setRecordId(long recordId) {
        this.recordId = recordId;
        return this;
    }

    public ContactCard setStreet(String street) {
        this.street = street;
        return this;
    }

    public ContactCard setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Copies the plan's five creator fields and leaves the record id at -1. A null plan throws
     * NullPointerException at the first getter.
     */
    public static ContactCard fromPlanCreator(MedicationPlan plan) {
        return new ContactCard()
                .setName(plan.getCreatorName())
                .setStreet(plan.getCreatorStreet())
                .setPostalCode(plan.getCreatorPLZ())
                .setCity(plan.getCreatorTown())
                .setEmail(plan.getCreatorMail());
    }

    public static ContactCard fromPatient(Patient patient) {
        return new ContactCard()
                .setName(patient.getFullName())
                .setStreet(patient.getStreet())
                .setPostalCode(patient.getPostalCode())
                .setCity(patient.getCity())
                .setEmail(patient.getEmail());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactCard) {
            ContactCard other = (ContactCard) o;
            // Objects.equals counts two null fields as equal.
            return Objects.equals(getName(), other.getName()) &&
                    Objects.equals(getStreet(), other.getStreet()) &&
                    Objects.equals(getPostalCode(), other.getPostalCode()) &&
                    Objects.equals(getCity(), other.getCity()) &&
                    Objects.equals(getEmail(), other.getEmail());
        } else return false;
    }

    /**
     * Built from the same fields as equals, so equal cards hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getName(), getStreet(), getPostalCode(), getCity(), getEmail());
    }

    @Override
    public String toString() {
        // Null fields print as the word null. For example, a card with only the name set shows
        // null on the street line and ends with E-Mail: null.
        return getName() + "\n" + getStreet() + "\n" + getPostalCode() + " " + getCity() + "\nE-Mail: " + getEmail();
    }
}
