/*
 * Shows one image inside 2 px margins on a light background when focused. The constructor always
 * sets alignment 1, which centers the image; alignment 2 would place it right and any other value
 * left. Its height is the image height plus both margins, and its width is the canvas's, or the
 * current displayable's when it has no canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class ImageListItem extends ListItem {
	private int alignment = 0;

	private int imageHeight;
	private byte topMargin = 2;
	private byte bottomMargin = 2;
	public Image image;
	private byte leftMargin = 2;
	private byte rightMargin = 2;

	public ImageListItem(Image image)
	{
		// The height is read once here, so layout uses the first image's height even if image is
		// later replaced.
		this.imageHeight = image.getHeight();
		this.image = image;
		this.alignment = 1;
	}

	public final void select()
	{
	}

	public final void paint(Graphics g, int w, int h)
	{
		if (this.focused)
		{
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, w, h);
		}
		if(this.alignment==1){
			// Every alignment keeps the image's top at topMargin; only the horizontal anchor
			// changes.
			g.drawImage(image, w>>1, topMargin, Graphics.TOP | Graphics.HCENTER);
		}else if(this.alignment==2){
			g.drawImage(image, w - rightMargin, topMargin, Graphics.RIGHT | Graphics.TOP);
		}else{       
			g.drawImage(image, leftMargin, topMargin, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final int getMinContentWidth()
	{
		return canvas != null ? canvas.getWidth() : CYahooMailClient.display.getCurrent().getWidth();
	}

	public final int getPrefContentWidth(int height)
	{
		return canvas != null ? canvas.getWidth() : CYahooMailClient.display.getCurrent().getWidth();
	}

	protected final int getMinContentHeight()
	{
		return imageHeight + topMargin + bottomMargin;
	}

	public final int getPrefContentHeight(int width)
	{
		return imageHeight + topMargin + bottomMargin;
	}
}
