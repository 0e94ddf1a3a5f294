package unnamed;

public final class TagParser
{
    private String html;
    
    /**
     * Returns the text between the first opening and the first closing tag, matched
     * case-insensitively; a missing tag makes substring throw.
     */
    public final String getTagContent(final String s) {
        final String lowerCase = s.toLowerCase();
        final String lowerCase2 = this.html.toLowerCase();
        return this.html.substring(lowerCase2.indexOf(new StringBuffer().append("<").append(lowerCase).append(">").toString()) + new StringBuffer().append("<").append(lowerCase).append(">").toString().length(), lowerCase2.indexOf(new StringBuffer().append("</").append(lowerCase).append(">").toString()));
    }
    
    public final boolean hasSelfClosingTag(final String s) {
        // Case-insensitive only on the tag name; the document text is matched as is.
        return this.html.indexOf(new StringBuffer().append("<").append(s.toLowerCase()).append("/>").toString()) >= 0;
    }
    
    public TagParser(final String html) {
        this.html = html;
    }
    
    public TagParser() {
    }
    
    /**
     * Unknown codes give the empty string.
     */
    public static String getEventTypeCode(final int n) {
        String se = "";
        switch (n) {
            case 0: {
                se = "pv";
                break;
            }
            case 1: {
                se = "ev";
                break;
            }
            case 2: {
                se = "cl";
                break;
            }
            case 3: {
                se = "lv";
                break;
            }
        }
        return se;
    }
}
