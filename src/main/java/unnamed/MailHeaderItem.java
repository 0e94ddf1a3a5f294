package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

/**
 * Top banner: logo on the left, optional postbox animation or mail icon on the right and an
 * optional title bar below.
 */
public final class MailHeaderItem extends ListItem
{
    private String title;
    private int alignment;
    private byte marginTop;
    private byte marginBottom;
    private byte marginLeft;
    private byte marginRight;
    private static Image logoImage;
    private static Image mailIcon;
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
            catch (Exception ex2) {}
        }
        if (MailHeaderItem.postboxImages == null) {
            // If any frame fails the array stays partly null, but it is not reloaded.
            try {
                (MailHeaderItem.postboxImages = new Image[3])[0] = Image.createImage("/redpostbox1.png");
                MailHeaderItem.postboxImages[1] = Image.createImage("/redpostbox2.png");
                MailHeaderItem.postboxImages[2] = Image.createImage("/redpostbox3.png");
            }
            catch (Exception ex3) {}
        }
        this.title = title;
        // Title is centred by default; 2 means right aligned, anything else left.
        this.alignment = 1;
    }
    
    public final void setTitle(final String title) {
        this.title = title;
    }
    
    public final void paint(final Graphics graphics, final int n, final int n2) {
        int n3 = n2;
        if (this.title != null && this.title.length() > 0) {
            // With a title the gradient covers only the logo strip; without, the whole item
            // height.
            n3 = this.marginTop + MailHeaderItem.logoImage.getHeight() + 3;
        }
        GradientPainter.fillGradient(graphics, 0, n, n3, new int[] { 8061081, 4260176 }, new short[] { 0, (short)n3 });
        graphics.setColor(16777215);
        graphics.drawImage(MailHeaderItem.logoImage, this.marginLeft, this.marginTop, 20);
        if (MailHeaderItem.showPostbox) {
            // postboxFrame must stay within 0..2, the three loaded frames.
            graphics.drawImage(MailHeaderItem.postboxImages[MailHeaderItem.postboxFrame], n - this.marginRight, this.marginTop, 24);
        }
        else if (MailHeaderItem.showMailIcon) {
            graphics.drawImage(MailHeaderItem.mailIcon, n - this.marginRight, this.marginTop, 24);
        }
        if (this.title != null && this.title.length() > 0) {
            graphics.drawLine(0, n3, n, n3);
            final int n4 = n3 + 1;
            graphics.setColor(7864726);
            // The title bar fills everything from below the separator line to the item bottom.
            graphics.fillRect(0, n4, n, n2 - n4);
            graphics.setColor(16777215);
            // Ellipsized using the small plain font but drawn in small bold, so a long title may
            // run a little wider.
            final String ellipsize = TextFonts.takeEllipsizedLine(new StringBuffer(this.title), n, TextFonts.fontSmallPlain);
            if (this.alignment == 1) {
                TextFonts.fontSmallBold.drawText(graphics, ellipsize, n >> 1, this.marginTop + MailHeaderItem.logoImage.getHeight() + 5, 17);
            }
            else if (this.alignment == 2) {
                TextFonts.fontSmallBold.drawText(graphics, ellipsize, n - this.marginRight, this.marginTop + MailHeaderItem.logoImage.getHeight() + 5, 24);
            }
            else {
                TextFonts.fontSmallBold.drawText(graphics, ellipsize, this.marginLeft, this.marginTop + MailHeaderItem.logoImage.getHeight() + 5, 20);
            }
        }
    }
    
    protected final int getMinContentWidth() {
        if (this.canvas != null) {
            return this.canvas.getWidth();
        }
        // Without a form the width of the current displayable is used.
        return CYahooMailClient.display.getCurrent().getWidth();
    }
    
    protected final int getMinContentHeight() {
        final int n = MailHeaderItem.logoImage.getHeight() + this.marginTop + this.marginBottom;
        // Without a title the height is the logo plus margins, but never less than a small bold
        // line plus 2.
        if (this.title == null || this.title.length() == 0) {
            final int n2 = TextFonts.fontSmallBold.font.getHeight() + 2;
            return (n < n2) ? n2 : n;
        }
        // With a title, one small bold line plus 6 is added to the logo height and margins.
        return TextFonts.fontSmallBold.font.getHeight() + n + 6;
    }
    
    public final int getPrefContentWidth(final int n) {
        if (this.canvas != null) {
            return this.canvas.getWidth();
        }
        return CYahooMailClient.display.getCurrent().getWidth();
    }
    
    public final int getPrefContentHeight(final int n) {
        final int n2 = MailHeaderItem.logoImage.getHeight() + this.marginTop + this.marginBottom;
        if (this.title == null || this.title.length() == 0) {
            final int n3 = TextFonts.fontSmallBold.font.getHeight() + 2;
            return (n2 < n3) ? n3 : n2;
        }
        return TextFonts.fontSmallBold.font.getHeight() + n2 + 6;
    }
    
    public final void onTap() {
    }
    
    public static void startPostboxAnimation() {
        MailHeaderItem.showPostbox = true;
        // The timer fires once after 1 ms; DelayedTask drives the frames.
        new Timer().schedule(new DelayedTask(), 1L);
    }
}
