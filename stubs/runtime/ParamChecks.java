// Stand-in for the Kotlin runtime's null check under the name the licensed context factory calls; hands on to kotlin-stdlib.
package runtime;

import kotlin.jvm.internal.Intrinsics;

public class ParamChecks {
    public static void checkNotNull(Object value, String name) {
        Intrinsics.checkNotNull(value, name);
    }
}
