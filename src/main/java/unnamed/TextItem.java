/*
 * Paints text wrapped to the plain font at 20 px narrower than the item, aligned left, center or
 * right. Items made with the one-argument constructor are selectable: they accept traversal, and
 * select dispatches the canvas's first menu command. Other items refuse traversal. Height follows
 * the wrapped line count.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class TextItem extends ListItem {
	public boolean selectable = false;
	private byte alignment = 0;
	public String text = "";

	public void select() {
		// Nothing happens unless the item is selectable, has a canvas and that canvas has at least
		// one menu command; exceptions from the dispatch are ignored.
		if ((this.selectable) && (this.canvas != null) && (this.canvas.menuCommands != null) && (this.canvas.menuCommands.size > 0))
			try {
				this.canvas.dispatchCommand((Command) this.canvas.menuCommands.head.item);
			} catch (Exception ex) {
			}
	}

	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRectInout) {
		if (this.selectable) {
			return super.traverse(dir, viewportWidth, viewportHeight,
					visRectInout);
		}
		return false;
	}

	/**
	 * Produces a left-aligned, non-selectable item whatever alignment is passed.
	 */
	public TextItem(String text, byte alignment) {
		this.text = text;
	}

	/**
	 * 0 aligns left, 1 centers, and any other value aligns right.
	 */
	public TextItem(String text, int alignment) {
		this.text = text;
		this.selectable = false;
		this.alignment = (byte) alignment;
	}

	public TextItem(String text) {
		this.text = text;
		this.selectable = true;
	}

	public void paint(Graphics g, int w, int h) {
		if ((this.selectable) && (this.focused)) {
			g.setColor(13421772);
			g.fillRect(1, 1, w - 2, h - 2);
		}
		g.setColor(0);

		int yPos = 2;
		StringBuffer sb = new StringBuffer(this.text);
		// takeWrappedLine must shorten sb on each call, since the loop ends only when sb is empty.
		while (sb.length() > 0) {
			String line = TextFonts.takeWrappedLine(sb, w - 20, TextFonts.fontPlain);
			if (this.alignment == 0) {
				TextFonts.fontPlain.drawText(g, line, 5, yPos, Graphics.TOP | Graphics.LEFT);
			} else if (this.alignment == 1) {
				TextFonts.fontPlain.drawText(g, line, w >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
			} else {
				TextFonts.fontPlain.drawText(g, line, w - 5, yPos, Graphics.TOP | Graphics.RIGHT);
			}
			yPos += TextFonts.fontPlain.font.getHeight();
		}
	}

	public int getPrefContentHeight(int width) {
		// A width of zero or less is treated as unknown and replaced by the canvas width.
		if (width <= 0) {
			width = this.canvas.getWidth();
		}
		ObjectList lines = TextFonts.wrapText(this.text, width - 20, TextFonts.fontPlain);

		// For example, a 16 px font wrapping to 3 lines gives 52 px, which includes 2 px of
		// padding above and below.
		return TextFonts.fontPlain.font.getHeight() * lines.size + 4;
	}

	public int getPrefContentWidth(int height) {
		return this.canvas.getWidth();
	}

	protected int getMinContentWidth() {
		return this.canvas.getWidth();
	}

	protected int getMinContentHeight() {
		return TextFonts.fontPlain.font.getHeight() + 4;
	}

}
