/*
 * Shows a folder or drive as one row of the file browser list. The constructor takes the display
 * name from the path and falls back to a shared folder icon when no icon is given. paint draws the
 * icon, the name and a label: "Folder" when the shared icon is in use and "Drive" for any icon the
 * caller supplied. activate hands the item back to the browser's enterFolder.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectoryItem extends ListItem
{
	public String path;	
	private FileBrowser listener;
	public String name;
	int savedFocus;
	private Image icon;
	/**
	 * Loaded by the first constructor call and shared by every instance; it stays null if the
	 * resource fails to load.
	 */
	private static Image folderIcon = null;
	
	public DirectoryItem(FileBrowser listener, String path, Image icon)	
	{
		if (folderIcon == null) {
			try {
				folderIcon = Image.createImage("/folder.png");
			} catch (Exception ex) {}
		}
		
		try	{
			this.listener = listener;
			this.icon = icon;
			this.path = path;
			
			int idx;
			if ((idx = path.lastIndexOf('/')) != -1) {
				if (idx == path.length() - 1) {
					idx = path.substring(0, idx).lastIndexOf('/');
					this.name = this.path.substring(idx + 1, path.length() - 1);											
				} else {
					this.name = this.path.substring(idx + 1);
				}
			} else {
				name = this.path;
			}
		} catch (Exception e) {
		}
		
		// A null icon selects the shared folder icon, which paint later compares by identity to
		// pick the label.
		if (icon == null)
			this.icon = folderIcon;
	}

	public final void activate() {
		listener.enterFolder(this);		
	}
			
	public final int getPrefContentHeight(int width)
	{
		return (TextFonts.fontPlain.font.getHeight() << 1) + 2;		
	}
	
	public final void paint(Graphics g, int maxWidth, int maxHeight)
	{
	    if (focused) {
	    	g.setColor(0xcccccc);
	        g.fillRect(0, 0, maxWidth, maxHeight);
	    }		

	    g.setColor(0x000000);
	    // Text starts after a square icon slot as wide as the row's content height (two plain-font
	    // lines plus 2), plus a 2-pixel gap.
	    int textX = (TextFonts.fontPlain.font.getHeight() << 1) + 2 + 2;
	    if (icon != null) {
	    	g.drawImage(icon, maxHeight >> 1, maxHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
	    }
	    TextFonts.fontPlain.drawText(g, name, textX, 1, Graphics.TOP | Graphics.LEFT);
	    if (icon == folderIcon) {
	    	TextFonts.fontSmallItalic.drawText(g, "Folder", textX, 
	    			maxHeight - 2,
		    	     Graphics.BOTTOM | Graphics.LEFT);	    	
	    } else {
	    	TextFonts.fontSmallItalic.drawText(g, "Drive", textX, 
	    			maxHeight - 2,
		    	     Graphics.BOTTOM | Graphics.LEFT);	    	
	    }
	}		
}
