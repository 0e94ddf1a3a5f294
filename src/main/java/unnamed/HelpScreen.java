/*
 * Builds a three-level help tree from the localized help text and lets the user browse it on an
 * item canvas. The constructor parses the text once into helpNodes: each top-level entry is a
 * topic that holds sections, and each section holds text entries. currentNode marks the level on
 * screen, with null meaning the topic list. Open descends into the focused item, and opening the
 * last listed item instead asks whether to open the help URL through the mail client. Back climbs
 * to the parent and restores focus from the level stored on the node.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import main.CYahooMailClient;

public final class HelpScreen extends ItemCanvas implements CommandListener {
    private Displayable previousScreen;
    public Command openCommand;
    private Command helpBackCommand;
    private Vector helpNodes;
    /**
     * Node whose children are on screen; null means the top-level topic list is showing, which
     * showCurrentLevel hands to showHelpList.
     */
    private TreeItem currentNode;

    private CYahooMailClient mailClient;
    private Command yesCommand;
    private Command noCommand;

    /**
     * Resolved once when the screen is built, and opened only after the user confirms with the yes
     * command.
     */
    private String helpUrl = Localizer.getText("KHelp");

    /**
     * Constructs help screen.
     * @param mailClient parent mail client.
     */
    public HelpScreen(CYahooMailClient mailClient) {
        super(Localizer.getText("KCmdHelp"));
        this.mailClient = mailClient;
        this.openCommand = new Command(Localizer.getText("KCmdOpen"), Command.OK, 1);
        this.helpBackCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 2);
        this.noCommand = new Command(Localizer.getText("KCmdNo"), Command.EXIT, 1);
        this.yesCommand = new Command(Localizer.getText("KCmdYes"), Command.OK, 1);
        this.addCommand(this.openCommand);

        this.addCommand(this.helpBackCommand);
        this.setCommandListener(this);
        this.currentNode = null;
        // The tree must exist before showCurrentLevel runs; with currentNode null here, that call
        // falls through to showHelpList with no previous screen stored yet.
        this.parseHelpText();
        this.showCurrentLevel();
    }

    /**
     * See ItemCanvas.onActivate.
     */
    public final void onActivate() {
    }

    private void parseHelpText() {
        String helpText;
        // Formats the help text with the app version and drops any preamble before the first '*',
        // so parsing starts on a topic line.
        if (!(helpText = Localizer.format("AllHelp", new Object[]{CYahooMailClient.appVersion})).startsWith("*")) {
            helpText = helpText.substring(helpText.indexOf("*"));
        }

        this.helpNodes = new Vector();
        TreeItem topic = null;
        TreeItem section = null;

        // Lines starting with '*' are topics, '+' are sections, anything else is section text
        for (String line : StringUtil.split(helpText, "\n")) {
            String str = line;
            // Strips a trailing carriage return so CRLF-separated text gives the same node text as
            // LF-separated text.
            if (line.charAt(line.length() - 1) == '\r') {
                str = str.substring(0, str.length() - 1);
            }

            if (str.charAt(0) == '*') {
                (topic = new TreeItem()).setText(str.substring(2));
                this.helpNodes.addElement(topic);
            } else if (str.charAt(0) == '+') {
                (section = new TreeItem()).setText(str.substring(2));
                // A section hangs under the latest topic, and later text lines attach to the
                // latest section, so line order alone defines the tree.
                section.setParent(topic);
                topic.addChild(section);
            } else {
                TreeItem entry;
                (entry = new TreeItem()).setText(str.substring(2));
                entry.setParent(section);
                section.addChild(entry);
            }
        }

    }

    /**
     * Shows the top level of help topics.
     * @param prev previous screen.
     */
    public final void showHelpList(Displayable prev) {
        this.previousScreen = prev;
        // Rebuilds the soft-key menu from scratch; Open is offered only when the first topic has
        // sections, and that first topic decides for the whole list.
        this.menuCommands.setSize(0);
        if (((TreeItem) this.helpNodes.elementAt(0)).getChildren().size() > 0) {
            this.menuCommands.add(this.openCommand);
        }

        this.reset();
        ((MailHeaderItem) this.getRootItem()).setTitle(Localizer.getText("KCmdHelp"));

        for (int i = 0; i < this.helpNodes.size(); ++i) {
            this.appendItem((Item) this.helpNodes.elementAt(i));
        }

        this.focusItem(0);
    }

    private void showCurrentLevel() {
        if (this.currentNode != null) {
            this.reset();
            ((MailHeaderItem) this.getRootItem()).setTitle(this.currentNode.getText());
            Vector children = this.currentNode.getChildren();
            this.menuCommands.setSize(0);
            boolean hasSubLevels = false;
            // Only the first child is checked: if it has children, the whole level is shown as a
            // list of openable nodes, otherwise as readable text.
            if (((TreeItem) children.elementAt(0)).getChildren().size() > 0) {
                hasSubLevels = true;
                this.menuCommands.add(this.openCommand);
            }

            StringBuffer buffer = new StringBuffer();

            // At a text level the first child stays its own item, and every later child goes into
            // the buffer with a leading newline.
            for (int i = 0; i < children.size(); ++i) {
                TreeItem child;
                if (hasSubLevels) {
                    this.appendItem((Item) children.elementAt(i));
                } else if (i == 0) {
                    this.appendItem((Item) children.elementAt(i));
                } else {
                    child = (TreeItem) children.elementAt(i);
                    buffer.append('\n').append(child.getText());
                }
            }

            // Leaf entries after the first are merged into a single text item
            if (!hasSubLevels && buffer.length() > 0) {
                TreeItem merged = new TreeItem();
                // Removes the newline before the second child; children A, B, C give item A, then
                // one item with text B newline C.
                buffer.deleteCharAt(0);
                merged.setText(buffer.toString());
                this.appendItem(merged);
            }

            this.focusItem(0);
        } else {
            this.showHelpList(this.previousScreen);
        }
    }

    /**
     * See CommandListener.commandAction.
     */
    public final void commandAction(Command command, Displayable source) {
        if (command == this.openCommand) {
            // The last item in the list leads to the URL confirmation instead of descending; yes
            // and no come back here because this screen is set as that dialog's listener.
            if (super.focusIndex == this.items.size - 1) {
                this.showMessageWithCommands(Localizer.getText("KTextURLConfirmation"), this.yesCommand, this.noCommand).setCommandListener(this);
                return;
            }

            this.currentNode = (TreeItem) this.getFocusedItem();
            // The node remembers its focus index in its parent's list so that Back can refocus it.
            this.currentNode.setLevel(super.focusIndex);
            this.showCurrentLevel();
        } else if (command == this.helpBackCommand) {
            if (this.currentNode == null) {
                this.mailClient.showScreen(this.previousScreen, true);
            } else {
                // The level is read before moving up because it belongs to the node being left;
                // showCurrentLevel focuses item 0, so focusItem afterwards restores the earlier
                // position.
                int level = this.currentNode.getLevel();
                this.currentNode = this.currentNode.getParent();
                this.showCurrentLevel();
                this.focusItem(level);
                this.repaintAsync();
            }
        } else if (command == this.yesCommand) {
            this.mailClient.openUrl(helpUrl);
        } else if (command == this.noCommand) {
            // Declining returns to this help screen as it was.
            CYahooMailClient.showScreen(this);
        }

    }
}
