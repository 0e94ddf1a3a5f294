/*
 * Shows and persists the mail settings: refresh period, vibrate, volume, language and log capture.
 * A static block loads the language table from a bundled resource. show reads the stored record
 * into the choices. Save writes the choices back, switches the client locale and copies the values
 * into the client's static fields through applySettings. The record is kept in the "mail_setting"
 * store as six strings.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class SettingsScreen extends ItemCanvas implements
		CommandListener {
	private CYahooMailClient	client;
	private Displayable			previousScreen;
	private Command				saveCommand;
	private Command				cancelCommand;
	private ChoiceItem			periodicChoice;
	private ChoiceItem			volumeChoice;
	private ChoiceItem			vibrateChoice;
	private ChoiceItem			languageChoice;
	private ChoiceItem			logChoice;
	private String				originalLanguage;
	public static String[]		languageCodes;
	private static String[]		languageLabels;
	private static String[]		localeTags;
	private static String[]		localeValues;
	public static String		languageTag;
	public static String		languageValue;
	static {
		// Each line after the count reads code=label=tag=value. For example, "a=b=c=d" gives code
		// "a", label "b", tag "c" and value "d". Labels and values are unescaped.
		InputStream inputStream = null;
		try {
			inputStream = Runtime.getRuntime().getClass()
					.getResourceAsStream("/languagelist.properties");
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			// The first line holds the number of entries, which sizes all four arrays.
			int count = Integer.parseInt(Localizer.readLine(reader));
			languageCodes = new String[count];
			languageLabels = new String[count];
			localeTags = new String[count];
			localeValues = new String[count];
			for (int i = 0; i < count; i++) {
				String line = Localizer.readLine(reader);
				// Drops one leading newline if the line read still starts with one.
				if (line.indexOf('\n') == 0) {
					line = line.substring(1);
				}
				int eqIdx = line.indexOf('=');
				languageCodes[i] = line.substring(0, eqIdx);
				line = line.substring(eqIdx + 1);
				int secondEq = line.indexOf("=");
				languageLabels[i] = Localizer.unescape(line
						.substring(0, secondEq));
				line = line.substring(secondEq + 1);
				int thirdEq = line.indexOf("=");
				localeTags[i] = line.substring(0, thirdEq);
				localeValues[i] = Localizer.unescape(line
						.substring(thirdEq + 1));
			}
		} catch (Exception exception) {
			// On any read or parse failure only codes and labels fall back to a single en_US
			// entry. Tags and values are not reset.
			MailLog.logException("CFormSetting:static", exception);
			languageCodes = new String[1];
			languageCodes[0] = "en_US";
			languageLabels = new String[1];
			languageLabels[0] = "United States - English";
		} finally {
			try {
				// A null stream makes this throw, and the empty catch swallows it.
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Picks the locale tag and value that match the client locale, retrying with en_US when the
	 * lookup fails. A miss gives index -1 and so an array exception. It must run once, after the
	 * static table is loaded, because it releases both arrays at the end.
	 */
	public static void initLanguage() {
		try {
			languageTag = localeTags[indexOfLanguage(
					CYahooMailClient.locale)];
		} catch (Exception ex) {
			languageTag = localeTags[indexOfLanguage("en_US")];
		}
		try {
			languageValue = localeValues[indexOfLanguage(
					CYahooMailClient.locale)];
		} catch (Exception ex) {
			languageValue = localeValues[indexOfLanguage("en_US")];
		}
		localeTags = null;
		localeValues = null;
	}

	public SettingsScreen(CYahooMailClient client) {
		super(Localizer.getText("KCmdSettings"));
		this.client = client;
		periodicChoice = new ChoiceItem(Localizer.getText("KTextPeriodic"),
				new String[] { Localizer.getText("KText5Minutes"),
						Localizer.getText("KText10Minutes"),
						Localizer.getText("KText15Minutes"),
						Localizer.getText("KText30Minutes"),
						Localizer.getText("KText1Hour"),
						Localizer.getText("KTextNever") },
				0);
		volumeChoice = new ChoiceItem(Localizer.getText("KTextVolume"),
				new String[] { Localizer.getText("KText0"),
						Localizer.getText("KText1"),
						Localizer.getText("KText2"),
						Localizer.getText("KText3"),
						Localizer.getText("KText4"),
						Localizer.getText("KText5"),
						Localizer.getText("KText6"),
						Localizer.getText("KText7"),
						Localizer.getText("KText8"),
						Localizer.getText("KText9"),
						Localizer.getText("KText10") },
				4);
		vibrateChoice = new ChoiceItem(
				Localizer.getText("KTextVibrate"),
				new String[] { Localizer.getText("KTextOn"),
						Localizer.getText("KTextOff") }, 0);
		// The language item gets the loaded labels as its choices, so a choice's index matches its
		// position in languageCodes.
		languageChoice = new LanguageChoiceItem(this,
				Localizer.getText("KTextLanguage"), languageLabels);
		logChoice = new ChoiceItem(
				Localizer.getText("KCaptureLog"),
				new String[] {
						Localizer.getText("KTextOn"),
						Localizer.getText("KTextOff") }, 1);
		// Save is the OK command with priority 1. Back is the EXIT command, which only returns to
		// the previous screen.
		saveCommand = new Command(Localizer.getText("KCmdSaveAttachment"), Command.OK, 1);
		cancelCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 2);
		appendItem(periodicChoice);
		appendItem(vibrateChoice);
		appendItem(volumeChoice);
		appendItem(languageChoice);
		appendItem(logChoice);
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		// Stays empty until show records the locale in use, which the save prompt later compares
		// against.
		originalLanguage = "";
	}

	/**
	 * Remembers where Back returns to, loads the stored choices, and then sets the language choice
	 * from the live locale, overriding the stored language index.
	 */
	public final void show(Displayable displayable) {
		previousScreen = displayable;
		loadSettings();
		originalLanguage = CYahooMailClient.locale;
		languageChoice.setSelectedIndex(indexOfLanguage(originalLanguage));
	}

	public final void onActivate() {
	}

	/**
	 * Reloads the stored record and then copies the choices into the client's static fields. On
	 * save this runs right after saveSettings, so it reads back exactly what was just written.
	 */
	public final void applySettings() {
		loadSettings();
		int refreshInterval = CYahooMailClient.refreshInterval;
		// Choice index maps to milliseconds. For example, index 2 gives 900000, which is 15
		// minutes, and index 5 ("Never") gives 0. Any other index keeps the old interval.
		int selectedIndex = periodicChoice.getSelectedIndex();
		if (selectedIndex == 0) {
			CYahooMailClient.refreshInterval = 300000;
		} else if (selectedIndex == 1) {
			CYahooMailClient.refreshInterval = 600000;
		} else if (selectedIndex == 2) {
			CYahooMailClient.refreshInterval = 900000;
		} else if (selectedIndex == 3) {
			CYahooMailClient.refreshInterval = 1800000;
		} else if (selectedIndex == 4) {
			CYahooMailClient.refreshInterval = 3600000;
		} else if (selectedIndex == 5) {
			CYahooMailClient.refreshInterval = 0;
		}
		// The volume index is the level itself, 0 to 10.
		CYahooMailClient.notificationVolume = volumeChoice.getSelectedIndex();
		// Vibrate index 0 means On and 1 means Off.
		CYahooMailClient.notifyCount = vibrateChoice.getSelectedIndex();
		CYahooMailClient.logMode = logChoice.getSelectedIndex();
		int languageIndex = -1;
		// Matches the locale with exact, case-sensitive equals, unlike indexOfLanguage.
		for (int i = 0; i < languageCodes.length; i++) {

			if (CYahooMailClient.locale
					.equals(languageCodes[i])) {
				languageIndex = i;
				break;
			}
		}
		// unknown language falls back to the first entry
		if (languageIndex < 0) {
			languageIndex++;
		}
		languageChoice.setSelectedIndex(languageIndex);
		// Restarts the folder refresh timer only when the interval really changed and a session is
		// active.
		if (refreshInterval != CYahooMailClient.refreshInterval
				&& client.isLoggedIn) {
			client.folderScreen.stopRefreshTimer();
			client.folderScreen.restartRefreshTimer(false);
		}
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		// Saves first so that applySettings, which reloads the store, sees the new values. The
		// locale is then taken from the selected language and persisted.
		if (command == saveCommand) {
			saveSettings();
			CYahooMailClient.locale = languageCodes[languageChoice
					.getSelectedIndex()];
			applySettings();
			LocaleSettings.saveLocale();
		}
		// Back and Save both return to the screen shown before.
		client.showScreen(previousScreen, true);
		// The prompt appears only when saving changed the locale from the one in use at show,
		// compared without case. It assumes the previous screen is an ItemCanvas.
		if (command == saveCommand
				&& !originalLanguage
						.equalsIgnoreCase(CYahooMailClient.locale)) {
			((ItemCanvas) previousScreen).showMessage(Localizer
					.getText("KTextChangeLanguagePrompt"));
		}
	}

	/**
	 * Record layout, in order: periodic, an empty slot, vibrate, language, volume, log, each
	 * written as a decimal string. If no store exists yet, the current choices are written as
	 * defaults. On a failure, choices already set keep their new values, and closing errors are
	 * ignored.
	 */
	private void loadSettings() {
		if (RecordStoreQueue.storeExists("mail_setting")) {
			RecordStoreQueue q = null;
			RecordInputStream in = null;
			try {
				q = RecordStoreQueue.open("mail_setting", false);
				if (q.hasNext()) {
					in = q.readInput();
					int i = Integer.parseInt(in.readUTF());
					periodicChoice.setSelectedIndex(i);
					// second slot is unused
					in.readUTF();
					i = Integer.parseInt(in.readUTF());
					vibrateChoice.setSelectedIndex(i);
					i = Integer.parseInt(in.readUTF());
					languageChoice.setSelectedIndex(i);
					i = Integer.parseInt(in.readUTF());
					volumeChoice.setSelectedIndex(i);
					i = Integer.parseInt(in.readUTF());
					logChoice.setSelectedIndex(i);
					in.close();
				}
				q.close();
			} catch (Exception ex) {
				try {
					in.close();
				} catch (Exception ex1) {
				}
				try {
					q.close();
				} catch (Exception ex2) {
				}
			}
		} else {
			saveSettings();
		}
	}

	private void saveSettings() {
		// Deleting and recreating the store leaves exactly one record, so loadSettings only ever
		// reads the first.
		RecordStoreQueue.deleteStores("mail_setting");
		RecordStoreQueue q = null;
		RecordOutputStream out = null;
		try {
			q = RecordStoreQueue.open("mail_setting", true);
			out = q.openWriter();
			// Index 3, for example, is written as "3". The loader parses it back with
			// Integer.parseInt.
			out.writeUTF(new StringBuffer().append("")
					.append(periodicChoice.getSelectedIndex()).toString());
			out.writeUTF("");
			out.writeUTF(new StringBuffer().append("")
					.append(vibrateChoice.getSelectedIndex()).toString());
			out.writeUTF(new StringBuffer().append("")
					.append(languageChoice.getSelectedIndex()).toString());
			out.writeUTF(new StringBuffer().append("")
					.append(volumeChoice.getSelectedIndex()).toString());
			out.writeUTF(new StringBuffer().append("")
					.append(logChoice.getSelectedIndex()).toString());
			out.flush();
			out.close();
			q.close();
		} catch (Exception ex) {
			try {
				out.close();
			} catch (Exception ex1) {
			}
			try {
				q.close();
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * Case-insensitive lookup, so "EN_us" matches "en_US". It returns -1 when no code matches.
	 */
	public static int indexOfLanguage(String language) {
		int idx = -1;
		for (int i = 0; i < languageCodes.length; i++) {
			if (language.equalsIgnoreCase(languageCodes[i])) {
				idx = i;
				break;
			}
		}
		return idx;
	}
}
