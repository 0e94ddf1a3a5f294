package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

/**
 * Fetches the SMS sign-up details, then asks whether the registration SMS should be sent.
 */
final class SmsRegistrationTask implements Runnable {
    private final LoginForm form;

    SmsRegistrationTask(LoginForm form, Displayable source) {
        this.form = form;
    }

    public final void run() {
        String[] info = null;
        // A connection failure is handled the same way as a null answer: both end in the
        // connection error message.
        try {
            info = LoginForm.fetchSmsInfo();
        } catch (IOException e) {
        }

        if (info == null) {
            this.form.showMessage(Localizer.getText("KTextErrorInConnection"));
            return;
        }

        // info[0] is the shortcode and info[1] the command text; the confirmation text takes them
        // in the opposite order.
        LoginForm.setSmsShortcode(this.form, info[0]);
        LoginForm.setSmsCommand(this.form, info[1]);
        // Yes and No come back to the form's commandAction.
        this.form.showMessageWithCommands(Localizer.format("KTextSmsRegisConfirm", new Object[]{info[1], info[0]}),
                LoginForm.getSmsYesCommand(this.form), LoginForm.getSmsNoCommand(this.form)).setCommandListener(this.form);
    }
}
