package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Command with a shortcut key ('0'-'9', '*', '#') that runs it and is shown as a badge in the menu.
 */
public class KeyCommand extends Command {
	/**
	 * The char value is the MIDP key code of '0'-'9', '*' and '#', so keyCode can be matched
	 * against key events.
	 */
	public char key;
	public int keyCode;

	public KeyCommand(String label, int type, char key) {
		super(label, type, 1);
		this.key = key;
		this.keyCode = key;
	}
}
