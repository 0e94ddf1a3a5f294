/*
 * Draws a gray horizontal line across the middle of a row one small-font line high and as wide as
 * the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends ListItem
{
	public final void select()
	{
	}

	/**
	 * Returns true only while not focused; once it has focus it returns false.
	 */
	protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRectInout)
	{
		if (this.focused)
			return false;

		return true;
	}

	public final void paint(Graphics g, int w, int h)
	{
		// The caller's color is restored so later drawing is unaffected.
		int oldColor = g.getColor();

		g.setColor(0xA09F9F);
		g.drawLine(0, h / 2, w, h / 2);

		g.setColor(oldColor);
	}

	public final int getPrefContentHeight(int width)
	{
		return TextFonts.fontSmallPlain.font.getHeight();
	}

	public final int getPrefContentWidth(int height)
	{
		return this.canvas.getWidth();
	}

	protected final int getMinContentWidth()
	{
		return this.canvas.getWidth();
	}

	protected final int getMinContentHeight()
	{
		return TextFonts.fontSmallPlain.font.getHeight();
	}
}
