/*
 * Header row that fills a gradient band, draws a logo at the top left and optionally a postbox
 * frame or a mail icon at the top right, and, when a title is set, draws the title in a strip
 * below the band. The images live in static fields shared by every instance; the first constructor
 * loads them, and any load error is swallowed. The display flags and the postbox frame index are
 * also static and are read on every paint, so whatever changes them changes every header. Width
 * follows the canvas or the current displayable. Height is derived from the logo height, the
 * margins and the small bold font.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class MailHeaderItem extends ListItem
{
    private String title;
    /**
     * 1 centres the title and 2 right-aligns it; any other value left-aligns it. The constructor
     * sets 1.
     */
    private int alignment;
    private byte marginTop;
    private byte marginBottom;
    private byte marginLeft;
    private byte marginRight;
    private static Image logoImage;
    private static Image mailIcon;
    /**
     * Three animation frames; postboxFrame picks the one painted and must stay within 0..2.
     */
    public static Image[] postboxImages;
    public static boolean showMailIcon;
    public static boolean showPostbox;
    public static int postboxFrame;
    
    static {
        MailHeaderItem.logoImage = null;
        MailHeaderItem.mailIcon = null;
        MailHeaderItem.postboxImages = null;
        MailHeaderItem.showMailIcon = false;
        MailHeaderItem.showPostbox = false;
        MailHeaderItem.postboxFrame = 0;
    }
    
    public MailHeaderItem(final String title) {
        this.alignment = 0;
        this.marginTop = 2;
        this.marginBottom = 2;
        this.marginLeft = 2;
        this.marginRight = 2;
        // Each image is loaded only while its static field is null, so only the first instance
        // does the loading. The paint and size methods call logoImage.getHeight(), so they depend
        // on the logo having loaded.
        if (MailHeaderItem.logoImage == null) {
            try {
                MailHeaderItem.logoImage = Image.createImage("/Y!Mail.png");
            }
            catch (Exception ex) {}
        }
        if (MailHeaderItem.mailIcon == null) {
            try {
                MailHeaderItem.mailIcon = Image.createImage("/mail16.png");
            }
            catch (Exception ex) {}
        }
        if (MailHeaderItem.postboxImages == null) {
            try {
                (MailHeaderItem.postboxImages = new Image[3])[0] = Image.createImage("/redpostbox1.png");
                MailHeaderItem.postboxImages[1] = Image.createImage("/redpostbox2.png");
                MailHeaderItem.postboxImages[2] = Image.createImage("/redpostbox3.png");
            }
            catch (Exception ex) {}
        }
        this.title = title;
        this.alignment = 1;
    }
    
    public final void setTitle(final String title) {
        this.title = title;
    }
    
    public final void paint(final Graphics g, final int w, final int h) {
        // With no title the gradient fills the whole item. With a title it stops 3 px below the
        // logo: logo 20 px and marginTop 2 give a band 25 px high.
        int gradientHeight = h;
        if (this.title != null && this.title.length() > 0) {
            gradientHeight = this.marginTop + MailHeaderItem.logoImage.getHeight() + 3;
        }
        GradientPainter.fillGradient(g, 0, w, gradientHeight, new int[] { 8061081, 4260176 }, new short[] { 0, (short)gradientHeight });
        g.setColor(16777215);
        g.drawImage(MailHeaderItem.logoImage, this.marginLeft, this.marginTop, Graphics.TOP | Graphics.LEFT);
        if (MailHeaderItem.showPostbox) {
            // The postbox frame takes precedence; the mail icon shows only when the postbox is
            // off.
            g.drawImage(MailHeaderItem.postboxImages[MailHeaderItem.postboxFrame], w - this.marginRight, this.marginTop, Graphics.TOP | Graphics.RIGHT);
        }
        else if (MailHeaderItem.showMailIcon) {
            g.drawImage(MailHeaderItem.mailIcon, w - this.marginRight, this.marginTop, Graphics.TOP | Graphics.RIGHT);
        }
        if (this.title != null && this.title.length() > 0) {
            g.drawLine(0, gradientHeight, w, gradientHeight);
            // Continuing the example, the separator is at y 25 and the title strip runs from y 26
            // to the bottom. The text sits at y 27 (2 + 20 + 5).
            final int titleBarY = gradientHeight + 1;
            g.setColor(7864726);
            g.fillRect(0, titleBarY, w, h - titleBarY);
            g.setColor(16777215);
            final String shortTitle = TextFonts.takeEllipsizedLine(new StringBuffer(this.title), w, TextFonts.fontSmallPlain);
            if (this.alignment == 1) {
                TextFonts.fontSmallBold.drawText(g, shortTitle, w >> 1, this.marginTop + MailHeaderItem.logoImage.getHeight() + 5, Graphics.TOP | Graphics.HCENTER);
            }
            else if (this.alignment == 2) {
                TextFonts.fontSmallBold.drawText(g, shortTitle, w - this.marginRight, this.marginTop + MailHeaderItem.logoImage.getHeight() + 5, Graphics.TOP | Graphics.RIGHT);
            }
            else {
                TextFonts.fontSmallBold.drawText(g, shortTitle, this.marginLeft, this.marginTop + MailHeaderItem.logoImage.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * The item spans the full canvas width, or the width of the current displayable before it is
     * attached to a canvas.
     */
    protected final int getMinContentWidth() {
        if (this.canvas != null) {
            return this.canvas.getWidth();
        }
        return CYahooMailClient.display.getCurrent().getWidth();
    }
    
    protected final int getMinContentHeight() {
        // Logo plus top and bottom margins: a 20 px logo gives 24.
        final int logoAreaHeight = MailHeaderItem.logoImage.getHeight() + this.marginTop + this.marginBottom;
        if (this.title == null || this.title.length() == 0) {
            final int minHeight = TextFonts.fontSmallBold.font.getHeight() + 2;
            // With no title the height is at least one small bold line plus 2. A 14 px font gives
            // 16, so the 24 px logo area wins.
            return (logoAreaHeight < minHeight) ? minHeight : logoAreaHeight;
        }
        // With a title the logo area, one small bold line and 6 px are stacked: 24 + 14 + 6 = 44.
        return TextFonts.fontSmallBold.font.getHeight() + logoAreaHeight + 6;
    }
    
    public final int getPrefContentWidth(final int height) {
        if (this.canvas != null) {
            return this.canvas.getWidth();
        }
        return CYahooMailClient.display.getCurrent().getWidth();
    }
    
    /**
     * Same result as the minimum height; the offered width is ignored.
     */
    public final int getPrefContentHeight(final int width) {
        final int logoAreaHeight = MailHeaderItem.logoImage.getHeight() + this.marginTop + this.marginBottom;
        if (this.title == null || this.title.length() == 0) {
            final int minHeight = TextFonts.fontSmallBold.font.getHeight() + 2;
            return (logoAreaHeight < minHeight) ? minHeight : logoAreaHeight;
        }
        return TextFonts.fontSmallBold.font.getHeight() + logoAreaHeight + 6;
    }
    
    public final void onTap() {
    }
    
    /**
     * Sets the shared flag before scheduling, so the next paint of any header already draws a
     * postbox frame.
     */
    public static void startPostboxAnimation() {
        MailHeaderItem.showPostbox = true;
        // The timer fires once after 1 ms; PostboxAnimationTask drives the frames.
        new Timer().schedule(new PostboxAnimationTask(), 1L);
    }
}
