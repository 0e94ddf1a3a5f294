/*
 * Loads translated UI strings into a static table and formats them. init uses the built-in English
 * properties resource, or a locale bundle fetched over HTTP and cached in the _bundle_stored
 * record store. The _locale_stored record holds the cached bundle's file name and is checked,
 * together with the _midlet_version record, before the cache is reused. Keys missing from a
 * downloaded bundle are filled from the built-in file and appended to the cache. format, getText
 * and pluralText look up a key, replace {n} placeholders, and call init("en_us") first when
 * nothing is loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import main.CYahooMailClient;

public final class Localizer {
	/**
	 * Built once by init from the app code; bundle file names are appended to it.
	 */
	private static String baseUrl = null;

	/**
	 * Maps keys to texts. It is null until init opens a stream and is replaced on each such init.
	 */
	private static Hashtable messages;

	/**
	 * Returns the cached bundle when the stored file name and stored version both match. Otherwise
	 * it shows a splash screen, downloads baseUrl plus file, caches it, records its name and
	 * returns the cached copy. A failed download returns null, so init can try a shorter name or
	 * the built-in file.
	 */
	private static InputStream openBundle(String file) {
		StoredRecord rec = null;
		String bundleLang = "";
		try	{
			rec = RecordStoreQueue.readFirst("_locale_stored");
			RecordInputStream in = new RecordInputStream(rec);
			bundleLang = in.readUTF();
		} catch (Exception e) {
		} finally {
			try	{ rec.close(); } catch (Exception e) {}
		}
		String midletVersion = "";
		try	{
			rec = RecordStoreQueue.readFirst("_midlet_version");
			RecordInputStream in = new RecordInputStream(rec);
			midletVersion = in.readUTF();
		} catch (Exception e) {
		} finally {
			try	{ rec.close(); } catch (Exception e) {}
		}	
		// Example: switching from text_de.properties to text_fr.properties, or running a new
		// MIDlet-Version, fails this test and triggers a download.
		if (!bundleLang.equals(file) ||
				!midletVersion.equals(CYahooMailClient.instance.getAppProperty("MIDlet-Version"))) {			
			SplashCanvas splash = new SplashCanvas(CYahooMailClient.instance, true);
			try	{
				splash.startAnimation();
				CYahooMailClient.display.setCurrent(splash);
				
				String url = baseUrl + file;
				String bundleContent = new String(HttpClient.httpGet(url, null));

				RecordStoreQueue rs = null;
				// The old cache is dropped before the new record is added, so the store holds a
				// single bundle.
				RecordStoreQueue.deleteStores("_bundle_stored");
				try	{
					rs = RecordStoreQueue.open("_bundle_stored", true);
					rs.addRecord(bundleContent.getBytes());			
				} catch (Exception e) {
					// Not stored: the old marker goes, so the next start downloads the bundle again.
					RecordStoreQueue.deleteStores("_locale_stored");
					return new ByteArrayInputStream(bundleContent.getBytes());
				} finally {
					try {
						rs.close();
					} catch (Exception e) {
					}				
				}

				RecordOutputStream out = null;
				// The name record is written only after the bundle was stored, so it never names a
				// bundle that failed to store.
				RecordStoreQueue.deleteStores("_locale_stored");
				try	{
					out = RecordStoreQueue.createWriter("_locale_stored");
					out.writeUTF(file);
				} catch (Exception e) {					
				} finally {
					try	{ out.close(); } catch (Exception e) {}
				}					
			} catch (Exception e) {
				return null;
			} finally {			
				// Runs on every path out of the download, including both early returns.
				splash.stopAnimation();				
			}
		}
		// Reached on a cache hit and after a fresh download, so both cases return the stored
		// bytes.
		return readStoredBundle();
	}

	private static InputStream readStoredBundle()
	{				
		RecordStoreQueue rs = null;
		byte[] bundleContent = null;
		try	{
			rs = RecordStoreQueue.open("_bundle_stored", false);
			bundleContent = rs.readBytes();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}				
		}					
		return new ByteArrayInputStream(bundleContent);
	}
	
	/**
	 * Returns true once a table is built. Returns false when no bundle or built-in resource can be
	 * opened, or when loading throws.
	 */
	public static boolean init(String locale) {
		if (baseUrl == null)
			baseUrl = "http://" + "files.example/langpacks/" + CYahooMailClient.appCode + "/bundle/";

		InputStream in = null;
		// The runtime's class serves only as a handle for getResourceAsStream; the leading '/'
		// makes resource paths absolute within the JAR.
		Class runtimeClass = Runtime.getRuntime().getClass();
		try	{
			String fileName = "text.properties";
			// Stays true only while a downloaded bundle is in use, so that its missing keys get
			// merged in from the built-in file.
			boolean tryDefaultBundle = true;
			if (locale.toLowerCase().replace('-', '_').equals("en_us")) {
				in = runtimeClass.getResourceAsStream("/text/templates/" + fileName);
				tryDefaultBundle = false;
			} else if ((locale != null) && (locale.length() > 1)) {
				int dot = fileName.lastIndexOf('.');				
				String file = fileName.substring(0, dot);
				String fileExt = fileName.substring(dot);

				locale = locale.replace('-', '_');

				in = openBundle(file + "_" + locale + fileExt);
				if ((in == null) && (locale.indexOf("_") >= 0)) {
					in = openBundle(file + "_" + locale.substring(0, locale.indexOf("_")) + fileExt);
				}
			}

			// Reached when the locale is too short or both downloads failed; the built-in file is
			// complete, so no merge follows.
			if (in == null) {
				in = runtimeClass.getResourceAsStream("/text/templates/" + fileName);
				tryDefaultBundle = false;
			}

			if (in == null) {
				MailLog.logException("Localizer:init", new IOException("No messages found"));
				return false;
			}

			messages = new Hashtable();
			loadProperties(in, messages);
			in.close();

			if (tryDefaultBundle) {
				in = runtimeClass.getResourceAsStream("/text/templates/text.properties");

				if (in != null) {
					Hashtable defaultBundle = new Hashtable();
					loadProperties(in, defaultBundle);					
					in.close();

					StringBuffer unsavedData = new StringBuffer();
					Enumeration en = defaultBundle.keys();
					while (en.hasMoreElements())
					{
						String key = (String)en.nextElement();
						if (!messages.containsKey(key))	{
							String value = (String)defaultBundle.get(key);
							messages.put(key, value);

							// Missing entries are collected as key=value lines and appended to the
							// cached bundle text, so they are found there on later starts.
							unsavedData.append(key).append('=').append(value);
							unsavedData.append("\n");
						}
					}

					if (unsavedData.length() > 0) {
						byte[] bundleContent = null;
						RecordStoreQueue rs = null;
						try	{
							rs = RecordStoreQueue.open("_bundle_stored", true);							
							bundleContent = rs.readBytes();							
							byte[] unsavedBytes = unsavedData.toString().getBytes();
							
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// The newline keeps the last old line from being joined to the first
							// appended key.
							baos.write(bundleContent);
							baos.write("\n".getBytes());
							baos.write(unsavedBytes);
							bundleContent = baos.toByteArray();
							
							rs.replaceRecord(bundleContent);							
						} catch (Exception e) {							
						} finally {
							try {
								rs.close();
							} catch (Exception e) {
							}				
						}
					}
				}

				System.gc();
			}
		} catch (Exception e) {
			MailLog.logException("Localizer:init", e);
			return false;
		}
		return true;
	}

	/**
	 * Example: n = 3 formats pluralTitle with "3" as {0}. n of 1, 0 or a negative number formats
	 * title with no arguments.
	 */
	public static final String pluralText(String title, String pluralTitle, int n) {
		if (n > 1)
			return format(pluralTitle, new Object[] {Integer.toString(n)});
		else
			return format(title, null);
	}

	public static final String getText(String property)	{
		return format(property, null);
	}

	/**
	 * Returns "???" when no table can be loaded or the key is missing. Text outside braces is
	 * copied, and each outermost {...} is replaced by formatArgument of its content; inner braces
	 * are only counted. Example: "You have {0} new" with args {"5"} yields "You have 5 new".
	 */
	public static final String format(String property, Object[] args) {
		if ((messages == null) && !init("en_us"))
			return "???";

		StringBuffer sb = new StringBuffer();

		String message;
		if ((message = (String)messages.get(property)) == null)
			return "???";

		int strLength = message.length();

		int openBraces = 0;
		int openBrPtr = -1;
		int lastPtr = 0;

		for (int ptr = 0; ptr < strLength; ptr++)
		{
			if ((message.charAt(ptr) == '{') && (++openBraces == 1))
			{
				openBrPtr = ptr;
				sb.append(message.substring(lastPtr, ptr));
				lastPtr = ptr;
			}
			if (message.charAt(ptr) == '}') 
			{
				if (openBraces == 1) 
				{
					sb.append(formatArgument(
							message.substring(openBrPtr + 1, ptr), args));
					openBrPtr = -1;
					lastPtr = ptr + 1;
				}
				openBraces--;
			}
		}

		// An unclosed brace takes the rest of the message as its argument text, so "Hi {0" with
		// args {"Al"} gives "Hi Al".
		if (openBraces > 0) 
			sb.append(formatArgument(message.substring(openBrPtr + 1), args));
		else
			sb.append(message.substring(lastPtr));
		return sb.toString();
	}

	/**
	 * Parses lines in java.util.Properties style into the given table. Blank lines and lines
	 * starting with '#' or '!' are skipped. Lines ending in an odd number of backslashes are
	 * joined with the next line. The key ends at the first unescaped '=', ':' or whitespace, and
	 * both key and value are unescaped. A later duplicate key overwrites an earlier one.
	 */
	private static synchronized void loadProperties(InputStream is, Hashtable properties) throws IOException {
		InputStreamReader reader = new InputStreamReader(is,"UTF-8");		
		String key;
		String value;

		while(true)
		{
			String line = readLine(reader);
			if(line == null) break;

			if(line.length() > 0)
			{
				int len = line.length();
				int i = 0;

				// Find start of key
				while( (i < len) && (" \t\r\n\f".indexOf(line.charAt(i) ) != -1) )
					i++;

				// Blank lines are ignored
				if(i == len)
					continue;

				// Continue only if line is not a comment
				char ch = line.charAt(i);
				if( (ch != '#') && (ch != '!') )
				{

					while(isLineContinued(line))
					{
						String nextLine = readLine(reader);
						if(nextLine == null)
							nextLine = "";
						// Drops the trailing backslash here and the next line's leading whitespace
						// below, then joins them. A missing next line joins as empty text.
						String loppedLine = line.substring(0, len-1);

						// Advance beyond whitespace on new line
						int startIndex = 0;

						for(startIndex=0; startIndex<nextLine.length(); startIndex++)
							if( " \t\r\n\f".indexOf( nextLine.charAt(startIndex)) == -1)
								break;

						nextLine = nextLine.substring(startIndex,nextLine.length());

						line = new String(loppedLine+nextLine);
						len = line.length();
					}

					// Find separation between key and value
					int separatorIndex = i;

					while(separatorIndex < len)
					{
						ch = line.charAt(separatorIndex);
						// A backslash skips the character after it, so "a\=b=c" keeps "a\=b" as
						// the key, which unescapes to "a=b".
						if(ch == '\\')
							separatorIndex++;
						else if("=: \t\r\n\f".indexOf(ch) != -1)
							break;
						separatorIndex++;
					}

					// Skip over whitespace after key if any
					int valueIndex = separatorIndex;
					// Example: for "title : Inbox" the separator is the first space. This loop
					// skips that space, the next step skips ':', and the last loop skips the
					// following space, leaving the value "Inbox".
					while(valueIndex < len)
					{
						if( " \t\r\n\f".indexOf( line.charAt(valueIndex) ) == -1 )
							break;

						valueIndex++;
					}

					// Skip over one non whitespace key value separators if any
					if(valueIndex < len)
						if( "=:".indexOf( line.charAt(valueIndex) ) != -1 )
							valueIndex++;

					// Skip over white space after other separators if any
					while(valueIndex < len)
					{
						if( " \t\r\n\f".indexOf( line.charAt(valueIndex) ) == -1 )
							break;

						valueIndex++;
					}

					key = line.substring(i, separatorIndex);
					// A key with no separator after it gets an empty value.
					if(separatorIndex < len)
						value = line.substring(valueIndex, len);
					else 
						value = "";

					// Convert then store key and value                      
					key = unescape(key);
					value = unescape(value);
					properties.put(key, value);
				}
			}
		}
	}

	/**
	 * Returns the next line without its terminator and drops every '\r'. An empty line returns "",
	 * while end of input with nothing read returns null, which is how loadProperties stops.
	 */
	public static String readLine(InputStreamReader reader) throws IOException
	{
		StringBuffer builder = new StringBuffer("");
		while(true)
		{
			int tmp = reader.read();
			if(tmp == -1)
				break;
			char ch = (char)tmp;
			if(ch == '\r')
				continue;
			if(ch == '\n')
				return builder.toString();
			builder.append(ch);
		}

		if(builder.length() > 0)
			return builder.toString();

		return null;
	}

	/**
	 * Counts the backslashes at the end of the line: two form an escaped backslash and do not
	 * continue the line, while one or three do.
	 */
	private static boolean isLineContinued(String line)
	{
		int backSlashCnt = 0;
		int i = line.length()-1;
		while( i >= 0 && line.charAt(i--) == '\\' )
		{
			backSlashCnt++;
		}
		return (backSlashCnt % 2 == 1);
	}

	public static String unescape( String str ) {
		int len = str.length();
		StringBuffer builder = new StringBuffer( len );

		char aChar;

		int i=0;
		while( i < len ) {
			aChar = str.charAt( i++ );

			if( aChar == '\\' ) {
				aChar = str.charAt( i++ );

				if( aChar == 'u' ) {
					int value=0;

					for( int j=0; j<4; j++ ) {
						aChar = str.charAt( i++ );
						switch( aChar  ) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + aChar - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;
						default:
							return "???";
						}
					}
					builder.append( (char)value );
				} else {
					if( aChar == 't' )
						aChar = '\t';
					else if( aChar == 'r' )
						aChar = '\r';
					else if( aChar == 'n' )
						aChar = '\n';
					else if( aChar == 'f' )
						aChar = '\f';

					builder.append( aChar );
				}
			} else
				builder.append( aChar );
		}
		return builder.toString();
	}	

	/**
	 * Returns "???" when the brace content is not an integer, is out of range, or names a null
	 * argument. For example, {2} with two arguments gives "???".
	 */
	private static String formatArgument(String index, Object[] args) {
		try {
			int idx = Integer.parseInt(index);
			if ((args != null) && (idx >= 0) && 
					(idx < args.length) && (args[idx] != null))
				return args[idx].toString();
		} catch (NumberFormatException e) {
		}
		return "???";
	}
}
