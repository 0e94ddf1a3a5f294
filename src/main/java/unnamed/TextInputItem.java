package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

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
            case 3:
                extraFlags = 2;
            case 0:
                constraints = extraFlags | 65536;
                break;
            case 2:
                constraints = 2;
                break;
            case 5:
                constraints = 131072;
                break;
            default:
                constraints = 0;
                break;
        }
        // OK is an OK-type command (4) and Cancel a CANCEL-type command (3); the listener tells
        // them apart by identity, not by type.
        Command okCommand = new Command(Localizer.getText("KCmdOK"), 4, 1);
        Command cancelCommand = new Command(Localizer.getText("KCmdCancel"), 3, 9);
        TextBox box;
        (box = new TextBox(this.label, this.text == null ? "" : this.text.toString(), this.maxLength, constraints)).addCommand(okCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(new TextBoxListener(this, okCommand, box));
        // The form is brought back by the listener on either command.
        CYahooMailClient.display.setCurrent(box);
    }
    
    public int getPrefContentHeight(final int n) {
        int width;
        // Zero or negative width means no width was offered, so the form width is used.
        if ((width = n) <= 0) {
            width = this.canvas.getWidth();
        }
        // For type 6 the row count follows from how many 'M' widths maxLength plus two needs, over
        // the width left after the counter column and a 5 px margin, capped at 5 rows.
        if (this.inputType == 6) {
            final int stringWidth = this.font.stringWidth("ABC ");
            // Example: charWidth 8, maxLength 98, width 240, counter 40: 8*100/195 = 4 rows.
            this.rows = this.font.charWidth('M') * (this.maxLength + 2) / (width - stringWidth - 5);
            if (this.rows > 5) {
                this.rows = 5;
            }
        }
        // At least one row even when the division rounds to zero.
        this.rows = Math.max(this.rows, 1);
        int rows = this.rows;
        if (this.labelOnTop) {
            ++rows;
        }
        // A label on top costs one extra line of font height; the padding is 6 then, else 4.
        return this.font.font.getHeight() * rows + (this.labelOnTop ? 6 : 4);
    }
    
    public int getPrefContentWidth(int n) {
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
            for (int n = 0; n < length; n++) {
                if (this.text.charAt(n) < '0' || this.text.charAt(n) > '9') {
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
        // Nothing to do when both old and new text are empty.
        if (value.length() == 0 && this.text.length() == 0) {
            return;
        }
        // Longer values are cut to maxLength, so the counter never goes negative through this
        // path.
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
    
    public void paint(final Graphics graphics, final int n, final int n2) {
        int n3 = 1;
        int n4 = 5;
        int n5 = graphics.getClipWidth() - 10;
        final int n6 = this.font.font.getHeight() * this.rows + 2;
        graphics.setColor(0);
        if (this.label != null && this.label.length() > 0) {
            this.font.drawText(graphics, this.label, 5, 2, 20);
            final int n7 = this.font.stringWidth(this.label) + 3;
            if (this.labelOnTop) {
                // The box starts one line plus one pixel below the label.
                n3 = 1 + (this.font.font.getHeight() + 1);
            }
            else {
                // A side label shifts the box right by its width plus 3 and narrows it by as much.
                n4 += n7;
                n5 -= n7;
            }
        }
        try {
            // With a hint the box is narrowed so the hint width plus 13 px stays free on the
            // right.
            if (this.hint != null && this.hint.length() > 0 && n5 > n - this.font.stringWidth(this.hint) - 13) {
                n5 = n - this.font.stringWidth(this.hint) - 13;
                n4 = n - n5 - 5;
            }
            final boolean focused = this.focused;
            final int n8 = n6;
            final int n9 = n5;
            final int n10 = n3;
            final int n11 = n4;
            final Graphics g = graphics;
            final TextInputItem tii = this;
            if (tii.inputType == 5) {
                g.setColor(16777215);
            }
            else if (focused) {
                g.setColor(15790320);
            }
            else {
                g.setColor(15061223);
            }
            g.fillRoundRect(n11, n10, n9, n8, 6, 6);
            g.setColor(11634101);
            g.drawRoundRect(n11, n10, n9, n8, 6, 6);
            // Text bounds sit 2 px inside the box horizontally and 1 px vertically.
            tii.textX = n11 + 2;
            tii.textY = n10 + 1;
            tii.textWidth = n9 - 3;
            tii.textHeight = n8 - 2;
            int stringWidth = 0;
            // When focused, room as wide as "ABC " is kept for the remaining-characters counter.
            if (focused) {
                stringWidth = tii.font.stringWidth("ABC ");
                tii.textWidth -= stringWidth;
            }
            try {
                final Graphics g2 = g;
                // Focused and empty shows the watermark instead of text.
                if (tii.focused && (tii.text == null || tii.text.length() == 0)) {
                    final String text = Localizer.getText("KTextfieldWatermark");
                    tii.font.drawTruncatedText(g2, text, tii.textX + 3, tii.textY, tii.textWidth - 5, 20);
                }
                else if (tii.text != null) {
                    final int n12 = tii.textX + 3;
                    final int n13 = tii.textX + tii.textWidth - 2;
                    int lineY = tii.textY;
                    if (tii.inputType == 5) {
                        StyledFont styledFont = tii.font;
                    }
                    final int n14 = n13 - n12 + 1;
                    // Lines are wrapped to the inner width; the single-line types draw only the
                    // first line.
                    ListNode node = TextFonts.wrapText(tii.text.toString(), n14, tii.font).head;
                    while (node != null) {
                        String line = (String)node.item;
                        if (tii.inputType == 0 || tii.inputType == 3) {
                            // password types show one '*' per character, as far as they fit
                            final StringBuffer sb = new StringBuffer();
                            for (int n15 = 0; n15 < line.length() && tii.font.stringWidth(new StringBuffer().append(sb.toString()).append("*").toString()) <= n14; n15++) {
                                sb.append("*");
                            }
                            line = sb.toString();
                        }
                        tii.font.drawText(g2, line, n12, lineY, 20);
                        lineY += tii.font.font.getHeight();
                        node = node.next;
                        if (tii.inputType != 6) {
                            break;
                        }
                    }
                    if (tii.inputType == 5) {
                        StyledFont styledFont2 = tii.font;
                    }
                }
            }
            catch (Exception ex) {}
            if (focused && tii.inputType != 5) {
                // separator and the count of characters still allowed
                g.setColor(789516);
                // The counter column starts right after the text area.
                int n16 = tii.textX + tii.textWidth;
                g.drawLine(n16, tii.textY + 1, n16, tii.textY + tii.textHeight);
                ++n16;
                // This shifts the stored textY by one each focused paint; it is reset at the next
                // paint.
                ++tii.textY;
                // Characters left, drawn centred in the counter column.
                final String s = tii.maxLength - tii.text.length() + "";
                g.setColor(6114388);
                g.drawLine(n16 - 1, n10 + 5, n16 - 1, n10 + n8 - 4);
                g.setColor(657930);
                if (tii.inputType != 6) {
                    tii.font.drawText(g, s, n16 + (stringWidth >> 1), tii.textY, 17);
                }
                else {
                    tii.font.drawText(g, s, n16 + (stringWidth >> 1), n10 + 5, 17);
                }
            }
        }
        catch (Exception ex2) {}
    }
    
    public void keyPressed(final int n) {
        // -5 is the common fire key code and 10 is a newline, both open the editor.
        if (n == -5 || n == 10) {
            this.onTap();
        }
    }
    
    public void onEdited() {
    }
    
    public final ObjectList getCommands() {
        return super.getCommands();
    }
}
