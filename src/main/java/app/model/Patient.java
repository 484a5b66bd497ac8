/*
 * Holds one profile's personal and clinical data and moves it between the database row, a JSON
 * object and validation. Text fields may be stored as null but are read through nullToEmpty, so
 * toJson, isValid and getFullName always work on strings. fromJson and toJson use the same keys:
 * sex is written as the Gender symbol and read back through Gender.fromString. The image path,
 * list position and last ATHINA ids are not part of the JSON.
 */
package app.model;

import app.util.AppUtils;
import app.data.ExtendedJsonObject;
import org.json.JSONException;

/**
 * One profile (row of profile_table). String getters never return null.
 */
public class Patient {
    /**
     * Stays -1 until setId is called, for example by fromJson when the JSON has an id.
     */
    private long id = -1;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private String birthDate;
    private String street;
    private String postalCode;
    private String city;
    /**
     * A Gender code; 0, which is NONE, when never set.
     */
    private int genderCode;
    /**
     * Height; serialized under the JSON key "height".
     */
    private String size;
    private String weight;
    private String allergies;
    private String creatinine;
    /** Path of the profile photo (img_path). */
    private String imagePath;
    private boolean pregnant;
    private boolean breastfeeding;
    private boolean demoProfile;
    /**
     * Held only in memory; neither JSON method reads or writes it.
     */
    private int position;
    /** Last ATHINA recipient-mail id and last ATHINA salutation id, -1 = none. */
    private long lastAthinaRecipientId = -1;
    private long lastAthinaSalutationId = -1;

    public Patient() {
    }

