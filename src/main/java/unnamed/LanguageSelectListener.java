/*
 * Completes a language pick started by LanguageChoiceItem.select. Either command shows the
 * settings screen again, but only the select command first copies the list's focused index and its
 * label into the language item.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

final class LanguageSelectListener implements
		CommandListener {
	private final Command				selectCommand;
	private final ItemCanvas	form;
	private final LanguageChoiceItem	languageItem;

	LanguageSelectListener(LanguageChoiceItem languageItem,
			Command selectCommand, ItemCanvas form) {
		this.languageItem = languageItem;
		this.selectCommand = selectCommand;
		this.form = form;
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		if (command == selectCommand) {
			// Index and text are taken from the same position, so the label and selection stay in
			// step; cancel leaves both as they were.
			languageItem.selectedIndex = form.getFocusIndex();
			languageItem.text = languageItem.choices[languageItem.selectedIndex];
		}
		CYahooMailClient.instance.showScreen(LanguageChoiceItem.getSettings(languageItem), false);
	}
}
