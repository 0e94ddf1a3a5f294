/*
 * Draws a rounded button centred in the row and sized to its command's label. On selection it
 * hands that command to the listener given at construction, or to the canvas's dispatchCommand
 * when the listener is null.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * On-screen button that runs its command through the listener, or through the canvas without one.
 */
public final class ActionButton extends ListItem {
	private Command command;
	private CommandListener listener;

	public ActionButton(Command command, CommandListener listener) {
		this.command = command;
		this.listener = listener;
	}

	public final void select() {
		if (this.listener != null)
			this.listener.commandAction(this.command, this.canvas);
		else
			this.canvas.dispatchCommand(this.command);
	}

	public final void paint(Graphics g, int w, int h) {
		// The label width plus 20 gives 10 pixels of padding on each side; a 60-pixel label makes
		// an 80-pixel button.
		int buttonWidth = TextFonts.fontPlain.stringWidth(this.command.getLabel()) + 20;
		// Shifting by one halves the spare width to centre the button: w=176 and buttonWidth=80
		// give x=48.
		int x = (w - buttonWidth) >> 1;
		if (this.focused)
			g.setColor(15790320);
		else
			g.setColor(15061223);
		// The box is inset 2 pixels at top and bottom, so its height is h-4.
		g.fillRoundRect(x, 2, buttonWidth, h - 4, 6, 6);
		g.setColor(11634101);
		g.drawRoundRect(x, 2, buttonWidth, h - 4, 6, 6);
		g.setColor(0);
		TextFonts.fontPlain.drawText(g, this.command.getLabel(), w >> 1, 4, Graphics.TOP | Graphics.HCENTER);
	}

	public final int getPrefContentHeight(int width) {
		// The extra 8 covers the 2-pixel insets and the label drawn at y=4.
		return TextFonts.fontPlain.font.getHeight() + 8;
	}
}
