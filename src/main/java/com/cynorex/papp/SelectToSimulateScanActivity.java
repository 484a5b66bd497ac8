/*
 * Shows one button for each hard-coded MP XML sample and hands the chosen sample back to the
 * activity that launched this one, as if it had been scanned. onCreate builds the buttons from the
 * plans array and stores each button's array index as its tag. onClick reads that tag back and
 * passes it to selectPlan, which puts the sample's XML string into a result Intent under the key
 * "scanned_data", sets RESULT_OK and finishes. Pressing back finishes with RESULT_CANCELED and no
 * Intent. The plans array is the only shared state, and a tag only means something because
 * onCreate and selectPlan index that same array.
 */
package com.cynorex.papp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import app.util.AppLog;

/**
 * The activity itself is the click listener for every generated button, so onClick cannot tell
 * buttons apart by which object they are and relies only on the Integer tag each button carries.
 */
public class SelectToSimulateScanActivity extends Activity implements View.OnClickListener {
	/**
	 * Each planXmlN is one complete MP document in a single Java literal. Attribute quotes are
	 * escaped as \" for Java. XML entities such as &amp;, &quot; and &lt; stay in the string as
	 * written and are resolved only by whatever parses it, so replacing them with the bare
	 * characters would break the XML. The literals contain non-ASCII characters such as ü, ß and
	 * ½. The source must be compiled with the encoding it was saved in, or these strings change
	 * silently.
	 */
	String planXml1 = "<MP v=\"025\" U=\"02BD2867FB024401A590D59D94E1FFAE\" l=\"de-DE\"><P g=\"Jürgen\" f=\"Wernersen\" b=\"19400324\"/><A n=\"Praxis Dr. Michael Müller\" s=\"Schloßstr. 22\" z=\"10555\" c=\"Berlin\" p=\"030-1234567\" e=\"dr.mueller@kbv-net.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"230272\" m=\"1\" du=\"1\" r=\"Herz/Blutdruck\"/><M p=\"2223945\" m=\"1\" du=\"1\" r=\"Blutdruck\"/><M p=\"558736\" m=\"20\" v=\"20\" du=\"p\" i=\"Wechseln der Injektionsstellen, unmittelbar vor einer Mahlzeit spritzen\" r=\"Diabetes\"/><M p=\"9900751\" v=\"1\" du=\"1\" r=\"Blutfette\"/></S><S t=\"zu besonderen Zeiten anzuwendende Medikamente\"><M p=\"2239828\" t=\"alle drei Tage 1\" du=\"1\" i=\"auf wechselnde Stellen aufkleben\" r=\"Schmerzen\"/></S><S c=\"418\"><M p=\"2455874\" m=\"1\" du=\"1\" r=\"Stimmung\"/></S></MP>";

	/**
	 * Unlike planXml1, some M elements here are not self-closing: they wrap W child elements, so
	 * each opening M needs its matching closing tag inside the literal for the document to stay
	 * well-formed XML.
	 */
	String planXml2 = "<MP v=\"025\" U=\"4001B2C2231B4E32AF1A24DE10C31E03\" l=\"de-DE\"><P g=\"Ricarda\" f=\"Musterfrau\" b=\"19470425\"/><A n=\"Praxis Dr. Michael Müller\" s=\"Schloßstr. 22\" z=\"10555\" c=\"Berlin\" p=\"030-1234567\" e=\"dr.mueller@kbv-net.de\" t=\"2018-07-01T12:00:00\"/><O ai=\"Laktose\"/><S><M f=\"TAB\" m=\"1\" v=\"1\" du=\"1\" r=\"Diabetes\"><W w=\"Metformin\" s=\"500 mg\"/></M><M f=\"TAB\" m=\"1\" du=\"1\" r=\"Blutdruck\"><W w=\"Lisinopril\" s=\"5 mg\"/></M></S><S t=\"Antibiotikatherapie für 7 Tage (31.5. bis 6.6.)\"><M p=\"2394397\" m=\"1\" d=\"1\" v=\"1\" du=\"1\" r=\"Bronchitis\"/></S><S t=\"Neurologische Medikation (Dr. A. Schneider)\"><M p=\"11186232\" t=\"siehe nächste Zeile\" i=\"Feste Einnahmezeiten beachten!\" r=\"Parkinson\" x=\"Einnahmezeiten Parkinsonmedikation: 8:30 = 1 Tabl.; 12:30 = 2 Tabl.; 16:00 = 1 Tabl.; 18:30 = 1 Tabl.\"/></S></MP>";

	String planXml3 = "<MP v=\"025\" U=\"E83F2A1E65AE4631AFA8993118E46EA6\" l=\"de-DE\"><P g=\"Anton\" f=\"Beispiel\" b=\"19400101\"/><A n=\"Beispiel-Apotheke\" s=\"Musterweg 1\" z=\"01662\" c=\"Meißen\" p=\"03521-1234567\" e=\"info@beispiel-apotheke.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"536338\" m=\"10\" d=\"6\" v=\"8\" du=\"p\" i=\"vor den Mahlzeiten, nach Messergebnis\" r=\"Diabetes mellitus\"/><M p=\"5387825\" t=\"Siehe Hinweis\" du=\"p\" i=\"Abends 18-30 I.E. nach Messergebnis\" r=\"Diabetes mellitus\"/><M p=\"8839133\" m=\"1\" v=\"1\" du=\"1\" i=\"zu oder unmittelbar nach den Mahlzeiten\" r=\"Diabetes mellitus\"/><M p=\"811744\" m=\"1/2\" v=\"1\" du=\"1\" i=\"30 min vor dem Frühstück\" r=\"Schilddrüsenunterfunktion\"/><M p=\"1562556\" m=\"1\" du=\"1\" r=\"Wassereinlagerung Beine\"/><M p=\"1755717\" m=\"1\" du=\"1\" i=\"ggf. bei weiter niedrigem Blutdruck früh nur 0,5\" r=\"Bluthochdruck\"/><M p=\"1014949\" m=\"1\" du=\"1\" r=\"Bluthochdruck\"/></S><S c=\"411\"><M p=\"8533670\" t=\"bei Bedarf 1 Tabl\" du=\"1\" i=\"nur im Bedarfsfall\" r=\"Schmerzen\"/><M p=\"4443361\" m=\"30\" d=\"30\" v=\"30\" du=\"6\" i=\"nur im Bedarfsfall\" r=\"Schmerzen\"/></S></MP>";

