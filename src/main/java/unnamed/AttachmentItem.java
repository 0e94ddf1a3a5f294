/*
 * Holds one MIME part of a message as a list row that draws a type icon and the file name, and
 * stores its metadata in its own record store. The constructor loads three static icons once per
 * class, and the size methods and paint share the file icon's size for layout. savePart and
 * loadPart use one record layout: recordKey, partSize as a decimal string and three booleans in a
 * fixed order, then optional "tag|value" strings. Both methods do nothing unless a "mail_login"
 * store exists, and both build the store name "<messageKey>_<recordKey>" from the current
 * recordKey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class AttachmentItem extends ListItem
{
	/**
	 * Also forms the suffix of the store name, so it must be set before savePart, loadPart or
	 * deleteRecord.
	 */
	public String recordKey = null;
	public String mainType = null;
	public String subType = null;
	public String typeParams = null;
	public String disposition = null;
	public String dispParam = null;
	public String encoding = null;
	public String fileName = null;
	public String filePath = null;
	/**
	 * Saved as a decimal string and parsed back with Integer.parseInt in loadPart.
	 */
	public int partSize = 0;
	public boolean isEncrypted = false;
	public String contentId = null;
	public boolean isSigned = false;
	public boolean isHidden = false;
	public String text = null;
	/**
	 * Not written by savePart, so a reloaded part has no data.
	 */
	public byte[] data;
	
	/**
	 * Shared by every instance; an icon whose image fails to load stays null and is retried by the
	 * next constructor.
	 */
	private static Image fileIcon;
	private static Image imageIcon;
	private static Image textIcon;
	
	public AttachmentItem(){
		
		if (fileIcon == null){
			try{
				fileIcon = Image.createImage("/file.png");
			}catch(Exception ex){}
		}
		if (textIcon == null){
			try{
				textIcon = Image.createImage("/textfile.png");
			}catch(Exception ex){}
		}		
		if (imageIcon == null){
			try{
				imageIcon = Image.createImage("/imagefile.png");
			}catch(Exception ex){}
		}		

	}

	public final void activate(){
		// Opening is forwarded to the hosting form's open command; on any other host this does
		// nothing.
		if (canvas instanceof AttachmentForm){
			AttachmentForm form = (AttachmentForm) canvas;
			
			form.commandAction(form.openCommand, canvas);
		}
		 	
	}
	protected final int getMinContentWidth(){
		if (canvas != null){
			return canvas.getWidth();
		}else{
			// Before the item is attached to a canvas, the width comes from whatever screen is on
			// display.
			return CYahooMailClient.display.getCurrent().getWidth();
		}
		
	}
	protected final int getMinContentHeight(){
		// The 3 pixel margin above and below the icon gives the extra 6; for a 16 pixel icon the
		// row is 22 pixels high.
		return 6 + fileIcon.getHeight();
	}
	
	public final int getPrefContentWidth(int h){
		if (canvas != null){
			return canvas.getWidth();
		}else{
			return CYahooMailClient.display.getCurrent().getWidth();
		}
		
	}
	public final int getPrefContentHeight(int w){
		return 6 + fileIcon.getHeight();
	}

	
	public final void paint(Graphics g, int w, int h){ 
		if (focused){
			g.setColor(0xCCCCCC);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(0xAFAFAF);
		g.drawLine(0, h - 1, w, h - 1);

		Image icon;
		// mainType must be non-null here, and subType too when mainType is text: image types get
		// the image icon, only text/plain gets the text icon, and all others the file icon.
		if (mainType.toLowerCase().compareTo("image") == 0){
			icon = imageIcon;
		}else if (mainType.toLowerCase().compareTo("text") == 0 && subType.toLowerCase().compareTo("plain") == 0){
			icon = textIcon;
		}else{
			icon = fileIcon;
		}
		g.drawImage(icon, 3, 3, Graphics.TOP | Graphics.LEFT);

		String label = "";
		label += fileName;

		// Text room is the row width less the file icon and 9 pixels of margin; for w=240 and a 16
		// pixel icon, names wider than 215 pixels are shortened with an ellipsis.
		if (TextFonts.fontPlain.stringWidth(label) > w - fileIcon.getWidth() - (6 + 3)){
			label = TextFonts.takeEllipsizedLine(new StringBuffer(label), w - fileIcon.getWidth() - (6 + 3), TextFonts.fontPlain);
		}
		
		g.setColor(0x000000);
		// The text starts 6 pixels past the icon and is centred vertically in the row, whichever
		// icon was drawn.
		TextFonts.fontPlain.drawText(g, label, fileIcon.getWidth() + 6, (h - TextFonts.fontPlain.font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Writes the part in the layout loadPart reads, under "<messageKey>_<recordKey>".
	 */
	public final void savePart(String messageKey){
		if (!RecordStoreQueue.storeExists("mail_login")) {return;}
		// An old store is removed first so that the new one holds only this write.
		if (RecordStoreQueue.storeExists(messageKey + "_" + recordKey)) {
			RecordStoreQueue.deleteStores(messageKey + "_" + recordKey);
		}

		RecordStoreQueue rs = null;
		RecordOutputStream out = null;

		try{
			rs = RecordStoreQueue.open(messageKey + "_" + recordKey, true);
			out = rs.openWriter();

			out.writeUTF(recordKey);
			out.writeUTF("" + partSize);
			out.writeBoolean(isEncrypted);
			out.writeBoolean(isSigned);
			out.writeBoolean(isHidden);

			// Only non-null fields are written, each with a tag that loadPart matches by prefix.
			if (mainType != null) {out.writeUTF("type|" + mainType);}
			if (subType != null) {out.writeUTF("subtype|" + subType);}
			if (typeParams != null) {out.writeUTF("typeparams|" + typeParams);}
			if (disposition != null) {out.writeUTF("disposition|" + disposition);}
			if (dispParam != null) {out.writeUTF("dispparam|" + dispParam);}
			if (encoding != null) {out.writeUTF("encoding|" + encoding);}
			if (fileName != null) {out.writeUTF("filename|" + fileName);}
			if (filePath != null) {out.writeUTF("pathfile|" + filePath);}
			if (contentId != null) {out.writeUTF("contentid|" + contentId);}
			if (text != null) {out.writeUTF("text|" + text);}

			out.flush();
		}catch(Exception ex){
		}finally{
			try{out.close();}catch(Exception ex){}
			try{rs.close();}catch(Exception ex){}
		}
	}

	public final void deleteRecord(String messageKey){
		if (RecordStoreQueue.storeExists(messageKey + "_" + recordKey)) {
			RecordStoreQueue.deleteStores(messageKey + "_" + recordKey);
		}
	}

	public final void loadPart(String messageKey){
		if (!RecordStoreQueue.storeExists("mail_login")) {return;}
		// The store name is "<messageKey>_<recordKey>", so recordKey must be set before this call.
		if (!RecordStoreQueue.storeExists(messageKey + "_" + recordKey)) {return;}
	
		RecordStoreQueue rs = null;
		RecordInputStream in = null;
		
		try{
			rs = RecordStoreQueue.open(messageKey + "_" + recordKey, false);
			in = rs.readInput();
			
			recordKey = in.readUTF();
			// These five reads must match the order in savePart exactly.
			partSize = Integer.parseInt(in.readUTF());
			isEncrypted = in.readBoolean();
			isSigned = in.readBoolean();
			isHidden = in.readBoolean();
			
			String line = null;
			// The loop ends on the first string with no known tag, or when a read throws, such as
			// at the end of the data; the catch below takes that exception.
			while (true) {
				line = in.readUTF();
				
				if (line.indexOf("type|") == 0){
					mainType = line.substring(5);
				}else if (line.indexOf("subtype|") == 0){
					subType = line.substring(8);
				}else if (line.indexOf("typeparams|") == 0){
					typeParams = line.substring(11);
				}else if (line.indexOf("disposition|") == 0){
					disposition = line.substring(12);
				}else if (line.indexOf("dispparam|") == 0){
					dispParam = line.substring(10);
				}else if (line.indexOf("encoding|") == 0){
					encoding = line.substring(9);
				}else if (line.indexOf("filename|") == 0){
					// The value follows the 9 character tag, so "filename|a.txt" gives "a.txt".
					fileName = line.substring(9);
				}else if (line.indexOf("pathfile|") == 0){
					filePath = line.substring(9);
				}else if (line.indexOf("contentid|") == 0){
					contentId = line.substring(10);
				}else if (line.indexOf("text|") == 0){
					text = line.substring(5);
				}else{
					break;
				}
			}
		}catch(Exception ex){
		}finally{
			// in or rs may still be null if open failed; the catch blocks absorb that.
			try{in.close();}catch(Exception ex){}
			try{rs.close();}catch(Exception ex){}
		}
		
	}

}
