/*
 * Full-screen pop-up menu drawn over its owner ItemCanvas. It paints the owner's items, then a
 * footer with two localized labels, then a rounded box listing commands, each with an optional
 * shortcut-key badge. One constructor puts the focused item's commands ahead of the canvas's menu
 * commands; the other takes a given list and listener. Arrow keys, shortcut keys, taps and drags
 * change selectedIndex and scrollOffset. Select, or the left soft key, shows the owner again and
 * then, through callSerially and run, starts a MenuCommandThread that carries out the selected
 * command; the right soft key only shows the owner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

public final class CommandMenu extends Canvas implements Runnable {
	ItemCanvas owner;

	int selectedIndex = 0;
	public ObjectList commands = null;
	CommandListener listener;
	/**
	 * When set, the first sourceCount entries of commands came from this item.
	 */
	ListItem sourceItem = null;
	int sourceCount = 0;

	private int menuHeight = 0;
	private int rowHeight = 0;
	private int menuWidth = 0;

	private int pressX = -1;
	private int pressY = -1;
	private long pressTime = -1L;
	/**
	 * 0 means no press, 1 means pressed but not moved more than 10 px, and 2 means dragging.
	 */
	private int dragState = 0;

	/**
	 * Pixels by which the row list is scrolled up inside the box; layout and drags keep it within
	 * the rows.
	 */
	private int scrollOffset = 0;
	/**
	 * Set by paint from the total row height, and used to clamp drags.
	 */
	private int maxScroll = 0;
	private int footerHeight = 0;

	public CommandMenu(ItemCanvas owner) {
		this.owner = owner;

		setFullScreenMode(true);

		ListItem item = owner.getFocusedItem();
		this.commands = owner.menuCommands;
		ObjectList itemCommands;
		if ((item != null)
				&& ((itemCommands = item.getCommands()) != null)
				&& (itemCommands.size > 0)) {
			this.commands = this.commands.copy();

			// the focused item's commands come first, followed by the canvas commands
			ObjectList cmds = itemCommands.copy();
			this.sourceItem = item;
			this.sourceCount = cmds.size;
			// Indexes below sourceCount belong to the focused item; MenuCommandThread relies
			// on this order.
			cmds.tail.next = this.commands.head;
			cmds.tail = this.commands.tail;
			cmds.size += this.commands.size;

			this.commands = cmds;
		}

		this.listener = owner.commandListener;
		// The footer and each row are one plain-font line plus 2 px tall.
		this.footerHeight = (TextFonts.fontPlain.font.getHeight() + 2);
		
		this.rowHeight = (TextFonts.fontPlain.font.getHeight() + 2);
		// layout needs rowHeight and commands set, so it runs last.
		layout();
	}

	public CommandMenu(ItemCanvas owner, ObjectList commands,
			CommandListener listener) {
		this.owner = owner;
		setFullScreenMode(true);

		this.commands = commands;
		this.listener = listener;

		this.footerHeight = (TextFonts.fontPlain.font.getHeight() + 2);
		
		this.rowHeight = (TextFonts.fontPlain.font.getHeight() + 2);
		layout();
	}

	/**
	 * menuHeight is the full row height or 80% of the screen, whichever is smaller; for example,
	 * 10 rows of 18 px give 180 against 256 on a 320 px screen. The width is the widest label plus
	 * 23 px plus one small-font height for the key badge, capped at 80% of the width. clampScroll
	 * then keeps the selected row in view.
	 */
	private void layout() {
		this.menuHeight = Math.min(this.rowHeight * this.commands.size,
				(getHeight() << 3) / 10);

		int maxWidth = 0;
		for (ListNode node = this.commands.head; node != null; node = node.next) {
			Command command = (Command) node.item;
			maxWidth = Math.max(maxWidth,
					TextFonts.fontPlain.stringWidth(command.getLabel()));
		}

		this.menuWidth = Math.min(maxWidth + 23
				+ TextFonts.fontSmallPlain.font.getHeight(), (getWidth() << 3) / 10);

		clampScroll();
	}

	public final void setCommands(ObjectList commands) {
		this.commands = commands;
		layout();
	}

	/**
	 * Full-screen mode is set again each time the menu is shown.
	 */
	protected final void showNotify() {
		super.showNotify();
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		// Layout is redone on each paint because the screen size can change after a switch to
		// full-screen mode.
		// The offset set by a drag is kept, trimmed to the rows, instead of the one layout scrolls
		// to for the selected row.
		int offset = this.scrollOffset;
		layout();
		this.scrollOffset = Math.min(offset, this.commands.size * this.rowHeight - this.menuHeight);
		// The owner's items are drawn first as the backdrop behind the menu.
		this.owner.paintItems(g);

		int barHeight = this.footerHeight;
		// The box's bottom sits 2 px above the footer.
		int menuY = getHeight() - barHeight - 2 - this.menuHeight;

		int w = getWidth();

		g.setClip(0, getHeight() - barHeight, w, barHeight);

		GradientPainter.fillGradient(g, getHeight() - barHeight, w, barHeight,
				new int[] { 0x3A3A3A, 0x131313 }, new short[] { 0,
						(short) barHeight });

		g.setColor(16777215);

		// Each label is limited to 47% of the width.
		TextFonts.fontPlain.drawTruncatedText(g, Localizer.getText("KTextSelect"), 2,
				getHeight() - 2, (getWidth() * 47) / 100, Graphics.LEFT | Graphics.BOTTOM);

		TextFonts.fontPlain.drawTruncatedText(g, Localizer.getText("KCmdCancel"), w - 2,
				getHeight() - 2, (getWidth() * 47) / 100, Graphics.RIGHT | Graphics.BOTTOM);

		// The clip leaves room for the rounded border around the box.
		g.setClip(1, menuY - 5, this.menuWidth + 11, this.menuHeight + 7);

		g.setColor(16645058);
		g.fillRoundRect(1, menuY - 2, this.menuWidth + 10, this.menuHeight + 5,
				4, 4);

		g.setColor(8061081);
		g.drawRoundRect(1, menuY - 2, this.menuWidth + 10, this.menuHeight + 5,
				4, 4);

		g.setColor(0);

		// y is a row's top in list coordinates, before scrolling is applied.
		int y = 0;
		int itemIndex = 0;
		int lastGroup = -1;

		ListNode node = this.commands != null ? this.commands.head : null;
		while (node != null) {
			Command command = (Command) node.item;

			int itemY = y - this.scrollOffset;
			// Only rows that overlap the visible band of the box are drawn.
			if ((itemY + this.rowHeight >= 0)
					&& (itemY < this.menuHeight)) {
				itemY += menuY;

				// Each row is clipped to the box top and the footer top, so rows that are partly
				// scrolled out are cut off.
				g.setClip(1, Math.max(itemY, menuY), this.menuWidth + 11,
						Math.min(this.rowHeight, getHeight() - barHeight
								- itemY));

				if (itemIndex == this.selectedIndex) {
					g.setColor(13421772);
					g.fillRoundRect(8, itemY, this.menuWidth - 6 - 1,
							this.rowHeight, 5, 5);
				}
				g.setColor(5526612);

				int group = command.getPriority();
				// A change in priority between neighbouring rows draws a dividing line; no line is
				// drawn above the first row.
				if (lastGroup != group) {
					if (lastGroup != -1) {
						g.setColor(0);
						g.drawLine(8, itemY, this.menuWidth, itemY);
						g.setColor(5526612);
					}

					lastGroup = group;
				}

				TextFonts.fontPlain.drawTruncatedText(g,
						command.getLabel(), 13, itemY + 1, this.menuWidth - 6
								- TextFonts.fontSmallPlain.font.getHeight() - 4, Graphics.TOP | Graphics.LEFT);

				if ((command instanceof KeyCommand)) {
					KeyCommand keyCommand = (KeyCommand) command;
					// A key of 0 means no badge; otherwise a circle one small-font line wide holds
					// the key's number.
					if (keyCommand.key != 0) {
						g.setColor(16777215);
						g.fillRoundRect(this.menuWidth - 2
								- TextFonts.fontSmallPlain.font.getHeight(),
								itemY + (this.rowHeight - TextFonts.fontSmallPlain.font.getHeight() >> 1),
								TextFonts.fontSmallPlain.font.getHeight(), TextFonts.fontSmallPlain.font.getHeight(),
								TextFonts.fontSmallPlain.font.getHeight() >> 1, TextFonts.fontSmallPlain.font
										.getHeight() >> 1);

						g.setColor(0);
						g.drawRoundRect(this.menuWidth - 2
								- TextFonts.fontSmallPlain.font.getHeight(),
								itemY + (this.rowHeight - TextFonts.fontSmallPlain.font.getHeight() >> 1),
								TextFonts.fontSmallPlain.font.getHeight(), TextFonts.fontSmallPlain.font.getHeight(),
								TextFonts.fontSmallPlain.font.getHeight() >> 1, TextFonts.fontSmallPlain.font
										.getHeight() >> 1);

						TextFonts.fontSmallPlain.drawTruncatedText(
								g,
								"" + keyCommand.key,
								this.menuWidth - 2 - (TextFonts.fontSmallPlain.font.getHeight() >> 1),
								itemY + (this.rowHeight - TextFonts.fontSmallPlain.font.getHeight() >> 1),
								TextFonts.fontSmallPlain.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			y += this.rowHeight;
			node = node.next;
			itemIndex++;
		}

		// For example, 15 rows of 18 px are 270 px against a 256 px box, giving 14.
		this.maxScroll = Math.max(0, y - this.menuHeight);

		// Arrows are drawn only on devices without pointer motion, since drags scroll the list
		// there.
		if ((this.maxScroll > 0) && (!hasPointerMotionEvents()))
		{
			int scrollbarX = this.menuWidth + 9;
			if (this.scrollOffset > 0) {
				g.setClip(scrollbarX - ItemCanvas.scrollUpImage.getWidth(), menuY,
						ItemCanvas.scrollUpImage.getWidth(), ItemCanvas.scrollUpImage
								.getHeight());

				g.drawImage(ItemCanvas.scrollUpImage, scrollbarX, menuY, Graphics.RIGHT | Graphics.TOP);
			}
			if (this.scrollOffset < this.maxScroll) {
				int barY = getHeight() - barHeight - 2;
				g.setClip(scrollbarX - ItemCanvas.scrollDownImage.getWidth(),
						barY - ItemCanvas.scrollDownImage.getHeight(), ItemCanvas.scrollDownImage
								.getWidth(), ItemCanvas.scrollDownImage.getHeight());

				g.drawImage(ItemCanvas.scrollDownImage, scrollbarX, barY, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	protected final void keyRepeated(int key) {
		// Holding Select or a soft key does not repeat it, so a command cannot run twice from one
		// hold.
		if ((key == -5) || (key == -6) || (key == -7))
			return;

		keyPressed(key);
	}

	protected final void keyPressed(int keyCode) {
		// Codes of 33 and above are checked against KeyCommand shortcuts; the first match wins,
		// and index counts every row so it matches the row's position.
		if (keyCode >= 33) {
			KeyCommand keyCommand = null;
			int index = 0;

			for (ListNode node = this.commands.head; (node != null)
					&& (keyCommand == null); node = node.next) {
				if ((node.item instanceof KeyCommand)) {
					KeyCommand command = (KeyCommand) node.item;
					if (keyCode == command.key) {
						keyCommand = command;
						this.selectedIndex = index;
					}
				}
				index++;
			}

			// The shortcut's row is run as Select runs the selected row.
			if (keyCommand != null) {
				keyPressed(-5);
				return;
			}
		}

		switch (keyCode) {
		// Down moves to the next row, wrapping from the last row to the first; up wraps the other
		// way.
		case -2:
			if (this.selectedIndex == this.commands.size - 1)
				selectIndex(0);
			else
				selectIndex(this.selectedIndex + 1);
			break;
		case -1:
			if (this.selectedIndex > 0)
				selectIndex(this.selectedIndex - 1);
			else
				selectIndex(this.commands.size - 1);
			break;
		case -5:
			// The owner is shown again first; once that queued change has taken effect, the command
			// runs on a separate thread so the UI thread is not blocked.
			CYahooMailClient.display.setCurrent(this.owner );

			CYahooMailClient.display.callSerially(this);
			break;
		case -6:
			CYahooMailClient.display.setCurrent(this.owner );

			CYahooMailClient.display.callSerially(this);
			break;
		// The right soft key closes the menu without running a command.
		case -7:
			CYahooMailClient.display.setCurrent(this.owner);
			break;
		default:
			super.keyPressed(keyCode);
		}

		System.gc();
	}

	// Called serially, after the owner is shown again: starts the chosen command.
	public final void run() {
		new MenuCommandThread(this).start();
	}

	/**
	 * The row under the press is highlighted at once, before it is known whether this is a tap or
	 * a drag.
	 */
	protected final void pointerPressed(int x, int y) {
		this.dragState = 1;
		this.pressX = x;
		this.pressY = y;
		this.pressTime = System.currentTimeMillis();

		int index = indexAt(x, y);
		if ((index >= 0) && (index < this.commands.size)) {
			this.selectedIndex = index;
			repaint();
		}
	}

	protected final void pointerDragged(int x, int y) {
		// Scrolling starts only after a move of more than 10 px on either axis; after that every
		// move scrolls.
		if ((this.dragState == 2) || (Math.abs(x - this.pressX) > 10)
				|| (Math.abs(y - this.pressY) > 10)) {
			this.dragState = 2;

			// Content follows the finger; for example, moving from y=100 to y=85 adds 15, clamped
			// to 0..maxScroll.
			this.scrollOffset -= y - this.pressY;
			if (this.scrollOffset > this.maxScroll)
				this.scrollOffset = this.maxScroll;
			else if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}
			repaint();

			// pressY is updated so each event adds only its own movement.
			this.pressY = y;
		}
	}

	protected final void pointerReleased(int x, int y) {
		// Only a tap, meaning no drag and shorter than 1 s, acts. A row runs like Select; the
		// footer's left half runs the left soft key, its right half cancels, and anywhere else
		// closes the menu.
		if ((this.dragState == 1)
				&& (System.currentTimeMillis() - this.pressTime < 1000L)) {
			int index = indexAt(x, y);

			Command command = (index >= 0) && (index < this.commands.size) ? (Command) this.commands
					.get(index) : null;
			if (command == null) {
				if (y > getHeight() - this.footerHeight) {
					if (x < getWidth() / 2)
						keyPressed(-6);
					else
						keyPressed(-7);
				} else {
					keyPressed(-7);
				}
			} else
				keyPressed(-5);
		}

		this.dragState = 0;
	}

	/**
	 * Returns the row under a point, or -99 for none. For example, with menuY=100, scrollOffset=18
	 * and rowHeight=18, y=120 gives itemY=38, which is row 2.
	 */
	private int indexAt(int x, int y) {
		int menuY = getHeight() - this.footerHeight - 2 - this.menuHeight;
		if ((y < menuY) || (x > this.menuWidth)) {
			return -99;
		}
		// Below the menu, the gap and the footer show no row, even where rows are scrolled away.
		if (y >= menuY + this.menuHeight)
			return -99;

		int itemY = y - (menuY - this.scrollOffset);
		if (itemY / this.rowHeight >= this.commands.size)
			return -99;

		return itemY / this.rowHeight;
	}

	private void selectIndex(int index) {
		if ((index >= 0) && (index < this.commands.size)) {
			this.selectedIndex = index;
			clampScroll();
			repaint();
		}
	}

	/**
	 * Scrolls so the selected row is visible: a row above the view goes to the top, and one below
	 * goes to the bottom. Otherwise the offset is pulled back if the view extends past the last
	 * row. For example, with 18 px rows and a 90 px box, selecting row 7 from offset 0 gives
	 * 126+18-90 = 54.
	 */
	private void clampScroll() {
		int rowTop = this.selectedIndex * this.rowHeight;
		if (rowTop < this.scrollOffset) {
			this.scrollOffset = rowTop;
		} else if (rowTop + this.rowHeight > this.scrollOffset
				+ this.menuHeight) {
			this.scrollOffset = (rowTop + this.rowHeight - this.menuHeight);
		} else {
			int maxY = (this.commands.size - 1) * this.rowHeight
					+ this.rowHeight;
			if (this.scrollOffset + this.menuHeight > maxY)
				this.scrollOffset = (maxY - this.menuHeight);
		}
	}
}
