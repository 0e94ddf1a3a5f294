/*
 * A tree of folders: each node pairs a FolderItem row with its child nodes and a cached array of
 * messages. Adding or removing a child or a message replaces the array with a resized copy. On
 * saving, a node with children deletes the "YahooFolderList" store and every stored descendant,
 * then writes one record per child holding its folder id, and each node saves its messages through
 * its FolderItem. loadFromStore reads those ids back to rebuild one level of children. All store
 * work is skipped unless "mail_login" exists.
 */
package unnamed;

import main.CYahooMailClient;

public final class FolderNode {
	public FolderItem info;
	public FolderNode[] children;
	public MailListItem[] messages;
	boolean loaded;
	
	public FolderNode(FolderItem info, FolderNode[] children) {
		this.info = info;
		this.children = children;
		messages = null;
		loaded = false;
	}
	
	/**
	 * A null child is ignored; the others are appended at the end.
	 */
	public final void addChild(FolderNode child) {
		if(child == null) {
			return;
		}
		
		if(children == null) {
			children = new FolderNode[1];
			children[0] = child;
		} else {
			FolderNode[] newList = new FolderNode[children.length + 1];
			System.arraycopy(children, 0, newList, 0, children.length);
			newList[children.length] = child;
			children = null;
			children = newList;
		}
	}
	
	/**
	 * Copies only the new node's folder info into the existing child, which keeps its messages and
	 * children, and then saves that child. A bad index or a null child is ignored.
	 */
	public final void replaceChild(int index, FolderNode newChild) {
		if(index < 0 || children == null || index >= children.length || newChild == null) {
			return;
		}
		
		children[index].info.folder = newChild.info.folder;
		children[index].saveToStore();
	}
	
	/**
	 * The child's stored data is deleted before it is unlinked, and the order of the remaining
	 * children is kept. For example, removing index 1 of four copies [0] and then [2..3] into a
	 * three-slot array.
	 */
	public final void removeChild(int index) {
		if(index < 0 || children == null || index >= children.length) {
			return;
		}
		
		children[index].removeFromStore();
		if(children.length == 1)
			children = null;
		else {
			FolderNode[] newList = new FolderNode[children.length - 1];
			if(index == 0) {
				System.arraycopy(children, 1, newList, 0, newList.length);
			} else if(index == children.length - 1) {
				System.arraycopy(children, 0, newList, 0, newList.length);
			} else {
				System.arraycopy(children, 0, newList, 0, index);
				System.arraycopy(children, index + 1, newList, index, newList.length - index);
			}
			children = null;
			children = newList;
		}
	}
	
	/**
	 * When no messages are held yet, the given array is used as it is, with no copy and no count
	 * change. Otherwise, after a batch of under 25, the count is set to the new length: 50 held
	 * plus 10 added sets it to 60.
	 */
	public final void addMessages(MailListItem[] msgs) {
		if(msgs != null && msgs.length > 0) {
			if(messages == null) {
				messages = msgs;
			} else {
				MailListItem[] newList = new MailListItem[messages.length + msgs.length];
				System.arraycopy(messages, 0, newList, 0, messages.length);
				System.arraycopy(msgs, 0, newList, messages.length, msgs.length);
				messages = null;
				messages = newList;
				
				if(msgs.length < 25 && info.count != messages.length) {
					info.count = messages.length;
				}
			}
		}
	}
	
	/**
	 * Deletes the message's parts and this folder's store, shrinks the array, adjusts the
	 * counters, and then rewrites the store with what is left. Removing the only message zeroes
	 * both counts.
	 */
	public final void removeMessageAt(int index) {
		if(index < 0 || messages == null || index >= messages.length) {
			return;
		}

		messages[index].deleteParts();
		info.deleteFromStore();
		
		if(messages.length == 1) {
			messages = null;
			info.count = 0;
			info.unread = 0;
		} else {
			MailListItem[] newList = new MailListItem[messages.length - 1];
			if(index == 0) {
				System.arraycopy(messages, 1, newList, 0, newList.length);
			} else if(index == messages.length - 1) {
				System.arraycopy(messages, 0, newList, 0, newList.length);
			} else {
				System.arraycopy(messages, 0, newList, 0, index);
				System.arraycopy(messages, index + 1, newList, index, newList.length - index);
			}
			// messages is still the old array here, so index points at the removed message; unread
			// drops only if that message was unread.
			if(!messages[index].flags.read) {
				info.unread--;
			}
			messages = null;
			messages = newList;
			info.count--;
		}

		info.saveMessages(messages);
	}
	
