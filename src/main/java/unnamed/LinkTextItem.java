package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text body; up and down step through the visible web and e-mail links before scrolling,
 * and fire or a tap opens the link through the listener.
 */
public final class LinkTextItem extends ListItem {
	public String text;
	private MessageForm listener;
	private ObjectList lines;
	private String layoutText;
	private int layoutWidth;
	// each entry is { line, first character, end character, 1 for the part of a link the wrapping put on a later line }
	private Vector links = new Vector();
	// the whole link of each entry, which may go on past its line when a long word was wrapped
	private Vector linkTexts = new Vector();
	private int selectedLink = -1;
	/**
	 * Scroll amount from the last traverse, read by scrollStep. It is 0 when traverse moved
	 * between links or did nothing.
	 */
	private int step;

	public LinkTextItem(String text) {
		this.text = text;
	}

	public final void setLinkListener(MessageForm listener) {
		this.listener = listener;
	}

	/**
	 * Starts again at the given line with no link selected.
	 */
	public final void scrollTo(int line) {
		this.selectedLink = -1;
		this.viewOffset = line * lineHeight();
	}

	private int lineHeight() {
		return TextFonts.fontPlain.font.getHeight() + 1;
	}

	/**
	 * Paint and height both call this, so it wraps again only when the width or the text changed.
	 * A new wrap clears the selection, because link indexes may change.
	 */
	private void layout(int width) {
		if (this.lines != null && this.layoutWidth == width && this.text.equals(this.layoutText))
			return;
		// The 10 pixels leave the 5-pixel inset that paint draws at on each side.
		this.lines = TextFonts.wrapText(this.text, width - 10, TextFonts.fontPlain);
		this.layoutWidth = width;
		this.layoutText = this.text;
		this.links.removeAllElements();
		this.linkTexts.removeAllElements();
		this.selectedLink = -1;

		int lineIndex = 0;
		int offset = 0;
		for (ListNode node = this.lines.head; node != null; node = node.next) {
			String line = (String) node.item;
			// where the line starts in the text (a line ended by a line break got a space added)
			String core = line.endsWith(" ") ? line.substring(0, line.length() - 1) : line;
			// Searching from the end of the previous line keeps a repeated line from matching an
			// earlier spot. If no match is found, the previous end is used.
			int lineStart = this.text.indexOf(core, offset);
			if (lineStart < 0)
				lineStart = offset;
			offset = lineStart + core.length();
			int start = 0;
			while (start < line.length()) {
				int end = line.indexOf(' ', start);
				if (end == -1)
					end = line.length();
				// Brackets, quotes and trailing punctuation around a link are not part of it.
				int first = start;
				int last = end;
				while (first < last && "<(\"'".indexOf(line.charAt(first)) != -1)
					first++;
				while (last > first && ".,;:)>\"'".indexOf(line.charAt(last - 1)) != -1)
					last--;
				// the word as the text has it, from its start to its next white space, in case the wrapping cut it
				int wordStart = lineStart + first;
				// This may walk back into the previous line when the wrapping split a long word.
				// That case is flagged with 1 below.
				while (wordStart > 0 && " \t\r\n<(\"'".indexOf(this.text.charAt(wordStart - 1)) == -1)
					wordStart--;
				int wordEnd = lineStart + first;
				while (wordEnd < this.text.length() && " \t\r\n".indexOf(this.text.charAt(wordEnd)) == -1)
					wordEnd++;
				while (wordEnd > lineStart + first && ".,;:)>\"'".indexOf(this.text.charAt(wordEnd - 1)) != -1)
					wordEnd--;
				String word = this.text.substring(Math.min(wordStart, wordEnd), wordEnd);
				if (isLink(word)) {
					// first and last are offsets in the wrapped line, not in the text. A piece
					// flagged 1 is still drawn underlined, but traverse skips it, so each link
					// gets one stop.
					this.links.addElement(new int[] { lineIndex, first, last, wordStart < lineStart + first ? 1 : 0 });
					this.linkTexts.addElement(word);
				}
				// Steps past the single space. Consecutive spaces give empty words, which are
				// never links.
				start = end + 1;
			}
			lineIndex++;
		}
	}

	/**
	 * A web address, or a mail address: a name, '@' and a domain with a dot.
	 */
	static boolean isLink(String word) {
		return word.startsWith("http://") || word.startsWith("https://")
				|| (word.indexOf('@') > 0 && word.indexOf('.', word.indexOf('@')) > 0);
	}

