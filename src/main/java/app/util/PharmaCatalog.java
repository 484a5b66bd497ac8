/*
 * Holds three fixed reference tables for medication data, filled once in the static block when the
 * class loads and read only through static methods. The tables are a map from three-digit category
 * codes to German category names, a list of dosage units kept in ascending sort-index order, and a
 * list of dosage form entries. Category lookups run both ways: code to name through a plain map
 * get, and name to code through a scan of the map entries. Unit and form lookups share findByKey,
 * which scans a list for the first element whose getCode string equals the argument. The lists are
 * handed out as the live shared objects, so anything a caller adds, removes or reorders is seen by
 * every later lookup.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.DosageUnit;
import model.FormEntry;

/**
 * Declared abstract and given only static members, so it is used through the class name and never
 * as an instance. All of its state lives in the three static fields below, and none of them is
 * reassigned after the static block.
 */
public abstract class PharmaCatalog {

	/**
	 * Category code to display name, both stored as strings in a raw map, so lookup and
	 * reverseLookup cast every value they read to String. All values are distinct, which lets
	 * reverseLookup map each name to exactly one code whatever order the HashMap iterates in.
	 */
	private static final HashMap categoryNames;

	/**
	 * Raw list that holds only the DosageUnit objects added in the static block. After the sort at
	 * the end of the unit section it stays in ascending getSortIndex order, and getUnits returns
	 * this very list.
	 */
	private static final ArrayList units;

	/**
	 * Raw list of FormEntry objects kept in the order they are added. No sort is applied, and the
	 * three-letter first arguments already run alphabetically from AEO to ZPA. findForm scans it
	 * front to back.
	 */
	private static final ArrayList forms;

