package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Header row with a bold label and its text, on one shortened line or wrapped over several.
 */
public final class LabeledTextItem extends ListItem {
	public String label;
	public String text;
	public boolean multiLine;
	public boolean linkEnabled;
	private MessageForm listener;

	public LabeledTextItem(String label, String text, byte style) {
		this.label = label;
		this.text = text;
	}

	public final void setLinkListener(MessageForm listener) {
		this.listener = listener;
	}

	/**
	 * A link row passes its text to the link listener when it is a link; any other row runs the default action.
	 */
	public final void select() {
		if (this.linkEnabled && this.listener != null && LinkTextItem.isLink(this.text))
			this.listener.openLink(this.text);
		else
			super.select();
	}

	/**
	 * The text starts 4 pixels after the bold label, which starts 3 pixels from the left. Paint
	 * and height both use this offset, so their wrapping matches.
	 */
	private int textX() {
		return 3 + TextFonts.fontBold.stringWidth(this.label) + 4;
	}

	public final void paint(Graphics g, int w, int h) {
		if (this.focused) {
			g.setColor(13421772);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(0);
		TextFonts.fontBold.drawText(g, this.label, 3, 2, Graphics.TOP | Graphics.LEFT);

		int x = textX();
		if (this.linkEnabled)
			g.setColor(0x343CD0);
		if (this.multiLine) {
			int y = 2;
			// Wrapping leaves a 3-pixel right margin. getPrefContentHeight wraps to the same
			// width, so the row is tall enough for every line drawn here.
			for (ListNode node = TextFonts.wrapText(this.text, w - x - 3, TextFonts.fontPlain).head; node != null; node = node.next) {
				TextFonts.fontPlain.drawText(g, (String) node.item, x, y, Graphics.TOP | Graphics.LEFT);
				y += TextFonts.fontPlain.font.getHeight();
			}
		} else {
			TextFonts.fontPlain.drawTruncatedText(g, this.text, x, 2, w - x - 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int getPrefContentHeight(int width) {
		if (width <= 0)
			width = this.canvas.getWidth();
		int lineCount = 1;
		if (this.multiLine)
			lineCount = TextFonts.wrapText(this.text, width - textX() - 3, TextFonts.fontPlain).size;
		// Adds 2 pixels above and below the text, so a single-line row is one font height plus 4.
		return TextFonts.fontPlain.font.getHeight() * lineCount + 4;
	}
}
