/**
 * Texts of the ad screen.
 */
final class Strings {
    /**
     * These are compile-time constants, so each is inlined where it is used, and changing one
     * requires recompiling the classes that use it.
     */
    static final String adTitle = "Advertisement";
    static final String waiting = "Connecting...";
    static final String continueLabel = "Continue";
    static final String exitLabel = "Exit";
    static final String errorTitle = "Error";
    static final String errorMessage = "The ads could not be loaded.";
}
