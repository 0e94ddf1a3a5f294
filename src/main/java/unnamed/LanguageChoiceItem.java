/*
 * Lets the user pick a language from a separate list screen. select fills that screen with the
 * item's choices, focuses the current one and gives control to a LanguageSelectListener, which
 * writes the pick back and returns to the owning SettingsScreen.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import main.CYahooMailClient;

final class LanguageChoiceItem extends ChoiceItem {
	private final SettingsScreen	settings;

	LanguageChoiceItem(SettingsScreen settings,
			String label, String[] choices) {
		super(label, choices, 0);
		this.settings = settings;
	}

	public final void select() {
		ItemCanvas canvas = new SelectionScreen(Localizer
				.getText("KTextLanguage"));
		// Stays 0 when no choice equals the shown text, so focus then falls on the first entry.
		int selectedIdx = 0;
		for (int i = 0; i < super.choices.length; i++) {
			if (super.choices[i].equals(super.text)) {
				selectedIdx = i;
			}
			canvas.appendItem(new TextItem(super.choices[i]));
		}
		canvas.focusItem(selectedIdx);
		Command cancelCommand = new Command(Localizer
				.getText("KCmdCancel"), Command.EXIT, 2);
		Command selectCommand = new Command(Localizer
				.getText("KTextSelect"), Command.OK, 1);
		canvas.addCommand(cancelCommand);
		canvas.addCommand(selectCommand);
		canvas.setCommandListener(new LanguageSelectListener(this,
				selectCommand, canvas));
		CYahooMailClient.instance.showScreen(canvas, false);
	}

	/**
	 * Static accessor that lets the listener reach the private settings screen it must return to.
	 */
	static SettingsScreen getSettings(LanguageChoiceItem item) {
		return item.settings;
	}
}
