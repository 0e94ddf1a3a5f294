/*
 * A text row on the captcha form: tapping it opens a separate form with the captcha image above a
 * text field that starts with the row's current text, and a TextInputListener is given the field
 * and the OK command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import main.CYahooMailClient;

final class CaptchaField extends TextInputItem {
	private final CaptchaForm owner;

	CaptchaField(CaptchaForm owner, String label, String text) {
		super(label, text, 10, (byte) 1);
		this.owner = owner;
	}

	public final void onTap() {
		Command ok = new Command(Localizer.getText("KCmdOK"), Command.OK, 1);
		Command cancel = new Command(Localizer.getText("KCmdCancel"), Command.CANCEL, 9);
		
		Form form = new Form(label);
		// If no captcha image has loaded yet, the image item is left empty.
		ImageItem image = new ImageItem(null, (owner.captchaImage != null? owner.captchaImage.image : null), Item.LAYOUT_CENTER, null);
		// A null text starts the field empty.
		TextField textField = new TextField(null, text == null ? "" : text.toString(), maxLength, TextField.ANY);

		form.append(image);
		form.append(textField);

		form.addCommand(ok);
		form.addCommand(cancel);
		form.setCommandListener(new TextInputListener(this, ok, textField));
		CYahooMailClient.display.setCurrent(form);
	}
}
