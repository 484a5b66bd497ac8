package app.info;

/**
 * Enum class for display modes.
 *
 */
enum DisplayMode {

    /**
     * Separate from View.GONE, despite sharing its name.
     */
    GONE,

    RIGHT_VISIBLE
}
