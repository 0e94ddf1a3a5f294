/*
 * A list row that stands for a group of messages. It draws a mail icon and a singular or plural
 * count label, and it can render their ids as a quoted, comma-separated list. MoveMessagesForm
 * uses it as the picker header and sends buildIdList to the server.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class MessageGroupItem extends ListItem
{
	public MailListItem[] messages;
	
	private static Image mailIcon;
	
	public MessageGroupItem(){
		
		// The icon is a static, so it is loaded once and shared by every instance. A load failure
		// is swallowed.
		if (mailIcon == null){
			try{
				mailIcon = Image.createImage("/mail.png");
			}catch(Exception ex){}
		}
		
	}

	/**
	 * The array grows by one on each call, so adding n messages copies O(n²) entries in all.
	 */
	public final void addMessage(MailListItem message){
	
		if (messages == null) {
			// The first message creates a one-slot array.
			messages = new MailListItem[1];
		}else {
			MailListItem[] temp = new MailListItem[messages.length + 1];
			System.arraycopy(messages, 0, temp, 0, messages.length);
			messages = temp;
		}
		
		// After either branch, the last slot is the free one.
		messages[messages.length - 1] = message;

	}
	
	public final MailListItem[] getMessages() {
		return messages;
	}
	
	/**
	 * Builds a comma-separated list of quoted ids, e.g. two messages "a" and "b" give "a","b". It
	 * needs messages to be non-null.
	 */
	public final String buildIdList(){
		String ids = "";
		for (int a = 0; a < messages.length; a++){
			ids += "," + "\"" + messages[a].messageId + "\"";
		}
		
		if (ids.length() > 0){
			// Strips the leading comma. With zero messages the result stays "".
			ids = ids.substring(1);
		}
		
		return ids;
		
	}
	
	/**
	 * Overridden empty, so fire or a tap on this row does not run the owner's first menu command,
	 * which ListItem.select would do.
	 */
	public final void activate(){
	}
	protected final int getMinContentWidth(){
		// Before the row has an owner canvas, the width of the display's current screen is used.
		if (canvas != null){
			return canvas.getWidth();
		}else{
			return CYahooMailClient.display.getCurrent().getWidth();
		}

	}
	protected final int getMinContentHeight(){
		// The row height is the taller of one font line and the icon, plus 6 for a 3-pixel margin
		// above and below. For example, a font of 16 and an icon of 12 give 22.
		int retHei = TextFonts.fontPlain.font.getHeight() + 6;
		
		if (retHei < mailIcon.getHeight() + 6){
			retHei = mailIcon.getHeight() + 6;
		}
		
		return retHei;
	}
	
	public final int getPrefContentWidth(int h){
		if (canvas != null){
			return canvas.getWidth();
		}else{
			return CYahooMailClient.display.getCurrent().getWidth();
		}
		
	}
	public final int getPrefContentHeight(int w){
		int retHei = TextFonts.fontPlain.font.getHeight() + 6;
		
		if (retHei < mailIcon.getHeight() + 6){
			retHei = mailIcon.getHeight() + 6;
		}
		
		return retHei;
	}

	
	public final void paint(Graphics g, int w, int h){ 
		
		g.setColor(0xAFAFAF);
		// Grey separator on the row's last pixel line.
		g.drawLine(0, h - 1, w, h - 1);
		g.setColor(0x000000);
		g.drawImage(mailIcon, 3, 3, Graphics.TOP | Graphics.LEFT);

		// The text starts after a 3-pixel margin, the icon width and a 5-pixel gap. A 16-pixel
		// icon puts it at x = 24.
		int curWidth = 3 + mailIcon.getWidth() + 5;
	
		// With no messages, the count is 0.
		int count = 0;
		if (messages != null){
			count = messages.length;
		}
		// singular or plural label depending on the number of messages
		String itemString = Localizer.pluralText("KTextMutipleMessageItem", "KTextMutipleMessageItemMultiple", count);
		TextFonts.fontPlain.drawText(g, itemString, curWidth, 3, Graphics.LEFT | Graphics.TOP);
	
	}
	
}
