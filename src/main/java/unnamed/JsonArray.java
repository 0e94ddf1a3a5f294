/*
 * Keeps its elements in a public Vector. The string constructor parses with JsonObject's reader
 * and rejects any top-level value that is not an array. toString writes the elements back with
 * JsonObject's quoting.
 */
package unnamed;

import java.util.Vector;

/**
 * JSON array of String, Long, Double, Boolean, JsonObject, JsonArray or JsonObject.NULL.
 */
public class JsonArray {

    public Vector items = new Vector();

    public JsonArray() {
    }

    public JsonArray(String json) {
        JsonObject.Reader reader = new JsonObject.Reader(json);
        Object value = reader.readValue();
        // end() makes any text after the value an error, as in "[1] x".
        reader.end();
        if (!(value instanceof JsonArray)) {
            throw new JsonException("JSON array expected");
        }
        // Takes the parsed array's Vector as it is rather than copying its elements.
        items = ((JsonArray) value).items;
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public JsonObject getObject(int index) {
        // elementAt throws for an out-of-range index before the type check runs.
        Object value = items.elementAt(index);
        if (!(value instanceof JsonObject)) {
            throw new JsonException("Element " + index + " is not an object");
        }
        return (JsonObject) value;
    }

    public void add(Object value) {
        items.addElement(value);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Strings are quoted and escaped; other values use their toString, so NULL prints as
            // null.
            JsonObject.append(sb, items.elementAt(i));
        }
        return sb.append(']').toString();
    }
}
