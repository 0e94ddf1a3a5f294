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
        TextFonts.fontPlain = new StyledFont(Font.getFont(0, 0, 0));
        TextFonts.fontPlain.font.getHeight();
        TextFonts.fontBold = new StyledFont(Font.getFont(0, 1, 0));
        new StyledFont(Font.getFont(0, 2, 0));
        TextFonts.fontSmallPlain = new StyledFont(Font.getFont(0, 0, 8));
        TextFonts.fontSmallItalic = new StyledFont(Font.getFont(0, 2, 8));
        TextFonts.fontSmallBold = new StyledFont(Font.getFont(0, 1, 8));
        System.gc();
    }
    
    // Removes the first line that fits into the given width from the buffer and returns it,
    // breaking at a space or comma where possible.
    public static final String takeWrappedLine(final StringBuffer sb, final int n, final StyledFont styledFont) {
        // Widths under 10 px give an empty line and consume the buffer, so no caller loops on it.
        if (n < 10) {
            sb.setLength(0);
            return "";
        }
        boolean b = false;
        String substring = null;
        while (!b) {
            // Leading line breaks are dropped one at a time; the line ends at the first CR or LF.
            if (sb.length() == 0) {
                return "";
            }
            int n2 = sb.toString().indexOf(10);
            final int index = sb.toString().indexOf(13);
            if (n2 == -1 && index != -1) {
                n2 = index;
            }
            else if (index != -1 && index < n2) {
                n2 = index;
            }
            if (n2 > 0) {
                substring = sb.toString().substring(0, n2);
                b = true;
            }
            else if (n2 == 0) {
                sb.deleteCharAt(0);
            }
            else {
                substring = sb.toString();
                b = true;
            }
        }
        // The whole segment fits; it is removed but its line break stays for the next call.
        if (styledFont.stringWidth(substring) < n) {
            if (sb.length() == substring.length()) {
                sb.setLength(0);
            }
            else {
                sb.delete(0, substring.length());
            }
        }
        else {
            final StringBuffer sb2 = new StringBuffer(substring);
            // The first guess is the width in 'a' widths plus 15 characters, then trimmed from the
            // end until it fits.
            int n3 = n / styledFont.charWidth('a') + 15;
            if (n3 > substring.length()) {
                n3 = substring.length() - 1;
            }
            sb2.setLength(n3);
            int stringWidth = styledFont.stringWidth(sb2.toString());
            while (stringWidth > n) {
                sb2.charAt(n3 - 1);
                --n3;
                stringWidth -= styledFont.charWidth(sb2.charAt(n3));
                sb2.deleteCharAt(n3);
            }
            if (n3 == sb.length()) {
                sb.setLength(0);
                return sb2.toString();
            }
            boolean b2 = false;
            // Back off further to the last space or comma while still at or over the width.
            while (n3 > 0 && !b2) {
                final char c = sb2.charAt(n3 - 1);
                if (stringWidth >= n && c != ' ' && c != ',') {
                    --n3;
                    stringWidth -= styledFont.charWidth(sb2.charAt(n3));
                    sb2.deleteCharAt(n3);
                }
                else {
                    b2 = true;
                }
            }
            int j = n3;
            boolean b4 = false;
            // The break search reads the source buffer; break points in the first three characters
            // are ignored.
            while (j > 3 && !b4) {
                final char char1;
                if ((char1 = sb.charAt(j - 1)) != ' ' && char1 != ',') {
                    --j;
                }
                else {
                    b4 = true;
                }
            }
            if (b4 && j > 3 && j < n3) {
                sb2.setLength(j);
            }
            // Exactly the returned characters are removed from the source.
            sb.delete(0, sb2.length());
            substring = sb2.toString();
            sb2.setLength(0);
        }
        return substring;
    }
    
    // Removes the first line from the buffer and returns it, cut to the given width with ".." appended if too long.
    public static final String takeEllipsizedLine(final StringBuffer sb, final int n, final StyledFont styledFont) {
        boolean b = false;
        String substring = null;
        while (!b) {
            if (sb.length() == 0) {
                return "";
            }
            int n2 = sb.toString().indexOf(10);
            final int index = sb.toString().indexOf(13);
            if (n2 == -1 && index != -1) {
                n2 = index;
            }
            else if (index != -1 && index < n2) {
                n2 = index;
            }
            if (n2 > 0) {
                substring = sb.toString().substring(0, n2);
                b = true;
            }
            else if (n2 == 0) {
                sb.deleteCharAt(0);
            }
            else {
                substring = sb.toString();
                b = true;
            }
        }
        if (styledFont.stringWidth(substring) < n) {
            if (sb.length() == substring.length()) {
                sb.setLength(0);
            }
            else {
                sb.delete(0, substring.length());
            }
        }
        else {
            // Room for ".." is reserved before trimming.
            final int available = n - styledFont.stringWidth("..");
            final StringBuffer sb2 = new StringBuffer(substring);
            int n3 = available / styledFont.charWidth('a') + 15;
            if (n3 > substring.length()) {
                n3 = substring.length() - 1;
            }
            sb2.setLength(n3);
            int width = styledFont.stringWidth(sb2.toString());
            while (width > available) {
                --n3;
                width -= styledFont.charWidth(sb2.charAt(n3));
                sb2.deleteCharAt(n3);
            }
            sb2.append("..");
            // This removes as many characters as the line plus ".." has, two more than were kept.
            sb.delete(0, sb2.length());
            substring = sb2.toString();
            sb2.setLength(0);
        }
        return substring;
    }
    
    public static String ellipsize(final String s, final int n, final StyledFont styledFont) {
        return takeEllipsizedLine(new StringBuffer(s), n, styledFont);
    }
    
    public static final ObjectList wrapText(final String s, final int n, final StyledFont styledFont) {
        final ObjectList commandMenu2 = new ObjectList();
        final StringBuffer sb = new StringBuffer(s);
        do {
            String string = takeWrappedLine(sb, n, styledFont);
            // A line ending at a line break gets a trailing space.
            if (sb.length() > 0 && (sb.charAt(0) == '\r' || sb.charAt(0) == '\n')) {
                string = new StringBuffer().append(string).append(" ").toString();
            }
            commandMenu2.add(string);
        } while (sb.length() != 0);
        return commandMenu2;
    }
}
