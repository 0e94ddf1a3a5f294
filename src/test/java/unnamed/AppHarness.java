package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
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

import main.CYahooMailClient;

/**
 * Test base: starts the replacement servers of stubs/ in this JVM and the MIDlet under
 * MicroEmulator's headless launcher (one MIDlet a JVM: surefire forks a JVM a test class), and lets
 * a test drive the screens as a person would: their commands, keys and text fields.
 */
public abstract class AppHarness {
    /**
     * Set once in each JVM by startApp; all tests in a class share this MIDlet.
     */
    protected static CYahooMailClient client;

    protected static synchronized void startApp() throws Exception {
        // The phone's locale, as MicroEmulator sets it when it opens a suite from its jad.
        startApp(System.getProperty("microedition.locale", "en"));
    }

    /** Starts the servers and the MIDlet with the phone's locale property set to locale, or unset where it is null. */
    protected static synchronized void startApp(String locale) throws Exception {
        // Only one MIDlet can run in a JVM, so later calls keep the first locale and servers.
        if (client != null)
            return;
        // The servers start before the MIDlet so that its first requests find them.
        stubs.Servers.start(System.getProperty("stubs.dir", "stubs"));
        // Set before the emulator thread starts, so the MIDlet sees this value from the start.
        if (locale == null)
            System.clearProperty("microedition.locale");
        else
            System.setProperty("microedition.locale", locale);
        // The system class loader lets the test and the MIDlet share classes, so
        // CYahooMailClient.instance here is the MIDlet's own. Memory RMS means every JVM starts
        // with nothing stored.
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", System.getProperty("suite.jad", "target/CYahooMailClient.jad"), "main.CYahooMailClient" }));
        // A daemon thread, so the JVM can exit after the tests while the emulator keeps running.
        emulator.setDaemon(true);
        emulator.start();
        // Gives the MIDlet up to about 15 s to set both its instance and its display.
        for (int i = 0; i < 300 && (CYahooMailClient.instance == null || CYahooMailClient.display == null); i++)
            Thread.sleep(50);
        client = CYahooMailClient.instance;
        if (client == null)
            fail("the MIDlet did not start");
    }

    protected static Displayable current() {
        return CYahooMailClient.display.getCurrent();
    }

    /** Waits until the shown screen is of the given class, and returns it. */
    protected static <T> T waitFor(Class<T> type) throws InterruptedException {
        // 400 tries at 50 ms allow about 20 s; the same limit is used by the other waits here.
        for (int i = 0; i < 400; i++) {
            Displayable shown = current();
            if (type.isInstance(shown))
                return type.cast(shown);
            Thread.sleep(50);
        }
        fail("expected " + type.getSimpleName() + " on screen, but it shows " + describe(current()));
        return null;
    }

    /** Waits until the shown screen's text holds the given piece, and returns that screen. */
    protected static ItemCanvas waitForText(String piece) throws Exception {
        return waitForText(ItemCanvas.class, piece);
    }

