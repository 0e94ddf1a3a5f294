package unnamed;

import main.CYahooMailClient;

/**
 * Folder picker that moves the checked messages of a folder.
 */
public final class MoveMessagesForm extends MoveMessageForm {
	private MessageGroupItem list;

	public MoveMessagesForm(CYahooMailClient client) {
		super(client);
	}

	public final void setMessages(MessageGroupItem list, FolderNode folder) {
		this.list = list;
		GroupItem header = new GroupItem();
		header.addItem(list);
		show(header, folder, this.client.currentScreen, this.client.currentScreen);
	}

	protected final String messageIds() {
		return this.list.buildIdList();
	}

	protected final String progressKey() {
		return "KTextMovingMessages";
	}

	/**
	 * Each returned id is matched to its message by the part after the last '_'.
	 */
	protected final int moveMessages(String[] ids) {
		int moved = 0;
		for (int i = 0; i < this.list.messages.length; i++) {
			MailListItem message = this.list.messages[i];
			// The suffix keeps the '_': for example id "a_7" gives "_7", which matches a returned
			// "b_7".
			String suffix = message.messageId.substring(message.messageId.lastIndexOf('_'));
			for (int j = 0; j < ids.length; j++) {
				int index = ids[j].lastIndexOf('_');
				if (index > 0 && ids[j].substring(index).equals(suffix)) {
					this.folder.removeMessage(message);
					message.uncheck();
					addToTarget(message, ids[j]);
					moved++;
					// Each message takes only the first matching id. Messages with no match stay
					// in the source folder.
					break;
				}
			}
		}
		return moved;
	}
}
