package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Helpers of the compose, reply and contact tests: typing into fields and the phone's native screens. */
public abstract class MailJobs extends AppHarness {

    /** The text field of this screen whose label is the text of this key ("" for the body). */
    protected static TextInputItem field(ItemCanvas screen, String key) {
        String label = key.length() == 0 ? "" : Localizer.getText(key);
        for (ListNode n = screen.items.head; n != null; n = n.next)
            if (n.item instanceof TextInputItem && label.equals(((TextInputItem) n.item).label))
                return (TextInputItem) n.item;
        fail("no field " + label);
        return null;
    }

    /** Focuses the field, fires it to open the phone's editor (a TextBox, or a Form with a TextField), types the text and confirms with OK. */
    protected static void type(ItemCanvas screen, String key, String text) throws Exception {
        TextInputItem item = field(screen, key);
        for (int i = 0; i < screen.items.size; i++)
            if (screen.items.get(i) == item)
                screen.focusItem(i);
        press(screen, -5);
        Screen editor = waitFor(Screen.class);
        if (editor instanceof TextBox)
            ((TextBox) editor).setString(text);
        else
            for (int i = 0; i < ((Form) editor).size(); i++)
                if (((Form) editor).get(i) instanceof TextField)
                    ((TextField) ((Form) editor).get(i)).setString(text);
        nativeCommand(editor, "KCmdOK");
        waitFor(screen.getClass());
    }

    /** Runs the command whose label starts with this key's text (up to an argument) on a native screen (TextBox, Form), as its softkey does. */
    protected static void nativeCommand(Displayable screen, String key) throws Exception {
        String label = Localizer.getText(key);
        if (label.indexOf("???") >= 0)
            label = label.substring(0, label.indexOf("???"));
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen))
            if (((Command) c).getLabel().startsWith(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                return;
            }
        fail("no command " + label + " on " + screen);
    }

    /**
     * Waits until the shown canvas's text holds the piece (as waitForText, which fails outright when a
     * progress box holding a TimerTask is up: the JDK does not open java.util to its reflection).
     */
    protected static ItemCanvas shows(String piece) throws Exception {
        String seen = "";
        for (int i = 0; i < 400; i++) {
            Displayable shown = current();
            try {
                if (shown instanceof ItemCanvas && (seen = text((ItemCanvas) shown)).contains(piece))
                    return (ItemCanvas) shown;
            } catch (RuntimeException e) {
                seen = e.toString();
            }
            Thread.sleep(50);
        }
        fail("expected \"" + piece + "\" on screen, but it shows " + current() + ": " + seen);
        return null;
    }

    /** What the server holds in a folder, newest first: each message's info (subject, from, flags, mid). */
    protected static List<Map<String, Object>> serverFolder(String fid) {
        Map<String, Object> answer = stubs.Servers.mail.call("ListMessages",
                stubs.Json.obj("fid", fid, "startInfo", 0, "numInfo", 100), new String[2], stubs.Servers.captcha);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : stubs.Json.list(stubs.Json.map(answer.get("result")).get("messageInfo")))
            out.add(stubs.Json.map(o));
        return out;
    }

    /** The server's newest message in the folder with this subject, or null. */
    protected static Map<String, Object> serverMessage(String fid, String subject) {
        for (Map<String, Object> m : serverFolder(fid))
            if (subject.equals(m.get("subject")))
                return m;
        return null;
    }

    /** The whole message as GetMessage answers it (to, cc, bcc, parts). */
    protected static Map<String, Object> serverFull(String fid, String mid) {
        Map<String, Object> answer = stubs.Servers.mail.call("GetMessage",
                stubs.Json.obj("fid", fid, "message", stubs.Json.obj("mid", mid)), new String[2], stubs.Servers.captcha);
        return stubs.Json.map(stubs.Json.list(stubs.Json.map(answer.get("result")).get("message")).get(0));
    }

    /** Focuses the first item of the list screen with a line of text equal to the piece. */
    protected static void focus(ItemCanvas screen, String piece) throws Exception {
        for (int i = 0; i < 400; i++) {
            int index = 0;
            for (ListNode n = screen.items.head; n != null; n = n.next, index++) {
                StringBuilder out = new StringBuilder();
                try {
                    out.append(text(single((ListItem) n.item)));
                } catch (RuntimeException e) {
                    continue;
                }
                if (("\n" + out).contains("\n" + piece + "\n")) {
                    screen.focusItem(index);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no item \"" + piece + "\" on " + screen);
    }

    private static ItemCanvas single(ListItem item) {
        ItemCanvas one = new ConfirmDialog(null, 1);
        one.items.add(item);
        return one;
    }

    /**
     * From the folder list (or the folder's open message list): opens the folder, then the message with
     * this subject; returns the screen it shows.
     */
    protected static <T> T openMessage(String folder, String subject, Class<T> screen) throws Exception {
        Displayable shown = waitFor(ItemCanvas.class);
        for (int i = 0; i < 400 && !(shown instanceof FolderListScreen || shown instanceof MailListScreen); i++) {
            Thread.sleep(50);
            shown = current();
        }
        if (shown instanceof FolderListScreen) {
            focus((FolderListScreen) shown, folder);
            press((FolderListScreen) shown, -5);
        }
        MailListScreen list = waitFor(MailListScreen.class);
        focus(list, subject);
        press(list, -5);
        return waitFor(screen);
    }

    /** Closes the message box shown with a key press, as a person does, and returns the screen under it. */
    protected static ItemCanvas dismiss(ItemCanvas box) throws Exception {
        press(box, -5);
        for (int i = 0; i < 400 && current() == box; i++)
            Thread.sleep(50);
        return (ItemCanvas) current();
    }
}
