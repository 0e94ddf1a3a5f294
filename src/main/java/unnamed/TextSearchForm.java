/*
 * Searches contacts by text and shows the matches as a checkable list. A query of at least three
 * characters, after trimming, is escaped and sent with mode 0; the type 23 reply is parsed into
 * the results table, and if it is not empty the same query is sent again with mode 1. The type 28
 * reply fills in names, and all result lists are flattened into one array that the contact list
 * screen shows. The query and results fields carry state between the two requests, and show must
 * run before each use to set the return screen and pick target.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class TextSearchForm extends ItemCanvas implements CommandListener, ResponseListener {
    
    private CYahooMailClient mailClient;
    private Command returnCommand;
    private Command searchCommand;
    private Displayable returnScreen;
    private TextInputItem queryField;
    private ActionButton searchButton;
    /**
     * Values are ObjectList instances of contact items; the table is kept between the two replies
     * and released after hand-off.
     */
    private Hashtable results;
    private String query;
    private int pickTarget;
    
    public TextSearchForm(CYahooMailClient mailClient) {
        super(Localizer.getText("KTextSearchContact"));
        this.mailClient = mailClient;
        queryField = new TextInputItem("", "", 50, (byte) 1);
        queryField.labelOnTop = false;
        searchCommand = new Command(Localizer.getText("KCmdSearch"), Command.OK, 1);
        returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
        searchButton = new ActionButton(searchCommand, this);
        addCommand(searchCommand);
        addCommand(returnCommand);
        appendItem(queryField);
        appendItem(searchButton);
        setCommandListener(this);
    }
    
    /**
     * Clears the query and focuses the input each time the screen is shown. The return screen and
     * pick target are kept for the back command and for the contact list opened on success.
     */
    public final void show(Displayable returnScreen, int pickTarget) {
        focusItem(0);
        queryField.setText("");
        this.returnScreen = returnScreen;
        this.pickTarget = pickTarget;
    }
    
    public final void commandAction(Command c, Displayable d) {
        if (c == searchCommand) {
            // The trimmed text must exceed two characters, so "ab " is refused while "abc" is
            // sent.
            if (queryField.getText().trim().length() > 2) {
                // Newlines become spaces in the field itself, so the mode 1 request and any retry
                // see the same text.
                queryField.setText(StringReplacer.replaceAll(queryField.getText(), "\n", " "));
                query = queryField.getText();
                // escape the query for the request body
                query = StringReplacer.replaceAll(query, "\\", "\\\\");
                query = StringReplacer.replaceAll(query, "\"", "\\\"");
                query = StringReplacer.replaceAll(query, "/", "\\/");
                mailClient.showProgress(Localizer.getText("KTextSearching"), this);
                mailClient.startContactSearch(query, this, (byte) 0);
            } else {
                showMessage(Localizer.getText("KTextSearchMinimalCharacter"));
            }
        } else if (c == returnCommand) {
            mailClient.showScreen(returnScreen, true);
        }
    }
    
    public final void onActivate() {
    }
    
    public final void onResponse(Exception e, byte[] data, int type) {
        if (e != null && e.getMessage() != null) {
            showMessage(Localizer.getText("KTextGenericError"));
        } else {
            switch (type) {
                case 23:
                    try {
                        results = CYahooMailClient.parseContactSearch(data);
                        System.gc();
                        if (results.isEmpty()) {
                            showMessage(Localizer.getText("KTextNoSearchResult"));
                        } else {
                            // A non-empty first result starts the second request with the same
                            // escaped query, whose reply is type 28.
                            mailClient.startContactSearch(query, this, (byte) 1);
                        }
                    } catch (Exception ex) {
                        showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    }
                    break;
                case 28:
                    try {
                        // A failure while filling names is ignored, and the list is built from the
                        // results as they are.
                        CYahooMailClient.fillContactNames(data, results);
                        System.gc();
                    } catch (Exception ex) {
                    }
                    CheckableItem checkableItem;
                    // flatten all result lists into one
                    ObjectList list = new ObjectList();
                    Enumeration lists = results.elements();
                    while (lists.hasMoreElements()) {
                        ListNode node = ((ObjectList) lists.nextElement()).head;
                        while (node != null) {
                            list.add(node.item);
                            node = node.next;
                        }
                    }
                    // Sized from the flattened count, so every collected item fits and the array
                    // has no empty entries.
                    CheckableItem[] contacts = new CheckableItem[list.size];
                    ListNode node = list.head;
                    int j = 0;
                    while (node != null) {
                        contacts[j++] = (CheckableItem) node.item;
                        node = node.next;
                    }
                    checkableItem = new CheckableItem(contacts);
                    mailClient.messageList = checkableItem;
                    // Results are dropped once handed to the client, and the next search builds
                    // them again.
                    results = null;
                    System.gc();
                    // The contact list returns to this screen and receives the pick target passed to
                    // show.
                    mailClient.contactListScreen.returnTo = this;
                    mailClient.contactListScreen.pickTarget = pickTarget;
                    mailClient.contactListScreen.showContacts(mailClient.messageList);
                    mailClient.showScreen(mailClient.contactListScreen, true);
                    break;
                default:
                    break;
            }
        }
    }
    
}
