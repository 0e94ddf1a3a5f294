/*
 * Stacks child items vertically, painting each at its preferred size within the canvas's clip, and
 * then draws a bold localized heading with a gray rule below the last child. Its focus state is
 * passed on to every child before it paints. Its height is the children's heights plus one bold
 * line plus 2 px. Its width is the canvas's, or that of the current displayable when it has no
 * canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

public final class GroupItem extends ListItem {
	public ObjectList items = new ObjectList();

	public final void addItem(ListItem item) {
		this.items.add(item);

		// The group repaints after each addition so the new child shows.
		repaint();
	}

	public final void paint(Graphics g, int w, int h) {
		// Each part is clipped inside the canvas's clip, which keeps it off the title bar when scrolled.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		int y = 0;
		ListNode node = this.items.head;
		while (node != null) {
			ListItem item = (ListItem) node.item;

			int childWidth = item.getPrefContentWidth(h);
			int childHeight = item.getPrefContentHeight(w);

			g.setClip(clipX, clipY, clipW, clipH);
			// clipRect intersects with the restored clip, so a child cannot draw outside its own
			// band.
			g.clipRect(0, y, childWidth, childHeight);
			// The child draws from its own origin; the translation is undone right after it
			// paints.
			g.translate(0, y);

			item.focused = this.focused;
			item.paint(g, childWidth, childHeight);

			g.translate(0, -y);
			y += childHeight;

			node = node.next;
		}

		g.setClip(clipX, clipY, clipW, clipH);
		// The heading is clipped to the space left below the children.
		g.clipRect(0, y, w, h - y);

		TextFonts.fontBold.drawText(g, Localizer.getText("KTextMoveTo"), w / 2, y, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xAFAFAF);
		g.drawLine(0, y + TextFonts.fontBold.font.getHeight() + 1, w, y
				+ TextFonts.fontBold.font.getHeight() + 1);
	}

	public final void select() {
	}

	protected final int getMinContentWidth() {
		return this.canvas != null ? this.canvas.getWidth()
				: CYahooMailClient.display.getCurrent().getWidth();
	}

	public final int getPrefContentWidth(int height) {
		return this.canvas != null ? this.canvas.getWidth()
				: CYahooMailClient.display.getCurrent().getWidth();
	}

	public final int getMinContentHeight() {
		return TextFonts.fontBold.font.getHeight() + 2;
	}

	public final int getPrefContentHeight(int width) {
		int h = 0;

		ListNode node = this.items.head;
		while (node != null) {
			h += ((ListItem) node.item).getPrefContentHeight(width);
			node = node.next;
		}

		// The heading's height matches getMinContentHeight.
		h += TextFonts.fontBold.font.getHeight() + 2;

		return h;
	}
}
