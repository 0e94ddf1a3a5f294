/*
 * Base for items that show a bold title at the top left and a plain value text at the bottom
 * right, on a gray background when focused; subclasses set text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class LabeledItem extends ListItem
{
    public String text;
    private String title;

    public LabeledItem(String title)
    {
        this.title = title;
    }

    public void paint(Graphics g, int w, int h)
    {
        if (this.focused)
        {
            g.setColor(13421772);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(0);
        TextFonts.fontBold.drawText(g, this.title, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(9704088);
        // The value hugs the lower-right corner.
        TextFonts.fontPlain.drawText(g, this.text, w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public int getPrefContentHeight(int width)
    {
        // The height is two and a half plain lines, so a 16 px font gives 40 px, with room for the
        // title above the value.
        return TextFonts.fontPlain.font.getHeight() * 5 / 2;
    }

    protected int getMinContentHeight()
    {
        return TextFonts.fontPlain.font.getHeight() * 5 / 2;
    }
}
