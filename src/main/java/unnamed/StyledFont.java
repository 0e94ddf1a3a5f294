package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps a platform Font and adds drawing helpers; also holds the static usage-event log calls.
 */
public final class StyledFont
{
    public Font font;
    
    public StyledFont(final Font a) {
        this.font = a;
    }
    
    public final int stringWidth(final String s) {
        return this.font.stringWidth(s);
    }
    
    public final int charWidth(final char c) {
        return this.font.charWidth(c);
    }
    
    public final void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        int n4 = n2;
        int n5 = n3;
        // vertical centering is done by hand: VCENTER becomes TOP shifted by half the font height
        if ((n5 & 0x2) != 0x0) {
            n5 = ((n5 ^ 0x2) | 0x10);
            n4 = n2 - (this.font.getHeight() >> 1);
        }
        final Font font = graphics.getFont();
        graphics.setFont(this.font);
        graphics.drawString(s, n, n4, n5);
        // The caller's font is restored after drawing.
        graphics.setFont(font);
    }
    
    public final void drawTruncatedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4) {
        int n5 = n2;
        int n6 = n4;
        if ((n6 & 0x2) != 0x0) {
            n6 = ((n6 ^ 0x2) | 0x10);
            n5 = n2 - (this.font.getHeight() >> 1);
        }
        String s2 = s;
        // Only text wider than the limit is ellipsized.
        if (this.stringWidth(s) > n3) {
            s2 = TextFonts.takeEllipsizedLine(new StringBuffer(s), n3, this);
        }
        final Font font = graphics.getFont();
        graphics.setFont(this.font);
        graphics.drawString(s2, n, n5, n6);
        graphics.setFont(font);
    }
    
    public StyledFont() {
    }
    
    /**
     * Events with a null or empty name are dropped; without parameters a simple event is sent.
     */
    private static void reportEvent(final String s, final Hashtable hashtable) {
        if (s != null && s.length() > 0) {
            if (hashtable != null) {
                UsageReporter.logEvent(s, hashtable);
            }
            else {
                UsageReporter.logEvent(s);
            }
        }
    }
    
    public static void logLoginSuccess() {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", "succ");
        reportEvent("login_membership", hashtable);
    }
    
    public static void logLoginFailure(final String s, final String s2) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", "fail");
        // The error code is sent as "first-second".
        hashtable.put("errCode", new StringBuffer().append(s).append("-").append(s2).toString());
        reportEvent("login_membership", hashtable);
    }
    
    public static void logCheckMail(final boolean b) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", b ? "succ" : "fail");
        reportEvent("check_mail", hashtable);
    }
    
    public static void logCompose(final String s, final String s2) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", s);
        hashtable.put("type", s2);
        reportEvent("compose", hashtable);
    }
    
    public static void logDelete(final String s, final String s2) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", s);
        hashtable.put("count", s2);
        reportEvent("delete", hashtable);
    }
    
    public static void logMarkSpam(final String s, final String s2, final String s3) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", s);
        hashtable.put("type", s2);
        hashtable.put("count", s3);
        reportEvent("mark_spam", hashtable);
    }
    
    public static void logReportProblem(final String s, final boolean b) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", s);
        hashtable.put("include_log", b ? "yes" : "no");
        reportEvent("report_problem", hashtable);
    }
    
    public static void logFolderManagement(final String s, final String s2) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", s);
        hashtable.put("type", s2);
        reportEvent("folder_management", hashtable);
    }
    
    public static void logUpdate(final String s, final String s2) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("type", s);
        hashtable.put("response", s2);
        reportEvent("update", hashtable);
    }
}
