package unnamed;

/**
 * Value of the "devmode" entry in the analytics settings.
 */
public final class Environment {

    public static String devMode(int mode) {
        // For example, mode 1 gives "1".
        return String.valueOf(mode);
    }
}
