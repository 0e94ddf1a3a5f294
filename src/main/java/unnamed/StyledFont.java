/*
 * Wraps an LCDUI Font so text can be drawn in it without disturbing the Graphics state: each draw
 * sets the font, draws and restores the previous font. Both draw methods accept a VCENTER anchor,
 * which drawString does not take for text, by turning it into a shifted TOP anchor. The static
 * methods build usage events. Each puts fixed keys such as result, type or count into a Hashtable
 * and passes it through reportEvent to UsageReporter.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StyledFont
{
    public Font font;
    
    public StyledFont(final Font font) {
        this.font = font;
    }
    
    public final int stringWidth(final String s) {
        return this.font.stringWidth(s);
    }
    
    public final int charWidth(final char c) {
        return this.font.charWidth(c);
    }
    
    public final void drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        int drawY = y;
        int drawAnchor = anchor;
        // vertical centering is done by hand: VCENTER becomes TOP shifted by half the font height
        if ((drawAnchor & Graphics.VCENTER) != 0x0) {
            drawAnchor = ((drawAnchor ^ Graphics.VCENTER) | Graphics.TOP);
            // XOR clears the bit, which is known to be set. Example: VCENTER|LEFT at y 50 with a
            // 15 px font becomes TOP|LEFT at y 43.
            drawY = y - (this.font.getHeight() >> 1);
        }
        final Font previousFont = g.getFont();
        g.setFont(this.font);
        g.drawString(text, x, drawY, drawAnchor);
        g.setFont(previousFont);
    }
    
    public final void drawTruncatedText(final Graphics g, final String text, final int x, final int y, final int maxWidth, final int anchor) {
        int drawY = y;
        int drawAnchor = anchor;
        if ((drawAnchor & Graphics.VCENTER) != 0x0) {
            drawAnchor = ((drawAnchor ^ Graphics.VCENTER) | Graphics.TOP);
            drawY = y - (this.font.getHeight() >> 1);
        }
        String shownText = text;
        // Only text wider than maxWidth is cut. takeEllipsizedLine then keeps the part that fits
        // and adds "..".
        if (this.stringWidth(text) > maxWidth) {
            shownText = TextFonts.takeEllipsizedLine(new StringBuffer(text), maxWidth, this);
        }
        final Font previousFont = g.getFont();
        g.setFont(this.font);
        g.drawString(shownText, x, drawY, drawAnchor);
        g.setFont(previousFont);
    }
    
    public StyledFont() {
    }
    
    /**
     * Events without a name are dropped. A null table selects the logEvent overload that takes no
     * parameters.
     */
    private static void reportEvent(final String name, final Hashtable hashtable) {
        if (name != null && name.length() > 0) {
            if (hashtable != null) {
                UsageReporter.logEvent(name, hashtable);
            }
            else {
                UsageReporter.logEvent(name);
            }
        }
    }
    
    public static void logLoginSuccess() {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", "succ");
        reportEvent("login_membership", hashtable);
    }
    
    public static void logLoginFailure(final String httpCode, final String errorCode) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", "fail");
        // The two codes are joined with a dash: HTTP code "500" and error code "12" give "500-12".
        hashtable.put("errCode", new StringBuffer().append(httpCode).append("-").append(errorCode).toString());
        reportEvent("login_membership", hashtable);
    }
    
    public static void logCheckMail(final boolean success) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", success ? "succ" : "fail");
        reportEvent("check_mail", hashtable);
    }
    
    public static void logCompose(final String result, final String type) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", result);
        hashtable.put("type", type);
        reportEvent("compose", hashtable);
    }
    
    public static void logDelete(final String result, final String count) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", result);
        hashtable.put("count", count);
        reportEvent("delete", hashtable);
    }
    
    public static void logMarkSpam(final String result, final String type, final String count) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", result);
        hashtable.put("type", type);
        hashtable.put("count", count);
        reportEvent("mark_spam", hashtable);
    }
    
    public static void logReportProblem(final String result, final boolean includeLog) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", result);
        // The boolean becomes "yes" or "no", so the event carries only strings.
        hashtable.put("include_log", includeLog ? "yes" : "no");
        reportEvent("report_problem", hashtable);
    }
    
    public static void logFolderManagement(final String result, final String type) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("result", result);
        hashtable.put("type", type);
        reportEvent("folder_management", hashtable);
    }
    
    public static void logUpdate(final String type, final String response) {
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("type", type);
        hashtable.put("response", response);
        reportEvent("update", hashtable);
    }
}