    /** Waits until the shown screen is of the given class and its text holds the piece, and returns it. */
    protected static <T extends ItemCanvas> T waitForText(Class<T> type, String piece) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable shown = current();
            if (type.isInstance(shown) && text((ItemCanvas) shown).contains(piece))
                return type.cast(shown);
            Thread.sleep(50);
        }
        fail("expected " + type.getSimpleName() + " showing \"" + piece + "\", but it shows " + describe(current()));
        return null;
    }

    /** Waits for the message box (or progress box) showing the text of this key, and returns it. */
    protected static ConfirmDialog waitForMessage(String key) throws Exception {
        return waitForText(ConfirmDialog.class, Localizer.getText(key));
    }

    /** Closes the message box shown with a key press, as a person does, and returns the screen under it. */
    protected static ItemCanvas dismiss(ItemCanvas box) throws Exception {
        // -5 is the key code used as the select key here, as in fire.
        press(box, -5);
        // If the box is still shown after about 20 s, the box itself is returned.
        for (int i = 0; i < 400 && current() == box; i++)
            Thread.sleep(50);
        return (ItemCanvas) current();
    }

    /** Waits for the message box holding this piece and closes it with the select key; returns the screen under it. */
    protected static ItemCanvas notice(String piece) throws Exception {
        return dismiss(waitForText(ConfirmDialog.class, piece));
    }

    /** The text a canvas shows: every string its items hold. */
    protected static String text(ItemCanvas canvas) throws IllegalAccessException {
        StringBuilder out = new StringBuilder();
        for (ListNode node = canvas.items.head; node != null; node = node.next)
            collect(node.item, out, 2);
        // The root item is read too, so text shown outside the item list also counts.
        if (canvas.getRootItem() != null)
            collect(canvas.getRootItem(), out, 2);
        return out.toString();
    }

    /** The text one item of a canvas shows. */
    protected static String text(ListItem item) throws IllegalAccessException {
        StringBuilder out = new StringBuilder();
        collect(item, out, 2);
        return out.toString();
    }

    private static void collect(Object item, StringBuilder out, int depth) throws IllegalAccessException {
        // Only classes of this package below ListItem are read, so fields of ListItem and of
        // platform classes are never collected.
        for (Class<?> c = item.getClass(); c != ListItem.class && c.getPackage() == ListItem.class.getPackage(); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                Object value = f.get(item);
                // Every string ends with a newline; callers match whole lines by relying on this.
                if (value instanceof String || value instanceof StringBuffer)
                    out.append(value).append('\n');
                else if (value instanceof String[])
                    for (String s : (String[]) value)
                        out.append(s).append('\n');
                else if (value instanceof ObjectList) {
                    for (ListNode n = ((ObjectList) value).head; n != null; n = n.next)
                        if (n.item instanceof String)
                            out.append(n.item).append('\n');
                } else if (depth > 0 && value != null && value.getClass().getPackage() == ListItem.class.getPackage()
                        && !(value instanceof Displayable) && !(value instanceof ListItem))
                    collect(value, out, depth - 1);
            }
        }
    }

    private static String describe(Displayable shown) {
        try {
            return shown == null ? "nothing" : shown.getClass().getSimpleName()
                    + (shown instanceof ItemCanvas ? ": " + text((ItemCanvas) shown) : "");
        } catch (IllegalAccessException e) {
            return shown.getClass().getSimpleName();
        }
    }

    /** The command with the label of this text key, from the screen's menu and softkeys. */
    protected static Command command(ItemCanvas screen, String key) {
        String label = Localizer.getText(key);
        // The menu is built anew for each call, so commands that depend on the screen's current
        // state are found.
        CommandMenu menu = new CommandMenu(screen);
        screen.buildMenu(menu);
        for (ListNode n = menu.commands.head; n != null; n = n.next)
            if (label.equals(((Command) n.item).getLabel()))
                return (Command) n.item;
        for (ListNode n = screen.menuCommands.head; n != null; n = n.next)
            if (label.equals(((Command) n.item).getLabel()))
                return (Command) n.item;
        if (screen.backCommand != null && label.equals(screen.backCommand.getLabel()))
            return screen.backCommand;
        fail("no command \"" + label + "\" on " + describe(screen));
        return null;
    }

    /** Gives the command of this text key to the screen's listener, as its menu or softkey does. */
    protected static void choose(ItemCanvas screen, String key) {
        // A screen is often shown before its listener is set.
        for (long end = System.currentTimeMillis() + 2000; screen.commandListener == null && System.currentTimeMillis() < end; )
            Thread.yield();
        screen.commandListener.commandAction(command(screen, key), screen);
    }

    protected static void press(ItemCanvas screen, int keyCode) {
        screen.keyPressed(keyCode);
    }

    /** Focuses the item at this index and presses fire on it, as a person does. */
    protected static void fire(ItemCanvas screen, int index) {
        screen.focusItem(index);
        press(screen, -5);
    }

    /** A send starts a mail check a second later, which rebuilds the folder list: waits until it has ended. */
    protected static void awaitMailCheck() throws InterruptedException {
        // The 1.5 s covers the one-second delay before the check starts, so busy has turned true
        // before it is polled.
        Thread.sleep(1500);
        for (int i = 0; i < 200 && client.folderScreen.busy; i++)
            Thread.sleep(50);
    }

    /** From the start: Terms accepted if shown, signed in as the data file's account, folders shown. */
    protected static FolderListScreen signIn() throws Exception {
        startApp();
        // The first screen depends on what is stored: Terms on a fresh start, the form, or the
        // folders when already signed in.
        for (int i = 0; i < 400 && !(current() instanceof TermsScreen || current() instanceof LoginForm
                || current() instanceof FolderListScreen); i++)
            Thread.sleep(50);
        if (current() instanceof TermsScreen)
            choose((TermsScreen) current(), "KCmdAccept");
        // An earlier test in the same JVM may already have signed in.
        if (current() instanceof FolderListScreen)
            return (FolderListScreen) current();
        submitLogin(loginForm(), "alice", "wonderland7");
        return waitFor(FolderListScreen.class);
    }

    /** Waits until the sign-in form, or a message over it, is on show; returns the form. */
    protected static LoginForm loginForm() throws InterruptedException {
        LoginForm form = client.loginForm;
        // A message box over the form also ends the wait, for example the keyboard tip after
        // Terms.
        for (int i = 0; i < 400 && current() != form && !(current() instanceof ConfirmDialog); i++)
            Thread.sleep(50);
        return form;
    }

    /** Types the user name and password into the sign-in form and gives it the Sign in command. */
    protected static void submitLogin(LoginForm form, String user, String password) {
        form.usernameField.setText(user);
        form.passwordField.setText(password);
        choose(form, "KCmdSignIn");
    }

    /** From the start: Terms accepted, the tip shown over the sign-in form closed; returns the form. */
    protected static LoginForm acceptTerms() throws Exception {
        startApp();
        choose(waitFor(TermsScreen.class), "KCmdAccept");
        dismiss(waitForMessage("KTextKeyboardNotice"));
        return waitFor(LoginForm.class);
    }

    protected static Vector<Object> list(ObjectList list) {
        Vector<Object> out = new Vector<>();
        for (ListNode n = list.head; n != null; n = n.next)
            out.add(n.item);
        return out;
    }

    // ---- URLs the MIDlet hands to the platform (MicroEmulator's headless launcher reports each platformRequest as an info message)

    protected static final List<String> platformUrls = new Vector<>();
    /**
     * The URL is the rest of the info message after this prefix.
     */
    private static final String PLATFORM_PREFIX = "MIDlet requests that the device handle the following URL: ";

    static {
        // Registered once when the class loads, before any test starts the MIDlet. The list is a
        // Vector because messages arrive on the emulator's threads.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith(PLATFORM_PREFIX))
                platformUrls.add(text.substring(PLATFORM_PREFIX.length()));
        });
    }

    /** Waits for the URL handed to the platform after the first `before` ones. */
    protected static String nextPlatformUrl(int before) throws InterruptedException {
        // before is the count taken before the action. Returns null if no new URL comes within
        // about 10 s.
        for (int i = 0; i < 200 && platformUrls.size() <= before; i++)
            Thread.sleep(50);
        return platformUrls.size() > before ? platformUrls.get(before) : null;
    }

    // ---- folders, lists and messages, opened as a person does

    /** From the folder list: focuses the folder of this id and opens it with the select key. */
    protected static MailListScreen openFolder(String fid) throws Exception {
        fire(waitFor(FolderListScreen.class), folderIndex(fid));
        // A list for another folder can still be on show, so this waits for the list of this fid.
        for (int i = 0; i < 400 && !(current() instanceof MailListScreen && ((MailListScreen) current()).currentFolder != null
                && fid.equals(((MailListScreen) current()).currentFolder.info.folder.folderId)); i++)
            Thread.sleep(50);
        return waitFor(MailListScreen.class);
    }

    protected static int folderIndex(String fid) {
        FolderNode[] children = client.folderList.children;
        for (int i = 0; i < children.length; i++)
            if (fid.equals(children[i].info.folder.folderId))
                return i;
        throw new AssertionError("no folder " + fid);
    }

    /** On a move screen (its header row first, the folder the messages are in left out): picks the folder of this id. */
    protected static void moveTo(ItemCanvas move, String fid) {
        fire(move, 1 + folderIndex(fid) - 1);
    }

    /** Focuses the first item of the screen with a line of text equal to the piece, once there is one. */
    protected static void focus(ItemCanvas screen, String piece) throws Exception {
        for (int i = 0; i < 400; i++) {
            int index = 0;
            for (ListNode n = screen.items.head; n != null; n = n.next, index++)
                if (("\n" + text((ListItem) n.item)).contains("\n" + piece + "\n")) {
                    screen.focusItem(index);
                    return;
                }
            Thread.sleep(50);
        }
        fail("no item \"" + piece + "\" on " + screen);
    }

    /** Index of the row whose message has this subject on a list screen. */
    protected static int row(ItemCanvas list, String subject) throws Exception {
        int i = 0;
        for (ListNode n = list.items.head; n != null; n = n.next, i++)
            if (n.item instanceof MailListItem && subject.equals(((MailListItem) n.item).subject))
                return i;
        throw new AssertionError("no row \"" + subject + "\" on " + list + ": " + text(list) + " shown: " + current());
    }

    /** How many message rows a list screen holds. */
    protected static int rows(ItemCanvas list) {
        int n = 0;
        for (ListNode node = list.items.head; node != null; node = node.next)
            if (node.item instanceof MailListItem)
                n++;
        return n;
    }

    /** Waits until the list screen holds this many message rows, and the request that brought them has ended. */
    protected static void waitRows(ItemCanvas list, int n) throws Exception {
        for (int i = 0; i < 200 && rows(list) != n; i++)
            Thread.sleep(50);
        assertEquals(n, rows(list));
        // the reply that added them shows its screen at its end: it ends first
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof JsonRpcThread); i++)
            Thread.sleep(50);
    }

    /** Focuses the row of this subject, once the list and the row are on show, and opens it with the select key. */
    protected static void openRow(ItemCanvas list, String subject) throws Exception {
        for (int i = 0; i < 100 && current() != list; i++)
            Thread.sleep(50);
        for (int i = 0; i < 400 && !hasRow(list, subject); i++)
            Thread.sleep(50);
        fire(list, row(list, subject));
    }

    private static boolean hasRow(ItemCanvas list, String subject) {
        for (ListNode n = list.items.head; n != null; n = n.next)
            if (n.item instanceof MailListItem && subject.equals(((MailListItem) n.item).subject))
                return true;
        return false;
    }

    /** From a list screen: opens the message with this subject and waits until its form shows it. */
    protected static MessageForm openMessage(ItemCanvas list, String subject) throws Exception {
        openRow(list, subject);
        return waitForText(MessageForm.class, subject);
    }

    /**
     * From the folder list (or the folder's open message list): opens the folder of this name, then the
     * message with this subject; returns the screen it shows.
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
        openRow(waitFor(MailListScreen.class), subject);
        return waitFor(screen);
    }

    /** Waits until the opened message is marked read (the mark-read answer handled) and its form is on show again. */
    protected static void readAndShown(MessageForm form) throws Exception {
        for (int i = 0; i < 100 && !(client.getCurrentMessage().flags.read && current() == form); i++)
            Thread.sleep(50);
        // A short pause after the form is back, so the next key press isn't taken by a screen that
        // is still switching.
        Thread.sleep(200);
    }

    /** Signs in and opens the composer with key 2 on the folder list. */
    protected static ComposeScreen compose() throws Exception {
        press(signIn(), '2');
        return waitFor(ComposeScreen.class);
    }

    /** Goes back from the composer and answers the question whether to keep what is typed. */
    protected static void leaveCompose(ComposeScreen compose, String answerKey) throws Exception {
        choose(compose, "KCmdBack");
        choose(waitForMessage("KTextBackConfirmation"), answerKey);
    }

    // ---- typing into fields and the phone's native screens

    /** The text field of this screen whose label is the text of this key ("" for the body). */
    protected static TextInputItem field(ItemCanvas screen, String key) {
        // An empty key selects the body field, whose label is "".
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
        // The field is found by identity, so its index is the one focusItem needs.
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
        // "???" marks where an argument goes in the text, so only the part before it is compared
        // with the command label.
        if (label.indexOf("???") >= 0)
            label = label.substring(0, label.indexOf("???"));
        // A native screen's commands and listener aren't reachable through the public API, so they
        // are read by reflection.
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

    // ---- the replacement server's mailbox, read and changed as the server would for the client

    /** Runs one JSON-RPC method on the server's mailbox and returns its result. */
    protected static Map<String, Object> rpc(String method, Object... keyValues) {
        Map<String, Object> answer = stubs.Servers.mail.call(method, stubs.Json.obj(keyValues), new String[2], stubs.Servers.captcha);
        return stubs.Json.map(answer.get("result"));
    }

    /** The server's message infos of a folder (subject, from, flags, mid), newest first. */
    protected static List<Map<String, Object>> serverMessages(String fid) {
        List<Map<String, Object>> out = new ArrayList<>();
        // numInfo 1000 is meant to bring the whole folder in one answer.
        for (Object o : stubs.Json.list(rpc("ListMessages", "fid", fid, "startInfo", 0, "numInfo", 1000).get("messageInfo")))
            out.add(stubs.Json.map(o));
        return out;
    }

    /** The server's newest message info in the folder with this subject, or null. */
    protected static Map<String, Object> serverMessage(String fid, String subject) {
        for (Map<String, Object> m : serverMessages(fid))
            if (subject.equals(m.get("subject")))
                return m;
        return null;
    }

    /** The server's flags of the message with this subject in the folder, or null when it is not there. */
    protected static Map<String, Object> serverFlags(String fid, String subject) {
        Map<String, Object> m = serverMessage(fid, subject);
        return m == null ? null : stubs.Json.map(m.get("flags"));
    }

    /** One flag of the message with this subject in the folder, on the server. */
    protected static int serverFlag(String fid, String subject, String flag) {
        return (Integer) serverFlags(fid, subject).get(flag);
    }

    /** The whole message as GetMessage answers it (to, cc, bcc, parts). */
    protected static Map<String, Object> serverFull(String fid, String mid) {
        return stubs.Json.map(stubs.Json.list(rpc("GetMessage", "fid", fid, "message", stubs.Json.obj("mid", mid)).get("message")).get(0));
    }

    /** Delivers a message to alice's Inbox on the server (a SendMessage to herself). */
    protected static void deliver(String subject, String text) {
        List<Object> to = new ArrayList<>();
        to.add(stubs.Json.obj("email", "alice@mail.example"));
        // Sending to alice herself puts the message into her own Inbox on the server.
        rpc("SendMessage", "message", stubs.Json.obj("subject", subject, "to", to, "simplebody", stubs.Json.obj("text", text)));
    }

    /** Registers the phone's file system (JSR-75 under MicroEmulator) with its roots the subfolders of this folder, as --impl org.microemu.cldc.file.FileSystem does with fsRoot. */
    protected static void phoneFileSystem(File root) {
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
    }
}
