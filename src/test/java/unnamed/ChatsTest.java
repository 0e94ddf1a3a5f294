package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Chats: the folder listed second; a chat shows its participants and its lines, and offers no reply. */
public class ChatsTest extends AppHarness {
    @Test
    public void readsAChat() throws Exception {
        FolderListScreen folders = signIn();
        // "%40" is '@' URL-encoded, and index 1 makes Chats the second folder.
        assertEquals(1, folderIndex("%40C%40Chats"));
        assertTrue(text(folders), text(folders).contains("\nChats\n"));

        MessageForm chat = openMessage(openFolder("%40C%40Chats"), "Chat with Bob Stone");
        String shown = text(chat);
        // Participants are joined with a comma and no space.
        assertTrue(shown, shown.contains("Bob Stone,Alice Liddell"));
        // a line whose "ts" is -1 has no time
        assertTrue(shown, shown.contains("[1/6/10 5:46 PM] bob: Are you there?\nalice: Yes, here."));

        CommandMenu menu = new CommandMenu(chat);
        chat.buildMenu(menu);
        String labels = "";
        // Collects the labels in menu order. Any reply command would appear here and break the
        // match below.
        for (Object c : list(menu.commands))
            labels += ((Command) c).getLabel() + ";";
        assertEquals(Localizer.getText("KCmdAddFlag") + ";" + Localizer.getText("KCmdNextMessage") + ";"
                + Localizer.getText("KCmdPrevMessage") + ";", labels);
    }
}