	static {
		// Medikamentenkategorien
		categoryNames = new HashMap();
		// Keys are strings, not numbers, so getCategoryName("412") finds a name, while "0412", "
		// 412" or 412 as text with spaces finds nothing. The codes run 411 to 419 and then 421 to
		// 424, with no entry for 420.
		categoryNames.put("411", "Bedarfsmedikation");
		categoryNames.put("412", "Dauermedikation");
		categoryNames.put("413", "Intramuskuläre Anwendung");
		categoryNames.put("414", "Besondere Anwendung");
		categoryNames.put("415", "Intravenöse Anwendung");
		categoryNames.put("416", "Anwendung unter die Haut");
		categoryNames.put("417", "Fertigspritze");
		categoryNames.put("418", "Selbstmedikation");
		categoryNames.put("419", "Allergiehinweise");
		categoryNames.put("421", "Wichtige Hinweise");
		categoryNames.put("422", "Wichtige Angaben");
		// Names are matched by exact, case-sensitive equals in both containsValue and
		// reverseLookup. This lowercase initial must therefore be kept as written for
		// getCategoryCode to return "423" for it.
		categoryNames.put("423",
				"zu besonderen Zeiten anzuwendende Medikamente");
		categoryNames.put("424",
				"zeitlich befristet anzuwendende Medikamente");

		// Einheiten
		units = new ArrayList();
		// Units are added here in an order unrelated to display. The Collections.sort call after
		// the last add reorders the whole list by getSortIndex, so the position of an add in this
		// block does not decide where that unit appears in getUnits.
		units.add(new DosageUnit(8, "#", "Messlöffel", "Messlöffel"));
		units.add(new DosageUnit(9, "0", "Messbecher", "Messbecher"));
		units.add(new DosageUnit(1, "1", "Stück", "Stück"));
		units.add(new DosageUnit(22, "2", "Pkg.", "Packungen"));
		units.add(new DosageUnit(15, "3", "Flasche", "Flasche"));
		units.add(new DosageUnit(16, "4", "Beutel", "Beutel"));
		units.add(new DosageUnit(4, "5", "Hub", "Hub"));
		units.add(new DosageUnit(2, "6", "Tropfen", "Tropfen"));
		units.add(new DosageUnit(26, "7", "Teelöffel", "Teelöffel"));
		units.add(new DosageUnit(27, "8", "Esslöffel", "Esslöffel"));
		units.add(new DosageUnit(13, "9", "E", "Einheiten"));
		units.add(new DosageUnit(29, "a", "Tasse", "Tasse"));
		units.add(new DosageUnit(11, "b", "Applikatorfüllung",
				"Applikatorfüllung"));
		units.add(new DosageUnit(33, "c", "Augenbadewanne",
				"Augenbadewanne"));
		units.add(new DosageUnit(23, "d", "Dosierbriefchen",
				"Dosierbriefchen"));
		units.add(new DosageUnit(24, "e", "Dosierpipette",
				"Dosierpipette"));
		units.add(new DosageUnit(25, "f", "Dosierspritze", "Dosierspritze"));
		units.add(new DosageUnit(12, "g", "Einzeldosis", "Einzeldosis"));
		units.add(new DosageUnit(28, "h", "Glas", "Glas"));
		units.add(new DosageUnit(32, "i", "Likörglas", "Likörglas"));
		units.add(new DosageUnit(30, "j", "Messkappe", "Messkappe"));
		units.add(new DosageUnit(31, "k", "Messschale", "Messschale"));
		units
				.add(new DosageUnit(17, "l", "Mio E",
						"Million Einheiten"));
		units.add(new DosageUnit(18, "m", "Mio IE",
				"Million Internationale Einheiten"));
		units.add(new DosageUnit(14, "n", "Pipettenteilstrich",
				"Pipettenteilstrich"));
		units.add(new DosageUnit(5, "o", "Sprühstoß", "Sprühstoß"));
		units.add(new DosageUnit(3, "p", "IE",
				"Internationale Einheiten, Immunisierungseinheit oder Insulineinheit"));
		units.add(new DosageUnit(7, "q", "cm", "Zentimeter"));
		units.add(new DosageUnit(20, "r", "l", "Liter"));
		units.add(new DosageUnit(6, "s", "ml", "Milliliter"));
		units.add(new DosageUnit(19, "t", "g", "Gramm"));
		units.add(new DosageUnit(21, "u", "kg", "Kilogramm"));
		// Last unit added before the sort. A unit added after the sort call would sit at the end
		// of the list whatever its sort index, because nothing sorts the list again later.
		units.add(new DosageUnit(10, "v", "mg", "Milligramm"));

		// sort by sort index
		Collections.sort(units,
				(first, second) -> compareUnits((DosageUnit) first,
				(DosageUnit) second));

		// Darreichungsformen
		forms = new ArrayList();
		// No comparator is applied to forms, so insertion order is the scan order. findForm
		// returns the first element whose code matches, which means that if two entries ever
		// shared a code, only the earlier one could be found.
		forms.add(new FormEntry("AEO", "Öl", "Ätherisches Öl"));
		forms.add(new FormEntry("AMP", "Amp", "Ampullen"));
		forms.add(new FormEntry("APA", "Amp", "Ampullenpaare"));
		forms.add(new FormEntry("ASN", "Salbe", "Augen- und Nasensalbe"));
		forms.add(new FormEntry("ASO", "Salbe", "Augen- und Ohrensalbe"));
		forms.add(new FormEntry("ATO", "Tropf", "Augen- und Ohrentropfen"));
		forms.add(new FormEntry("ATR", "AuTropf", "Augentropfen"));
		forms.add(new FormEntry("AUB", "AuBad", "Augenbad"));
		forms.add(new FormEntry("AUC", "AuCreme", "Augencreme"));
		forms.add(new FormEntry("AUG", "AuGel", "Augengel"));
		forms.add(new FormEntry("AUS", "AuSalbe", "Augensalbe"));
		forms.add(new FormEntry("BAD", "Bad", "Bad"));
		forms.add(new FormEntry("BAL", "Balsam", "Balsam"));
		forms.add(new FormEntry("BAN", "Bandage", "Bandage"));
		forms.add(new FormEntry("BEU", "Beutel", "Beutel"));
		forms.add(new FormEntry("BIN", "Binden", "Binden"));
		forms.add(new FormEntry("BON", "Bonbons", "Bonbons"));
		forms.add(new FormEntry("BPL", "Platte", "Basisplatte"));
		forms.add(new FormEntry("BRE", "Brei", "Brei"));
		forms.add(new FormEntry("BTA", "BrTabl", "Brausetabletten"));
		forms.add(new FormEntry("CRE", "Creme", "Creme"));
		forms.add(new FormEntry("DFL", "Flasche", "Durchstechflaschen"));
		forms.add(new FormEntry("DIL", "Dilut", "Dilution"));
		forms.add(new FormEntry("DIS", "DIS", "Depot-Injektionssuspension"));
		forms.add(new FormEntry("DKA", "Dragees", "Dragees in Kalenderpackung"));
		forms.add(new FormEntry("DOS", "Spray", "Dosieraerosol"));
		forms.add(new FormEntry("DRA", "Dragees", "Dragees"));
		forms.add(new FormEntry("DRM", "Dragees", "Dragees magensaftresistent"));
		forms.add(new FormEntry("DSC", "Schaum", "Dosierschaum"));
		forms.add(new FormEntry("DSS", "Spray", "Dosierspray"));
		forms.add(new FormEntry("EDP", "Pipette", "Einzeldosis-Pipetten"));
		forms.add(new FormEntry("EIN", "Einreib", "Einreibung"));
		forms.add(new FormEntry("ELE", "Elektr", "Elektroden"));
		forms.add(new FormEntry("ELI", "Elixier", "Elixier"));
		forms.add(new FormEntry("EMU", "Emul", "Emulsion"));
		forms.add(new FormEntry("ESS", "Essenz", "Essenz"));
		forms.add(new FormEntry("ESU", "Supp", "Erwachsenen-Suppositorien"));
		forms.add(new FormEntry("EXT", "Extrakt", "Extrakt"));
		forms.add(new FormEntry("FBE", "Beutel", "Filterbeutel"));
		forms.add(new FormEntry("FBW", "Einreib", "Franzbranntwein"));
		forms.add(new FormEntry("FDA", "Drag", "Filmdragees"));
		forms.add(new FormEntry("FER", "Spritze", "Fertigspritzen"));
		forms.add(new FormEntry("FET", "Salbe", "Fettsalbe"));
		forms.add(new FormEntry("FLA", "Flasche", "Flasche"));
		forms.add(new FormEntry("FLE", "Flüss", "Flüssigkeit zum Einnehmen"));
		forms.add(new FormEntry("FLU", "Flüss", "Flüssigkeit"));
		forms.add(new FormEntry("FMR", "Tabl", "Filmtabletten magensaftresistent"));
		forms.add(new FormEntry("FOL", "Folie", "Folie"));
		forms.add(new FormEntry("FRB", "FRB", "Beutel mit retardierten Filmtabletten"));
		forms.add(new FormEntry("FSE", "Seife", "Flüssigseife"));
		forms.add(new FormEntry("FTA", "Tabl", "Filmtabletten"));
		forms.add(new FormEntry("GEK", "Gran",
				"Granulat zur Entnahme aus Kapseln"));
		forms.add(new FormEntry("GEL", "Gel", "Gel"));
		forms.add(new FormEntry("GLI", "GLI",
				"Gas und Lösungsmittel zur Herstellung einer Injektions/Infusionsdispersion"));
		forms.add(new FormEntry("GLO", "Globuli", "Globuli"));
		forms.add(new FormEntry("GMR", "Gran", "Magensaftresitentes Granulat"));
		forms.add(new FormEntry("GPA", "Platte", "Gelplatte"));
		forms.add(new FormEntry("GRA", "Gran", "Granulat"));
		forms.add(new FormEntry("GSE", "Saft",
				"Granulat zur Herstellung einer Suspension zum Einnehmen"));
		forms.add(new FormEntry("GUL", "Lösung", "Gurgellösung"));
		forms.add(new FormEntry("HAS", "Handsch", "Handschuhe"));
		forms.add(new FormEntry("HKM", "Kaps", "Magensaftresistente Hartkapseln"));
		forms.add(new FormEntry("HKP", "Kaps", "Hartkapseln"));
		forms.add(new FormEntry("HPI", "InhKaps",
				"Hartkapseln mit Pulver zur Inhalation"));
		forms.add(new FormEntry("HVW", "Kaps",
				"Hartkapseln mit veränderter Wirkstofffreisetzung"));
		forms.add(new FormEntry("IFA", "Amp", "Infusionsampullen"));
		forms.add(new FormEntry("IFB", "Beutel", "Infusionsbeutel"));
		forms.add(new FormEntry("IFD", "InfDisp", "Infusionsdispersion"));
		forms.add(new FormEntry("IFE", "Spritze", "Injektionslösung in einer Fertigspritze"));
		forms.add(new FormEntry("IFF", "Flasche", "Infusionsflaschen"));
		forms.add(new FormEntry("IFK", "Lösung", "Infusionslösungskonzentrat"));
		forms.add(new FormEntry("IFL", "Flasche", "Injektionsflaschen"));
		forms.add(new FormEntry("IFS", "Set", "Infusionsset"));
		forms.add(new FormEntry("IHA", "InhAmp", "Inhalationsampullen"));
		forms.add(new FormEntry("IHP", "InhPulv", "Inhalationspulver"));
		forms.add(new FormEntry("IIE", "Lösung",
				"Injektions- oder Infusionslösung oder Lösung zum Einnehmen"));
		forms.add(new FormEntry("IIL", "Lösung", "Injekts-, Infusionslösung"));
		forms.add(new FormEntry("IIM", "Lösung",
				"Injektionslösung zur intramuskulären Anwendung"));
		forms.add(new FormEntry("IKA", "InhKaps", "Inhalationskapseln"));
		forms.add(new FormEntry("ILO", "Lösung", "Injektionslösung"));
		forms.add(new FormEntry("IMP", "Impl", "Implantat"));
		forms.add(new FormEntry("INF", "Lösung", "Infusionslösung"));
		forms.add(new FormEntry("INH", "Inhalat", "Inhalat"));
		forms.add(new FormEntry("INI", "Flasche", "Injekts-, Infusionsflaschen"));
		forms.add(new FormEntry("INL", "InhLös", "Inhalationslösung"));
		forms.add(new FormEntry("INS", "Tee", "Instanttee"));
		forms.add(new FormEntry("IST", "Instill", "Instillation"));
		forms.add(new FormEntry("ISU", "Susp", "Injektionssuspension"));
		forms.add(new FormEntry("IUP", "Spirale", "Intrauterinpessar"));
		forms.add(new FormEntry("KAN", "Kanüle", "Kanülen"));
		forms.add(new FormEntry("KAP", "Kaps", "Kapseln"));
		forms.add(new FormEntry("KAT", "KAT", "Katheter"));
		forms.add(new FormEntry("KDA", "KauDrag", "Kaudragees"));
		forms.add(new FormEntry("KEG", "Kegel", "Kegel"));
		forms.add(new FormEntry("KER", "Kerne", "Kerne"));
		forms.add(new FormEntry("KGU", "Kaug", "Kaugummi"));
		forms.add(new FormEntry("KID", "Konz",
				"Konzentrat zur Herstellung einer Infusionsdispersion"));
		forms.add(new FormEntry("KII", "Konz",
				"Konzentrat zur Herstellung einer Injektions- oder Infusionslösung"));
		forms.add(new FormEntry("KKS", "Supp", "Kleinkindersuppositorien"));
		forms.add(new FormEntry("KLI", "Klist", "Klistiere"));
		forms.add(new FormEntry("KLT", "KlisTbl", "Klistier-Tabletten"));
		forms.add(new FormEntry("KMP", "Kaps", "Hartkapsel mit Magensaftresistent überzogene Pellets"));
		forms.add(new FormEntry("KMR", "Kaps", "Hartkapsel magensaftresistent"));
		forms.add(new FormEntry("KOD", "Kondom", "Kondome"));
		forms.add(new FormEntry("KOM", "Kompr", "Kompressen"));
		forms.add(new FormEntry("KON", "Konz", "Konzentrat"));
		forms.add(new FormEntry("KPG", "KombiPg", "Kombipackung"));
		forms.add(new FormEntry("KRI", "KRI", "Kristallsuspension"));
		forms.add(new FormEntry("KSS", "Supp", "Kinder- und Säuglingssuppositorien"));
		forms.add(new FormEntry("KSU", "Supp", "Kindersuppositorien"));
		forms.add(new FormEntry("KTA", "KauTabl", "Kautabletten"));
		forms.add(new FormEntry("LAN", "Lanz", "Lanzetten"));
		forms.add(new FormEntry("LII", "Lösung", "Lösung zur Injektion, Infusion und Inhalation"));
		forms.add(new FormEntry("LIQ", "Flüss", "Liquidum"));
		forms.add(new FormEntry("LOE", "Lösung", "Lösung"));
		forms.add(new FormEntry("LOT", "Lotion", "Lotion"));
		forms.add(new FormEntry("LOV", "LOV", "Lösung für einen Vernebler"));
		forms.add(new FormEntry("LSE", "Lösung", "Lösung zum Einnehmen"));
		forms.add(new FormEntry("LTA", "Tabl", "Lacktabletten"));
		forms.add(new FormEntry("LUP", "LUP", "Lutschpastillen"));
		forms.add(new FormEntry("LUT", "LuTabl", "Lutschtabletten"));
		forms.add(new FormEntry("MIL", "Milch", "Milch"));
		forms.add(new FormEntry("MIS", "Misch", "Mischung"));
		forms.add(new FormEntry("MIX", "Mixtur", "Mixtur"));
		forms.add(new FormEntry("MRG", "RetGran", "Magensaftresistentes Retardgranulat"));
		forms.add(new FormEntry("MRP", "Pellets", "Magensaftresistente Pellets"));
		forms.add(new FormEntry("MTA", "Tabl", "Manteltabletten"));
		forms.add(new FormEntry("MUW", "MUW", "Mundwasser"));
		forms.add(new FormEntry("NAG", "NasGel", "Nasengel"));
		forms.add(new FormEntry("NAO", "NasÖl", "Nasenöl"));
		forms.add(new FormEntry("NAS", "NasSpr", "Nasenspray"));
		forms.add(new FormEntry("NAW", "NAW", "Wirkstoffhaltiger Nagellack"));
		forms.add(new FormEntry("NDS", "NasSpr", "Nasendosierspray"));
		forms.add(new FormEntry("NSA", "NSalbe", "Nasensalbe"));
		forms.add(new FormEntry("NTR", "NTropf", "Nasentropfen"));
		forms.add(new FormEntry("OCU", "OCU", "Occusert"));
		forms.add(new FormEntry("OEL", "Öl", "Öl"));
		forms.add(new FormEntry("OHT", "OTropf", "Ohrentropfen"));
		forms.add(new FormEntry("OVU", "Ovula", "Ovula"));
		forms.add(new FormEntry("PAS", "Pastill", "Pastillen"));
		forms.add(new FormEntry("PEL", "Pellets", "Pellets"));
		forms.add(new FormEntry("PEN", "Pen", "Injektionslösung in einem Fertigpen"));
		forms.add(new FormEntry("PER", "Perlen", "Perlen"));
		forms.add(new FormEntry("PFL", "Pflast", "Pflaster"));
		forms.add(new FormEntry("PFT", "Pflast", "Pflaster transdermal"));
		forms.add(new FormEntry("PHI", "Pulver",
				"Pulver zur Herstellung einer Injektions-, Infusions-oder Inhalationslösung"));
		forms.add(new FormEntry("PHV", "Pulver",
				"Pulver zur Herstellung einer Injektions- bzw. Infusionslösung oder Pulver und Lösungsmittel zur Herstellung einer Lösung zur intravesikalen Anwendung"));
		forms.add(new FormEntry("PIE", "Pulver",
				"Pulver für ein Konzentrat zur Herstellung einer Infusionslösung, Pulver zur Herstellung einer Lösung zum Einnehmen"));
		forms.add(new FormEntry("PIF", "Lösung",
				"Pulver zu Herstellung einer Infusionslösung"));
		forms.add(new FormEntry("PII", "Pulver",
				"Pulver zur Herstellung einer Injektions- oder Infusionslösung"));
		forms.add(new FormEntry("PIJ", "Pulver",
				"Pulver zur Herstellung einer Injektionslösung"));
		forms.add(new FormEntry("PIK", "Pulver",
				"Pulver zur Herstellung eines Infusionslösungskonzentrats"));
		forms.add(new FormEntry("PIS", "Pulver",
				"Pulver zur Herstellung einer Infusionssuspension"));
		forms.add(new FormEntry("PIV", "PIV",
				"Pulver zur Herstellung einer Injektions- bzw. Infusionslösung"));
		forms.add(new FormEntry("PKI", "Pulver",
				"Pulver für ein Konzentrat zur Herstellung einer Infusionslösung"));
		forms.add(new FormEntry("PLE", "Pulver",
				"Pulver zur Herstellung einer Lösung zum Einnehmen"));
		forms.add(new FormEntry("PLF", "PLF",
				"Pulver und Lösungsmittel zur Herstellung einer Infusionslösung"));
		forms.add(new FormEntry("PLG", "PLG", "Perlongetten"));
		forms.add(new FormEntry("PLH", "PLH",
				"Pulver und Lösungsmittel zur Herstellung einer Injektions-bzw. Infusionslösung"));
		forms.add(new FormEntry("PLI", "PLI",
				"Pulver und Lösungsmittel zur Herstellung einer Injektionslösung"));
		forms.add(new FormEntry("PLK", "PLK",
				"Pulver und Lösungsmittel für ein Konzentrat zur Herstellung einer Infusionslösung"));
		forms.add(new FormEntry("PLS", "Pulver",
				"Pulver und Lösungsmittel zur Herstellung einer Injektionssuspension"));
		forms.add(new FormEntry("PLV", "PLV",
				"Pulver und Lösungsmittel zur Herstellung einer Lösung zur intravesikalen Anwendung"));
		forms.add(new FormEntry("PPL", "Lösung", "Pumplösung"));
		forms.add(new FormEntry("PRS", "PRS", "Presslinge"));
		forms.add(new FormEntry("PSE", "Saft",
				"Pulver zu Herstellung einer Suspension zum Einnehmen"));
		forms.add(new FormEntry("PST", "Paste", "Paste"));
		forms.add(new FormEntry("PUD", "Puder", "Puder"));
		forms.add(new FormEntry("PUL", "Pulver", "Pulver"));
		forms.add(new FormEntry("RED", "RetDrag", "Retard-Dragees"));
		forms.add(new FormEntry("REK", "RetKaps", "Retard-Kapseln"));
		forms.add(new FormEntry("RET", "RetTabl", "Retard-Tabletten"));
		forms.add(new FormEntry("RGR", "RetGran", "Retard-Granulat"));
		forms.add(new FormEntry("RKA", "RekKaps", "Rektalkapseln"));
		forms.add(new FormEntry("RMS", "Depot",
				"Retardmikrokapseln und Suspensionsmittel"));
		forms.add(new FormEntry("RSC", "Schaum", "Rektalschaum"));
		forms.add(new FormEntry("RSU", "RekSusp", "Rektalsuspension"));
		forms.add(new FormEntry("RUT", "RetTabl", "Retard-überzogenen Tabletten"));
		forms.add(new FormEntry("SAF", "Saft", "Saft"));
		forms.add(new FormEntry("SAL", "Salbe", "Salbe"));
		forms.add(new FormEntry("SAM", "Salbe", "Salbe zur Anwendung in der Mundhöhle"));
		forms.add(new FormEntry("SCH", "Schaum", "Schaum"));
		forms.add(new FormEntry("SEI", "Seife", "Seife"));
		forms.add(new FormEntry("SHA", "Shampoo", "Shampoo"));
		forms.add(new FormEntry("SIR", "Sirup", "Sirup"));
		forms.add(new FormEntry("SMF", "SMF", "Schmelzfilm"));
		forms.add(new FormEntry("SMT", "SMT", "Schmelztabletten"));
		forms.add(new FormEntry("SMU", "Supp", "Suppositorien m. Mulleinlage"));
		forms.add(new FormEntry("SPA", "Amp", "Spritzampullen"));
		forms.add(new FormEntry("SPF", "Flasche", "Sprühflasche"));
		forms.add(new FormEntry("SPL", "Lösung", "Spüllösung"));
		forms.add(new FormEntry("SPR", "Spray", "Spray"));
		forms.add(new FormEntry("SPT", "Spray", "Transdermales Spray"));
		forms.add(new FormEntry("SRI", "Spritze", "Spritzen"));
		forms.add(new FormEntry("SSU", "Supp", "Säuglingssuppositorien"));
		forms.add(new FormEntry("STA", "Amp", "Stechampullen"));
		forms.add(new FormEntry("STB", "Stäbch", "Stäbchen"));
		forms.add(new FormEntry("STI", "Stifte", "Stifte"));
		forms.add(new FormEntry("STR", "Streif", "Streifen"));
		forms.add(new FormEntry("SUB", "Subst", "Substanz"));
		forms.add(new FormEntry("SUE", "Susp", "Suspension zum Einnehmen"));
		forms.add(new FormEntry("SUL", "SubSpr", "Sublingualspray, Lösung"));
		forms.add(new FormEntry("SUP", "Supp", "Suppositorien"));
		forms.add(new FormEntry("SUS", "Susp", "Suspension"));
		forms.add(new FormEntry("SUT", "SubTabl", "Sublingualtabletten"));
		forms.add(new FormEntry("SUV", "Susp", "Suspension für einen Vernebler"));
		forms.add(new FormEntry("SWA", "Schwamm", "Schwämme"));
		forms.add(new FormEntry("TAB", "Tabl", "Tabletten"));
		forms.add(new FormEntry("TAE", "Tafel", "Täfelchen"));
		forms.add(new FormEntry("TAM", "Amp", "Trockenampullen"));
		forms.add(new FormEntry("TEE", "Tee", "Tee"));
		forms.add(new FormEntry("TEI", "Tropfen", "Tropfen zum Einnehmen"));
		forms.add(new FormEntry("TES", "Test", "Test"));
		forms.add(new FormEntry("TIN", "Tinktur", "Tinktur"));
		forms.add(new FormEntry("TKA", "Tabl", "Tabletten in Kalenderpackung"));
		forms.add(new FormEntry("TLE", "LösTabl",
				"Tablette zur Herstellung einer Lösung zum Einnehmen"));
		forms.add(new FormEntry("TMR", "Tabl", "Tabletten magensaftresistent"));
		forms.add(new FormEntry("TON", "Tonikum", "Tonikum"));
		forms.add(new FormEntry("TPN", "Tampon", "Tampon"));
		forms.add(new FormEntry("TPO", "Tamp", "Tamponaden"));
		forms.add(new FormEntry("TRA", "TrAmp", "Trinkampullen"));
		forms.add(new FormEntry("TRI", "TRI", "Trituration"));
		forms.add(new FormEntry("TRO", "Tropfen", "Tropfen zum Einnehmen"));
		forms.add(new FormEntry("TRS", "TRS", "Trockensubstanz mit Lösungsmittel"));
		forms.add(new FormEntry("TRT", "TrTabl", "Trinktabletten"));
		forms.add(new FormEntry("TSA", "Saft", "Trockensaft"));
		forms.add(new FormEntry("TSD", "TSD",
				"Tabletten zur Herstellung einer Suspension zum Einnehmen für einen Dosierspender"));
		forms.add(new FormEntry("TSE", "SusTabl",
				"Tablette zur Herstellung einer Suspension zum Einnehmen"));
		forms.add(new FormEntry("TSS", "TSS",
				"Trockensubstanz ohne Lösungsmittel"));
		forms.add(new FormEntry("TST", "Test", "Teststäbchen"));
		forms.add(new FormEntry("TSY", "TSY", "Transdermales System"));
		forms.add(new FormEntry("TTR", "Test", "Teststreifen"));
		forms.add(new FormEntry("TUB", "Tube", "Tube"));
		forms.add(new FormEntry("TUE", "Tücher", "Tücher"));
		forms.add(new FormEntry("TUP", "Tupfer", "Tupfer"));
		forms.add(new FormEntry("TVW", "RetTabl",
				"Tablette mit veränderter Wirkstofffreisetzung"));
		forms.add(new FormEntry("UTA", "Tabl", "überzogene Tabletten"));
		forms.add(new FormEntry("VAL", "VagLös", "Vaginallösung"));
		forms.add(new FormEntry("VAR", "VagRing", "Vaginalring"));
		forms.add(new FormEntry("VCR", "VagCrem", "Vaginalcreme"));
		forms.add(new FormEntry("VER", "Verband", "Verband"));
		forms.add(new FormEntry("VGE", "VagGel", "Vaginalgel"));
		forms.add(new FormEntry("VKA", "VagKaps", "Vaginalkapseln"));
		forms.add(new FormEntry("VLI", "Vlies", "Vlies"));
		forms.add(new FormEntry("VOV", "VagOvul", "Vaginalovula"));
		forms.add(new FormEntry("VST", "VagStäb", "Vaginalstäbchen"));
		forms.add(new FormEntry("VSU", "VagSupp", "Vaginalsuppositorien"));
		forms.add(new FormEntry("VTA", "VagTabl", "Vaginaltabletten"));
		forms.add(new FormEntry("WAT", "Watte", "Watte"));
		forms.add(new FormEntry("WGA", "Gaze", "Wundgaze"));
		forms.add(new FormEntry("WKA", "Kaps", "Weichkapseln"));
		forms.add(new FormEntry("WKM", "Kaps", "Magensaftresistente Weichkapseln"));
		forms.add(new FormEntry("WUE", "Würfel", "Würfel"));
		forms.add(new FormEntry("XDG", "Gel", "Duschgel"));
		forms.add(new FormEntry("XDS", "Spray", "Deo-Spray"));
		forms.add(new FormEntry("XFE", "Festig.", "Festiger"));
		forms.add(new FormEntry("XGM", "Maske", "Gesichtsmaske"));
		forms.add(new FormEntry("XHS", "Spül.", "Haarspülung"));
		forms.add(new FormEntry("XNC", "Creme", "Nachtcreme"));
		forms.add(new FormEntry("XPK", "Pflege", "Körperpflege"));
		forms.add(new FormEntry("XTC", "Creme", "Tagescreme"));
		forms.add(new FormEntry("ZAM", "Amp", "Zylinderampullen"));
		forms.add(new FormEntry("ZBU", "Bürste", "Zahnbürste"));
		forms.add(new FormEntry("ZCR", "Zahncr.", "Zahncreme"));
		forms.add(new FormEntry("ZGE", "Zahngel", "Zahngel"));
		forms.add(new FormEntry("ZKA", "ZerbKps", "Zerbeißkapseln"));
		forms.add(new FormEntry("ZPA", "Zahnp.", "Zahnpasta"));
	}

