package unnamed;

/**
 * Password input of the login form; its text is shown as '*'.
 */
final class CodeInputField extends TextInputItem {
    CodeInputField(LoginForm owner, String label, String text) {
        // Passwords are limited to 32 characters.
        super(label, text, 32, (byte)0);
    }
}