	String planXml4 = "<MP v=\"025\" U=\"EA620D79D334428CBA6203181EAA1379\" l=\"de-DE\"><P g=\"Ivan\" f=\"Ivanov\" b=\"19580213\" t=\"Prof. Dr.\"/><A n=\"Beispiel-Apotheke\" s=\"Musterweg 1\" z=\"01662\" c=\"Meißen\" p=\"03521-1234567\" e=\"info@beispiel-apotheke.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"5701380\" m=\"1\" du=\"1\" r=\"Schilddrüse\"/><M p=\"1016440\" m=\"1\" du=\"1\" r=\"Bluthochdruck\"/><M p=\"602905\" m=\"1\" du=\"1\" r=\"Magenbeschwerden\"/></S><S c=\"418\"><M p=\"2246627\" t=\"siehe Hinweistext\" du=\"1\" i=\"bei Bedarf 1 Tablette, bevorzugt abends\" r=\"Heuschnupfen\"/><M p=\"3436979\" m=\"1\" v=\"1\" du=\"o\" i=\"bei Bedarf (Pollenflug) morgens und abends je 1 Sprühstoß pro Nasenloch\" r=\"Heuschnupfen\"/><M p=\"4512286\" t=\"siehe Hinweistext\" i=\"Behandl. fortsetzen; mind. 2x/Woche auf erkrankten Nagel auftragen\" r=\"Nagelpilz\"/><R t=\"Pflegecreme (Basiscreme DAC, Nachtkerzenöl 10%)  -- täglich auf die betroffenen Stellen --\"/></S></MP>";

	/**
	 * planXml5 and planXml6 carry the same U value and z="2" and differ in a, "1" against "2"; the
	 * same pattern holds for planXml7 and 8, 16 and 17, 20 and 21, and 24 and 25, and the plans
	 * array labels each such pair with "(Seite 1)" and "(Seite 2)".
	 */
	String planXml5 = "<MP v=\"025\" U=\"57D5FC3D08E14676875564CFD6412399\" a=\"1\" z=\"2\" l=\"de-DE\"><P g=\"Rudolf\" f=\"Testmann\" b=\"19591019\"/><A kik=\"123456789\" n=\"Dr. Neuron, Krankenhaus XYZ\" s=\"Schloßstr. 22\" z=\"10555\" c=\"Berlin\" p=\"030-1234567\" e=\"dr.neuron@KH-XYZ.de\" t=\"2018-07-01T12:00:00\"/><S c=\"412\"><M p=\"2223945\" m=\"1\" du=\"1\" r=\"Blutdruck\"/><M p=\"4634724\" m=\"1\" du=\"1\" r=\"Blutdruck\"/><M p=\"6718649\" m=\"1\" du=\"1\" r=\"Blutverdünner\"/><M p=\"9533264\" v=\"1\" du=\"1\" r=\"Blutfette\"/><M p=\"1725082\" m=\"1\" d=\"1\" v=\"1\" du=\"1\" i=\"nach den Mahlzeiten einnehmen\" r=\"Zucker\"/><M p=\"7052750\" h=\"1\" du=\"1\" r=\"Schlafen\"/><M p=\"6564270\" v=\"1\" du=\"1\" r=\"Gicht\"/><M p=\"2754677\" m=\"1\" du=\"1\" r=\"Schilddrüse\"/></S><S c=\"411\"><M p=\"1418931\" m=\"10\" d=\"10\" du=\"s\" r=\"Verstopfung\"/><M p=\"3909372\" h=\"1/2\" du=\"1\" i=\"nur bei Schlaflosigkeit ab 22:00 Uhr\" r=\"Schlaflosigkeit\"/></S><S c=\"421\"><X t=\"tägliche Blutdruckmessung; Blutzuckermessungen 3mal täglich, solange Cortison eingenommen wird (siehe nächste Seite)\"/><X t=\"Lähmung Gesichtsnerv: 3mal täglich Bewegungsübungen Gesicht laut Anleitung vor dem Spiegel; nachts Augenklappe und Augensalbe\"/></S></MP>";

