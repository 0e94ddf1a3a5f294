package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every row an ItemCanvas draws: owner canvas, focus flag, view window and item commands.
 */
public abstract class ListItem extends CustomItem {
	public ItemCanvas canvas;
	public boolean focused;
	protected int viewOffset;
	protected int viewOverflow;
	protected int viewHeight;
	/**
	 * Created on the first addCommand. Null means the item has no commands.
	 */
	private ObjectList commands;

	public ListItem() {
		super(null);
	}

	public void setOwner(ItemCanvas canvas) {
		this.canvas = canvas;
	}

	public abstract void paint(Graphics g, int w, int h);

	public abstract int getPrefContentHeight(int width);

	public int getPrefContentWidth(int height) {
		return this.canvas.getWidth();
	}

	protected int getMinContentWidth() {
		return this.canvas.getWidth();
	}

	protected int getMinContentHeight() {
		// The minimum height is the preferred height at the full canvas width.
		return getPrefContentHeight(getMinContentWidth());
	}

	/**
	 * Returns true while the focused item still scrolls inside itself in that direction; an
	 * unfocused item returns false so it can take focus.
	 */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRectInout) {
		if (!this.focused)
			return false;
		if (dir == Canvas.DOWN)
			return this.viewOffset < this.viewOverflow;
		if (dir == Canvas.UP)
			return this.viewOffset > 0;
		return false;
	}

	protected void traverseOut() {
	}

	public boolean isFocusable() {
		return true;
	}

	public int scrollStep() {
		// The default step is one plain text line. LinkTextItem returns its own step.
		return TextFonts.fontPlain.font.getHeight();
	}

	public void setViewOffset(int viewOffset) {
		this.viewOffset = viewOffset;
	}

	public void setViewOverflow(int viewOverflow) {
		this.viewOverflow = viewOverflow;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	public void keyPressed(int keyCode) {
		// -5 is the fire key.
		if (keyCode == -5)
			onTap();
	}

	public void keyReleased(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
	}

	public void handlePointer(int x, int y) {
		onTap();
	}

	/**
	 * Fire and pointer both end in select through onTap and activate. A subclass may override at
	 * any of these three levels.
	 */
	public void onTap() {
		activate();
	}

	public void activate() {
		select();
	}

	/**
	 * By default runs the owner's first menu command.
	 */
	public void select() {
		// Does nothing when there is no owner or the owner's menu is empty.
		if ((this.canvas != null) && (this.canvas.menuCommands != null) && (this.canvas.menuCommands.size > 0))
			this.canvas.dispatchCommand((Command) this.canvas.menuCommands.head.item);
	}

	/**
	 * Item commands are shown first in the owner's menu; null and repeated commands are skipped.
	 */
	public void addCommand(Command command) {
		if (command == null)
			return;
		if (this.commands == null)
			this.commands = new ObjectList();
		for (ListNode node = this.commands.head; node != null; node = node.next) {
			// Compares identity, not equals, so two distinct commands with the same label are both
			// kept.
			if (node.item == command)
				return;
		}
		this.commands.add(command);
	}

	public ObjectList getCommands() {
		return this.commands;
	}

	public void refresh() {
		// Requires setOwner to have run, since canvas is null before that.
		this.canvas.repaint();
	}
}
