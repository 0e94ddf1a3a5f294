/*
 * Holds a markup string and reads the text between the first opening and the first closing
 * occurrence of a tag. It also tests for a self-closing form of the tag. A static helper maps
 * event type numbers 0 to 3 to two-letter codes.
 */
package unnamed;

public final class TagParser
{
    private String html;
    
    public final String getTagContent(final String tag) {
        final String tagName = tag.toLowerCase();
        final String lowerHtml = this.html.toLowerCase();
        // Tag name and document are compared in lower case, but the slice is cut from the original
        // text, so the content keeps its case. Both tags must be present, the opening one first,
        // for the substring bounds to be valid.
        return this.html.substring(lowerHtml.indexOf(new StringBuffer().append("<").append(tagName).append(">").toString()) + new StringBuffer().append("<").append(tagName).append(">").toString().length(), lowerHtml.indexOf(new StringBuffer().append("</").append(tagName).append(">").toString()));
    }
    
    public final boolean hasSelfClosingTag(final String tag) {
        // Looks for "<name/>" exactly, with no space before the slash.
        return this.html.indexOf(new StringBuffer().append("<").append(tag.toLowerCase()).append("/>").toString()) >= 0;
    }
    
    public TagParser(final String html) {
        this.html = html;
    }
    
    public TagParser() {
    }
    
    public static String getEventTypeCode(final int type) {
        String code = "";
        switch (type) {
            case 0: {
                code = "pv";
                break;
            }
            case 1: {
                code = "ev";
                break;
            }
            case 2: {
                code = "cl";
                break;
            }
            case 3: {
                code = "lv";
                break;
            }
        }
        // Numbers outside 0..3 give an empty string.
        return code;
    }
}