	String planXml6 = "<MP v=\"025\" U=\"57D5FC3D08E14676875564CFD6412399\" a=\"2\" z=\"2\" l=\"de-DE\"><P g=\"Rudolf\" f=\"Testmann\" b=\"19591019\"/><A kik=\"123456789\" n=\"Dr. Neuron, Krankenhaus XYZ\" s=\"Schloßstr. 22\" z=\"10555\" c=\"Berlin\" p=\"030-1234567\" e=\"dr.neuron@KH-XYZ.de\" t=\"2018-07-01T12:00:00\"/><S t=\"Behandlung Gesichtslähmung 13.5. bis einsch. 17.5.\"><M p=\"1484543\" m=\"3\" du=\"1\" i=\"5 Tage lang gleiche Dosierung einnehmen!\" r=\"Gesichtslähmung\"/></S><S t=\"Behandlung Gesichtslähmung am 18.5.\"><M p=\"1484543\" m=\"2,5\" du=\"1\" i=\"Erster Tag Dosisreduzierung\" r=\"Gesichtslähmung\"/></S><S t=\"Behandlung Gesichtslähmung am 19.5.\"><M p=\"1484543\" m=\"2\" du=\"1\" r=\"Gesichtslähmung\"/></S><S t=\"Behandlung Gesichtslähmung am 20.5.\"><M p=\"1484543\" m=\"1,5\" du=\"1\" r=\"Gesichtslähmung\"/></S><S t=\"Behandlung Gesichtslähmung am 21.5.\"><M p=\"1484543\" m=\"1\" du=\"1\" r=\"Gesichtslähmung\"/></S><S t=\"Behandlung Gesichtslähmung am 22.5.\"><M p=\"1484543\" m=\"1/2\" du=\"1\" i=\"letzer Tag - danach Prednisolon nicht mehr einnehmen\" r=\"Gesichtslähmung\"/></S><S t=\"zusätzliche Maßnahmen\"><X t=\"nachts ca. 1 cm Dexpanthenol-Augensalbe in rechtes Auge und mit Uhrglas-Augenverband abkleben\"/><X t=\"täglich mehrmals künstliche Tränen in rechtes Auge träufeln\"/></S></MP>";

	/**
	 * The w value written as Trimethoprim\\Sulfamethoxazol holds a single backslash at runtime,
	 * because the doubled backslash is a Java escape; dropping one would leave the invalid escape
	 * \S and stop compilation. The &amp; in the R element reaches the caller as five characters
	 * and turns into & only when the XML is parsed.
	 */
	String planXml7 = "<MP v=\"025\" U=\"4AF24B4303BD4261B3E9BB53370D3898\" a=\"1\" z=\"2\" l=\"de-DE\"><P g=\"Erika-Annemarie\" f=\"Maxdata-Demonstration\" egk=\"P123456789\" b=\"19641019\"/><A n=\"Apotheke Winfried Wagenmüller\" s=\"Hauptstraße 55\" z=\"99900\" c=\"Furth am Wald\" p=\"098765-12345678\" e=\"mail@Wagenmueller-Apotheke.de\" t=\"2018-07-01T12:00:00\"/><O ai=\"Katzenhaare\" w=\"125\"/><S><M p=\"55509\" m=\"1\" d=\"1\" v=\"1\" du=\"5\" i=\"kompletter Sprühstoß\" r=\"Heuschnupfen\"/><M p=\"2340148\" m=\"1/4\" d=\"1/4\" v=\"1/4\" du=\"1\" i=\"in 1 Glas Wasser lösen\" r=\"Osteoporose\"/><M p=\"7381821\" m=\"1\" du=\"1\" i=\"nach der Mahlzeit\" r=\"hoher Blutdruck\"/><M f=\"SUS\" t=\"alle 8 Stunden 1\" du=\"#\" i=\"max. 3 Tage (1 Messlöffel=5ml)\" r=\"Harnwegsinfekt\"><W w=\"Trimethoprim\\Sulfamethoxazol\"/></M><M f=\"TAB\" m=\"1/2\" d=\"1/2\" v=\"1/2\" du=\"1\" i=\"bitte an die Zeiten halten\" r=\"Blutdruck\"><W w=\"Amlodipin (Besilat)\" s=\"10 mg\"/><W w=\"Hydrochlorothiazid\" s=\"25 mg\"/><W w=\"Olmesartan Medoxomil\" s=\"40 mg\"/></M><M f=\"PUL\" du=\"8\" i=\"Dosierung war nicht bekannt\" r=\"Magen-Darm Beschw.\"><W w=\"Ein-neuer2Wirkstoff\" s=\"10 mg\"/></M><M a=\"Omcilon-A Orabase\" fd=\"Mundcre\" m=\"1\" d=\"1\" v=\"1\" h=\"1\" du=\"q\" i=\"in Brasilien erworben\" r=\"Mundbläschen\"><W w=\"Acetonido de Triancinolona\" s=\"1 mg/g\"/></M><R t=\"Hautsalbe (Polidocanol-600-Zinkoxidschüttelmixtur 5% 2x täglich auf Handflächen (mo. &amp; ab. Nach Händewaschen) schuppiges Exanthem\"/></S></MP>";

	String planXml8 = "<MP v=\"025\" U=\"4AF24B4303BD4261B3E9BB53370D3898\" a=\"2\" z=\"2\" l=\"de-DE\"><P g=\"Erika-Annemarie\" f=\"Maxdata-Demonstration\" egk=\"P123456789\" b=\"19641019\"/><A n=\"Apotheke Winfried Wagenmüller\" s=\"Hauptstraße 55\" z=\"99900\" c=\"Furth am Wald\" p=\"098765-12345678\" e=\"mail@Wagenmueller-Apotheke.de\" t=\"2018-07-01T12:00:00\"/><O ai=\"Katzenhaare\" w=\"125\"/><S c=\"418\"><M f=\"TAB\" t=\"1-0-1-0-1-0\" du=\"1\" i=\"bei Bedarf\"><W w=\"Diphenhydramin-HCl\" s=\"50 mg\"/></M></S><S t=\"Sehr wichtige Angaben\"><X t=\"Bitte messen Sie Ihren Blutdruck täglich! Nächster Impftermin: 20.10.2017. Bei Rissen in der Hornhaut bitte Desinfektion auftragen.\"/></S></MP>";

