package unnamed;

import java.util.Hashtable;

/**
 * Name/value pairs of one analytics event or screen view.
 */
public final class RequestParams extends Hashtable {
}
