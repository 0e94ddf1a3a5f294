/*
 * Shows a file as one row of the browser list. The constructor takes the name from the last path
 * segment, then opens the file once to turn its size into a B, kB or MB label. loadThumbnail can
 * replace the shared file icon with a scaled copy of the file decoded as an image, and it relies
 * on the size read by the constructor. paint draws the icon, the name and the size label, and
 * activate passes the item to the browser's pickFile.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileItem extends ListItem
{
	public String path;
	private FileBrowser browser;
	public String name;
	private Image icon;
	private int size;
	private String sizeText = "";
	/**
	 * Loaded by the first constructor call and shared by all items until loadThumbnail replaces an
	 * item's own icon.
	 */
	private static Image fileIcon = null;
	
	public FileItem(FileBrowser browser, String path)
	{
		if (fileIcon == null) {
			try {
				fileIcon = Image.createImage("/file.png");
			} catch (Exception ex) {}
		}
		
		icon = fileIcon;
		
		this.browser = browser;
		this.path = path;
		
		int idx;
		if ((idx = path.lastIndexOf('/')) != -1) {
			this.name = this.path.substring(idx + 1);
		} else {
			name = this.path;
		}
		
		FileConnection con = null;		
		try	{
			con = (FileConnection)Connector.open(this.path, Connector.READ);
			// The size is cast to int. If opening or reading fails, size stays 0 and the label
			// stays empty.
			size = (int) con.fileSize();
			sizeText = size + " B";			
			// Example: 3,500,000 bytes gives 3417 kB, which is over 1024, so the label becomes "3
			// MB". Exactly 1024 bytes is not over the limit and stays "1024 B".
			if (size > 1024) 
			{
				sizeText = (size / 1024) + " kB";
				if ((size / 1024) > 1024)
				{
					sizeText = (size / 1024 / 1024) + " MB";
				}
			}
		} catch (Throwable e) {			
		} finally {
			if (con != null)
			{
				try {
					con.close();
				} catch (Exception ex) {}
			}				
		}		
	}

	public final void loadThumbnail()
	{
		// Only files under 200000 bytes are decoded, which keeps heap use down. Any failure to
		// open, decode or scale brings back the generic icon.
		if (size < 200000) {					
			FileConnection con = null;
			InputStream in = null;
			try {									
				con = (FileConnection)Connector.open(path, Connector.READ);
				in = con.openInputStream();				
				
				// The thumbnail is sized to a square two plain-font lines high, matching the icon
				// slot paint centers it in.
				int width = (TextFonts.fontPlain.font.getHeight() << 1);
				int height = (TextFonts.fontPlain.font.getHeight() << 1);			
				Image srcImg = Image.createImage(in);			
				icon = GradientPainter.scaleImage(srcImg, width, height);
			} catch (Throwable e) {
				icon = fileIcon;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ex) {}
				}
				if (con != null) {
					try {
						con.close();
					} catch (Exception ex) {}
				}
			}						
			// Asks for a collection once the full-size decoded image is no longer referenced.
			System.gc();
		}			
	}

	public final void paint(Graphics g, int maxWidth, int maxHeight)
	{
	    if (focused) {
	    	g.setColor(0xcccccc);
	        g.fillRect(0, 0, maxWidth, maxHeight);
	    }		

	    g.setColor(0x000000);
	    int textX = (TextFonts.fontPlain.font.getHeight() << 1) + 2 + 2;
	    if (icon != null) {
	    	g.drawImage(icon, maxHeight >> 1, maxHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
	    }
	    TextFonts.fontPlain.drawText(g, name, textX, 1, Graphics.TOP | Graphics.LEFT);
	    TextFonts.fontSmallItalic.drawText(g, sizeText, textX, 
	    			maxHeight - 2,
		    	     Graphics.BOTTOM | Graphics.LEFT);
	}

	public final int getPrefContentHeight(int width)
	{
		return (TextFonts.fontPlain.font.getHeight() << 1) + 2;
	}

	public final void activate() {
		browser.pickFile(this);
	}	
}
