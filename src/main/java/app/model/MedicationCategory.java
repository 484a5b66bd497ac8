/*
 * Describes the sections a plan groups its entries under: thirteen catalog sections whose titles
 * come from PharmaCatalog by code, plus app sections with no code. values builds fresh catalog
 * instances on each call. fromName turns a stored title back into a category by comparing it with
 * every known title in a fixed order, and keeps an unknown title in a NamedOnlyCategory.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.util.PharmaCatalog;

/**
 * A section of a plan: a catalog code (BMP c attribute, "" for none) and its title.
 */
public class MedicationCategory {
    /**
     * The order of this array is the order values returns.
     */
    private static final String[] CODES = {"411", "412", "413", "414", "415", "416", "417", "418", "419", "421", "422", "423", "424"};

    private final String code;
    private final String name;

    public MedicationCategory(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }

    @Override
    public String toString() {
        return getName();
    }

    /** The catalog categories in code order. */
    public static MedicationCategory[] values() {
        // New objects on every call; equals is not overridden, so two calls give unequal
        // instances.
        MedicationCategory[] result = new MedicationCategory[CODES.length];
        for (int i = 0; i < CODES.length; i++) {
            result[i] = new MedicationCategory(CODES[i], PharmaCatalog.getCategoryName(CODES[i]));
        }
        return result;
    }

    /** The category with that name, else a plain named one; the name is always kept. */
    public static MedicationCategory fromName(String name) {
        // The first matching title wins. PermanentCategory, AsNeededCategory and
        // SelfMedicationCategory come before values(), so the titles of 412, 411 and 418 return
        // those subclasses rather than plain catalog instances.
        List<MedicationCategory> known = new ArrayList<>();
        known.add(new PermanentCategory());
        known.add(new AsNeededCategory());
        known.add(new SelfMedicationCategory());
        for (MedicationCategory category : values()) known.add(category);
        known.add(new PatientMedicationCategory());
        known.add(new ObservationCategory());
        known.add(new PatientObservationCategory());
        known.add(new ActualityNoticeCategory());
        // Both spellings, with the umlaut and with ae, are listed, so either stored title maps to
        // a known category.
        known.add(new ActualityNoticeAsciiCategory());
        known.add(new PausedCategory());
        // The match is exact and case-sensitive; a null name matches nothing and yields a
        // NamedOnlyCategory holding null.
        for (MedicationCategory category : known) {
            if (category.getName().equals(name)) return category;
        }
        return new NamedOnlyCategory(name);
    }

    public static class PermanentCategory extends MedicationCategory {
        public PermanentCategory() { super("412", PharmaCatalog.getCategoryName("412")); }
    }

    public static class AsNeededCategory extends MedicationCategory {
        public AsNeededCategory() { super("411", PharmaCatalog.getCategoryName("411")); }
    }

    public static class SelfMedicationCategory extends MedicationCategory {
        public SelfMedicationCategory() { super("418", PharmaCatalog.getCategoryName("418")); }
    }

    /**
     * Same code and title as PermanentCategory; fromName never returns this class because it is
     * not in the searched list.
     */
    public static class PatientPermanentCategory extends MedicationCategory {
        public PatientPermanentCategory() { super("412", PharmaCatalog.getCategoryName("412")); }
    }

    /**
     * Likewise shares code 411 with AsNeededCategory and is not searched by fromName.
     */
    public static class PatientOnDemandCategory extends MedicationCategory {
        public PatientOnDemandCategory() { super("411", PharmaCatalog.getCategoryName("411")); }
    }

    public static class PatientMedicationCategory extends MedicationCategory {
        public PatientMedicationCategory() { super("", "Patienteneigene Medikation"); }
    }

    public static class ObservationCategory extends MedicationCategory {
        public ObservationCategory() { super("", "Beobachtungen"); }
    }

    public static class PatientObservationCategory extends MedicationCategory {
        public PatientObservationCategory() { super("", "Patientenbeobachtungen"); }
    }

    public static class ActualityNoticeCategory extends MedicationCategory {
        public ActualityNoticeCategory() { super("", "Aktualitätshinweis"); }
    }

    public static class ActualityNoticeAsciiCategory extends MedicationCategory {
        public ActualityNoticeAsciiCategory() { super("", "Aktualitaetshinweis"); }
    }

    public static class PausedCategory extends MedicationCategory {
        public PausedCategory() { super("", "Pausierte Medikamente"); }
    }

    /**
     * Keeps any title with code "", as the fallback of fromName.
     */
    public static class NamedOnlyCategory extends MedicationCategory {
        public NamedOnlyCategory(String name) { super("", name); }
    }
}
