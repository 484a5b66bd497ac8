// Stand-in for the barcode-capture SDK's scan settings (not available here): the enabled symbologies.
package scanning;

import com.belritra.datacapture.barcode.data.Symbology;

import java.util.EnumSet;
import java.util.Set;

public class ScanSettings {
    private final Set<Symbology> symbologies = EnumSet.noneOf(Symbology.class);

    public void enableSymbology(Symbology symbology, boolean enabled) {
        if (enabled) {
            symbologies.add(symbology);
        } else {
            symbologies.remove(symbology);
        }
    }

    public Set<Symbology> getEnabledSymbologies() {
        return symbologies;
    }
}
