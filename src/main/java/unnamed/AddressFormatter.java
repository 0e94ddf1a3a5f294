package unnamed;

/**
 * Text of one chat participant: the display name, or the e-mail address when there is none.
 */
public final class AddressFormatter {

    public static String formatAddress(String email, String name) {
        // An empty name also falls back to the e-mail address.
        return name != null && name.length() > 0 ? name : email;
    }
}
