package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * JSON object: parses request replies and builds request bodies; toString() gives compact JSON.
 */
public class JsonObject {

    /** The JSON null value; its toString() is "null". */
    public static final Object NULL = new Object() {
        public String toString() {
            return "null";
        }
    };

    private final Hashtable values = new Hashtable();

    public JsonObject() {
    }

    public JsonObject(String json) {
        Reader reader = new Reader(json);
        Object value = reader.readValue();
        reader.end();
        if (!(value instanceof JsonObject)) {
            throw new JsonException("JSON object expected");
        }
        values.putAll(((JsonObject) value).values);
    }

    /** Returns the value, JsonObject.NULL for a JSON null, or null if the key is missing. */
    public Object get(String key) {
        return values.get(key);
    }

    private Object value(String key) {
        Object value = values.get(key);
        if (value == null) {
            throw new JsonException("Missing key " + key);
        }
        return value;
    }

    public JsonObject getObject(String key) {
        Object value = value(key);
        if (!(value instanceof JsonObject)) {
            throw new JsonException(key + " is not an object");
        }
        return (JsonObject) value;
    }

    public JsonObject optObject(String key) {
        Object value = values.get(key);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    public JsonArray getArray(String key) {
        Object value = value(key);
        if (!(value instanceof JsonArray)) {
            throw new JsonException(key + " is not an array");
        }
        return (JsonArray) value;
    }

    public String getString(String key) {
        return value(key).toString();
    }

    public String getString(String key, String def) {
        Object value = values.get(key);
        return value == null || value == NULL ? def : value.toString();
    }

    public String getStringOrNull(String key) {
        return getString(key, null);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object value = value(key);
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        if (value instanceof Double) {
            return (long) ((Double) value).doubleValue();
        }
        try {
            return Long.parseLong((String) value);
        } catch (Exception e) {
            throw new JsonException(key + " is not a number");
        }
    }

    public boolean getBoolean(String key) {
        Object value = value(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        throw new JsonException(key + " is not a boolean");
    }

    /** True if the key is missing or its value is JSON null. */
    public boolean isNull(String key) {
        Object value = values.get(key);
        return value == null || value == NULL;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /** A null value removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(sb, key);
            sb.append(':');
            append(sb, values.get(key));
        }
        return sb.append('}').toString();
    }

    static void append(StringBuffer sb, Object value) {
        if (value instanceof String) {
            quote(sb, (String) value);
        } else {
            sb.append(value);
        }
    }

    static void quote(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < ' ') {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** Recursive-descent reader over one JSON text. */
    static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        private char next() {
            skipSpace();
            if (pos >= text.length()) {
                throw new JsonException("Unexpected end of JSON");
            }
            return text.charAt(pos++);
        }

        private void skipSpace() {
            while (pos < text.length() && text.charAt(pos) <= ' ') {
                pos++;
            }
        }

        private void expect(char c) {
            if (next() != c) {
                throw new JsonException("'" + c + "' expected at " + (pos - 1));
            }
        }

        /** Fails if anything but white space follows the value. */
        void end() {
            skipSpace();
            if (pos < text.length()) {
                throw new JsonException("Text after JSON value at " + pos);
            }
        }

        Object readValue() {
            char c = next();
            switch (c) {
                case '{': {
                    JsonObject object = new JsonObject();
                    if (next() == '}') {
                        return object;
                    }
                    pos--;
                    do {
                        expect('"');
                        String key = readString();
                        expect(':');
                        object.values.put(key, readValue());
                        c = next();
                    } while (c == ',');
                    if (c != '}') {
                        throw new JsonException("'}' expected at " + (pos - 1));
                    }
                    return object;
                }
                case '[': {
                    JsonArray array = new JsonArray();
                    if (next() == ']') {
                        return array;
                    }
                    pos--;
                    do {
                        array.items.addElement(readValue());
                        c = next();
                    } while (c == ',');
                    if (c != ']') {
                        throw new JsonException("']' expected at " + (pos - 1));
                    }
                    return array;
                }
                case '"':
                    return readString();
                default:
                    pos--;
                    return readLiteral();
            }
        }

        private String readString() {
            StringBuffer sb = new StringBuffer();
            while (true) {
                if (pos >= text.length()) {
                    throw new JsonException("Unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw new JsonException("Unterminated string");
                }
                c = text.charAt(pos++);
                switch (c) {
                    case '"': case '\\': case '/': sb.append(c); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        try {
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (Exception e) {
                            throw new JsonException("Bad \\u escape at " + pos);
                        }
                        pos += 4;
                        break;
                    default:
                        throw new JsonException("Bad escape at " + (pos - 1));
                }
            }
        }

        private Object readLiteral() {
            int start = pos;
            while (pos < text.length() && "+-.0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String s = text.substring(start, pos);
            if (s.equals("true")) {
                return Boolean.TRUE;
            }
            if (s.equals("false")) {
                return Boolean.FALSE;
            }
            if (s.equals("null")) {
                return NULL;
            }
            try {
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    return new Long(Long.parseLong(s));
                }
                if (Character.isDigit(s.charAt(s.length() - 1))) {
                    return new Double(Double.parseDouble(s));
                }
            } catch (Exception e) {
            }
            throw new JsonException("Bad value at " + start);
        }
    }
}
