package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Runs the chosen menu command off the event thread and routes it to the item, the listener or the
 * owner.
 */
final class MenuCommandThread extends Thread {
	private final CommandMenu canvas;

	MenuCommandThread(CommandMenu canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		try {
			// Indexes below sourceCount are the focused item's own commands; the item receives
			// them only if it is a CommandListener.
			if ((this.canvas.sourceItem != null)
					&& (this.canvas.selectedIndex < this.canvas.sourceCount)) {
				ListItem sourceItem = this.canvas.sourceItem;
				if ((sourceItem instanceof CommandListener)) {
					((CommandListener) sourceItem)
							.commandAction((Command) this.canvas.commands
									.get(this.canvas.selectedIndex),
									this.canvas.owner);
				}
			} else if (this.canvas.listener != null) {
				this.canvas.listener.commandAction((Command) this.canvas.commands
						.get(this.canvas.selectedIndex), this.canvas.owner);
			} else {
				this.canvas.owner.dispatchCommand((Command) this.canvas.commands
						.get(this.canvas.selectedIndex));
			}
		} catch (Exception ignored) {
		}
	}
}
