// Stand-in for the Kotlin runtime's null checks that the SDK copies call; hands on to kotlin-stdlib.
package runtime;

import kotlin.jvm.internal.Intrinsics;

public class ParamChecks {
    public static void checkNotNull(Object value, String name) {
        Intrinsics.checkNotNull(value, name);
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullValue(Object value, String name) {
        Intrinsics.checkNotNullExpressionValue(value, name);
    }
}
