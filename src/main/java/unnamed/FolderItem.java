/*
 * A list row for one mail folder. It paints an icon, the folder name and an unread count, and
 * shortens the name with "..." to fit the width. Icons are loaded once into static fields shared
 * by every row, and each row picks its own icon lazily on its first height query. saveMessages and
 * loadMessages store the folder's counters and message ids in a per-folder record store, in the
 * same field order. Both do nothing unless the "mail_login" store exists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class FolderItem extends ListItem {
	public FolderInfo folder;
	public int unread, count, total;
	public boolean system;
	public boolean mobile;
	public boolean allLoaded;
	private int flags;
	/**
	 * Loaded by the first constructor call. A failed load is swallowed and leaves that icon and
	 * the ones after it null.
	 */
	private static Image inboxIcon, conversationIcon, sentIcon, draftsIcon, spamIcon, trashIcon, folderIcon, mobileDraftsIcon;
	/**
	 * Chosen by getMinContentHeight or getPrefContentHeight; paint reads its width, so the row
	 * must be measured before it is painted.
	 */
	private Image icon;
	/**
	 * When false, the row is drawn grey, gets no focus highlight, cannot be activated and skips
	 * the base traversal.
	 */
	private boolean selected;
	private boolean showCount;
	private FolderListScreen listener;
	
	public FolderItem(FolderInfo folder, int unread, int count, int total, boolean system) {
		this.folder = folder;
		this.unread = unread;
		this.count = count;
		this.total = total;
		this.system = system;
		mobile = false;
		flags = 0;
		
		if(inboxIcon == null) {
			try {
				inboxIcon = Image.createImage("/inbox.png");
				conversationIcon = Image.createImage("/conv.png");
				sentIcon = Image.createImage("/sent.png");
				draftsIcon = Image.createImage("/drafts.png");
				spamIcon = Image.createImage("/spam.png");
				trashIcon = Image.createImage("/trash.png");
				folderIcon = Image.createImage("/folder.png");
				mobileDraftsIcon = Image.createImage("/mobiledrafts.png");
			} catch(Exception e) {
			}
		}
		
		selected = true;
		showCount = true;
		listener = null;
	}
	
	public final void select() {
		selected = true;
	}
	
	public final void setShowCount(boolean showCount) {
		this.showCount = showCount;
	}
	
	public final void paint(Graphics g, int w, int h) {
		// The grey highlight is drawn only when the row is both focused and selectable.
		if(focused && selected) {
			g.setColor(0xcccccc);
			g.fillRect(0, 0, w, h);
		}
		
		g.setColor(0xafafaf);
		g.drawLine(0, h - 1, w, h - 1);
		
		if(selected)
			g.setColor(0x0);
		else
			g.setColor(0xcccccc);
		
		int offset = 3;
		g.drawImage(icon, offset, offset, Graphics.TOP | Graphics.LEFT);
		offset += icon.getWidth() + 5;
		
		String text = folder.displayName;
		String suffix = "";
		// The count is shown only when it is positive and counts are enabled, so 3 unread gives
		// the suffix " (3)".
		if(unread > 0 && showCount) {
			suffix += " (" + unread +")";
			text += suffix;
		}
		
		// The name is cut to the width left after the suffix, and its last three characters are
		// replaced by "...". For example, if "Project Upd" is the part that fits and 12 are
		// unread, the text becomes "Project ... (12)".
		if(TextFonts.fontPlain.stringWidth(text) > w - offset - 3) {
			StringBuffer name = new StringBuffer(folder.displayName);
			int suffixWidth = TextFonts.fontPlain.stringWidth(suffix);
			String line = TextFonts.takeWrappedLine(name, w - offset - 3 - suffixWidth, TextFonts.fontPlain);
			text = line.substring(0, Math.max(0, line.length() - 3)) + "..." + suffix;
		}
		
		// Centers the text vertically in the row.
		int y = (h - TextFonts.fontPlain.font.getHeight()) / 2;
		TextFonts.fontPlain.drawText(g, text, offset, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void setListener(FolderListScreen listener) {
		this.listener = listener;
	}
	
	/**
	 * Asks the list screen to open this folder; nothing happens without a listener or when the row
	 * is not selectable.
	 */
	public final void activate() {
		if(selected && listener != null) {
			listener.openSelected("");
		}
	}
	
	/**
	 * Fills the canvas width, or the current screen's width when the row is not yet on a canvas.
	 */
	protected final int getMinContentWidth() {
		if(canvas == null) {
			return CYahooMailClient.display.getCurrent().getWidth();
		}
		
		return canvas.getWidth();
	}
	
	/**
	 * The standard icons apply only to system folders whose name matches the localized name; any
	 * other folder gets the mobile drafts icon when mobile is set, and the plain folder icon
	 * otherwise. The height is the larger of font height + 6 and icon height + 6, so a 16-pixel
	 * font and a 20-pixel icon give 26.
	 */
	protected final int getMinContentHeight() {
		if(icon == null) {
			if(folder.displayName.compareTo(Localizer.getText("KTextInbox")) == 0 && system)
				icon = inboxIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextConversation")) == 0 && system)
				icon = conversationIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextSent")) == 0 && system)
				icon = sentIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextDraft")) == 0 && system)
				icon = draftsIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextSpam")) == 0 && system)
				icon = spamIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextTrash")) == 0 && system)
				icon = trashIcon;
			else if(mobile)
				icon = mobileDraftsIcon;
			else
				icon = folderIcon;
		}
		
		int max = TextFonts.fontPlain.font.getHeight() + 6;
		if(max < icon.getHeight() + 6)
			max = icon.getHeight() + 6;
		
		return max;
	}
	
	/**
	 * A row that is not selectable bypasses the base traversal, returning false when it has focus
	 * and true otherwise.
	 */
	protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		if(!selected) {
			if(focused)
				return false;
			else
				return true;
		}
		
		return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
	}
	
	public final int getPrefContentWidth(int height) {
		if(canvas == null) {
			return CYahooMailClient.display.getCurrent().getWidth();
		}
		
		return canvas.getWidth();
	}
	
	/**
	 * Repeats the icon choice and height rule of getMinContentHeight, so the two must be changed
	 * together.
	 */
	public final int getPrefContentHeight(int width) {
		if(icon == null) {
			if(folder.displayName.compareTo(Localizer.getText("KTextInbox")) == 0 && system)
				icon = inboxIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextConversation")) == 0 && system)
				icon = conversationIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextSent")) == 0 && system)
				icon = sentIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextDraft")) == 0 && system)
				icon = draftsIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextSpam")) == 0 && system)
				icon = spamIcon;
			else if(folder.displayName.compareTo(Localizer.getText("KTextTrash")) == 0 && system)
				icon = trashIcon;
			else if(mobile)
				icon = mobileDraftsIcon;
			else
				icon = folderIcon;
		}
		
		int max = TextFonts.fontPlain.font.getHeight() + 6;
		if(max < icon.getHeight() + 6)
			max = icon.getHeight() + 6;
		
		return max;
	}
	
	/**
	 * Replaces this folder's store: the old one, found through readStoredValue, is deleted, and a
	 * new one is opened under lookupOrAddId. Any error is swallowed, and the finally block closes
	 * whatever was opened; either close may fail on null and is ignored.
	 */
	public final void saveMessages(MailListItem[] messages) {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return;
		
		// The old store is found by readStoredValue, but the new one is created under
		// lookupOrAddId.
		if(RecordStoreQueue.storeExists("YahooFolder" + CYahooMailClient.readStoredValue(folder.folderId)))
			RecordStoreQueue.deleteStores("YahooFolder" + CYahooMailClient.readStoredValue(folder.folderId));
		
		RecordStoreQueue store = null;
		RecordOutputStream out = null;

		try {
			store = RecordStoreQueue.open("YahooFolder" + CYahooMailClient.lookupOrAddId(folder.folderId), true);
			out = store.openWriter();
			
			// loadMessages reads these fields back in exactly this order, with the numbers written
			// as strings.
			out.writeUTF(folder.folderId);
			out.writeUTF(folder.displayName);
			out.writeUTF("" + unread);
			out.writeUTF("" + count);
			out.writeUTF("" + total);
			out.writeBoolean(system);
			out.writeBoolean(mobile);
			out.writeUTF("" + flags);

			// Each message saves its own data through saveToStore; only its id is written here.
			if(messages != null)
				for(int i = 0; i < messages.length; i++) {
					out.writeUTF(messages[i].messageId);
					messages[i].saveToStore();
				}
			
			out.flush();
		} catch(Exception e) {
		} finally {
			try {
				out.close();
			} catch(Exception e) {
			}

			try {
				store.close();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Deletes only this folder's store; the message data is not touched.
	 */
	public final void deleteFromStore() {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return;
		
		if(RecordStoreQueue.storeExists("YahooFolder" + CYahooMailClient.readStoredValue(folder.folderId)))
			RecordStoreQueue.deleteStores("YahooFolder" + CYahooMailClient.readStoredValue(folder.folderId));
	}
	
	/**
	 * Returns null when there is no login store, no folder store, or no ids after the header.
	 * Counters and names read before a failure stay assigned.
	 */
	public final MailListItem[] loadMessages() {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return null;
		
		MailListItem[] messages = null;
		
		if(RecordStoreQueue.storeExists("YahooFolder" + CYahooMailClient.readStoredValue(folder.folderId))) {
			RecordStoreQueue store = null;
			RecordInputStream in = null;

			try {
				store = RecordStoreQueue.open("YahooFolder" + CYahooMailClient.readStoredValue(folder.folderId), false);
				in = store.readInput();

				folder.folderId = in.readUTF();
				folder.displayName = in.readUTF();
				
				// Known server folder ids replace the stored name with the localized one.
				if(folder.folderId.equalsIgnoreCase("%40b%40bulk")) {
					folder.displayName = Localizer.getText("KTextSpam");
				} else if(folder.folderId.equalsIgnoreCase("Draft")) {
					folder.displayName = Localizer.getText("KTextDraft");
				} else if(folder.folderId.equalsIgnoreCase("Inbox")) {
					folder.displayName = Localizer.getText("KTextInbox");
				} else if(folder.folderId.equalsIgnoreCase("Sent")) {
					folder.displayName = Localizer.getText("KTextSent");
				} else if(folder.folderId.equalsIgnoreCase("Trash")) {
					folder.displayName = Localizer.getText("KTextTrash");
				} else if(folder.folderId.equalsIgnoreCase("@Mobile@Draft@")) {
					folder.displayName = Localizer.getText("KTextMobileDraft");
				} else if(folder.folderId.equalsIgnoreCase("%40C%40Chats")) {
					folder.displayName = Localizer.getText("KTextConversation");
				}
				
				unread = Integer.parseInt(in.readUTF());
				count = Integer.parseInt(in.readUTF());
				total = Integer.parseInt(in.readUTF());
				system = in.readBoolean();
				mobile = in.readBoolean();
				flags = Integer.parseInt(in.readUTF());
				
				// reads message ids until the stream runs out and throws
				while(true) {
					String msgId = in.readUTF();
					
					if(messages == null)
						messages = new MailListItem[1];
					else {
						MailListItem[] newList = new MailListItem[messages.length + 1];
						System.arraycopy(messages, 0, newList, 0, messages.length);
						messages = newList;
					}
					
					// Each message starts with a zero timestamp and an empty string, and
					// loadFromStore then fills in its stored data.
					messages[messages.length - 1] = new MailListItem(msgId, 0L, "");
					messages[messages.length - 1].loadFromStore();
				}
			} catch(Exception e) {
			} finally {
				try {
					in.close();
				} catch(Exception e) {
				}

				try {
					store.close();
				} catch(Exception e) {
				}
			}
		}
		
		return messages;
	}
}
