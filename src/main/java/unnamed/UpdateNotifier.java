/*
 * refresh may be called many times. ready blocks it until a check has filled the fields, and done
 * limits the prompt to one attempt. The dialog appears on the current ItemCanvas: only Yes when
 * mandatory, Yes and No otherwise. Its commands come back to commandAction, which opens updateUrl
 * or returns to the saved screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Holds what UpdateChecker read from update.xml and, once, offers a newer version to the user.
 */
public final class UpdateNotifier implements CommandListener {
    public boolean securityDisabled;
    public String updateUrl;
    public String latestVersion;
    public boolean mandatory;
    public boolean ready;
    public boolean done;

    private Command updateCommand;
    private Displayable returnScreen;

    /** Does nothing until a check has succeeded; then asks once if the listed version differs. */
    public final void refresh() {
        if (!ready || done) {
            return;
        }
        // Set before the checks, so a prompt skipped for any reason is never retried.
        done = true;
        // Any listed version that differs from appVersion counts, so an older listed version also
        // prompts.
        if (securityDisabled || latestVersion == null || updateUrl == null
                || latestVersion.equals(CYahooMailClient.appVersion)
                || !(CYahooMailClient.instance.currentScreen instanceof ItemCanvas)) {
            return;
        }
        // Saved so that No can return to the screen the dialog covered.
        returnScreen = CYahooMailClient.instance.currentScreen;
        updateCommand = new Command(Localizer.getText("KCmdYes"), Command.OK, 1);
        String text = Localizer.format("KTextUpdateAvailable", new Object[] {latestVersion});
        ConfirmDialog dialog;
        if (mandatory) {
            dialog = ((ItemCanvas) returnScreen).showMessageWithCommand(text, updateCommand);
        } else {
            dialog = ((ItemCanvas) returnScreen).showMessageWithCommands(text, updateCommand,
                    new Command(Localizer.getText("KCmdNo"), Command.CANCEL, 1));
        }
        dialog.setCommandListener(this);
        StyledFont.logUpdate(mandatory ? "mandatory" : "optional", "shown");
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == updateCommand) {
            StyledFont.logUpdate(mandatory ? "mandatory" : "optional", "accept");
            CYahooMailClient.instance.openUrl(updateUrl);
        } else {
            // Every command other than Yes is logged as an optional decline.
            StyledFont.logUpdate("optional", "decline");
            CYahooMailClient.instance.showScreen(returnScreen, false);
        }
    }
}
