/*
 * Runs the command chosen in a CommandMenu off the UI thread. A command from the focused item goes
 * to that item if it is a CommandListener. Others go to the menu's listener, or to the owner's
 * dispatchCommand when there is no listener. Any exception is swallowed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

final class MenuCommandThread extends Thread {
	private final CommandMenu menu;

	MenuCommandThread(CommandMenu menu) {
		this.menu = menu;
	}

	public final void run() {
		try {
			// The owner is drawn first, so a screen the command shows does not replace it mid-paint.
			this.menu.owner.serviceRepaints();
			if ((this.menu.sourceItem != null)
					&& (this.menu.selectedIndex < this.menu.sourceCount)) {
				ListItem sourceItem = this.menu.sourceItem;
				if ((sourceItem instanceof CommandListener)) {
					((CommandListener) sourceItem)
							.commandAction((Command) this.menu.commands
									.get(this.menu.selectedIndex),
									this.menu.owner);
				}
			} else if (this.menu.listener != null) {
				this.menu.listener.commandAction((Command) this.menu.commands
						.get(this.menu.selectedIndex), this.menu.owner);
			} else {
				this.menu.owner.dispatchCommand((Command) this.menu.commands
						.get(this.menu.selectedIndex));
			}
		} catch (Exception ignored) {
		}
	}
}
