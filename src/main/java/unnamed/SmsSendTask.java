package unnamed;

import main.CYahooMailClient;

/**
 * Hands the registration SMS to the phone's messaging application.
 */
final class SmsSendTask implements Runnable {
    private final LoginForm form;

    SmsSendTask(LoginForm form) {
        this.form = form;
    }

    public final void run() {
        // No messaging API is used; the platform opens its SMS editor with the text filled in.
        CYahooMailClient.instance.openUrl("sms:" + LoginForm.getSmsShortcode(this.form) + "?body="
                + StringUtil.urlEncode(LoginForm.getSmsCommand(this.form)));
    }
}
