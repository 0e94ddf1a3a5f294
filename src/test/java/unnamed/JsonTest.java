package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The JSON rules the reply parsers and request builders rest on, through JsonObject and JsonArray.
 */
public class JsonTest {

    @Test
    public void nestedObjectsAndArrays() {
        JsonObject root = new JsonObject(" {\"result\": {\"folder\": [ {\"folderInfo\": {\"fid\": \"%40B%40Bulk\", \"name\": \"@B@Bulk\"},"
                + " \"unread\": 3, \"isSystem\": true}, {\"folderInfo\": {\"fid\": \"x\", \"name\": \"y\"}} ], \"empty\": {}, \"none\": []},"
                + " \"error\": null}\n");
        JsonArray folders = root.getObject("result").getArray("folder");
        assertEquals(2, folders.items.size());
        assertTrue(folders.get(0) instanceof JsonObject);
        assertEquals("%40B%40Bulk", folders.getObject(0).getObject("folderInfo").getString("fid"));
        assertEquals("y", ((JsonObject) folders.get(1)).getObject("folderInfo").getString("name"));
        assertEquals(3, folders.getObject(0).getInt("unread"));
        assertEquals(0, root.getObject("result").getArray("none").items.size());
        assertFalse(root.getObject("result").getObject("empty").has("x"));
        JsonArray mids = new JsonArray("[\"m1\", [\"m2\"], 7]");
        assertEquals("m1", mids.get(0).toString());
        assertEquals("[\"m2\"]", mids.get(1).toString());
        assertEquals("7", mids.get(2).toString());
        // A bare object where an array is expected fails, so callers can fall back to getObject.
        JsonObject results = new JsonObject("{\"contact\":{\"id\":\"1\"}}");
        assertThrows(JsonException.class, () -> results.getArray("contact"));
        assertThrows(JsonException.class, () -> mids.getObject(0));
        assertEquals("1", results.getObject("contact").getString("id"));
    }

    @Test
    public void stringEscapesAndUnicode() {
        JsonObject o = new JsonObject("{\"s\":\"q\\\"b\\\\s\\/n\\nt\\tr\\rb\\bf\\f\\u00e9\\u20AC\\u0041\",\"raw\":\"\u00fc\u4e2d\",\"k\\u0065y\":1}");
        assertEquals("q\"b\\s/n\nt\tr\rb\bf\f\u00e9\u20acA", o.getString("s"));
        assertEquals("\u00fc\u4e2d", o.getString("raw"));
        assertTrue(o.has("key"));
    }

    @Test
    public void numbersAndBooleans() {
        JsonObject o = new JsonObject("{\"i\":42,\"neg\":-7,\"date\":1300000000,\"big\":12345678901,\"dec\":1.5,\"exp\":-2.5E3,"
                + "\"partId\":2,\"t\":true,\"f\":false,\"st\":\"true\",\"sn\":\"15\",\"ts\":-1}");
        assertEquals(42, o.getInt("i"));
        assertEquals(-7, o.getInt("neg"));
        assertEquals(1300000000L, o.getLong("date"));
        assertEquals(12345678901L, o.getLong("big"));
        assertEquals(-1, o.getLong("ts"));
        assertEquals(1, o.getInt("dec"));
        assertEquals(-2500L, o.getLong("exp"));
        assertEquals("2", o.getString("partId"));
        assertEquals(15, o.getInt("sn"));
        assertTrue(o.getBoolean("t"));
        assertFalse(o.getBoolean("f"));
        assertTrue(o.getBoolean("st"));
        assertThrows(JsonException.class, () -> o.getInt("t"));
        assertThrows(JsonException.class, () -> o.getBoolean("i"));
    }

    @Test
    public void nullAndMissingKeys() {
        JsonObject o = new JsonObject("{\"error\":null,\"from\":{\"email\":\"a@b.c\",\"name\":null},\"results\":null}");
        Object error = o.get("error");
        assertEquals("null", error.toString());
        assertTrue(o.has("error"));
        assertTrue(o.isNull("error"));
        assertTrue(o.isNull("results"));
        assertNull(o.get("missing"));
        assertFalse(o.has("missing"));
        assertTrue(o.isNull("missing"));
        JsonObject from = o.getObject("from");
        assertEquals("a@b.c", from.getStringOrNull("email"));
        assertNull(from.getStringOrNull("name"));
        assertNull(from.getStringOrNull("missing"));
        assertEquals("def", from.getString("missing", "def"));
        assertEquals("def", from.getString("name", "def"));
        assertNull(o.optObject("missing"));
        assertNull(o.optObject("error"));
        assertThrows(JsonException.class, () -> o.getString("missing"));
        assertThrows(JsonException.class, () -> o.getObject("missing"));
        assertThrows(JsonException.class, () -> o.getObject("error"));
        assertThrows(JsonException.class, () -> o.getArray("missing"));
        assertThrows(JsonException.class, () -> o.getInt("missing"));
    }

    @Test
    public void malformedInputThrows() {
        String[] bad = {"", "   ", "OK", "<html></html>", "{", "}", "{\"a\":}", "{\"a\" 1}", "{\"a\":1,}", "{'a':1}",
                "{a:1}", "{\"a\":tru}", "{\"a\":1} x", "{\"a\":\"open}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12G4\"}",
                "{\"a\":[1,]}", "{\"a\":[1 2]}", "{\"a\":-}", "[1]"};
        for (int i = 0; i < bad.length; i++) {
            final String text = bad[i];
            assertThrows(text, JsonException.class, () -> new JsonObject(text));
        }
        assertThrows(JsonException.class, () -> new JsonArray("{}"));
        assertThrows(JsonException.class, () -> new JsonArray("[{\"id\":1}"));
    }

    @Test
    public void toStringIsCompactAndRoundTrips() {
        JsonObject subject = new JsonObject();
        subject.put("subject", "Re: \"hi\"");
        String text = subject.toString();
        assertEquals("{\"subject\":\"Re: \\\"hi\\\"\"}", text);
        // Request bodies splice the members without the braces.
        assertEquals("\"subject\":\"Re: \\\"hi\\\"\"", text.substring(1, text.length() - 1));

        JsonObject body = new JsonObject();
        String message = "line1\nline2\r\n\ttab \\ slash / ctl\u0001 \u00e9\u20ac";
        body.put("text", message);
        body.put("gone", "x");
        body.put("gone", null);
        JsonArray to = new JsonArray();
        JsonObject address = new JsonObject();
        address.put("email", "a@b.c");
        to.add(address);
        to.add(new JsonObject());
        body.put("to", to);
        String json = body.toString();
        assertTrue(json.startsWith("{") && json.endsWith("}"));
        assertFalse(json.indexOf('\n') >= 0 || json.indexOf('\u0001') >= 0);
        assertTrue(json.indexOf("\\u0001") >= 0);
        assertEquals("[{\"email\":\"a@b.c\"},{}]", to.toString());

        JsonObject back = new JsonObject(json);
        assertEquals(message, back.getString("text"));
        assertFalse(back.has("gone"));
        assertEquals("a@b.c", back.getArray("to").getObject(0).getString("email"));
        assertEquals(json.length(), back.toString().length());
        assertEquals("{\"v\":null,\"n\":[1,true,-2.5]}".length(), new JsonObject("{\"v\":null,\"n\":[1,true,-2.5]}").toString().length());
    }
}