    /**
     * Takes every text field as given, including null; id, pregnancy, breastfeeding and the demo
     * flag keep their defaults.
     */
    public Patient(String firstName, String lastName, String phone, String email, String birthDate, String street,
                   String postalCode, String city, int genderCode, String size, String weight, String allergies,
                   String creatinine, String imagePath) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
        this.birthDate = birthDate;
        this.street = street;
        this.postalCode = postalCode;
        this.city = city;
        this.genderCode = genderCode;
        this.size = size;
        this.weight = weight;
        this.allergies = allergies;
        this.creatinine = creatinine;
        this.imagePath = imagePath;
    }

    public static Patient createEmpty() {
        return new Patient();
    }

    /** A demo profile with plain sample data. */
    public static Patient createSample() {
        // Sex is stored as the FEMALE code, 2, and the empty strings leave phone, e-mail,
        // allergies, creatinine and photo blank.
        Patient patient = new Patient("Erika", "Mustermann", "", "", "12.08.1964", "Musterstraße 1", "12345",
                "Musterstadt", Gender.FEMALE.getCode(), "168", "65", "", "", "");
        patient.setDemoProfile(true);
        return patient;
    }

    public static Patient fromJson(ExtendedJsonObject json) {
        // Missing keys and JSON-null keys both become "", and a blank or unknown sex becomes code
        // 0. The image path is passed as null, so a JSON import never carries a photo.
        Patient patient = new Patient(stringOrEmpty(json, "firstName"), stringOrEmpty(json, "lastName"), stringOrEmpty(json, "phone"),
                stringOrEmpty(json, "email"), stringOrEmpty(json, "birthDate"), stringOrEmpty(json, "street"), stringOrEmpty(json, "postalCode"),
                stringOrEmpty(json, "city"), Gender.fromString(stringOrEmpty(json, "sex")).getCode(), stringOrEmpty(json, "height"),
                stringOrEmpty(json, "weight"), stringOrEmpty(json, "allergies"), stringOrEmpty(json, "creatinine"), null);
        // Without an id key the id stays -1.
        if (json.has("id")) patient.setId(json.getLong("id"));
        // Each flag is false when its key is absent.
        patient.setPregnant(json.has("pregnant") && json.getBoolean("pregnant"));
        patient.setBreastfeeding(json.has("breastfeeding") && json.getBoolean("breastfeeding"));
        patient.setDemoProfile(json.has("demo") && json.getBoolean("demo"));
        return patient;
    }

    private static String stringOrEmpty(ExtendedJsonObject json, String key) {
        // The isNull check maps an explicit JSON null to "", just like a missing key.
        return json.has(key) && !json.isNull(key) ? json.getString(key) : "";
    }

    public ExtendedJsonObject toJson() {
        ExtendedJsonObject json = new ExtendedJsonObject();
        try {
            json.put("id", getId());
            json.put("firstName", getFirstName());
            json.put("lastName", getLastName());
            json.put("birthDate", getBirthDate());
            // Round trip: genderCode 2 writes "W", which fromJson reads back through fromString as
            // 2; code 0 writes "".
            json.put("sex", Gender.fromCode(getGenderCode()).getSymbol());
            json.put("phone", getPhone());
            json.put("email", getEmail());
            json.put("street", getStreet());
            json.put("postalCode", getPostalCode());
            json.put("city", getCity());
            json.put("height", getSize());
            json.put("weight", getWeight());
            json.put("allergies", getAllergies());
            json.put("creatinine", getCreatinine());
            json.put("pregnant", isPregnant());
            json.put("breastfeeding", isBreastfeeding());
            json.put("demo", isDemoProfile());
        } catch (JSONException e) {
            // The checked JSONException becomes an unchecked IllegalStateException, so callers
            // need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** A name is given, the e-mail is blank or valid, the creatinine blank or a number 0-10. */
    public boolean isValid() {
        // A profile with only a first name or only a last name passes; it fails only when both are
        // blank.
        if (getFirstName().trim().isEmpty() && getLastName().trim().isEmpty()) return false;
        // The e-mail is checked only when one is entered.
        if (!getEmail().trim().isEmpty() && !AppUtils.isValidEmail(getEmail().trim())) return false;
        if (getCreatinine().trim().isEmpty()) return true;
        try {
            // A decimal comma is accepted: "1,2" parses as 1.2 and passes, "12" fails the range,
            // and "abc" throws and fails. "NaN" parses but fails both comparisons.
            double value = Double.parseDouble(getCreatinine().trim().replace(',', '.'));
            return value >= 0 && value <= 10;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    /**
     * Like the other String getters, this maps a stored null to "", which the JSON, validation and
     * name code rely on.
     */
    public String getFirstName() { return AppUtils.nullToEmpty(firstName); }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return AppUtils.nullToEmpty(lastName); }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getPhone() { return AppUtils.nullToEmpty(phone); }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return AppUtils.nullToEmpty(email); }
    public void setEmail(String email) { this.email = email; }
    public String getBirthDate() { return AppUtils.nullToEmpty(birthDate); }
    public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
    public String getStreet() { return AppUtils.nullToEmpty(street); }
    public void setStreet(String street) { this.street = street; }
    public String getPostalCode() { return AppUtils.nullToEmpty(postalCode); }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getCity() { return AppUtils.nullToEmpty(city); }
    public void setCity(String city) { this.city = city; }
    public String getWeight() { return AppUtils.nullToEmpty(weight); }
    public void setWeight(String weight) { this.weight = weight; }
    public String getAllergies() { return AppUtils.nullToEmpty(allergies); }
    public void setAllergies(String allergies) { this.allergies = allergies; }
    public String getCreatinine() { return AppUtils.nullToEmpty(creatinine); }
    public void setCreatinine(String creatinine) { this.creatinine = creatinine; }
    public int getGenderCode() { return genderCode; }
    public void setGenderCode(int genderCode) { this.genderCode = genderCode; }
    public String getSize() { return AppUtils.nullToEmpty(size); }
    public void setSize(String size) { this.size = size; }
    public boolean isPregnant() { return pregnant; }
    public void setPregnant(boolean pregnant) { this.pregnant = pregnant; }
    public boolean isBreastfeeding() { return breastfeeding; }
    public void setBreastfeeding(boolean breastfeeding) { this.breastfeeding = breastfeeding; }
    public boolean isDemoProfile() { return demoProfile; }
    public void setDemoProfile(boolean demoProfile) { this.demoProfile = demoProfile; }
    public String getImagePath() { return AppUtils.nullToEmpty(imagePath); }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public void setPosition(int position) { this.position = position; }
    public int getPosition() { return position; }
    public long getLastAthinaRecipientId() { return lastAthinaRecipientId; }
    public void setLastAthinaRecipientId(long lastAthinaRecipientId) { this.lastAthinaRecipientId = lastAthinaRecipientId; }
    public long getLastAthinaSalutationId() { return lastAthinaSalutationId; }
    public void setLastAthinaSalutationId(long lastAthinaSalutationId) { this.lastAthinaSalutationId = lastAthinaSalutationId; }

    /**
     * The trim drops the separator when one part is empty: first "" and last "B" give "B", and two
     * empty parts give "".
     */
    public String getFullName() {
        return (getFirstName() + " " + getLastName()).trim();
    }
}