	/**
	 * containsValue compares every stored value with equals, so the cost grows with the size of
	 * the map. A null argument finds nothing, because no null value is ever stored.
	 */
	private static boolean hasValue(HashMap map, String value) {
		return map.containsValue(value);
	}

	/**
	 * Checks the name side of the map, not the codes. isCategoryName("Dauermedikation") is true,
	 * isCategoryName("412") is false, and isCategoryName("dauermedikation") is false because the
	 * match is case-sensitive.
	 */
	public static boolean isCategoryName(String value) {
		return hasValue(categoryNames, value);
	}

	/**
	 * Scans units in their sorted order and returns the first DosageUnit whose getCode equals
	 * value. It returns null when no code matches, and also when value is null, since
	 * String.equals(null) is false.
	 */
	public static DosageUnit findUnit(String value) {
		return (DosageUnit) findByKey(units,
				item -> ((DosageUnit) item).getCode(), value);
	}

	/**
	 * Same linear scan as findUnit, but over forms in insertion order. An unknown or null code
	 * returns null rather than throwing, so callers must check the result before using it.
	 */
	public static FormEntry findForm(String value) {
		return (FormEntry) findByKey(forms,
				item -> ((FormEntry) item).getCode(), value);
	}

	/**
	 * A null or empty key returns null before the map is touched. Any other key goes to
	 * HashMap.get, which also yields null for a code that is not present, so every miss looks the
	 * same to the caller.
	 */
	private static String lookup(HashMap map, String key) {
		return !(key == null || key.equals("")) ? (String)map.get(key) : null;
	}

