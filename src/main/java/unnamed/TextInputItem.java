/*
 * A form row with a label and a rounded text box. Tapping the row or pressing either of the two
 * handled key codes opens a native TextBox, with constraints chosen by inputType, and
 * TextBoxListener writes the result back. Types 0 and 3 are masked, types 2 and 3 accept only
 * digits, type 5 is uneditable and type 6 spans several rows sized from maxLength. paint puts the
 * label on top or to the left of the box and draws the wrapped text. When focused it also draws a
 * count of characters still allowed. paint stores the text area bounds in fields.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.CYahooMailClient;

public class TextInputItem extends ListItem {
    
    protected String label = "";
    public boolean labelOnTop = true;
    private StyledFont font = TextFonts.fontPlain;
    private String hint = "";
    public StringBuffer text;
    protected int maxLength;
    private byte inputType;
    private int textX;
    private int textY;
    private int textHeight;
    public int caretPosition;
    private int textWidth;
    public int rows;
    
    public void onTap() {
        int extraFlags = 0;
        int constraints;
        // TextField constraints: 65536 = PASSWORD, 2 = NUMERIC, 131072 = UNEDITABLE
        switch(this.inputType) {
            // Type 3 falls through into type 0, so it gets NUMERIC combined with PASSWORD, while
            // type 0 gets PASSWORD alone.
            case 3:
                extraFlags = TextField.NUMERIC;
            case 0:
                constraints = extraFlags | TextField.PASSWORD;
                break;
            case 2:
                constraints = TextField.NUMERIC;
                break;
            case 5:
                constraints = TextField.UNEDITABLE;
                break;
            default:
                constraints = TextField.ANY;
                break;
        }
        Command okCommand = new Command(Localizer.getText("KCmdOK"), Command.OK, 1);
        Command cancelCommand = new Command(Localizer.getText("KCmdCancel"), Command.CANCEL, 9);
        TextBox box;
        (box = new TextBox(this.label, this.text == null ? "" : this.text.toString(), this.maxLength, constraints)).addCommand(okCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(new TextBoxListener(this, okCommand, box));
        CYahooMailClient.display.setCurrent(box);
    }
    
    public int getPrefContentHeight(final int availableWidth) {
        int width;
        // A width of zero or less falls back to the canvas width.
        if ((width = availableWidth) <= 0) {
            width = this.canvas.getWidth();
        }
        if (this.inputType == 6) {
            final int stringWidth = this.font.stringWidth("ABC ");
            // Estimates rows from the width maxLength+2 wide letters would need, beside the
            // counter space. An 'M' of 10 px, maxLength 98, width 240 and "ABC " of 30 px give
            // 1000 / 205 = 4 rows, capped at 5.
            this.rows = this.font.charWidth('M') * (this.maxLength + 2) / (width - stringWidth - 5);
            if (this.rows > 5) {
                this.rows = 5;
            }
        }
        this.rows = Math.max(this.rows, 1);
        int lineCount = this.rows;
        if (this.labelOnTop) {
            ++lineCount;
        }
        // One font line per row, plus one for a top label and 6 px of padding, or 4 px without a
        // top label. Four rows of 16 px under a label give 86.
        return this.font.font.getHeight() * lineCount + (this.labelOnTop ? 6 : 4);
    }
    
    public int getPrefContentWidth(int height) {
        return this.canvas.getWidth();
    }
    
    protected int getMinContentWidth() {
        return this.canvas.getWidth();
    }
    
    protected int getMinContentHeight() {
        return this.font.font.getHeight();
    }
    
    public TextInputItem(final String label, final String initialText, final int maxLength, final byte inputType) {
        this.label = label;
        // A null initial text becomes an empty buffer, so text is never null after construction.
        if (initialText == null) {
            this.text = new StringBuffer();
        }
        else {
            this.text = new StringBuffer(initialText);
        }
        this.maxLength = maxLength;
        this.inputType = inputType;
        // numeric types drop an initial text that is not made of digits only
        if ((inputType == 2 || inputType == 3) && this.text != null) {
            final int length = this.text.length();
            for (int i = 0; i < length; i++) {
                if (this.text.charAt(i) < '0' || this.text.charAt(i) > '9') {
                    this.text.setLength(0);
                    break;
                }
            }
        }
        this.textX = 0;
        this.textY = 0;
        this.textWidth = 0;
        this.textHeight = 0;
    }

    public final void setText(String value) {
        if (value.length() == 0 && this.text.length() == 0) {
            return;
        }
        // Longer values are cut to maxLength: with 5, "abcdefg" becomes "abcde".
        if (value.length() > this.maxLength) {
            value = value.substring(0, this.maxLength);
        }
        this.text.setLength(0);
        this.text = null;
        this.text = new StringBuffer(value);
        try {
            if (this.canvas != null && this.canvas.items != null && this.canvas.getFocusedItem() == this) {
                this.text.length();
            }
        }
        catch (Exception ex) {
            return;
        }
    }
    
    public final String getText() {
        return this.text.toString();
    }
    
    public String toString() {
        return this.text.toString();
    }
    
    public final void setHint(final String hint) {
        this.hint = hint;
    }
    
    public void paint(final Graphics g, final int width, final int height) {
        int boxY = 1;
        int boxX = 5;
        int boxWidth = g.getClipWidth() - 10;
        // The box is as tall as the rows, plus 2 px.
        final int boxHeight = this.font.font.getHeight() * this.rows + 2;
        g.setColor(0);
        if (this.label != null && this.label.length() > 0) {
            this.font.drawText(g, this.label, 5, 2, Graphics.TOP | Graphics.LEFT);
            final int labelWidth = this.font.stringWidth(this.label) + 3;
            if (this.labelOnTop) {
                // A top label pushes the box down by one font line plus 1.
                boxY = 1 + (this.font.font.getHeight() + 1);
            }
            else {
                // A side label moves the box right and narrows it by the label width plus 3.
                boxX += labelWidth;
                boxWidth -= labelWidth;
            }
        }
        try {
            // A hint narrows the box so it ends 5 px from the right edge, leaving its width of
            // space plus margin on the left.
            if (this.hint != null && this.hint.length() > 0 && boxWidth > width - this.font.stringWidth(this.hint) - 13) {
                boxWidth = width - this.font.stringWidth(this.hint) - 13;
                boxX = width - boxWidth - 5;
            }
            final boolean focused = this.focused;
            if (this.inputType == 5) {
                g.setColor(16777215);
            }
            else if (focused) {
                g.setColor(15790320);
            }
            else {
                g.setColor(15061223);
            }
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            g.setColor(11634101);
            g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            this.textX = boxX + 2;
            this.textY = boxY + 1;
            this.textWidth = boxWidth - 3;
            this.textHeight = boxHeight - 2;
            int counterWidth = 0;
            // Focus reserves the width of "ABC " on the right of the box for the counter.
            if (focused) {
                counterWidth = this.font.stringWidth("ABC ");
                this.textWidth -= counterWidth;
            }
            try {
                // A focused empty field shows the localized watermark in place of text.
                if (this.focused && (this.text == null || this.text.length() == 0)) {
                    final String watermark = Localizer.getText("KTextfieldWatermark");
                    this.font.drawTruncatedText(g, watermark, this.textX + 3, this.textY, this.textWidth - 5, Graphics.TOP | Graphics.LEFT);
                }
                else if (this.text != null) {
                    final int lineX = this.textX + 3;
                    final int lineRight = this.textX + this.textWidth - 2;
                    int lineY = this.textY;
                    final int lineWidth = lineRight - lineX + 1;
                    // The text is wrapped to the inner width; only type 6 draws more than the
                    // first line.
                    ListNode node = TextFonts.wrapText(this.text.toString(), lineWidth, this.font).head;
                    while (node != null) {
                        String line = (String)node.item;
                        if (this.inputType == 0 || this.inputType == 3) {
                            // password types show one '*' per character, as far as they fit
                            final StringBuffer sb = new StringBuffer();
                            // Stars are added one per character while another one still fits in
                            // the line width.
                            for (int i = 0; i < line.length() && this.font.stringWidth(new StringBuffer().append(sb.toString()).append("*").toString()) <= lineWidth; i++) {
                                sb.append("*");
                            }
                            line = sb.toString();
                        }
                        this.font.drawText(g, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                        lineY += this.font.font.getHeight();
                        node = node.next;
                        if (this.inputType != 6) {
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {}
            // Remaining count is maxLength minus the current length: 20 and 7 characters show
            // "13". Type 6 places it near the top of the box, not on the text row.
            if (focused && this.inputType != 5) {
                // separator and the count of characters still allowed
                g.setColor(789516);
                int counterX = this.textX + this.textWidth;
                g.drawLine(counterX, this.textY + 1, counterX, this.textY + this.textHeight);
                ++counterX;
                ++this.textY;
                final String remaining = this.maxLength - this.text.length() + "";
                g.setColor(6114388);
                g.drawLine(counterX - 1, boxY + 5, counterX - 1, boxY + boxHeight - 4);
                g.setColor(657930);
                if (this.inputType != 6) {
                    this.font.drawText(g, remaining, counterX + (counterWidth >> 1), this.textY, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    this.font.drawText(g, remaining, counterX + (counterWidth >> 1), boxY + 5, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        catch (Exception e) {}
    }
    
    public void keyPressed(final int keyCode) {
        // Either key code opens the same editor as a tap.
        if (keyCode == -5 || keyCode == 10) {
            this.onTap();
        }
    }
    
    public void onEdited() {
    }
    
    public final ObjectList getCommands() {
        return super.getCommands();
    }
}
