/*
 * Holds the five shared fonts, which stay null until initFonts runs. It also provides line-taking
 * helpers that consume a StringBuffer from the front. Each call skips leading CR or LF characters
 * and takes the text up to the next break. If that text is too wide, takeWrappedLine breaks it at
 * a space or comma, while takeEllipsizedLine cuts it and adds "..". wrapText calls takeWrappedLine
 * repeatedly to fill an ObjectList with lines for a given width.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFonts
{
    public static StyledFont fontPlain;
    public static StyledFont fontBold;
    public static StyledFont fontSmallPlain;
    public static StyledFont fontSmallItalic;
    public static StyledFont fontSmallBold;
    
    public static void initFonts() {
        TextFonts.fontPlain = new StyledFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        TextFonts.fontBold = new StyledFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        TextFonts.fontSmallPlain = new StyledFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        TextFonts.fontSmallItalic = new StyledFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        TextFonts.fontSmallBold = new StyledFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        System.gc();
    }
    
    // Removes the first line that fits into the given width from the buffer and returns it,
    // breaking at a space or comma where possible.
    public static final String takeWrappedLine(final StringBuffer sb, final int width, final StyledFont styledFont) {
        // Widths under 10 px give an empty line and consume the buffer, so no caller loops on it.
        if (width < 10) {
            sb.setLength(0);
            return "";
        }
        boolean haveLine = false;
        String line = null;
        while (!haveLine) {
            if (sb.length() == 0) {
                return "";
            }
            // The line ends at whichever of LF or CR comes first. A break at index 0 is deleted
            // and the loop tries again.
            int lineEnd = sb.toString().indexOf(10);
            final int crIndex = sb.toString().indexOf(13);
            if (lineEnd == -1 && crIndex != -1) {
                lineEnd = crIndex;
            }
            else if (crIndex != -1 && crIndex < lineEnd) {
                lineEnd = crIndex;
            }
            if (lineEnd > 0) {
                line = sb.toString().substring(0, lineEnd);
                haveLine = true;
            }
            else if (lineEnd == 0) {
                sb.deleteCharAt(0);
            }
            else {
                line = sb.toString();
                haveLine = true;
            }
        }
        // A line that fits is removed from the buffer, but the break after it stays, and the next
        // call skips it.
        if (styledFont.stringWidth(line) < width) {
            if (sb.length() == line.length()) {
                sb.setLength(0);
            }
            else {
                sb.delete(0, line.length());
            }
        }
        else {
            final StringBuffer fitted = new StringBuffer(line);
            // Starting guess: width divided by the width of 'a', plus 15 characters. For 100 px
            // and a 6 px 'a' that gives 31, or the line length minus one if the line is shorter.
            // Characters are then dropped from the end until the text fits.
            int length = width / styledFont.charWidth('a') + 15;
            if (length > line.length()) {
                length = line.length() - 1;
            }
            fitted.setLength(length);
            int fittedWidth = styledFont.stringWidth(fitted.toString());
            while (fittedWidth > width) {
                fitted.charAt(length - 1);
                --length;
                fittedWidth -= styledFont.charWidth(fitted.charAt(length));
                fitted.deleteCharAt(length);
            }
            if (length == sb.length()) {
                sb.setLength(0);
                return fitted.toString();
            }
            boolean atBreak = false;
            while (length > 0 && !atBreak) {
                final char c = fitted.charAt(length - 1);
                if (fittedWidth >= width && c != ' ' && c != ',') {
                    --length;
                    fittedWidth -= styledFont.charWidth(fitted.charAt(length));
                    fitted.deleteCharAt(length);
                }
                else {
                    atBreak = true;
                }
            }
            // Scans back from the cut for a space or comma so a word is not split. "hello world
            // foo" cut at 13 stops at the space at index 11. The line becomes "hello world " and
            // "foo" stays in the buffer.
            int j = length;
            boolean foundBreak = false;
            while (j > 3 && !foundBreak) {
                final char prev;
                if ((prev = sb.charAt(j - 1)) != ' ' && prev != ',') {
                    --j;
                }
                else {
                    foundBreak = true;
                }
            }
            // The earlier break is used only past the first three characters; otherwise the hard
            // cut stands.
            if (foundBreak && j > 3 && j < length) {
                fitted.setLength(j);
            }
            // Exactly the characters returned are removed from the buffer.
            sb.delete(0, fitted.length());
            line = fitted.toString();
            fitted.setLength(0);
        }
        return line;
    }
    
    // Removes the first line from the buffer and returns it, cut to the given width with ".." appended if too long.
    public static final String takeEllipsizedLine(final StringBuffer sb, final int width, final StyledFont styledFont) {
        boolean haveLine = false;
        String line = null;
        while (!haveLine) {
            if (sb.length() == 0) {
                return "";
            }
            int lineEnd = sb.toString().indexOf(10);
            final int crIndex = sb.toString().indexOf(13);
            if (lineEnd == -1 && crIndex != -1) {
                lineEnd = crIndex;
            }
            else if (crIndex != -1 && crIndex < lineEnd) {
                lineEnd = crIndex;
            }
            if (lineEnd > 0) {
                line = sb.toString().substring(0, lineEnd);
                haveLine = true;
            }
            else if (lineEnd == 0) {
                sb.deleteCharAt(0);
            }
            else {
                line = sb.toString();
                haveLine = true;
            }
        }
        if (styledFont.stringWidth(line) < width) {
            if (sb.length() == line.length()) {
                sb.setLength(0);
            }
            else {
                sb.delete(0, line.length());
            }
        }
        else {
            // Room for the text is the width minus the width of "..". For 60 px and a 6 px ".."
            // the text must fit in 54 px.
            final int available = width - styledFont.stringWidth("..");
            final StringBuffer fitted = new StringBuffer(line);
            int length = available / styledFont.charWidth('a') + 15;
            if (length > line.length()) {
                length = line.length() - 1;
            }
            fitted.setLength(length);
            int fittedWidth = styledFont.stringWidth(fitted.toString());
            while (fittedWidth > available) {
                --length;
                fittedWidth -= styledFont.charWidth(fitted.charAt(length));
                fitted.deleteCharAt(length);
            }
            fitted.append("..");
            sb.delete(0, fitted.length());
            line = fitted.toString();
            fitted.setLength(0);
        }
        return line;
    }
    
    public static String ellipsize(final String text, final int width, final StyledFont styledFont) {
        // Works on a copy, so the caller's string is unchanged; only the first line of the text is
        // returned.
        return takeEllipsizedLine(new StringBuffer(text), width, styledFont);
    }
    
    public static final ObjectList wrapText(final String text, final int width, final StyledFont styledFont) {
        final ObjectList lines = new ObjectList();
        final StringBuffer sb = new StringBuffer(text);
        // do-while gives at least one entry, so empty text yields one empty line.
        do {
            String line = takeWrappedLine(sb, width, styledFont);
            // A line followed directly by a hard break gets a trailing space.
            if (sb.length() > 0 && (sb.charAt(0) == '\r' || sb.charAt(0) == '\n')) {
                line = new StringBuffer().append(line).append(" ").toString();
            }
            lines.add(line);
        } while (sb.length() != 0);
        return lines;
    }
}