	String planXml9 = "<MP v=\"025\" U=\"B544B6976AB84E3498AA96D8E6FA29C1\" l=\"de-DE\"><P g=\"Michaela\" f=\"Musterhausen\" egk=\"P123456789\" b=\"19361213\" t=\"Dr.\" v=\"von\" z=\"Freifrau\"/><A n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"4213974\" m=\"1\" du=\"1\" i=\"während der Mahlzeiten\" r=\"Bluthochdruck\"/><M p=\"6453174\" m=\"1\" du=\"1\" i=\"während der Mahlzeiten\" r=\"Bluthochdruck\"/><M p=\"4129423\" v=\"1\" du=\"1\" i=\"während der Mahlzeiten\" r=\"art. Verschluss\"/><M p=\"1048888\" v=\"1\" du=\"1\" i=\"nach der Mahlzeit\" r=\"erhöhte Blutfette\"/></S><S c=\"416\"><M p=\"544757\" m=\"20\" v=\"10\" du=\"p\" i=\"subkutan\" r=\"Diabetes\"/></S><S c=\"411\"><M p=\"4877970\" t=\"max. 3\" du=\"5\" i=\"akut\" r=\"Herzschmerzen\"/><M p=\"2083906\" h=\"1\" du=\"1\" i=\"bei Bedarf\" r=\"Schlaflosigkeit\"/></S><S c=\"422\"><X t=\"Bitte messen Sie Ihren Blutdruck täglich!\"/></S></MP>";

	String planXml10 = "<MP v=\"025\" U=\"59B4E2AD60B24D1480FF12D8B10D735E\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 1\" b=\"19601004\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><O ai=\"ß-Blocker\"/><S><M p=\"1755692\" m=\"1\" du=\"1\"/><M p=\"766736\" d=\"1\" du=\"1\"/><M p=\"8725412\" m=\"1\" v=\"1\" du=\"1\"/><M p=\"1970002\" v=\"1\" du=\"1\"/></S></MP>";

	/**
	 * Here the O element carries an x attribute instead of ai, and the S element ends with an X
	 * element after its M entries, so the children of S are not all M elements.
	 */
	String planXml11 = "<MP v=\"025\" U=\"A0B71A1BC7C948CD8C5C0F6BCD53880E\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 2\" b=\"19420606\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><O x=\"Unvertr.:  Spasmex nicht vertragen\"/><S><M p=\"11186344\" d=\"1\" v=\"1\" h=\"1\" du=\"1\" r=\"Parkinson\"/><M p=\"2460326\" m=\"1\" du=\"1\" i=\"Ret Beginn 07.04.17\" r=\"Parkinson\"/><M p=\"2526491\" du=\"p\" i=\"nach Schema\" r=\"Diabetes\"/><M p=\"3146402\" m=\"1\" du=\"1\" i=\"Beginn 07.04.17\" r=\"Parkinson\"/><M p=\"447830\" m=\"1\" d=\"1\" du=\"1\" i=\"Beginn 07.04.17\" r=\"Parkinson\"/><M p=\"2238579\" m=\"1\" du=\"1\" r=\"Parkinson\"/><X t=\"Prof. Balder\"/></S></MP>";

	String planXml12 = "<MP v=\"025\" U=\"FA6C1B32D35C42A5818CF945A8BEC22E\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 3\" b=\"19260000\" s=\"W\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T13:54:00\"/><S><M p=\"773972\" m=\"1\" du=\"1\"/><M p=\"1566347\" m=\"1\" du=\"1\"/><M p=\"6312060\" d=\"1\" du=\"1\"/><M p=\"4022406\" m=\"1\" du=\"1\"/><M p=\"6453151\" m=\"1\" du=\"1\"/><M p=\"7581276\" m=\"1\" du=\"1\"/><M p=\"1969938\" m=\"1\" v=\"1\" du=\"1\" i=\"Bis einschl.08.09.2017\"/></S></MP>";

	/**
	 * Some attribute values keep leading or trailing spaces, such as the i value that starts with
	 * a space; XML parsing does not trim spaces inside attribute values, so trimming them here
	 * changes the text the receiver reads.
	 */
	String planXml13 = "<MP v=\"025\" U=\"62ED2C397D804CE68461EE5B7A7516D8\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 4\" b=\"19511013\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><O x=\"Epilepsie Inkontinenz PEG-Anlage seit 2010\"/><S><M p=\"109145\" t=\"jeden Tag\" du=\"1\" i=\" ab 02.04.2017 [Mo (1) ]\"/><M p=\"1578681\" t=\"nach Bedarf\" du=\"q\" i=\"am Morgen und am Abend nach der Körperpflege\" r=\"wenn Augen verklebt und rot\"/><M p=\"6884365\" t=\"nach Bedarf\" du=\"6\" i=\"E9\" r=\"bei Husten und Verschleimung\"/><M p=\"6455807\" t=\"nach Bedarf\" du=\"4\" r=\"nach 1 Tag kein Stuhlgang sofort Macrogol\"/><M p=\"7387887\" t=\"nach Bedarf\" du=\"6\" r=\"bei Fieber über 38,5 C / bei Schmerzen \"/><M p=\"766736\" t=\"jeden Tag\" du=\"1\" i=\"ab 21.04.2017 \"/><M p=\"5744567\" t=\"jeden Tag\" du=\"1\" i=\"ab 21.04.2017\"/><X t=\"Absaugen nach Bedarf;  bei starker Verschleimung, starkes Brodeln: ist ständig verschleimt und brodelt leicht\"/></S></MP>";