	private String linkText(int index) {
		return (String) this.linkTexts.elementAt(index);
	}

	public final void paint(Graphics g, int w, int h) {
		layout(w);
		int lineHeight = lineHeight();

		g.setColor(0);
		int y = 1;
		for (ListNode node = this.lines.head; node != null; node = node.next) {
			TextFonts.fontPlain.drawText(g, (String) node.item, 5, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
		}

		// Links are drawn again on top, underlined and in the date colour of the mail list.
		for (int i = 0; i < this.links.size(); i++) {
			int[] link = (int[]) this.links.elementAt(i);
			String line = (String) this.lines.get(link[0]);
			String linkText = line.substring(link[1], link[2]);
			int x = 5 + TextFonts.fontPlain.stringWidth(line.substring(0, link[1]));
			int linkWidth = TextFonts.fontPlain.stringWidth(linkText);
			// Rows are lineHeight apart from y = 1, as in the text loop. The underline sits 2
			// pixels above the next row.
			int linkY = 1 + link[0] * lineHeight;
			if (this.focused && i == this.selectedLink) {
				g.setColor(13421772);
				g.fillRect(x - 1, linkY, linkWidth + 2, lineHeight);
			}
			g.setColor(0x343CD0);
			TextFonts.fontPlain.drawText(g, linkText, x, linkY, Graphics.TOP | Graphics.LEFT);
			g.drawLine(x, linkY + lineHeight - 2, x + linkWidth, linkY + lineHeight - 2);
		}
	}

	public final int getPrefContentHeight(int width) {
		if (width <= 0)
			width = this.canvas.getWidth();
		layout(width);
		return this.lines.size * lineHeight() + 2;
	}

	/**
	 * Moves to the next visible link in the direction, else scrolls one line while the text
	 * overflows the view.
	 */
	protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRectInout) {
		this.step = 0;
		if (!this.focused || this.lines == null)
			return false;

		int lineHeight = lineHeight();
		int firstVisible = this.viewOffset / lineHeight;
		int lastVisible = (this.viewOffset + this.viewHeight) / lineHeight - 1;

		if (dir == Canvas.DOWN) {
			for (int i = this.selectedLink + 1; i < this.links.size(); i++) {
				int line = ((int[]) this.links.elementAt(i))[0];
				if (line >= firstVisible && line <= lastVisible && ((int[]) this.links.elementAt(i))[3] == 0) {
					this.selectedLink = i;
					return true;
				}
			}
			// Scrolls only when no visible link is left below. Returning false lets the owner move
			// focus on.
			if (this.viewOffset < this.viewOverflow) {
				this.step = lineHeight;
				return true;
			}
		} else if (dir == Canvas.UP) {
			for (int i = this.selectedLink - 1; i >= 0; i--) {
				int line = ((int[]) this.links.elementAt(i))[0];
				if (line >= firstVisible && line <= lastVisible && ((int[]) this.links.elementAt(i))[3] == 0) {
					this.selectedLink = i;
					return true;
				}
			}
			if (this.viewOffset > 0) {
				this.step = lineHeight;
				return true;
			}
			// At the top, with no earlier link, the selection is cleared before focus leaves
			// upward.
			this.selectedLink = -1;
		}
		return false;
	}

	protected final void traverseOut() {
		this.selectedLink = -1;
	}

	public final int scrollStep() {
		return this.step;
	}

	public final void select() {
		// Does nothing until a link has been chosen by traversal or by a tap.
		if (this.selectedLink >= 0 && this.listener != null)
			this.listener.openLink(linkText(this.selectedLink));
	}

	public final void handlePointer(int x, int y) {
		// Finds the row using the same 1-pixel top as paint. A hit is any x within the drawn span
		// of a link on that row.
		int line = (y - 1) / lineHeight();
		for (int i = 0; i < this.links.size(); i++) {
			int[] link = (int[]) this.links.elementAt(i);
			if (link[0] != line)
				continue;
			String lineText = (String) this.lines.get(line);
			int linkX = 5 + TextFonts.fontPlain.stringWidth(lineText.substring(0, link[1]));
			if (x >= linkX && x <= linkX + TextFonts.fontPlain.stringWidth(lineText.substring(link[1], link[2]))) {
				this.selectedLink = i;
				// onTap goes through activate to select, which opens the link just chosen.
				onTap();
				return;
			}
		}
	}
}
