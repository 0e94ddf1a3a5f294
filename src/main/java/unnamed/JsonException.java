package unnamed;

/**
 * Unchecked error of the JSON classes: malformed text, a missing key or a value of the wrong type.
 */
public class JsonException extends RuntimeException {

    /**
     * Unchecked, so parse and lookup errors need not be declared.
     */
    public JsonException(String message) {
        super(message);
    }
}