	String planXml14 = "<MP v=\"025\" U=\"1E83EAD813904AA7BD4DB6B931FE5EAD\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 5\" b=\"19621012\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"229464\" t=\"früh 1x abend 1/2\" du=\"1\"/><M p=\"580339\" t=\"früh 1/2\" du=\"1\"/><M p=\"1983654\" t=\"früh 5mg abend 5mg\" du=\"1\"/><M p=\"1602592\" t=\"früh+abends 1200mg\" du=\"1\"/><M p=\"10824340\" t=\"früh 10\" du=\"6\"/><M p=\"3780984\" t=\"alle 6 Std.\" du=\"1\"/><M p=\"5541315\" t=\"zur Zeit abend 1/2\" du=\"1\"/><M p=\"3086350\" t=\"bei Bedarf\" du=\"1\" i=\"höchstens 2X\"/></S></MP>";

	String planXml15 = "<MP v=\"025\" U=\"951696E226564967BB7BC512A732F5A6\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 6\" b=\"19661010\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"148932\" t=\"1-0-0-0-0\" du=\"1\" r=\"Blutverdünnung\"/><M p=\"766699\" t=\"1/2-0-0-1/2-0\" du=\"1\" r=\"Blutdruck\"/><M p=\"228921\" t=\"1-0-0-1-0\" du=\"1\" r=\"Blutdruck\"/><M p=\"773972\" t=\"1-0-0-0-0\" du=\"1\" r=\"Herz\"/><M p=\"4903816\" t=\"0-1-0-0-0\" du=\"1\" i=\"Samstag u. Sonntag PAUSE, weiter nach Angabe\" r=\"Herz\"/><M p=\"6486305\" t=\"0-0-0-1-0\" du=\"1\" r=\"Magen\"/><M p=\"3634343\" t=\"0-0-0-1-0\" du=\"1\" r=\"Schlafen\"/><X t=\"Gewichtskontrolle täglich\"/></S></MP>";

	String planXml16 = "<MP v=\"025\" U=\"F30ACCEDCEC24A018BFD5B0DB3AB0814\" a=\"1\" z=\"2\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 7\" b=\"19701111\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"229464\" m=\"1\" v=\"1\" du=\"1\"/><M p=\"773972\" m=\"1\" d=\"1/2\" du=\"1\"/><M p=\"1234533\" m=\"1\" du=\"1\"/><M p=\"4903822\" m=\"1\" du=\"1\"/><M p=\"6312060\" d=\"1\" du=\"1\"/><M p=\"2198012\" m=\"1\" du=\"1\"/><M p=\"939510\" m=\"1\" du=\"1\"/><M p=\"250665\" v=\"1\" du=\"1\"/><M p=\"745740\" m=\"1/2\" du=\"1\"/><M p=\"8855043\" m=\"1\" d=\"1\" v=\"1\" du=\"1\"/><M p=\"8461456\" m=\"1\" du=\"1\"/><M p=\"1215719\" m=\"1\" du=\"4\"/><M p=\"7387887\" m=\"20\" d=\"20\" v=\"20\" du=\"6\"/><M p=\"1097800\" t=\"0-0-5-10ml-0\" du=\"s\"/><M p=\"7732083\" m=\"2\" v=\"2\" du=\"5\"/></S></MP>";

	String planXml17 = "<MP v=\"025\" U=\"F30ACCEDCEC24A018BFD5B0DB3AB0814\" a=\"2\" z=\"2\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 7\" b=\"19701111\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"168739\" t=\"5gtt-5gtt-5gtt-5gtt\" du=\"6\" i=\"zusammen mit 2 ml NaCl 0,9%\"/><M p=\"2836180\" t=\"20gtt-20gtt-20gtt-20\" du=\"6\" i=\"zusammen mit 2 ml NaCl 0,9%\"/></S></MP>";

	String planXml18 = "<MP v=\"025\" U=\"9A07BAC461EC4FEDBF41FC12BA6C3DAE\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 8\" b=\"19380101\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T16:32:00\"/><S><M p=\"2535113\" t=\"1-0-0-0-0-0-0\" du=\"1\"/><M p=\"2200938\" t=\"0-1-1-1-1-0-0\" du=\"1\" i=\"L Dopa/Carbidopa\"/><M p=\"176101\" t=\"0-1-0-0-0-0-0\" du=\"1\"/><M p=\"250665\" t=\"0-0-0-0-0-1-0\" du=\"1\"/><M p=\"9494506\" t=\"0-0-0-0-1-0-0\" du=\"1\"/><M p=\"6488652\" t=\"0-1-0-0-0-0-0\" du=\"1\"/><M p=\"1234533\" t=\"0-0-1-0-0-0-0\" du=\"1\"/><M p=\"1215719\" t=\"0-1-0-0-0-0-0\" du=\"4\"/><M p=\"7394545\" t=\"0-1-0-0-1-0-0\" du=\"1\" i=\"früh und abends\"/><M p=\"773883\" t=\"0-1-1-1-1-1-0\" du=\"1\"/><X t=\"handschriftliche tabl. Auflistung des Dosierschemas nach 6:00-07:00-11:00-15:00-19:00-22:00-0\"/></S></MP>";

