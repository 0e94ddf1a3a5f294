/*
 * A timer task that fetches an update descriptor and fills fields of its UpdateNotifier. Each run
 * counts as 5000 ms, and the fetch happens once the count reaches a day (86400000 ms), so the
 * constructor starts the count at a full day. Download or parse failures are ignored.
 */
package unnamed;

import java.util.TimerTask;

import main.CYahooMailClient;

public final class UpdateChecker extends TimerTask 
{
	private UpdateNotifier owner;
	private static String baseUrl = null;
	private int elapsed = 0;
	
	public UpdateChecker(UpdateNotifier owner)
	{		
		this.owner = owner;
		if (baseUrl == null)
			baseUrl = "https://" + "files.example/langpacks/"; 		
		
		elapsed = 86400000; // check on the first run
	}
	
	public final void run() {
		if (elapsed >= 86400000)	{
			elapsed = 0;			
			try	{
				String url = baseUrl + CYahooMailClient.appCode + "/update.xml";
				String updateXml = new String(HttpClient.httpGet(url, null), "UTF-8");			
				
				TagParser parser = new TagParser(updateXml);
				// When this tag is present, the URI, version and mandatory fields are left as they
				// were, but ready is still set.
				if (parser.hasSelfClosingTag("SecurityDisabled")) {
					owner.securityDisabled = true;
				} else {
					owner.securityDisabled = false;
					owner.updateUrl = parser.getTagContent("URI");
					owner.latestVersion = parser.getTagContent("Version");
					owner.mandatory = parser.hasSelfClosingTag("Mandatory"); 
				}
				
				owner.ready = true;
				owner.refresh();
			} catch (Exception e)	{
			}
		}
		
		// Counted even after a failed fetch, so the next try waits a full day. refresh runs on
		// every run until owner.done is set.
		elapsed += 5000;
		if (!owner.done)
			owner.refresh();
	}
}
