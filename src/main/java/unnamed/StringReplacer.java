package unnamed;

/**
 * Literal (not pattern) replacement of every occurrence of a string.
 */
public final class StringReplacer {

    public static String replaceAll(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int end;
        // Each search starts after the last match, so replaced text is never searched again;
        // replaceAll("aaa", "aa", "b") gives "ba".
        while ((end = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, end)).append(to);
            start = end + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }
}