	String planXml19 = "<MP v=\"025\" U=\"77091EFC58A945C48BF10586B2374067\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 9\" b=\"19501115\" s=\"W\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><S><M p=\"7292431\" m=\"1\" du=\"1\"/><M p=\"278250\" t=\"0-0-(1/2)-b.Bed.\" du=\"1\"/><M p=\"6733666\" m=\"1\" du=\"1\"/><M p=\"6861370\" t=\"1/4 b.Bed.-0-0-0\" du=\"1\"/><M p=\"7581974\" m=\"1\" du=\"1\" i=\"Dr. Dreisen\" r=\"Blutdruck\"/><M p=\"715756\" v=\"1/2\" du=\"1\" i=\"Dr. Paulsen\" r=\"Cholesterin\"/><M p=\"5881985\" v=\"1\" du=\"1\" i=\"Dr. Paulsen; 11.09. abgesetzt!!\"/></S></MP>";

	/**
	 * The r value &lt;nicht lesbar&gt; is escaped because a bare < is not allowed inside an XML
	 * attribute value; written out unescaped, the document would fail to parse.
	 */
	String planXml20 = "<MP v=\"025\" U=\"9AC45AB69AAA49989ACCCC52746F61BA\" a=\"1\" z=\"2\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 10\" b=\"19660101\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><O ai=\"Cortison\" x=\"Auflistung sämtlicher Operationen\"/><S><M p=\"2754677\" t=\"1-0-0-0-0\" du=\"1\" r=\"Schilddrüse\"/><M p=\"148932\" t=\"0-1-0-0-0\" du=\"1\" r=\"Blutverdünner\"/><M p=\"4170696\" h=\"2\" du=\"1\" r=\"Epilepsie\"/><M p=\"45072\" t=\"1-1-1-1-0\" du=\"1\" r=\"Magen, Darm\"/><M p=\"213799\" t=\"0-1/2-0-1-0\" du=\"1\" r=\"Restless legs\"/><M p=\"1234533\" t=\"1-0-0-0-0\" du=\"1\" r=\"Vitamin\"/><M p=\"1983625\" t=\"1-0-0-1-0\" du=\"1\" i=\"abgesetzt\" r=\"Blutdrucksenker\"/><M p=\"2481570\" m=\"1\" d=\"1\" v=\"1\" h=\"1\" du=\"1\" i=\"abgesetzt\" r=\"Schmerzen\"/><M p=\"3241129\" t=\"0-0-0-2-0\" du=\"1\" r=\"Cholesterin\"/><M p=\"5881985\" t=\"1-0-0-0-0\" du=\"1\" r=\"&lt;nicht lesbar&gt;\"/><M p=\"6197481\" t=\"1-0-0-0-0\" du=\"1\" r=\"Schleimlöser\"/><M p=\"1699775\" t=\"0-0-0-1-0\" du=\"1\" r=\"Restless legs\"/><M p=\"10005777\" t=\"0-0-0-1-0\" du=\"1\" i=\"1x wöchentlich\"/><M p=\"2761051\" t=\"1-0-0-0-0\" du=\"1\"/><M p=\"939510\" t=\"1-0-0-0-0\" du=\"1\" r=\"Magen\"/></S></MP>";

	String planXml21 = "<MP v=\"025\" U=\"9AC45AB69AAA49989ACCCC52746F61BA\" a=\"2\" z=\"2\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 10\" b=\"19660101\"/><A n=\"MP-Drucker\" s=\"Luitpoldstr. 13\" z=\"91054\" c=\"Erlangen\" p=\"09131-815185\" e=\"test@Beispiel-MP.de\" t=\"2018-07-01T12:00:00\"/><O ai=\"Cortison\" x=\"Auflistung sämtlicher Operationen\"/><S><M p=\"5515513\" t=\"0-0-0-0-1\" du=\"1\"/></S></MP>";

	/**
	 * Contains the non-ASCII ½ inside t values and an escaped &amp; in an i value; its M elements
	 * carry no du attribute, so the samples do not all share one set of attributes.
	 */
	String planXml22 = "<MP v=\"025\" U=\"A6261466094C42FFB11DA74E035CC8C0\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 11\" egk=\"M996237218\" b=\"19260225\" s=\"M\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><O w=\"89\"/><S c=\"412\"><M p=\"2355262\" m=\"1\"/><M p=\"7097020\" m=\"1\"/><M p=\"773972\" t=\"mo:½-1 mi:(½-1)\" i=\"kann je nach Stauung gesteigert werden bis auf morgens &amp; mittags 1x1\"/><M p=\"972884\" v=\"1\" i=\"nur noch abds 1x1\"/></S><S c=\"418\"><M p=\"6312060\" d=\"1\"/></S></MP>";

	String planXml23 = "<MP v=\"025\" U=\"38987FB9254C40B98DE704DFC901E78F\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 12\" egk=\"R992832646\" b=\"19361108\" s=\"W\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><O w=\"74\"/><S t=\"Akutmedikation\"><M p=\"713881\" m=\"1\" v=\"1\"/></S><S c=\"412\"><M p=\"1343682\" d=\"1\" i=\"lebenslang\"/><M p=\"4315048\" t=\"mo:½\"/><M p=\"5396907\" t=\"abs:½\" i=\"abds statt Ramipril\"/><M p=\"850448\" m=\"1\" v=\"1\"/><M p=\"8705415\" m=\"1\" v=\"1\"/></S><S t=\"Facharztmedikation\"><M p=\"5909985\" v=\"1\"/><M p=\"8541942\" t=\"mo:1 mi:(1) abs:1\"/></S><S c=\"418\"><M p=\"4007393\" i=\"von Orthopädin\"/></S></MP>";

