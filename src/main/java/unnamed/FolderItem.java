package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class FolderItem extends ListItem {
	public FolderInfo folder;
	public int unread, count, total;
	public boolean system;
	public boolean mobile;
	private int flags;
	private static Image inboxIcon, conversationIcon, sentIcon, draftsIcon, spamIcon, trashIcon, folderIcon, mobileDraftsIcon;
	private Image icon;
	private boolean selected;
	private boolean showCount;
	private ResponseListener listener;
	
	public FolderItem(FolderInfo folder, int unread, int count, int total, boolean system) {
		this.folder = folder;
		this.unread = unread;
		this.count = count;
		this.total = total;
		this.system = system;
		mobile = false;
		flags = 0;
		
		// Icons are static and loaded once for all items; if one load fails the rest stay null.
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
		// Background highlight is drawn only for an item that is both focused and selectable.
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
		
		String text = folder.name;
		String suffix = "";
		if(unread > 0 && showCount) {
			suffix += " (" + unread +")";
			text += suffix;
		}
		
		// When the name plus unread suffix is too wide, the name is wrapped to the width left
		// after the suffix and its last 3 characters are replaced by "...", e.g. "Newsletters" cut
		// to "Newslet" becomes "News... (4)".
		if(TextFonts.fontPlain.stringWidth(text) > w - offset - 3) {
			StringBuffer b = new StringBuffer(folder.name);
			int suffixWidth = TextFonts.fontPlain.stringWidth(suffix);
			String txt = TextFonts.takeWrappedLine(b, w - offset - 3 - suffixWidth, TextFonts.fontPlain);
			text = txt.substring(0, txt.length() - 3) + "..." + suffix;
		}
		
		// Centres the text vertically within the row height.
		int y = (h - TextFonts.fontPlain.font.getHeight()) / 2;
		TextFonts.fontPlain.drawString(g, text, offset, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void setListener(ResponseListener listener) {
		this.listener = listener;
	}
	
	public final void activate() {
		if(selected && listener != null) {
			listener.onItemAction("");
		}
	}
	
	protected final int getMinContentWidth() {
		if(owner == null) {
			return CYahooMailClient.display.getCurrent().getWidth();
		}
		
		return owner.getWidth();
	}
	
	protected final int getMinContentHeight() {
		// The icon is picked lazily on first size query: system folders by their localized name,
		// then mobile, else the generic folder icon.
		if(icon == null) {
			if(folder.name.compareTo(Localizer.getText("KTextInbox")) == 0 && system)
				icon = inboxIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextConversation")) == 0 && system)
				icon = conversationIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextSent")) == 0 && system)
				icon = sentIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextDraft")) == 0 && system)
				icon = draftsIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextSpam")) == 0 && system)
				icon = spamIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextTrash")) == 0 && system)
				icon = trashIcon;
			else if(mobile)
				icon = mobileDraftsIcon;
			else
				icon = folderIcon;
		}
		
		// Row height is the larger of font height and icon height, plus 6 pixels of padding; a 16
		// pixel font and 20 pixel icon give 26.
		int max = TextFonts.fontPlain.font.getHeight() + 6;
		if(max < icon.getHeight() + 6)
			max = icon.getHeight() + 6;
		
		return max;
	}
	
	protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		// An unselectable item never keeps focus: it releases focus if it has it and lets
		// traversal pass over it otherwise.
		if(!selected) {
			if(focused)
				return false;
			else
				return true;
		}
		
		return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
	}
	
	public final int getPrefContentWidth(int height) {
		if(owner == null) {
			return CYahooMailClient.display.getCurrent().getWidth();
		}
		
		return owner.getWidth();
	}
	
	public final int getPrefContentHeight(int width) {
		if(icon == null) {
			if(folder.name.compareTo(Localizer.getText("KTextInbox")) == 0 && system)
				icon = inboxIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextConversation")) == 0 && system)
				icon = conversationIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextSent")) == 0 && system)
				icon = sentIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextDraft")) == 0 && system)
				icon = draftsIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextSpam")) == 0 && system)
				icon = spamIcon;
			else if(folder.name.compareTo(Localizer.getText("KTextTrash")) == 0 && system)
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
	
	public final void saveMessages(MailListItem[] messages) {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return;
		
		// The old store is found by folderStoreKey, but the new one is created under
		// newFolderStoreKey.
		if(RecordStoreQueue.storeExists("YahooFolder" + CYahooMailClient.folderStoreKey(folder.id)))
			RecordStoreQueue.deleteStores("YahooFolder" + CYahooMailClient.folderStoreKey(folder.id));
		
		RecordStoreQueue q = null;
		RecordOutputStream o = null;

		try {
			q = RecordStoreQueue.open("YahooFolder" + CYahooMailClient.newFolderStoreKey(folder.id), true);
			o = q.openWriter();
			
			o.writeUTF(folder.id);
			o.writeUTF(folder.name);
			// Numbers are stored as UTF strings and parsed back with Integer.parseInt; the write
			// order here must match loadMessages.
			o.writeUTF("" + unread);
			o.writeUTF("" + count);
			o.writeUTF("" + total);
			o.writeBoolean(system);
			o.writeBoolean(mobile);
			o.writeUTF("" + flags);

			// After the fixed header, each message id follows as its own UTF string, and each
			// message stores its own data.
			if(messages != null)
				for(int i = 0; i < messages.length; i++) {
					o.writeUTF(messages[i].messageId);
					messages[i].saveToStore();
				}
			
			o.flush();
		} catch(Exception e) {
		} finally {
			try {
				o.close();
			} catch(Exception e) {
			}

			try {
				q.close();
			} catch(Exception e) {
			}
		}
	}
	
	public final void deleteFromStore() {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return;
		
		if(RecordStoreQueue.storeExists("YahooFolder" + CYahooMailClient.folderStoreKey(folder.id)))
			RecordStoreQueue.deleteStores("YahooFolder" + CYahooMailClient.folderStoreKey(folder.id));
	}
	
	public final MailListItem[] loadMessages() {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return null;
		
		MailListItem[] messages = null;
		
		if(RecordStoreQueue.storeExists("YahooFolder" + CYahooMailClient.folderStoreKey(folder.id))) {
			RecordStoreQueue q = null;
			RecordInputStream i = null;

			try {
				q = RecordStoreQueue.open("YahooFolder" + CYahooMailClient.folderStoreKey(folder.id), false);
				i = q.readInput();

				folder.id = i.readUTF();
				folder.name = i.readUTF();
				
				// Well-known folder ids get their display name from the localizer instead of the
				// stored name.
				if(folder.id.equalsIgnoreCase("%40b%40bulk")) {
					folder.name = Localizer.getText("KTextSpam");
				} else if(folder.id.equalsIgnoreCase("Draft")) {
					folder.name = Localizer.getText("KTextDraft");
				} else if(folder.id.equalsIgnoreCase("Inbox")) {
					folder.name = Localizer.getText("KTextInbox");
				} else if(folder.id.equalsIgnoreCase("Sent")) {
					folder.name = Localizer.getText("KTextSent");
				} else if(folder.id.equalsIgnoreCase("Trash")) {
					folder.name = Localizer.getText("KTextTrash");
				} else if(folder.id.equalsIgnoreCase("@Mobile@Draft@")) {
					folder.name = Localizer.getText("KTextMobileDraft");
				} else if(folder.id.equalsIgnoreCase("%40C%40Chats")) {
					folder.name = Localizer.getText("KTextConversation");
				}
				
				unread = Integer.parseInt(i.readUTF());
				count = Integer.parseInt(i.readUTF());
				total = Integer.parseInt(i.readUTF());
				system = i.readBoolean();
				mobile = i.readBoolean();
				flags = Integer.parseInt(i.readUTF());
				
				// reads message ids until the stream runs out and throws
				while(true) {
					String msgId = i.readUTF();
					
					if(messages == null)
						messages = new MailListItem[1];
					else {
						// Grows by one per id read; an empty list stays null, not a zero-length
						// array.
						MailListItem[] newList = new MailListItem[messages.length + 1];
						System.arraycopy(messages, 0, newList, 0, messages.length);
						messages = newList;
					}
					
					messages[messages.length - 1] = new MailListItem(msgId, 0L, "");
					messages[messages.length - 1].loadFromStore();
				}
			} catch(Exception e) {
			} finally {
				try {
					i.close();
				} catch(Exception e) {
				}

				try {
					q.close();
				} catch(Exception e) {
				}
			}
		}
		
		return messages;
	}
}
