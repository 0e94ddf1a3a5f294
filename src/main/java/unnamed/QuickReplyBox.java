/*
 * Shows a text box for writing a short reply to one message and sends it with the original quoted
 * below. The constructor builds the reply and reply-all recipient lists, the quoted body from the
 * best text part and the subject with the KTextRe prefix. commandAction prepends the typed text,
 * picks the recipients and calls sendMessage with this box as listener. onResponse handles the
 * result for operation codes 5 and 7: captcha prompts, errors, and on success a local copy put at
 * the front of the sent folder.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.CYahooMailClient;

public final class QuickReplyBox
  extends TextBox
  implements CommandListener, ResponseListener
{
  private Command replyCommand;
  private Command replyAllCommand = new Command(Localizer.getText("KQuickReplyToAll"), Command.OK, 1);
  private Command cancelCommand = new Command(Localizer.getText("KCmdCancel"), Command.CANCEL, 9);
  private String messageUid;
  private MailListItem message;
  private CYahooMailClient mailClient;
  private ItemCanvas parentScreen;
  private MailCache sender;
  private MailCache[] replyTo;
  private MailCache[] replyAllTo;
  private MailCache[] targets;
  private String subject;
  private MailCache[] ccList;
  private String bodyText;
  
  public QuickReplyBox(MailListItem message, CYahooMailClient mailClient, ItemCanvas parentScreen)
  {
    // Allows up to 2048 characters of any kind of input.
    super(Localizer.getText("KCmdQuickReply"), "", 2048, TextField.ANY);
    this.message = message;
    // The command label uses the sender's display name when it is non-empty, otherwise the address
    // in key.
    if ((this.message.sender.value != null) && (this.message.sender.value.length() > 0)) {
      this.replyCommand = new Command(Localizer.format("KQuickReplyTo", new Object[] { this.message.sender.value }), Command.OK, 1);
    } else {
      this.replyCommand = new Command(Localizer.format("KQuickReplyTo", new Object[] { this.message.sender.key }), Command.OK, 1);
    }
    addCommand(this.replyCommand);
    this.mailClient = mailClient;
    // Reply-all is offered only when the original has a non-empty cc list or more than one To
    // recipient.
    if ((this.message.cc != null) && (this.message.cc.length > 0) || (this.message.to.length > 1)) {
      addCommand(this.replyAllCommand);
    }
    addCommand(this.cancelCommand);
    setCommandListener(this);
    this.messageUid = this.message.messageId;
    this.parentScreen = parentScreen;
    this.sender = new MailCache(CYahooMailClient.getFromAddress(mailClient), null);
    System.out.println("from: " + this.message.sender.key);
    this.replyTo = new MailCache[] { this.message.sender };
    // Sender first, then the original To recipients without the user's own address.
    this.replyAllTo = buildRecipients(this.message.to, this.mailClient, this.message.sender);
    
    // Kept for reply-all; a plain reply clears it in commandAction.
    this.ccList = this.message.cc;
    
    StringBuffer contentBuffer = new StringBuffer(this.message.priority);
    if ((this.message.sender.value != null) && (this.message.sender.value.length() > 0))
    {
      Object[] bodyParam = new Object[3];
      // The timestamp is in seconds and is scaled to milliseconds for formatting.
      bodyParam[0] = CYahooMailClient.formatDatePattern(this.message.timestamp * 1000L);
      bodyParam[1] = this.message.sender.value;
      bodyParam[2] = this.message.sender.key;
      contentBuffer.append(Localizer.format("KTextBody", bodyParam));
    }
    else
    {
      Object[] bodyParam = new Object[3];
      bodyParam[0] = CYahooMailClient.formatDatePattern(this.message.timestamp * 1000L);
      bodyParam[1] = this.message.sender.key;
      bodyParam[2] = this.message.sender.key;
      contentBuffer.append(Localizer.format("KTextBody", bodyParam));
    }
    // First part with text in each group: plainIndex plain, htmlIndex html, otherIndex any other.
    // Parts with contentId HEADER or TEXT only count as "other". Plain wins over html, and html wins
    // over other.
    int plainIndex = -1;
    int htmlIndex = -1;
    int otherIndex = -1;
    // With parts [TEXT part with text, html part, plain part] the indexes become other=0, html=1,
    // plain=2, so the plain part is quoted.
    for (int a = 0; a < this.message.parts.length; a++) {
      if ((!this.message.parts[a].contentId.equals("HEADER")) && (!this.message.parts[a].contentId.equals("TEXT")) && (this.message.parts[a].text != null))
      {
        if ((this.message.parts[a].subType != null) && (this.message.parts[a].subType.toLowerCase().compareTo("plain") == 0))
        {
          if (plainIndex == -1) {
            plainIndex = a;
          }
        }
        else if ((this.message.parts[a].subType != null) && (this.message.parts[a].subType.toLowerCase().compareTo("html") == 0))
        {
          if (htmlIndex == -1) {
            htmlIndex = a;
          }
        }
        else if ((this.message.parts[a].text != null) && 
          (otherIndex == -1)) {
          otherIndex = a;
        }
      }
      else if ((this.message.parts[a].text != null) && 
        (otherIndex == -1)) {
        otherIndex = a;
      }
    }
    if (plainIndex != -1)
    {
      contentBuffer.append(this.message.parts[plainIndex].text);
    }
    else if (htmlIndex != -1)
    {
      contentBuffer.append(this.message.parts[htmlIndex].text);
    }
    else if (otherIndex != -1)
    {
      contentBuffer.append(this.message.parts[otherIndex].text);
    }
    // bodyText holds only the quoted original until commandAction puts the typed reply in front of
    // it.
    this.bodyText = contentBuffer.toString().trim();
    
    this.subject = this.message.subject;
    // The prefix is added only when the subject does not already start with it, so replying again
    // does not stack prefixes.
    if (this.subject.indexOf(Localizer.getText("KTextRe")) != 0) {
      this.subject = (Localizer.getText("KTextRe") + this.subject);
    }
  }
  
  private static MailCache[] buildRecipients(MailCache[] recipients, CYahooMailClient mailClient, MailCache sender)
  {
    Vector others = new Vector();
    String userName;
    int atIndex;
    // The user name is the part of the account address before '@', or the whole address when it
    // has none.
    if ((atIndex = CYahooMailClient.getFromAddress(mailClient).indexOf('@')) != -1) {
      userName = CYahooMailClient.getFromAddress(mailClient).substring(0, atIndex);
    } else {
      userName = CYahooMailClient.getFromAddress(mailClient);
    }
    for (int a = 0; a < recipients.length; a++)
    {
      // Each recipient key must contain '@', since the split depends on its position.
      int pos = recipients[a].key.indexOf('@');
      String localPart = recipients[a].key.substring(0, pos);
      String domain = recipients[a].key.substring(pos);
      if ((!localPart.equalsIgnoreCase(userName)) || (domain.indexOf("@yahoo.") == -1)) {
        others.addElement(recipients[a]);
      }
    }
    MailCache[] result = new MailCache[others.size() + 1];
    result[0] = sender;
    for (int b = 0; b < others.size(); b++) {
      result[(b + 1)] = ((MailCache)others.elementAt(b));
    }
    return result;
  }
  
  public final void onResponse(Exception ex, byte[] data, int opCode)
  {
    // The send result is logged before the error check, so failures are logged too.
    if (opCode == 5)
    {
		StyledFont.logCompose((ex == null) ? "succ" : "fail", "reply");    	
    }

    if (ex != null)
    {
      this.parentScreen.showMessage("" + ex.getMessage());
      return;
    }
    switch (opCode)
    {
    case 5: 
      try
      {
        String msgId = null;
        String err;
        // A '@' prefixed error opens the captcha form with the rest of the string; a '#' prefix
        // shows it as a captcha error.
        if ((err = CYahooMailClient.parseError(data)) != null) {
          if (err.charAt(0) == '@')
          {
            this.mailClient.captchaForm.show(err.substring(1), this, this);
            return;
          }
          if (err.charAt(0) == '#')
          {
            this.parentScreen.showMessage(Localizer.getText("KTextCaptchaError") + err.substring(1));
            
            return;
          }
        }
        else
        {
          // On success the reply is added at the front of the sent folder as a local copy marked
          // read, so it shows without a new fetch.
          deleteFromRMS();
          
          msgId = CYahooMailClient.parseMid(data);
          
          this.mailClient.flagMessage(this.mailClient.getCurrentFolder().info.folder, this.messageUid, true, true, this);
          if (this.mailClient.folderList.children[CYahooMailClient.sentIndex].messages != null)
          {
            // The local copy uses the current time in seconds and the final subject, with the sent
            // body as a single text/plain part.
            MailListItem sentCopy = new MailListItem(msgId, System.currentTimeMillis() / 1000L, this.subject);
            
            sentCopy.sender = this.sender;
            sentCopy.to = this.targets;
            sentCopy.cc = this.ccList;
            AttachmentItem[] parts = new AttachmentItem[1];
            parts[0] = new AttachmentItem();
            parts[0].recordKey = "1";
            parts[0].contentId = "1";
            parts[0].mainType = "text";
            parts[0].subType = "plain";
            parts[0].text = this.bodyText;
            sentCopy.parts = parts;
            sentCopy.flags = new MailFlags();
            sentCopy.flags.read = true;
            // The copy is placed at index 0 and the old list shifted by one, only when the sent
            // folder's messages are already loaded.
            MailListItem[] sentMessages = new MailListItem[this.mailClient.folderList.children[CYahooMailClient.sentIndex].messages.length + 1];
            sentMessages[0] = sentCopy;
            System.arraycopy(this.mailClient.folderList.children[CYahooMailClient.sentIndex].messages, 0, sentMessages, 1, this.mailClient.folderList.children[CYahooMailClient.sentIndex].messages.length);
            this.mailClient.folderList.children[CYahooMailClient.sentIndex].messages = sentMessages;
            // If the sent folder is on screen, it is shown again with currentFolder cleared first,
            // and the old focus position is restored.
            if ((this.mailClient.folderIndex == CYahooMailClient.sentIndex) || ((this.mailClient.mailListScreen.currentFolder != null) && (this.mailClient.folderList.children[CYahooMailClient.sentIndex].info.folder.folderId.equals(this.mailClient.mailListScreen.currentFolder.info.folder.folderId))))
            {
              int pos = this.mailClient.mailListScreen.getFocusIndex();
              this.mailClient.mailListScreen.currentFolder = null;
              this.mailClient.mailListScreen.showFolder(this.mailClient.folderList.children[CYahooMailClient.sentIndex]);
              this.mailClient.mailListScreen.focusItem(pos);
            }
          }
          // The count is raised and saved even when the message list was not loaded.
          this.mailClient.folderList.children[CYahooMailClient.sentIndex].info.count += 1;
          this.mailClient.folderList.children[CYahooMailClient.sentIndex].saveToStore();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        this.parentScreen.showMessage(Localizer.format("KTextGenericError", new Object[] { e.getMessage() }));
      }
      break;
    case 7: 
      // Code 7 marks the original as replied and returns to the parent screen with a sent notice.
      this.message.flags.replied = true;
      this.mailClient.showScreen(this.parentScreen, true);
      this.parentScreen.showMessage(Localizer.getText("KTextMessageSent"));
    }
  }
  
  public final void commandAction(Command command, Displayable currentDisp)
  {
    if ((command == this.replyCommand) || (command == this.replyAllCommand))
    {
      // An empty or whitespace-only reply is refused, and the box stays open.
      if (getString().trim().length() == 0)
      {
        this.parentScreen.showMessage(Localizer.getText("KQuickReplyEmpty"));
        return;
      }
      // The typed text goes above the quote, separated by a blank line.
      this.bodyText = (getString().trim() + "\n\n" + this.bodyText);
      this.mailClient.showProgress(Localizer.getText("KTextSendingMessage"), this.parentScreen);
      if (command == this.replyCommand)
      {
        // A plain reply goes only to the original sender and drops the cc list; reply-all keeps
        // the original cc list.
        this.targets = this.replyTo;
        this.ccList = null;
      }
      else if (command == this.replyAllCommand)
      {
        this.targets = this.replyAllTo;
      }
      this.mailClient.sendMessage(this.sender, this.targets, this.ccList, null, this.subject, this.bodyText, this);
      
      // The folder refresh timer is restarted with a 1000 delay after each send.
      this.mailClient.folderScreen.stopRefreshTimer();
      this.mailClient.folderScreen.startRefreshTimer(1000, true);
    }
    else if (command == this.cancelCommand)
    {
      this.mailClient.showScreen(this.parentScreen, false);
    }
  }
  
  // Removes the cached attachment store of the replied message
  private void deleteFromRMS()
  {
    try
    {
      // The store name uses the last 20 characters of the message id; a shorter id throws here and
      // the exception is logged.
      if (RecordStoreQueue.storeExists("att_" + this.messageUid.substring(this.messageUid.length() - 20))) {
        RecordStoreQueue.deleteStores("att_" + this.messageUid.substring(this.messageUid.length() - 20));
      }
    }
    catch (Exception ex)
    {
      MailLog.logException("CQuickReply: deleteFromRMS", ex);
    }
  }
}