	String planXml24 = "<MP v=\"025\" U=\"08F2CD0FDE614B5FB74B36AE4C92E2B8\" a=\"1\" z=\"2\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 13\" egk=\"C995188927\" b=\"19340925\" s=\"M\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><O w=\"84\"/><S t=\"Akutmedikation\"><M p=\"4432570\" i=\"alle 3 Tg erneuern auf anderer Hautstelle\"/><M p=\"5748789\" v=\"1\"/></S><S c=\"411\"><M p=\"827981\" i=\"bei Bedarf\"/></S><S c=\"412\"><M p=\"1983619\" t=\"mo:½\"/><M p=\"3399847\" t=\"abs:½\"/><M p=\"6706155\" d=\"1\" i=\"lebenslang\"/><M p=\"811721\" m=\"1\"/><M p=\"850307\" t=\"abs:½\"/><M p=\"850419\" t=\"mo:½\"/></S><S t=\"Fremdmedikation\"><M p=\"3574523\" m=\"1\"/><M p=\"940890\" d=\"1\"/></S></MP>";

	String planXml25 = "<MP v=\"025\" U=\"08F2CD0FDE614B5FB74B36AE4C92E2B8\" a=\"2\" z=\"2\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 13\" egk=\"C995188927\" b=\"19340925\" s=\"M\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><O w=\"84\"/><S c=\"418\"><M p=\"5950686\" m=\"1\" d=\"1\" v=\"1\"/></S></MP>";

	String planXml26 = "<MP v=\"025\" U=\"D2E3DB8B5C5E44878EB70C05D4E403F7\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 14\" egk=\"D997307165\" b=\"19430125\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><S t=\"Akutmedikation\"><M p=\"2799421\" d=\"1\" du=\"1\"/><M p=\"3421699\" h=\"1\" du=\"1\"/></S><S c=\"412\"><M p=\"3399847\" m=\"1\" du=\"1\"/><M p=\"3853565\" m=\"2\" d=\"2\" v=\"2\" du=\"1\"/><M p=\"4007393\" du=\"1\" i=\"1x/Monat\"/><M p=\"3271449\" v=\"1\" du=\"1\"/><M p=\"5112117\" m=\"1\" du=\"1\"/><M p=\"7097020\" m=\"1\" du=\"1\"/></S></MP>";

	String planXml27 = "<MP v=\"025\" U=\"D8B8A5A9BF964FD9B5881DCF182AD360\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 15\" egk=\"U995784254\" b=\"19340802\" s=\"W\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><O w=\"69\"/><S c=\"411\"><M p=\"8538101\" du=\"1\"/></S><S c=\"412\"><M p=\"1571302\" m=\"1\" v=\"1\" du=\"1\"/><M p=\"766713\" m=\"1\" du=\"1\"/></S></MP>";

	/**
	 * The &quot; entities let a double quote sit inside a double-quoted attribute; replacing them
	 * with \" would put a bare " into the XML and end the attribute value early once parsed.
	 */
	String planXml28 = "<MP v=\"025\" U=\"64C313FEEE974DAF8EEA4609E155C2A8\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 16\" egk=\"E998982310\" b=\"19740420\" s=\"M\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T09:10:32\"/><O w=\"82\"/><S c=\"412\"><M p=\"2058593\" t=\"abs:½\"/><M p=\"4182765\" t=\"mo:½\"/><M p=\"4473149\" m=\"1\" v=\"1\" i=\"Als &quot;pill in the pocket&quot; bei erneutem Vorhofflimmern\"/><M p=\"11562445\" t=\"mo:½ abs:½\"/><M p=\"5541338\" i=\"nach Pass\"/></S><S c=\"418\"><M p=\"1667870\" m=\"1\"/></S></MP>";

	String planXml29 = "<MP v=\"025\" U=\"850F7E4B310D41428ADDB216C16A234E\" l=\"de-DE\"><P g=\"Testfall\" f=\"Nr. 17\" egk=\"B993955160\" b=\"19400212\" s=\"W\"/><A lanr=\"165630445\" n=\"Dr. Manfred Überall\" s=\"Hauptstraße 55\" z=\"01234\" c=\"Am Ort\" p=\"04562-12345\" e=\"m.ue@praxis-ueberall.de\" t=\"2018-07-01T12:00:00\"/><O w=\"100\"/><S c=\"411\"><M p=\"3146891\" i=\"bei RR Krisen, bei Bedarf\"/><M p=\"4274616\"/><M p=\"6313361\" m=\"1\" v=\"1\"/></S><S c=\"412\"><M p=\"1014949\" v=\"1\"/><M p=\"1343682\" d=\"1\"/><M p=\"2532741\" m=\"1\"/><M p=\"996330\" v=\"1\"/></S><S t=\"Facharztmedikation\"><M p=\"1309142\" m=\"1\" d=\"1\" v=\"1\"/><M p=\"4220276\" m=\"1\"/><M p=\"795028\" m=\"1\" v=\"1\"/></S></MP>";

	/**
	 * Plain pair of button label and XML payload. As a non-static inner class, each instance keeps
	 * a reference to the enclosing activity. Both fields are final, so an entry never changes after
	 * the array is built.
	 */
	private class SamplePlan {
		/**
		 * Used only as button text, after the prefix onCreate adds.
		 */
		private final String title;
		/**
		 * The full XML document, handed to the caller unchanged as the "scanned_data" extra.
		 */
		private final String data;

		public String getTitle() {
			return title;
		}

		/**
		 * Read only by selectPlan when a button is tapped.
		 */
		String getData() {
			return data;
		}

		/**
		 * Stores both references as given with no null check; the plans array passes only literal
		 * titles and the planXml fields.
		 */
		SamplePlan(String title, String data) {
			this.title = title;
			this.data = data;
		}
	}

