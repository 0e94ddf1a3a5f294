/*
 * Loads the two state images once into static fields that every instance shares. Selection flips
 * the public checked flag and repaints. Paint draws the current image and then the label, both
 * vertically centred.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Check box with a label; fire or a tap toggles it.
 */
public final class CheckBoxItem extends ListItem {
	public boolean checked;
	private String label;

	private static Image uncheckedImage;
	private static Image checkedImage;

	public CheckBoxItem(String label) {
		this.label = label;
		// A failed load is swallowed and leaves the field null, so the next constructor tries the
		// load again.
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

	public final void select() {
		this.checked = !this.checked;
		// Refresh is needed so that the other image is painted at once.
		refresh();
	}

	public final void paint(Graphics g, int w, int h) {
		if (this.focused) {
			g.setColor(0xCCCCCC);
			g.fillRect(0, 0, w, h);
		}
		Image image = this.checked ? checkedImage : uncheckedImage;
		g.drawImage(image, 3, h >> 1, Graphics.LEFT | Graphics.VCENTER);
		g.setColor(0);
		// The label starts 5 pixels past the image, which itself sits at x=3.
		TextFonts.fontPlain.drawText(g, this.label, 3 + image.getWidth() + 5, h >> 1, Graphics.LEFT | Graphics.VCENTER);
	}

	public final int getPrefContentHeight(int width) {
		int height = TextFonts.fontPlain.font.getHeight() + 6;
		// The row is 6 pixels taller than the larger of the font and the checked image; a 14-pixel
		// font and a 16-pixel image give 22.
		if (height < checkedImage.getHeight() + 6)
			height = checkedImage.getHeight() + 6;
		return height;
	}
}