	/**
	 * Worked example: "413" passes the guard and get returns "Intramuskuläre Anwendung". "420"
	 * passes the guard but is not a key, so the result is null. "" never reaches the map.
	 */
	public static String getCategoryName(String key) {
		return lookup(categoryNames, key);
	}

	/**
	 * Inverse of lookup, done by a linear scan of the entry set rather than a second map. It
	 * returns the key of the first entry whose value equals the argument, or null once every entry
	 * has been checked without a match.
	 */
	private static String reverseLookup(HashMap map, String value) {
		// The raw entrySet is cast to a typed Set only so the for-each can declare Map.Entry. Each
		// key and value is still cast to String where it is used.
		for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
			// equals is called on the stored value rather than on the argument. A null argument
			// therefore just fails to match instead of throwing, and this relies on no stored
			// value being null.
			if (((String) entry.getValue()).equals(value)) {
				// Because category names are distinct, at most one entry can reach this return, so
				// the HashMap iteration order never changes which code comes back.
				return (String)entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Example: getCategoryCode("Fertigspritze") scans until the entry for "417" and returns "417".
	 * A name differing in case, or with extra whitespace, matches no entry and returns null.
	 */
	public static String getCategoryCode(String value) {
		return reverseLookup(categoryNames, value);
	}

	/**
	 * The cast from the raw list to ArrayList<DosageUnit> is unchecked. It matches the contents
	 * only as long as nothing but DosageUnit objects is ever put into the list.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<DosageUnit> getUnits() {
		// Returns the shared list itself, not a copy. A caller that adds to, removes from or
		// re-sorts it changes what findUnit scans and what every later caller of getUnits sees.
		return units;
	}

	/**
	 * Same unchecked cast as getUnits. It holds because the static block adds only FormEntry
	 * objects to forms.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<FormEntry> getForms() {
		// Hands out the live forms list, so a change made through it reaches findForm and every
		// later caller.
		return forms;
	}

	/**
	 * Orders units by ascending sort index. For example, indexes 3 and 8 give Integer.compare(3,
	 * 8) < 0, so the unit with index 3 comes first. Integer.compare gives the right sign even for
	 * values whose difference would overflow an int. Collections.sort is stable, so units with
	 * equal indexes keep their order of addition.
	 */
	private static int compareUnits(DosageUnit first, DosageUnit second) {
		return Integer.compare(first.getSortIndex(), second.getSortIndex());
	}

	/**
	 * Linear search shared by findUnit and findForm. mapper.apply turns each element into its key,
	 * the first element whose key equals the search key is returned, and null is returned if none
	 * matches. It makes one mapper call per element until it finds a match, so the cost grows with
	 * list length.
	 */
	private static Object findByKey(List list, Mapper mapper, String key) {
		for (Object o : list) {
			// The mapped key is the receiver of equals, so a null search key never matches. The
			// mapper must return a non-null String for every element it reaches, because a null
			// there would make this call throw a NullPointerException instead of skipping the
			// element.
			if (((String) mapper.apply(o)).equals(key)) {
				// Returns at the first match, so any later element with the same key is never
				// returned and the rest of the list is not visited.
				return o;
			}
		}
		return null;
	}
}
