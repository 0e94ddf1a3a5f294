/*
 * Node of a text tree such as the help list. A node with children acts as a one-line header whose
 * select opens it through the help screen. A leaf holds wrapped text that, when focused, scrolls
 * one line per key until the rest fits its box. Layout caches the wrapped lines by width and text,
 * and paint records the box height that scrolling compares against.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

public final class TreeItem extends ListItem {
	private String				text;
	/**
	 * Text used for the last wrap, so a setText change forces a rewrap.
	 */
	private String				lastText;
	private Vector				children;
	private ObjectList				lines;
	private int					layoutWidth;
	private int					contentHeight;
	/**
	 * First wrapped line to draw, which is how a focused leaf scrolls.
	 */
	private int					firstLine;
	/**
	 * Box height from the last paint, compared with contentHeight to decide whether down can
	 * scroll.
	 */
	private int					viewHeight;
	private int					level;
	private TreeItem			parent;

	public TreeItem() {
		text = "";
		lastText = "";
		layoutWidth = 0;
		contentHeight = 0;
		lines = null;
		children = new Vector();
		firstLine = 0;
		viewHeight = 0;
		parent = null;
		level = 0;
	}

	public final void setText(String text) {
		if (text != null) {
			this.text = text;
		}
	}

	public final String getText() {
		return text;
	}

	public final void addChild(TreeItem item) {
		children.addElement(item);
	}

	public final Vector getChildren() {
		return children;
	}

	public final void setParent(TreeItem item) {
		parent = item;
	}

	public final TreeItem getParent() {
		return parent;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final int getLevel() {
		return level;
	}

	public final boolean traverse(int direction, int viewportWidth,
			int viewportHeight, int[] visRect) {
		boolean handled = false;
		// Unfocused nodes and nodes with children never scroll and reset to the top.
		if (!focused || children.size() != 0) {
			firstLine = 0;
		} else {
			// Up scrolls up while above the first line, and down scrolls down while content
			// exceeds the view.
			if (direction == Canvas.UP) {
				if (firstLine > 0) {
					handled = true;
					firstLine--;
				}
			} else if (viewHeight < contentHeight && direction == Canvas.DOWN) {
				handled = true;
				firstLine++;
			}
		}
		if (handled) {
			return true;
		} else {
			// Unhandled keys go to the list so focus moves to the neighbouring item.
			return super.traverse(direction, viewportWidth,
					viewportHeight, visRect);
		}
	}

	public final boolean canScroll() {
		boolean result = false;
		if (children.size() == 0) {
			result = viewHeight < contentHeight;
		}
		return result;
	}

	public final void traverseOut() {
		// Leaving the item resets the scroll, so it starts at the top next time.
		firstLine = 0;
		super.traverseOut();
	}

	public final void select() {
		if (children.size() > 0) {
			CYahooMailClient.instance.helpScreen
					.commandAction(CYahooMailClient.instance.helpScreen.openCommand,
							canvas);
		}
	}

	public final void paint(Graphics g, int boxWidth, int boxHeight) {
		viewHeight = boxHeight;
		// Only headers, nodes with children, get a highlight fill and a bottom divider.
		if (focused && children.size() > 0) {
			g.setColor(0xCCCCCC);
			g.fillRect(0, 0, boxWidth, boxHeight);
		}
		if (children.size() > 0) {
			g.setColor(0xAFAFAF);
			g.drawLine(0, boxHeight - 1, boxWidth, boxHeight - 1);
		}
		if (lines != null) {
			ListNode node = lines.head;
			g.setColor(0);
			int y = 1;
			int lineIndex = 0;
			// Headers indent text 5 pixels, leaves 3.
			int x = 5;
			int lineHeight = TextFonts.fontPlain.font.getHeight()
					+ 1;
			if (children.size() == 0) {
				x = 3;
			}
			for (; node != null; lineIndex++) {
				// Lines before firstLine are skipped, so the first visible line starts at y = 1.
				if (lineIndex >= firstLine) {
					String line = (String) node.item;
					TextFonts.fontPlain.drawText(g, line, x, y, Graphics.TOP | Graphics.LEFT);
					y += lineHeight;
				}
				node = node.next;
			}
		}
	}

	public final int getPrefContentHeight(int targetWidth) {
		if (targetWidth <= 0) {
			targetWidth = canvas.getWidth();
		}
		// Rewraps only when there is no cache or when the width or the text changed since the last
		// call.
		if (lines == null || this.layoutWidth != targetWidth
				|| lastText.compareTo(this.text) != 0) {
			lines = TextFonts.wrapText(text, targetWidth - 10,
					TextFonts.fontPlain);
		}
		this.layoutWidth = targetWidth;
		lastText = text;
		// Counts only lines from firstLine on, so the height shrinks while scrolling. For example,
		// 8 lines, firstLine 3 and a 15-pixel font give 5 * 16 + 2 = 82.
		int visibleLineCount = lines.size - firstLine;
		int lineHeight = TextFonts.fontPlain.font.getHeight()
				+ 1;
		contentHeight = visibleLineCount * lineHeight + 2;
		return contentHeight;
	}

	public final int getPrefContentWidth(int height) {
		return canvas.getWidth();
	}

	protected final int getMinContentWidth() {
		return canvas.getWidth();
	}

	protected final int getMinContentHeight() {
		return TextFonts.fontPlain.font.getHeight() + 2;
	}
}
