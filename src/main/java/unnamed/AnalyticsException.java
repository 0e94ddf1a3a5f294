package unnamed;

/**
 * Unchecked error of Analytics.init.
 */
public class AnalyticsException extends RuntimeException {
}