	/**
	 * Matches by identity and removes only the first match.
	 */
	public final void removeMessage(MailListItem msg) {
		if(messages == null || msg == null) {
			return;
		}

		for(int i = 0; i < messages.length; i++) {
			if(messages[i] == msg) {
				removeMessageAt(i);
				break;
			}
		}
		
	}
	
	public final void saveToStore() {		
		if(!RecordStoreQueue.storeExists("mail_login"))
			return;
		
		// Clears the whole folder list and each child's stored data first, so the loop
		// rewrites the list from scratch.
		// This node's own record and messages go too, and are saved again just below.
		if(children != null)
			removeFromStore();
		
		if(info != null)
			info.saveMessages(messages);
		
		// Each child gets its own open, write and close of the list store, holding its folder id,
		// followed by a recursive save of the child. An error in one child is swallowed and the
		// loop moves on.
		if(children != null) {
			RecordStoreQueue q = null;
			RecordOutputStream out = null;
			
			for(int i = 0; i < children.length; i++) {
				try {
					q = RecordStoreQueue.open("YahooFolderList", true);
					out = q.openWriter();

					if(children[i].info != null && children[i].info.folder != null && children[i].info.folder.folderId != null)
						out.writeUTF(children[i].info.folder.folderId);
						
					children[i].saveToStore();

					out.flush();
				} catch(Exception e) {
				} finally {
					try {
						out.close();
					} catch(Exception e) {
					}

					try {
						q.close();
					} catch(Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Works recursively: it deletes this folder's store, then the list store and each child's
	 * data, then the parts of every cached message.
	 */
	public final void removeFromStore() {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return;
				
		if(info != null)
			info.deleteFromStore();
		
		if(children != null) {
			if(RecordStoreQueue.storeExists("YahooFolderList"))
				RecordStoreQueue.deleteStores("YahooFolderList");
			
			for(int i = 0; i < children.length; i++) {
				children[i].removeFromStore();
			}
		}
		
		if(messages != null) {
			for(int i = 0; i < messages.length; i++) {
				messages[i].deleteParts();
			}
		}
	}
	
	/**
	 * Loads only into a node with no children, and only when the list store exists. Each record
	 * gives a folder id; a fresh node with a blank name gets its name, counters and messages from
	 * loadMessages.
	 */
	public final void loadFromStore() {
		if(!RecordStoreQueue.storeExists("mail_login"))
			return;
		
		if(children != null)
			return;
		
		if(!RecordStoreQueue.storeExists("YahooFolderList"))
			return;
		
		RecordStoreQueue q = null;
		RecordInputStream in = null;
		
		try {
			q = RecordStoreQueue.open("YahooFolderList", false);
			
			while(q.hasNext()) {
				in = q.readInput();
				String folderId = in.readUTF();
				FolderNode node = new FolderNode(new FolderItem(new FolderInfo(folderId, "", ""), 0, 0, 0, false), null);
				
				if(RecordStoreQueue.storeExists("mail_login") && node.info != null)
					node.messages = node.info.loadMessages();
				
				if(node.info.mobile && node.messages != null && node.messages.length > 0) {
					// index the node is about to get in children
					CYahooMailClient.mobileDraftIndex = children == null ? 0 : children.length;
				}
				
				// A node whose name is still empty after loading is dropped, and so is a mobile
				// folder with no messages.
				if((!node.info.mobile || (node.info.mobile && (node.messages != null) && node.messages.length > 0)) && node.info.folder.displayName != null && node.info.folder.displayName.length() > 0)
					this.addChild(node);
				
				in.close();
			}
			
			q.close();
			
			// Reads the static index as it stands, including any value set before this call.
			if(CYahooMailClient.mobileDraftIndex > 0) {
				CYahooMailClient.useMobileDraftOffsets();
			} else {
				CYahooMailClient.useDefaultOffsets();
			}
		} catch(Exception e) {
		} finally {
			// in and q may be null or already closed here; errors on closing are ignored.
			try {
				in.close();
			} catch(Exception e) {				
			}
			
			try {
				q.close();
			} catch(Exception e) {				
			}
		}
	}

	/**
	 * Leaves info, children and messages null and loaded false.
	 */
	public FolderNode() {
	}
}
