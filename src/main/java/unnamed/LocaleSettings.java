/*
 * Chooses and stores the UI language. applyLocale reads a saved code from the mail_locale store,
 * or else matches the device's microedition.locale against SettingsScreen.languageCodes. It then
 * initializes SettingsScreen and Localizer with that code and rewrites the _midlet_version record
 * with the current MIDlet-Version. saveLocale writes the client's current locale to mail_locale so
 * the next applyLocale picks it up.
 */
package unnamed;

import main.CYahooMailClient;

public final class LocaleSettings {	
	/**
	 * Starts as en_US. After applyLocale it holds the code that was passed to Localizer.
	 */
	private static String defaultLocale = "en_US"; 

	public static void applyLocale()
	{
		if (RecordStoreQueue.storeExists("mail_locale"))
		{			
			if (RecordStoreQueue.storeExists("mail_locale")) {
				RecordStoreQueue rs = null;
				RecordInputStream stream = null;
				try {
					rs = RecordStoreQueue.open("mail_locale",false);
					if (rs.hasNext()) {
						stream = rs.readInput();
						CYahooMailClient.locale = defaultLocale = stream.readUTF();
						stream.close();
					}
					rs.close();
				} catch(Exception ex) {
					try	{ stream.close(); } catch (Exception e) {}
					try	{ rs.close(); } catch (Exception e) {}
				}
			}
		} else	{
			if (System.getProperty("microedition.locale") != null)
				defaultLocale = System.getProperty("microedition.locale").toLowerCase();
			
			// Example: device locale "pt-BR" becomes "pt_br". If there is no exact match, a code
			// without '_' such as "de" is tried as "de_de", plain "en" as "en_US", then any code
			// starting with the language plus '_', and finally en_US.
			int index = SettingsScreen.indexOfLanguage(defaultLocale = defaultLocale.replace('-', '_'));
			if ((index < 0) && (defaultLocale.indexOf("_") < 0)) {				
				index = SettingsScreen.indexOfLanguage(defaultLocale + "_" + defaultLocale);
			}
			if ((index < 0) && defaultLocale.equals("en")) {
				index = SettingsScreen.indexOfLanguage("en_US");
			}
			 
			if (index < 0) {
				String language = defaultLocale;
				int idx = defaultLocale.indexOf("_");
				if (idx >= 0) {
					language = language.substring(0, idx);
				}

				for (int j = 0; j < SettingsScreen.languageCodes.length; j++) {
					if (SettingsScreen.languageCodes[j].startsWith(language + "_")) {
						index = j;
						break;
					}
				}
			}
			
									
			if (index < 0) {
				index = SettingsScreen.indexOfLanguage("en_US");
			}
			
			defaultLocale = SettingsScreen.languageCodes[index];
			CYahooMailClient.locale = defaultLocale;
		}	
		
		SettingsScreen.initLanguage();		
		Localizer.init(defaultLocale);		
				
		// Written after Localizer.init, which compares the stored version with MIDlet-Version.
		// After an upgrade the old value still mismatches during init, which forces a fresh bundle
		// download.
		RecordStoreQueue.deleteStores("_midlet_version");
	 	RecordOutputStream out = null;	
		try	{
			out = RecordStoreQueue.createWriter("_midlet_version");
			out.writeUTF(CYahooMailClient.instance.getAppProperty("MIDlet-Version"));
		} catch (Exception e) {					
		} finally {
			try	{ out.close(); } catch (Exception e) {}
		}
	}

	public static void saveLocale() {
		RecordStoreQueue queue = null;
		RecordOutputStream stream = null;
		// Deleting first leaves the store holding only the latest code.
		RecordStoreQueue.deleteStores("mail_locale");

		try {
			queue = RecordStoreQueue.open("mail_locale", true);
			stream = queue.openWriter();
			stream.writeUTF(CYahooMailClient.locale);
			stream.flush();
			stream.close();
			queue.close();
		} catch (Exception ex) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			try {
				queue.close();
			} catch (Exception e) {
			}
		}
	}		
}
