/*
 * Shows a captcha image fetched over HTTP above a text row. On Send, the typed answer goes to the
 * app's retryWithCaptcha, with this form as the response listener. Responses with code 4 or 5 are
 * passed on to the callback given to show, code 1 hands the deferred command back to the app
 * through dispatchDeferred, and errors are shown as messages. Back returns to the screen given to
 * show.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class CaptchaForm extends ItemCanvas implements CommandListener, ResponseListener {
	private CYahooMailClient app;
	private TextInputItem captchaField;
	public ImageListItem captchaImage;
	private Command sendCommand, returnCommand;
	private String captchaUrl;
	private ResponseListener callback;
	private Displayable returnScreen;

	public CaptchaForm(CYahooMailClient app) {
		super(Localizer.getText("KTextCaptcha"));
		this.app = app;
		
		captchaField = new CaptchaField(this, Localizer.getText("KTextCaptchaText"), "");
		
		setCommandListener(this);
		
		sendCommand = new Command(Localizer.getText("KCmdSend"), Command.SCREEN, 2);
		returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
		
		addCommand(returnCommand);
		addCommand(sendCommand);
		
		appendItem(captchaField);
	}
	
	public final void onActivate() {
	}
	
	/**
	 * Fetches the image synchronously. If the fetch or decode fails, only a message is shown and
	 * the form is not displayed.
	 */
	public final void show(String captchaUrl, ResponseListener callback, Displayable returnScreen) {
		this.callback = callback;
		this.returnScreen = returnScreen;
		// Clears the rows so that the image and the text row are appended in that order.
		reset();
		captchaImage = null;
		captchaField.setText("");
		this.captchaUrl = captchaUrl;
		
		try {
			byte[] imageData = HttpClient.httpGet(this.captchaUrl, null);
			Image image = Image.createImage(new ByteArrayInputStream(imageData));
			captchaImage = new ImageListItem(image);
			appendItem(captchaImage);
			appendItem(captchaField);
			// Index 1 is the text row, because the image was appended first.
			focusItem(1);
			app.showScreen(this, true);
		} catch(Exception e) {
			showMessage("" + e.getMessage());
		}
	}

	public final void commandAction(Command command, Displayable display) {
		// A command is dropped here whenever the app's deferCommand returns false.
		if(!app.deferCommand(command, this))
			return;
		
		if(command == sendCommand) {
			try {
				// A null, empty or whitespace-only answer is refused, and nothing is sent.
				if(captchaField.getText() == null || captchaField.getText().trim().length() == 0)
					showMessage(Localizer.getText("KCaptchaEmpty"));

				else {
					app.showProgress(Localizer.getText("KTextSendingMessage"), this);
					app.retryWithCaptcha(captchaUrl, captchaField.getText(), this);
				}
			} catch(Exception e) {
				showMessage("" + e.getMessage());
			}
		} else if(command == returnCommand) {
			app.showScreen(returnScreen, true);
		} else 
			app.commandAction(command, display);
	}

	public final void onResponse(Exception e, byte[] data, int code) {
		if(e != null) {
			showMessage("" + e.getMessage());
		} else {
			// Codes other than 1, 4 and 5 are ignored; e is null whenever the response is
			// forwarded.
			switch(code) {
				case 4:
				case 5:
					callback.onResponse(e, data, code);
					break;
				case 1:
					app.dispatchDeferred(this, this);
					break;
			}
		}
	}
}
