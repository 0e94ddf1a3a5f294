/*
 * Paints its owner's items as a backdrop, then stacks its own items in a rounded box above a
 * softkey bar. It labels the left softkey from its menu commands and the right one from its back
 * command. When it has commands, keys and taps go to the base canvas handling.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

/**
 * Message, confirmation or progress box drawn over its owner canvas; without commands any key or
 * tap closes it.
 */
public final class ConfirmDialog extends ItemCanvas {
	private ItemCanvas owner;
	private int type;

	public ConfirmDialog(ItemCanvas owner, int type) {
		super();
		this.owner = owner;
		this.type = type;
	}

	public final void onActivate() {
	}

	public final ItemCanvas getOwner() {
		return this.owner;
	}

	public final void paint(Graphics g) {
		// The owner paints first, so the box appears over the previous screen.
		this.owner.paintItems(g);

		int w = getWidth();
		int h = getHeight();
		int boxX = 6;
		int boxWidth = w - 2 * boxX;
		int boxHeight = 0;
		// This first pass only sums the heights to size the box; the second pass lays the items
		// out with the same heights.
		for (ListNode node = this.items.head; node != null; node = node.next)
			boxHeight += ((ListItem) node.item).getPrefContentHeight(boxWidth);
		// The box is centred in the area above the softkey bar.
		int boxY = (h - this.softkeyBarHeight - boxHeight) / 2;

		g.setClip(0, 0, w, h);
		g.setColor(16645058);
		// The frame reaches 3 pixels past the content on each side; w=240 gives boxWidth 228 and a
		// frame 234 wide at x=3.
		g.fillRoundRect(boxX - 3, boxY - 3, boxWidth + 6, boxHeight + 6, 4, 4);
		g.setColor(8061081);
		g.drawRoundRect(boxX - 3, boxY - 3, boxWidth + 6, boxHeight + 6, 4, 4);

		int y = boxY;
		for (ListNode node = this.items.head; node != null; node = node.next) {
			ListItem item = (ListItem) node.item;
			int itemHeight = item.getPrefContentHeight(boxWidth);
			// Each item gets its own clip and an origin moved to its top-left corner, so it paints
			// from (0,0); the translate is undone before the next item.
			g.setClip(boxX, y, boxWidth, itemHeight);
			g.translate(boxX, y);
			item.paint(g, boxWidth, itemHeight);
			g.translate(-boxX, -y);
			y += itemHeight;
		}

		g.setClip(0, h - this.softkeyBarHeight, w, this.softkeyBarHeight);
		GradientPainter.fillGradient(g, h - this.softkeyBarHeight, w, this.softkeyBarHeight, new int[] { 0x3A3A3A, 0x131313 }, new short[] { 0, (short) this.softkeyBarHeight });
		g.setColor(0xffffff);
		// More than one menu command shows the generic Options label, and exactly one shows that
		// command's own label. Each label is cut to 47% of the width, 112 pixels when w=240.
		if (this.menuCommands.size > 1) {
			TextFonts.fontPlain.drawTruncatedText(g, Localizer.getText("KTextOptions"), 2, h - 2, w * 47 / 100, Graphics.LEFT | Graphics.BOTTOM);
		} else if (this.menuCommands.size == 1) {
			TextFonts.fontPlain.drawTruncatedText(g, ((Command) this.menuCommands.get(0)).getLabel(), 2, h - 2, w * 47 / 100, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (this.backCommand != null) {
			TextFonts.fontPlain.drawTruncatedText(g, this.backCommand.getLabel(), w - 2, h - 2, w * 47 / 100, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * A plain message closes on fire or either softkey and returns to the client's current screen.
	 */
	protected final void keyPressed(int keyCode) {
		// A dialog without commands swallows every other key instead of passing it on.
		if (this.backCommand == null && this.menuCommands.size == 0) {
			if (keyCode == -5 || keyCode == -6 || keyCode == -7)
				CYahooMailClient.display.setCurrent(CYahooMailClient.instance.currentScreen);
			return;
		}
		super.keyPressed(keyCode);
	}

	protected final void pointerReleased(int x, int y) {
		if (this.backCommand == null && this.menuCommands.size == 0) {
			// A tap on a dialog without commands is treated as the fire key, so it closes the
			// dialog.
			keyPressed(-5);
			return;
		}
		super.pointerReleased(x, y);
	}
}
