package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Test base: starts the replacement servers of stubs/ in this JVM and the MIDlet under
 * MicroEmulator's headless launcher (one MIDlet a JVM: surefire forks a JVM a test class), and lets
 * a test drive the screens as a person would: their commands, keys and text fields.
 */
public abstract class AppHarness {
    protected static CYahooMailClient client;

    protected static synchronized void startApp() throws Exception {
        if (client != null)
            return;
        stubs.Servers.start(System.getProperty("stubs.dir", "stubs"));
        // The phone's locale, as MicroEmulator sets it when it opens a suite from its jad.
        if (System.getProperty("microedition.locale") == null)
            System.setProperty("microedition.locale", "en");
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", System.getProperty("suite.jad", "target/CYahooMailClient.jad"), "main.CYahooMailClient" }));
        emulator.setDaemon(true);
        emulator.start();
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
    protected static Displayable waitForText(String piece) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable shown = current();
            if (shown instanceof ItemCanvas && text((ItemCanvas) shown).contains(piece))
                return shown;
            Thread.sleep(50);
        }
        fail("expected \"" + piece + "\" on screen, but it shows " + describe(current()));
        return null;
    }

    /** The text a canvas shows: every string its items hold. */
    protected static String text(ItemCanvas canvas) throws IllegalAccessException {
        StringBuilder out = new StringBuilder();
        for (ListNode node = canvas.items.head; node != null; node = node.next)
            collect(node.item, out, 2);
        if (canvas.getRootItem() != null)
            collect(canvas.getRootItem(), out, 2);
        return out.toString();
    }

    private static void collect(Object item, StringBuilder out, int depth) throws IllegalAccessException {
        for (Class<?> c = item.getClass(); c != ListItem.class && c.getPackage() == ListItem.class.getPackage(); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                Object value = f.get(item);
                if (value instanceof String || value instanceof StringBuffer)
                    out.append(value).append('\n');
                else if (value instanceof String[])
                    for (String s : (String[]) value)
                        out.append(s).append('\n');
                else if (value instanceof CommandMenu2) {
                    for (ListNode n = ((CommandMenu2) value).head; n != null; n = n.next)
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

    /** From the start: Terms accepted if shown, signed in as the data file's account, folders shown. */
    protected static FolderListScreen signIn() throws Exception {
        startApp();
        for (int i = 0; i < 400 && !(current() instanceof TermsScreen || current() instanceof LoginForm
                || current() instanceof FolderListScreen); i++)
            Thread.sleep(50);
        if (current() instanceof TermsScreen)
            choose((TermsScreen) current(), "KCmdAccept");
        if (current() instanceof FolderListScreen)
            return (FolderListScreen) current();
        LoginForm form = client.mailboxScreen;
        for (int i = 0; i < 400 && current() != form && !(current() instanceof ConfirmDialog); i++)
            Thread.sleep(50);
        form.usernameField.setText("alice");
        form.passwordField.setText("wonderland7");
        choose(form, "KCmdSignIn");
        return waitFor(FolderListScreen.class);
    }

    protected static Vector<Object> list(CommandMenu2 list) {
        Vector<Object> out = new Vector<>();
        for (ListNode n = list.head; n != null; n = n.next)
            out.add(n.item);
        return out;
    }
}