	/**
	 * Position in this array is both the tag a button gets and the index selectPlan reads, so the
	 * order here fixes the on-screen order and which XML each button returns. This initializer
	 * must stay below the planXml fields: Java rejects a forward reference to an instance field by
	 * simple name inside an initializer, so moving it up would fail to compile. Instance field
	 * initializers run in textual order when the activity object is constructed, before onCreate.
	 */
	SamplePlan plans[] = new SamplePlan[] {
			new SamplePlan("Jürgen Wernersen", planXml1),
			new SamplePlan("Ricarda Musterfrau", planXml2),
			new SamplePlan("Anton Beispiel", planXml3),
			new SamplePlan("Ivan Ivanov", planXml4),
			new SamplePlan("Rudolf Testmann (Seite 1)", planXml5),
			new SamplePlan("Rudolf Testmann (Seite 2)", planXml6),
			new SamplePlan("Erika Maxdata (Seite 1)", planXml7),
			new SamplePlan("Erika Maxdata (Seite 2)", planXml8),
			new SamplePlan("Michaela Musterhausen", planXml9),
			new SamplePlan("Testfall Nr.1", planXml10),
			new SamplePlan("Testfall Nr.2", planXml11),
			new SamplePlan("Testfall Nr.3", planXml12),
			new SamplePlan("Testfall Nr.4", planXml13),
			new SamplePlan("Testfall Nr.5", planXml14),
			new SamplePlan("Testfall Nr.6", planXml15),
			new SamplePlan("Testfall Nr.7 (Seite 1)", planXml16),
			new SamplePlan("Testfall Nr.7 (Seite 2)", planXml17),
			new SamplePlan("Testfall Nr.8", planXml18),
			new SamplePlan("Testfall Nr.9", planXml19),
			new SamplePlan("Testfall Nr.10 (Seite 1)", planXml20),
			new SamplePlan("Testfall Nr.10 (Seite 2)", planXml21),
			new SamplePlan("Testfall Nr.11", planXml22),
			new SamplePlan("Testfall Nr.12", planXml23),
			new SamplePlan("Testfall Nr.13 (Seite 1)", planXml24),
			new SamplePlan("Testfall Nr.13 (Seite 2)", planXml25),
			new SamplePlan("Testfall Nr.14", planXml26),
			new SamplePlan("Testfall Nr.15", planXml27),
			new SamplePlan("Testfall Nr.16", planXml28),
			new SamplePlan("Testfall Nr.17", planXml29)
    };

	/**
	 * index must lie in 0..plans.length-1, or the lookup throws ArrayIndexOutOfBoundsException. The
	 * only caller passes a tag set in onCreate from the loop index, so it stays in range there.
	 */
	private void selectPlan(int index) {
        // No action or component is set; the Intent only carries the extra handed back through
        // setResult.
        Intent intent = new Intent();
        // The XML goes in as a String extra, so the launching activity has to read it with a
        // String getter under the same key "scanned_data"; for example, index 9 sends planXml10.
        intent.putExtra("scanned_data", plans[index].getData());
        // The result has to be set before finish() to reach the launching activity, so these two
        // calls must keep this order.
        setResult(RESULT_OK, intent);
        // Once the activity finishes, the framework hands RESULT_OK and this Intent to the
        // launching activity's onActivityResult, provided that activity started this one for a
        // result.
        finish();
    }

    /**
     * Overriding back makes a cancelled selection explicit instead of leaving the result to the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        // No intent is attached, so a cancelled selection carries no scanned_data at all.
        setResult(RESULT_CANCELED);
        // Ends the activity, so the caller gets RESULT_CANCELED with a null data Intent.
        finish();
    }

    /**
     * Called for every generated button, since onCreate registers this activity on each of them.
     */
    @Override
    public void onClick(View v) {
        // getTag returns Object; the (int) cast unboxes the Integer stored by setTag(i) in
        // onCreate. A view with a null tag would throw NullPointerException here and one with a
        // non-Integer tag ClassCastException, so this listener works only for the buttons built in
        // onCreate.
        selectPlan((int) v.getTag());
    }

    /**
     * Builds the buttons again each time the activity is created, including when a configuration
     * change recreates it; savedInstanceState is only passed on to super and restores nothing for
     * the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity requires this call; leaving it out makes the framework throw
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);
        // Passes "SelectToSimulateScanActivity", the simple class name, to AppLog.
        AppLog.logOnCreate(this.getClass().getSimpleName());
        // Must run before findViewById below; with no content view inflated, that lookup finds
        // nothing and returns null.
        setContentView(R.layout.select_to_simulate_scan);

        // layout_main in select_to_simulate_scan must be a LinearLayout, or this throws
        // ClassCastException. If the id is absent from the layout, findViewById returns null and
        // the next line throws NullPointerException.
        LinearLayout layoutView = findViewById(R.id.layout_main);

        // Drops any children the layout file declares inside layout_main, so the container ends up
        // holding exactly plans.length generated buttons, which is 29 with the current array.
        layoutView.removeAllViews();

        // One button per sample plan; the tag holds the plan's index
        for (int i = 0; i < plans.length; ++i) {
            // Created in code with the activity as context, so each button gets the default Button
            // styling from the theme and nothing from the layout file.
            Button btn = new Button(this);
            // The label is the prefix plus the title; index 9 gives "Plan von Testfall Nr.1".
            btn.setText("Plan von " + plans[i].getTitle());
            // The int is autoboxed to an Integer; this is the index onClick later passes to
            // selectPlan.
            btn.setTag(i);
            // All buttons share this one activity as their listener.
            btn.setOnClickListener(this);
            // Buttons are appended in loop order, so they appear in the same order as the plans
            // array.
            layoutView.addView(btn);
        }
    }
}
