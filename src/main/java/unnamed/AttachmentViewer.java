/*
 * Shows one attachment on a canvas. show() stores the attachment and the screen to go back to,
 * clears the items and puts the file name into the root header. It then appends either a scaled
 * image or the data as linked text. For images, keyPressed swallows the four direction keys before
 * the base canvas sees them. show must run before any key press, because keyPressed reads the
 * stored attachment.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class AttachmentViewer extends ItemCanvas implements CommandListener {
    private CYahooMailClient client;
    private AttachmentItem attachment;
    private Displayable returnScreen;
    private Image image;
    private Command returnCommand;
    
    public AttachmentViewer(CYahooMailClient client) {
        super(Localizer.getText("KTextOpenAttachment"));
        this.client = client;
        
        returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
        addCommand(returnCommand);
        setCommandListener(this);
    }
    
    public final void onActivate() {
    }
    
    public final void show(AttachmentItem attachment, Displayable returnScreen) {
        this.attachment = attachment;
        this.returnScreen = returnScreen;
        reset();
        
        // The root item is cast to MailHeaderItem, so the canvas root must be that type.
        MailHeaderItem header = (MailHeaderItem)getRootItem();
        header.setTitle(this.attachment.fileName);
        
        // The type test ignores case, so "IMAGE" and "Image" also take the image path.
        if(this.attachment.mainType.toLowerCase().compareTo("image") == 0) {
			// The height left for the image is the canvas height minus the header's preferred
			// height and 1.75 plain text lines. For example, with a 320-pixel canvas, a 40-pixel
			// header and a 16-pixel font: 320 - 40 - 28 = 252.
			int imageSpace = getHeight() - header.getPrefContentHeight(getWidth()) - TextFonts.fontPlain.font.getHeight() * 7 / 4;

			try {
				image = Image.createImage(new ByteArrayInputStream(this.attachment.data));
				// The image is fitted into a box 10 pixels narrower than the canvas and imageSpace
				// tall.
				image = GradientPainter.scaleImage(image, getWidth() - 10, imageSpace);
				appendItem(new ImageListItem(image));
			} catch (Throwable e) {
				System.gc();
				appendItem(new TextItem(Localizer.getText("KTextUnableOpenFile"), 1));
			}
		} else {
			appendItem(new SeparatorItem());
			// new String(byte[]) decodes the bytes with the platform default encoding.
			appendItem(new LinkTextItem(new String(this.attachment.data)));
		}
    }
    
    public final void keyPressed(int keyCode) {
		// Mapping to a game action also catches keys that the device maps to directions.
		int action = getGameAction(keyCode);
		
		// images ignore the direction keys
		if(attachment.mainType.toLowerCase().compareTo("image") == 0
			&& (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT))
			return;
		
		super.keyPressed(keyCode);
	}
    
    public final void commandAction(Command c, Displayable d) {
        // Other commands are ignored.
        if(c == returnCommand)
            client.showScreen(returnScreen, true);
    }
}
