/*
 * Keeps the list of files to attach to a message being composed. While the list is empty, a
 * placeholder text row stands in for it. The Add command opens a file browser, which reports back
 * through onFilePicked, and each new path becomes an attachment row with a MIME type guessed from
 * its name. The Remove command is in the menu only while real rows are shown: setParentScreen and
 * removing the last row take it out, and replacing the placeholder puts it back. Done refreshes
 * the compose screen's attachment field and returns to the screen given to setParentScreen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class AddAttachmentForm extends ItemCanvas implements CommandListener, FilePickListener {
	private CYahooMailClient app;
	private Command addAttachmentCommand, removeAttachmentCommand, doneCommand;
	private Displayable parentScreen;
	/**
	 * Maps each picked file path to its file, and is used only to ignore a path that was already
	 * picked.
	 */
	private Hashtable selectedAttachments;
	public TextItem placeholderItem;
	
	public AddAttachmentForm(CYahooMailClient app) {
		super(Localizer.getText("KTextAddAttachment"));
		this.app = app;
		selectedAttachments = new Hashtable();
		placeholderItem = new TextItem(Localizer.getText("KTextNoAttachment"), 1);
		
		addAttachmentCommand = new Command(Localizer.getText("KCmdAdd"), Command.SCREEN, 1);
		removeAttachmentCommand = new Command(Localizer.getText("KCmdRemove"), Command.SCREEN, 1);
		doneCommand = new Command(Localizer.getText("KCmdDone"), Command.EXIT, 1);
		
		appendItem(placeholderItem);
		
		addCommand(addAttachmentCommand);
		addCommand(removeAttachmentCommand);
		addCommand(doneCommand);
		
		setCommandListener(this);
	}

	/**
	 * Sets the screen that Done returns to, empties the duplicate-path table and drops Remove from
	 * the menu; the rows already on the canvas are left as they are.
	 */
	public final void setParentScreen(Displayable parentScreen) {
		this.parentScreen = parentScreen;
		selectedAttachments.clear();
		
		menuCommands.remove(removeAttachmentCommand);
	}

	public final void onActivate() {
	}

	/**
	 * Adds a ready-made attachment row without recording its path, so onFilePicked's duplicate
	 * check does not see it.
	 */
	public final void appendAttachment(AttachmentItem item) {
		// The placeholder is present only when it is the single row, so this test is enough to
		// tell that the list holds no attachments.
		if(items.size == 1 && items.head.item == placeholderItem) {
			removeItem(0);
			addCommand(removeAttachmentCommand);
		}
		
		appendItem(item);
	}

	public final void commandAction(Command command, Displayable display) {
		if(command == addAttachmentCommand) {
			// The browser is handed this form, and picks come back through onFilePicked or
			// onFolderPicked.
			app.showScreen(new FileBrowser(Localizer.getText("KTextChooseFile"), false, this, this), true);
		} else if(command == removeAttachmentCommand) {
			if(items.size > 0) {
				// A placeholder at the head means there are no attachments to remove.
				if(items.head.item == placeholderItem)
					return;

				// The cast holds because the placeholder case has already returned.
				AttachmentItem focusedItem = (AttachmentItem) getFocusedItem();
				selectedAttachments.remove(focusedItem.filePath);
				removeItem(super.focusIndex);
				
				// Removing the last attachment restores the placeholder and hides Remove, so
				// Remove never runs against an empty list.
				if(items.size == 0) {
					appendItem(placeholderItem);
					menuCommands.remove(removeAttachmentCommand);
				}
				
				repaintAsync();
			}
		} else if(command == doneCommand) {
			app.composeScreen.refreshAttachmentField();
			app.showScreen(parentScreen, true);
		}
	}

	public final void onFilePicked(Object obj) {
		FileItem file = (FileItem) obj;
		
		// A path that was already picked is ignored silently.
		if(!selectedAttachments.containsKey(file.path)) {
			if(items.size == 1 && items.head.item == placeholderItem) {
				removeItem(0);
				addCommand(removeAttachmentCommand);
			}
			
			selectedAttachments.put(file.path, file);
			
			AttachmentItem item = new AttachmentItem();
			// Picked files get an empty content id.
			item.contentId = "";
			item.fileName = file.name;
			item.filePath = file.path;

			// The type comes from the last three characters, lowercased, so "Photo.JPG" gives
			// "jpg". The name must be at least three characters long, or substring throws.
			String type = file.name.substring(file.name.length() - 3).toLowerCase();
			// A ".jpeg" name is the long form of "jpg".
			if(file.name.toLowerCase().endsWith(".jpeg"))
				type = "jpg";
			
			// Traced through the cases: "a.txt" gives text/plain, "b.jpeg" gives "jpg" and then
			// image/jpeg, "c.png" gives image/png, and "d.pdf" gives application/octet-stream.
			if(type.compareTo("txt") == 0) {
				item.mainType = "text";
				item.subType = "plain";
			} else if(type.compareTo("jpg") == 0 || type.compareTo("gif") == 0 || type.compareTo("png") == 0) {
				item.mainType = "image";
				if(type.compareTo("jpg") == 0)
					type = "jpeg";
				
				item.subType = type;
			} else {
				item.mainType = "application";
				item.subType = "octet-stream";
			}
			
			appendItem(item);
		}
	}

	/**
	 * Always reports itself as active.
	 */
	public final boolean isActive() {
		return true;
	}

	/**
	 * Picking a folder does nothing; only files are attached.
	 */
	public final void onFolderPicked(Object obj) {
	}
}
