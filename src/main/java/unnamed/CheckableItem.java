/*
 * A list row with a check box, a value line and a smaller key line beneath it, drawn with a
 * separator at the bottom; activating the row toggles its check mark. The array constructor stores
 * child items and loads the three shared images into static fields once. The key/value constructor
 * only builds the MailCache entry. paint reads those static images, so an array-built item has to
 * exist before any row is painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class CheckableItem extends ListItem {

	public CheckableItem[] children;
	public MailCache info;
	private boolean checked;

	private static Image uncheckedImage;
	private static Image checkedImage;
	private static Image unreadIcon;

	public CheckableItem(CheckableItem[] childItems){
		children = childItems;
		if (unreadIcon == null) {
			try {
				unreadIcon = Image.createImage("/mailunread.png");
			} catch (Exception ex) {
			}
		}
		if (uncheckedImage == null) {
			try {
				uncheckedImage = Image.createImage("/_chk0.png");
			} catch (Exception ex) {
			}
		}
		if (checkedImage == null) {
			try {
				checkedImage = Image.createImage("/_chk1.png");
			} catch (Exception ex) {
			}
		}
	}
	
	public CheckableItem(String key, String value){
		info = new MailCache(key, value);
	}
	
	public final void paint(Graphics g, int width, int height) {
		
		if (focused) {
			g.setColor(0x00CCCCCC);
			g.fillRect(0, 0, width, height);
		}

		g.setColor(0x00AFAFAF);
		g.drawLine(0, height - 1, width, height - 1);
		
		g.setColor(0x00000000);

		// The check-box band is as tall as the taller of the check image and the small font;
		// downHeight is the excess. With a 16-pixel image and a 12-pixel font, downHeight is 4,
		// the box is drawn at y = 3 + 2 + 3 = 8 and the value text at y = 5.
		int imageHeight = checkedImage.getHeight() > TextFonts.fontSmallPlain.font
				.getHeight() ? checkedImage.getHeight()
				: TextFonts.fontSmallPlain.font.getHeight();
		int downHeight = imageHeight
				- TextFonts.fontSmallPlain.font.getHeight();

		int chkY = 3 + downHeight / 2 + 3;

		if (checked) {
			g.drawImage(checkedImage, 3, chkY, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(uncheckedImage, 3, chkY, Graphics.LEFT | Graphics.TOP);
		}

		int y = 3 + downHeight / 2;

		imageHeight = unreadIcon.getHeight() > TextFonts.fontPlain.font
				.getHeight() ? unreadIcon.getHeight()
				: TextFonts.fontPlain.font.getHeight();
		downHeight = imageHeight - unreadIcon.getHeight();

		// The text column begins after the 3-pixel margin, the unread icon's width and a 5-pixel
		// gap. With a 16-pixel icon that is x = 24, and both lines get width - 24 pixels.
		int x = 3 + unreadIcon.getWidth() + 5;

		String str;

		// Draw value
		str = info.value;
		// Text is shortened with an ellipsis only when it is wider than the space to the right of
		// the text column.
		if (TextFonts.fontPlain.stringWidth(str) > width - x) {
			str = TextFonts.ellipsize(str, width - x, TextFonts.fontPlain);
		}
		TextFonts.fontPlain.drawText(g, str, x, y, Graphics.LEFT
				| Graphics.TOP);

		// Draw key
		y += TextFonts.fontPlain.font.getHeight() + 1;

		str = info.key;
		if (TextFonts.fontSmallPlain.stringWidth(str) > width - x) {
			str = TextFonts.ellipsize(str, width - x, TextFonts.fontSmallPlain);
		}
		if (this.focused) {
			g.setColor(0x0064316C);
		} else {
			g.setColor(0x00555555);
		}
		TextFonts.fontSmallPlain.drawText(g, str, x, y, Graphics.LEFT
				| Graphics.TOP);

	}
	
	public final void toggle() {
		if (checked) checked = false;
		else checked = true;
		this.refresh();
	}

	/**
	 * Fire or a tap checks or unchecks the contact.
	 */
	public final void activate() {
		toggle();
	}
	
	protected final int getMinContentWidth() {
		// Before the row is attached to a canvas, the width of the current displayable is used, so
		// the row always fills the screen width.
		if (canvas != null) return canvas.getWidth();
		else return CYahooMailClient.display.getCurrent().getWidth();
	}

	protected final int getMinContentHeight() {
		// This is both font heights, plus 3 pixels of padding above and below, plus 1 for the
		// separator line. With 14- and 12-pixel fonts that is 33.
		return TextFonts.fontPlain.font.getHeight()
				+ TextFonts.fontSmallPlain.font.getHeight() + 2 * 3 + 1;
	}

	public final int getPrefContentWidth(int height) {
		if (canvas != null) return canvas.getWidth();
		else return CYahooMailClient.display.getCurrent().getWidth();
	}

	public final int getPrefContentHeight(int width) {
		return TextFonts.fontPlain.font.getHeight()
				+ TextFonts.fontSmallPlain.font.getHeight() + 2 * 3 + 1;
	}
	
	public final boolean isChecked() {
		return checked;
	}
	
	/**
	 * Unlike toggle, this does not call refresh, so the caller has to repaint the row.
	 */
	public final void uncheck() {
		checked = false;
	}
}
