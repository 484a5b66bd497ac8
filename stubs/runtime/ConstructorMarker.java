// Stand-in for the Kotlin runtime's default-constructor marker (not available by this name); type only.
package runtime;

public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
