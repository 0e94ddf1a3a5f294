/*
 * Username entry that clears the login form's password once the user starts editing. The first
 * tap, or one of the listed key codes, after the form sets clearOnEdit false marks the client
 * logged out, empties the password and sets clearOnEdit. onEdited also empties the password
 * whenever the text differs from the text at tap time.
 */
package unnamed;

final class UsernameField extends TextInputItem {
    private String lastText;
    private final LoginForm owner;

    UsernameField(LoginForm owner, String label, String text) {
        super(label, text, 47, (byte)1);
        this.owner = owner;
        this.lastText = null;
    }

    public final void onTap() {
        if (!this.owner.clearOnEdit) {
            this.owner.clearOnEdit = true;
            this.owner.mailClient.isLoggedIn = false;
            this.owner.passwordField.setText("");
        }

        this.lastText = super.text.toString();
        super.onTap();
    }

    public final void onEdited() {
        if (!this.lastText.equals(super.text.toString())) {
            this.owner.passwordField.setText("");
        }

    }

    public final void keyPressed(int keyCode) {
        if (!this.owner.clearOnEdit && (keyCode >= 32 || keyCode == 8 || keyCode == -8 || keyCode == -7)) {
            this.owner.clearOnEdit = true;
            this.owner.mailClient.isLoggedIn = false;
            this.owner.passwordField.setText("");
        }

        super.keyPressed(keyCode);
    }
}
