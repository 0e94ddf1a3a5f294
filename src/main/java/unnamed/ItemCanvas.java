/*
 * Draws a full-screen list: a fixed header item at the top, a vertically scrolling stack of list
 * items below it and a painted softkey bar at the bottom. focusIndex selects the focused entry (-1
 * is the header, otherwise an index into items), and scrollOffset is how many pixels the list is
 * scrolled, kept between 0 and the maxScroll that paintItems computes. Key and pointer events
 * either go to the focused item or move focus and scroll. The first back, cancel or exit command
 * sits on the right softkey and all other commands on the left, which opens a menu when there are
 * several. Commands are passed to the listener on separate threads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import main.CYahooMailClient;

public abstract class ItemCanvas extends Canvas {
    /**
     * Header drawn at the top, outside the scrolling area; focusIndex -1 refers to it.
     */
    protected ListItem rootItem;
    public ObjectList items;
    /**
     * -1 means the header; 0 to items.size - 1 is a list item. Read and written by the key and
     * pointer handlers, focusItem and the item add and remove methods.
     */
    public int focusIndex = -1;
    /**
     * Every command that did not become backCommand; the left softkey shows the only one's label,
     * or an options menu when there are several.
     */
    public ObjectList menuCommands;
    /**
     * Only the first back, cancel or exit command added; the right softkey dispatches it.
     */
    protected Command backCommand;
    protected CommandListener commandListener;
    
    /**
     * Shared by every canvas and loaded once, by the first titled canvas constructed.
     */
    public static Image scrollUpImage;
    public static Image scrollDownImage;
    
    public abstract void onActivate();

    public final int getFocusIndex() {
        return this.focusIndex;
    }

    public final void focusFirst() {
        this.focusItem(0);
    }

    /**
     * Sets focusIndex to 0 on an empty list on purpose. The key handlers then
     * index item 0, which throws, and their catch blocks absorb it.
     */
    public final void reset() {
        this.items = new ObjectList();
        this.focusItem(-1);
        this.focusIndex = 0;
        // Scrolls back to the top; maxScroll is worked out again at the next paint.
        this.scrollOffset = 0;
        this.maxScroll = 0;
    }

    /**
     * Builds a header from the title and, on the first call only, loads the up arrow and derives
     * the down arrow from it.
     */
    public ItemCanvas(String title) {
        this();

        MailHeaderItem item = new MailHeaderItem(title);
        item.setOwner(this);
        this.setRootItem(item);
        
        if(scrollUpImage != null) {
            return;
        }
        
        try {
            Image upImage = Image.createImage("/scroll-up.png");
            scrollUpImage = upImage;
            
            int width = upImage.getWidth();
            int height = upImage.getHeight();
            
            // the down arrow is the up arrow turned by 180 degrees
            int[] pixels = new int[width];
            // Writing each pixel at total - 1 - (y*width + x) reverses the pixel order, which
            // turns the image by 180 degrees; with a 3x2 image, pixel (0,0) at index 0 lands at
            // index 5 and pixel (2,1) at index 5 lands at index 0.
            int[] downImagePixels = new int[width * height];
            int y = 0;
            while(y<height) {
                upImage.getRGB(pixels, 0, width, 0, y, width, 1);  
                for(int x=0;x<width;x++) {
                    downImagePixels[width * height - (y*width + x) - 1] = pixels[x];
                }
                y++;
            }
            
            // processAlpha is true, so the arrow keeps its transparent pixels.
            Image downImage = Image.createRGBImage(downImagePixels, width, height, true);
            
            scrollDownImage = downImage;
        }
        catch(Exception e) {
            // proceed
        }
    }

    public ItemCanvas() {
        setFullScreenMode(true);
        
        this.items = new ObjectList();
        this.menuCommands = new ObjectList();
        // The softkey bar is one line of the plain font plus 2 pixels high.
        this.softkeyBarHeight = TextFonts.fontPlain.font.getHeight() + 2;
    } 
    
    /**
     * Shows a dialog with the text and makes it current; the dialog is returned so the caller can
     * add commands or a listener.
     */
    public final ConfirmDialog showMessage(String text) {
        ConfirmDialog form = new ConfirmDialog(this, 1);
        form.appendItem(new TextItem(text, 1));
        
        CYahooMailClient.display.setCurrent(form);
        return form;
    }

    public final ConfirmDialog showMessageWithCommands(String text, Command command1, Command command2) {
        ConfirmDialog form = new ConfirmDialog(this, 1);
        form.appendItem(new TextItem(text, 1));
        form.addCommand(command1);
        if(command2!=null)
            form.addCommand(command2);
        
        CYahooMailClient.display.setCurrent(form);
        return form;
    }
    
    /**
     * The listener is set after the dialog is already current.
     */
    public final ConfirmDialog showMessageWithListener(String text, CommandListener listener, Command command1, Command command2) {
        ConfirmDialog form = showMessageWithCommands(text, command1, command2);
        form.setCommandListener(listener);
        
        return form;
    }
    
    public final ConfirmDialog showMessageWithCommand(String text, Command command) {
        ConfirmDialog form = new ConfirmDialog(this, 2);
        form.appendItem(new TextItem(text, 1));
        form.addCommand(command);
        
        CYahooMailClient.display.setCurrent(form);
        return form;
    }

    /**
     * The listener runs on a new thread, so the key or pointer handler that called this returns
     * first; with no listener the command is dropped.
     */
    public void dispatchCommand(Command command) {
        if(this.commandListener != null) {
            Thread commandDispatchThread = new CommandDispatchThread(this, command, this);
            commandDispatchThread.start();
        }
    }

    /**
     * Canvas.showNotify()
     */
    protected void showNotify() {
        super.showNotify();
        // Full-screen mode is set again each time the canvas is shown.
        setFullScreenMode(true);
    }
    
    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
    }
    
    /**
     * For example, adding Back and then Cancel puts Back on the right softkey and Cancel in the
     * menu.
     */
    public void addCommand(Command command) {
        int commandType = command.getCommandType();
        
        if(this.backCommand == null && (commandType == Command.BACK || commandType == Command.CANCEL || commandType == Command.EXIT)) {
            backCommand = command;
        }
        else {
            menuCommands.add(command);
        }
    }
    
    /**
     * Moves focus to a list item and brings it into view. Any index outside the list, including -1
     * for the header and -99 for no item, is ignored, and an index equal to the current focus does
     * nothing.
     */
    public final void focusItem(int index) {
        ListItem item;

        if( ( index < 0 || index >= this.items.size ) ) {
            if(index==-99) {
                
            }
            else if(index<0) {
            }
            return;
        }
        
        if(this.focusIndex != index) {
            // The old focus is the header when focusIndex is -1, so the header gets traverseOut on
            // the first move into the list.
            if(this.focusIndex == -1)
                item = this.rootItem;
            else item = (ListItem)this.items.get(this.focusIndex);
            
            if(item != null)
                item.traverseOut();
            
            this.focusIndex = index;
            
            if(this.focusIndex == -1)
                item = this.rootItem;
            else item = (ListItem)this.items.get(this.focusIndex);
                
            // The new item is marked focused and entered as if reached by moving down.
            item.focused = true;
            item.traverse(Canvas.DOWN, 0, 0, null);
            
            this.onFocusChanged();

            repaint();
            // Scrolls so the new item is visible; paint clamps again before drawing.
            this.clampScroll();
        }
    }

    /**
     * Clamps the scroll, draws the header and list, then draws the softkey bar over the bottom.
     * Each label is cut to 47% of the width so the two cannot overlap; on a 240-pixel screen that
     * is 112 pixels each. Exceptions are dropped so a failed paint leaves the screen as it is.
     */
    public void paint(Graphics g) {
        try {
            this.clampScroll();
            
            int w = getWidth();

            paintItems(g);

            // The clip limits the gradient to the bar.
            g.setClip(0, getHeight() - softkeyBarHeight, w, softkeyBarHeight);
            GradientPainter.fillGradient(g, getHeight() - softkeyBarHeight, w, softkeyBarHeight, new int[] { 0x3A3A3A, 0x131313 }, new short[] { 0, (short)softkeyBarHeight });

            g.setColor(0xffffff);
            if(this.menuCommands != null && this.menuCommands.size > 1) {
                TextFonts.fontPlain.drawTruncatedText(g, Localizer.getText("KTextOptions"), 2, getHeight() - 2, getWidth() * 47 / 100, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if(this.menuCommands != null && this.menuCommands.size == 1) {
                TextFonts.fontPlain.drawTruncatedText(g, ((Command)this.menuCommands.get(0)).getLabel(), 2, getHeight() - 2, getWidth() * 47 / 100, Graphics.LEFT | Graphics.BOTTOM);
            }
            
            if(this.backCommand != null) {
                TextFonts.fontPlain.drawTruncatedText(g, backCommand.getLabel(), w - 2, getHeight() - 2, getWidth() * 47 / 100, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        catch(Exception ex) {
            // ignore
        }
    }
    
    /**
     * Stacks list items in content coordinates starting at 0 and shifts them up by scrollOffset.
     * Only items that overlap the area between header and bar are drawn, each clipped to that
     * area. For example, with a 200-pixel area, a 50-pixel item and screenTop -20, the clip is 30
     * pixels high starting just below the header, and the item's view offset is 20.
     */
    public final void paintItems(Graphics g) {
        try {
            int screenWidth = getWidth();
            int screenHeight = getHeight();
    
            // clear screen
            g.setColor(0xf0f0f0);
            g.fillRect(0, 0, screenWidth, screenHeight);
    
            g.setColor(0);
    
            int top = 0;
    
            if( this.rootItem != null ) {
                this.rootHeight = this.rootItem.getPrefContentHeight(screenWidth);
                int contentWidth = this.rootItem.getPrefContentWidth(screenHeight);
    
                g.setClip(0, 0, contentWidth, this.rootHeight);
                // The header is marked focused whenever focusIndex is -1.
                this.rootItem.focused = this.focusIndex == -1;

                this.rootItem.paint( g, contentWidth, this.rootHeight );
            }
    
            // now paint visible contents
            top = 0;
    
            // Height left for the list between the header and the softkey bar.
            int validAreaHeight = (screenHeight - softkeyBarHeight) - rootHeight;
    
            ListNode node = this.items != null ? this.items.head : null;
            
            int i = 0;
            while(node != null) {
                ListItem item = (ListItem)node.item;
                
                // Each item's focused flag is set again on every paint, so only the item at
                // focusIndex is drawn focused.
                item.focused = (i == this.focusIndex);
                
                int itemHeight = item.getPrefContentHeight(screenWidth);
                int itemWidth = item.getPrefContentWidth(screenHeight);
    
                // see if we've reached the visible viewport yet
                int screenTop = top - scrollOffset;
                if( screenTop + itemHeight >=0 ) {
                    // see if we've reached the bottom
                    if(screenTop < validAreaHeight) {
                        int clipHeight = Math.min( Math.min( itemHeight, itemHeight + screenTop ),
                                Math.min( validAreaHeight - screenTop, validAreaHeight ));
                        
                        g.setClip( 0, Math.max( rootHeight, screenTop + rootHeight ), itemWidth, clipHeight);
                        item.setViewOffset( Math.max( 0, scrollOffset - top ) );
                        // How far the item is taller than the visible area, or 0 when it fits.
                        item.setViewOverflow(Math.max( 0, itemHeight - validAreaHeight ) );
                        item.setViewHeight( Math.min( itemHeight, Math.min( validAreaHeight - screenTop, validAreaHeight ) ) );
                        
                        // Moving the origin lets each item paint from its own top at 0; the
                        // opposite translate restores it for the next item.
                        g.translate( 0, screenTop + rootHeight );
                        item.paint( g, itemWidth, itemHeight );
                        g.translate( 0, -( screenTop + rootHeight ) );
                    }
                }
                
                top += itemHeight;
    
                node = node.next;
                i++;
            }
            
            this.contentHeight = top;
            // For example, 500 pixels of items in a 200-pixel area give a maxScroll of 300; items
            // that fit give 0.
            this.maxScroll = Math.max( 0, top - validAreaHeight );
            
            // draw scroll arrows when the contents overflow the viewport
            if( maxScroll > 0  && !hasPointerMotionEvents()) {
                int scrollX = screenWidth - 4;
                int arrowY = rootHeight + 4;
                
                if( scrollOffset > 0 ) {
                    g.setClip(scrollX-scrollUpImage.getWidth(), arrowY, scrollUpImage.getWidth(), scrollUpImage.getHeight());
                    g.drawImage(scrollUpImage, scrollX, arrowY, Graphics.RIGHT | Graphics.TOP);
                }

                if( scrollOffset < maxScroll ) {
                    g.setClip(scrollX - scrollDownImage.getWidth(), screenHeight - softkeyBarHeight - 4 - scrollDownImage.getHeight(), scrollDownImage.getWidth(), scrollDownImage.getHeight());
                    g.drawImage(scrollDownImage, scrollX, screenHeight - softkeyBarHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
        catch(Exception ex) {
            // ignore
        }
    }

    /**
     * Requests a repaint from a new thread, and only while the canvas is shown.
     */
    public final void repaintAsync() {
        if(isShown()) {
            Thread repaintThread = new RepaintThread(this);
            repaintThread.start();
        }
    }
    
    public final ListItem getFocusedItem() {
        if(this.focusIndex == -1)
            return this.rootItem;
        else return (ListItem)this.items.get(this.focusIndex); 
    }

    /**
     * Hook for subclasses to fill the options menu; the default adds nothing.
     */
    protected void buildMenu(CommandMenu menu) {
    }
    
    protected void keyRepeated(int keyCode) {
        // The four codes handled here as navigation (-1 is up and -2 is down in keyPressed) repeat
        // as fresh presses, so holding them keeps moving focus; other repeats go to the focused
        // entry.
        if(keyCode != -1 && keyCode != -2 && keyCode != -3 && keyCode != -4) {
            try {
                if(this.focusIndex == -1)
                    this.rootItem.keyRepeated(keyCode);
                else ((ListItem)this.items.get(this.focusIndex)).keyRepeated(keyCode);
                
                this.repaint();
            }
            catch(Exception ex) {
                // ignore
            }
        }
        else keyPressed(keyCode);
    }

    /**
     * Releases always go to the focused entry, and the canvas repaints afterwards.
     */
    protected void keyReleased(int keyCode) {
        try {
            if(this.focusIndex == -1)
                this.rootItem.keyReleased(keyCode);
            else ((ListItem)this.items.get(this.focusIndex)).keyReleased(keyCode);
        
            this.repaint();
        }
        catch(Exception ex) {
            // ignore
        }
    }
    
    /**
     * Handles a key in order: a key bound to a menu command, the two softkeys, up and down, and
     * otherwise the focused entry. Any exception is dropped, and the canvas repaints in every
     * case.
     */
    protected void keyPressed(int keyCode) {
        try {
            // look for a menu command bound to this key
            if(keyCode >= 33 && this.menuCommands != null && this.menuCommands.size > 1) {
                CommandMenu menu = new CommandMenu(this);
                this.buildMenu(menu);  

                ListNode node = menu.commands.head;
                KeyCommand foundCommand = null;
                while(node != null && foundCommand == null) {
                    if(node.item instanceof KeyCommand) {
                        KeyCommand keyCommand = ((KeyCommand)node.item);
                        
                        if(keyCode == keyCommand.keyCode)
                            foundCommand = keyCommand;
                    }
                
                    node = node.next;
                }

                if(foundCommand != null) {
                    this.commandListener.commandAction(foundCommand, this);
                    return;
                }
            }
            
            switch(keyCode)
            {
                // Several commands open the menu; a single one is dispatched directly.
                case -6: // left softkey
                    if(this.menuCommands != null && this.menuCommands.size > 1) {
                        CommandMenu menu = new CommandMenu(this);
                        this.buildMenu(menu);  
                        CYahooMailClient.display.setCurrent(menu);
                        break;
                    }
                    this.dispatchCommand((Command)this.menuCommands.get(0));
                    break;
                
                case -7: // right softkey
                    this.dispatchCommand(this.backCommand);
                    break;
        
                case -1: // up
                {
                    int startIndex = this.focusIndex;
        
                    // Stops when the focus is at or above the first item and that item cannot take
                    // focus.
                    if( startIndex <= 0 && !((ListItem)this.items.get(this.focusIndex)).isFocusable())
                        break;
        
                    ListItem item = (ListItem)items.get(this.focusIndex);
                    // The focused item first tries to move inside itself. If it can, the view
                    // scrolls up by its step; if not, focus moves to an earlier item.
                    if( !item.traverse( Canvas.UP, 0, 0, null )) {
                        item.traverseOut();
        
                        if( this.focusIndex > 0 ) {
                            int i = this.focusIndex  - 1;
                            // Walks upward from the previous item, stopping at the first whose
                            // traverse returns false, and focuses it; if the walk passes the top,
                            // item 0 is traversed and focused.
                            while(i >= 0 && ((ListItem)this.items.get(i)).traverse( Canvas.UP, 0, 0, null))
                                i--;
                            
                            focusItem( i );
                            
                            if(i==-1) {
                                if(this.items.size > 0) {
                                    
                                    item = (ListItem)items.get( 0 );
                                    item.traverse( Canvas.UP, 0, 0, null);
                                    this.focusItem(0);
                                    this.onFocusChanged();
                                }
                            }
                        }
                        else {
                            // At item 0 focusIndex drops to -1 and focusItem(0) moves it straight
                            // back, so the up key keeps focus on item 0 rather than the header.
                            this.focusIndex--;
                            
                            if(this.focusIndex == -1) {
                                this.focusItem(0);
                            }
                            
                            if(this.focusIndex == -1) {
                                this.rootItem.traverse( Canvas.UP, 0, 0, null);
                                this.onFocusChanged();
                            }
                            else ((ListItem)items.get( this.focusIndex )).traverse( Canvas.UP, 0, 0, null);
                        }
                    }
                    else {
                        scrollOffset -= ((ListItem)items.get( this.focusIndex )).scrollStep();
                        // The scroll offset never goes below 0.
                        scrollOffset = Math.max( 0, scrollOffset );
                    }
                    break;
                }
                case -2: // down
                {
                    // The last index is the lowest place focus can move to; the current item goes
                    // first to the header when focusIndex is -1.
                    int lastFocusable = items.size - 1;
                    int startIndex = this.focusIndex;
        
                    if(startIndex < lastFocusable || ((ListItem)this.items.get(this.focusIndex)).isFocusable()) {
                        ListItem item;
                    
                        if(this.focusIndex == -1)
                            item = this.rootItem;
                        else item = (ListItem)this.items.get(this.focusIndex);
        
                        if( !item.traverse( Canvas.DOWN, 0, 0, null )) {
                            if(this.focusIndex == -1)
                                this.rootItem.traverseOut();
                            else ((ListItem)items.get( this.focusIndex )).traverseOut();

                            // Walks forward while items return true from traverse; past the end
                            // the focus stays on the last item, which is traversed again.
                            int i = this.focusIndex + 1;
                            while( i <= lastFocusable && ( ( ListItem )items.get( i ) ).traverse( Canvas.DOWN, 0, 0, null ) ) i++;

                            if( i > lastFocusable ) {
                                i = lastFocusable;
                                item = (ListItem)items.get( lastFocusable );
                                item.traverse( Canvas.DOWN, 0, 0, null);
                            }
        
                            this.focusItem(i);

                            this.onFocusChanged();
                        } 
                        else {
                            // The focused item moved inside itself, so the view scrolls down by
                            // its step, capped at maxScroll.
                            scrollOffset += item.scrollStep();
                            scrollOffset = Math.min( scrollOffset, maxScroll );
                        }
                    }
                    break;
                }
                default:
                    // Any other key goes to the focused entry, or to the header when focusIndex is
                    // -1.
                    if(this.focusIndex == -1)
                        this.rootItem.keyPressed(keyCode);
                    else ((ListItem)this.items.get(this.focusIndex)).keyPressed(keyCode);
                    break;
            }
        }
        catch(Exception ex) {
            // ignore
        }
        
        repaint();
    }
    
    /**
     * Hook called after focus moves; the default does nothing.
     */
    public void onFocusChanged() {
        
    }
    
    /**
     * Adds the item at the end and returns its index. The first item added to an unfocused canvas
     * takes focus, and list items are told their owner so they can draw for this canvas. The
     * repaint is requested from another thread, so a loader thread can call this.
     */
    public final int appendItem(Item item) {
        this.items.add(item);
        
        if(this.focusIndex == -1)
           this.focusItem(0);
        
        if(item instanceof ListItem) {
            ((ListItem)item).setOwner(this);
            if(this.focusIndex == 0 && this.items != null && this.items.size == 1)
                ((ListItem)item).traverse(Canvas.UP, 0, 0, null);
        }
        
        repaintAsync();
        return this.items.size - 1;
    }

    public final void insertItem(int index, Item item) {
        this.items.insert(index, item);
        // An inserted item draws for this canvas as an appended one does.
        if(item instanceof ListItem)
            ((ListItem)item).setOwner(this);
     
        // Keeps the same item focused: with focus on 2, inserting at 1 moves focus to 3. No
        // repaint is requested.
        if(index <= this.focusIndex)
            this.focusIndex++;
    }
    
    public final void removeItem(int index) {
        this.items.removeAt(index);
        
        // Removing the focused last item moves focus back one: with 3 items and focus on 2,
        // removing 2 leaves focus on 1.
        if(this.focusIndex == this.items.size && index == this.focusIndex)
            this.focusItem(this.focusIndex-1);
        
        // Removing an item above the focus shifts the index down so the same item stays focused;
        // removing the focused item moves focus to the one before it, and at index 0 focus stays
        // at 0 on the item that moved up.
        if(index < this.focusIndex)
            this.focusIndex--;
        else if(index == this.focusIndex)
            this.focusItem(this.focusIndex-1);
    }
    
    public final int getItemCount() {
        return this.items.size;
    }
    
    public final ListItem getItem(int index) {
        return (ListItem)this.items.get(index);
    }
    
    /**
     * Focus is set to the first item when unset, and the header's height is measured at the
     * current width.
     */
    public final void setRootItem(ListItem item) {
        if(this.focusIndex == -1)
            this.focusItem(0);
        
        this.rootItem = item;
        this.rootHeight = this.rootItem.getPrefContentHeight(this.getWidth());
        
        this.repaint();
    }
    
    /**
     * While another displayable, such as a dialog, is current, its size is reported, so sizes
     * worked out while this canvas is hidden match the screen in use.
     */
    public int getWidth() {
        if(CYahooMailClient.display != null && CYahooMailClient.display.getCurrent() != null && CYahooMailClient.display.getCurrent() != this) {
            return CYahooMailClient.display.getCurrent().getWidth();
        }
        else {
            return super.getWidth();
        }
    }
    
    public int getHeight() {
        if(CYahooMailClient.display != null && CYahooMailClient.display.getCurrent() != null && CYahooMailClient.display.getCurrent() != this) {
            return CYahooMailClient.display.getCurrent().getHeight();
        }
        else {
            return super.getHeight();
        }
    }
    
    /**
     * Pointer states: idle, pressed without moving more than 10 pixels, and dragging.
     */
    static private int POINTER_INIT = 0;
    static private int POINTER_CLICK = 1;
    static private int POINTER_DRAG = 2;
    
    private int pressX = -1;
    private int pressY = -1;
    /**
     * Time of the last press; a release counts as a click only within 1000 ms of it.
     */
    private long pressTime = -1L;
    private int pointerState = POINTER_INIT;
    /**
     * Pixels the list is scrolled, kept between 0 and maxScroll.
     */
    protected int scrollOffset = 0;
    protected int maxScroll = 0;
    /**
     * Total list height from the last paint; 0 before the first paint, which makes clampScroll
     * skip its end check.
     */
    private int contentHeight = 0;
    /**
     * Header height, measured again on each paint.
     */
    private int rootHeight = 0;
    
    protected int softkeyBarHeight =0;
    
    /**
     * Records the press and focuses the item under it; presses on the header or the bar give
     * indexes that focusItem ignores.
     */
    protected void pointerPressed(int x, int y) {
        this.pointerState = POINTER_CLICK;
        this.pressX = x;
        this.pressY = y;
        this.pressTime = System.currentTimeMillis();
        
        int viewIndex = itemIndexAt(y);
        this.focusItem(viewIndex);
    }
    
    protected void pointerDragged(int x, int y) {
        // Once the pointer has moved more than 10 pixels in either axis, the gesture stays a drag
        // until release. pressY is moved each time, so every event scrolls by its own movement: a
        // move from y 100 to 130 lowers scrollOffset by 30, clamped to 0 and maxScroll.
        if(pointerState == POINTER_DRAG || Math.abs(x-pressX) > 10 || Math.abs(y-pressY) > 10) {
              // dragging
              pointerState = POINTER_DRAG;

              scrollOffset -= (y - pressY);
              if(scrollOffset > maxScroll) {
                  scrollOffset = maxScroll;
              }
              else if(scrollOffset < 0) {
                  scrollOffset = 0;
              }

              repaintAsync();

              pressY = y;
          }
      }
    
    protected void pointerReleased(int x, int y) {
        // Only a gesture that never became a drag and ended within 1000 ms is a click.
        if(pointerState == POINTER_CLICK && ((System.currentTimeMillis()-pressTime) < 1000)) {
            // single click
            int viewIndex = itemIndexAt(y);
            ListItem item = null;
            if(viewIndex == -1) {
                item = rootItem;
            } else if(viewIndex >= 0 && viewIndex < items.size) {
                item = (ListItem)items.get(viewIndex);
            }

            if(item != null) {
                int itemTop = itemOffset(viewIndex);
                int xInItem = x;
                // Turns the screen y into the item's own y: with a header of 30, an item top of
                // 100, scrollOffset 40 and y 120, yInItem is (120 - 30) - (100 - 40) = 30.
                int yInItem = (y - rootHeight) - (itemTop-scrollOffset);
                // The header is not scrolled and starts at the top of the screen.
                if(viewIndex == -1)
                    yInItem = y;
                item.handlePointer(xInItem, yInItem);
            } else {
                // A tap on no item goes to a softkey only when it is inside the softkey bar.
                if(y > this.getHeight()-softkeyBarHeight) {
                    this.handleSoftKey(x);
                }
            }
        }

        pointerState = POINTER_INIT;
    }
    
    /**
     * Taps on the left half act as the left softkey (-6), those on the right half as the right
     * softkey (-7).
     */
    protected void handleSoftKey(int x) {
        if(x < getWidth()/2) {
            keyPressed(-6);
            return;
        }
        keyPressed(-7);
    }

    /**
     * Returns -1 for the header, -99 for the softkey bar or space below the last item, or the
     * index of the list item under y. Because a boundary counts for the upper item, with a header
     * of 30, no scroll and items 40 high, y 70 gives content offset 40 and item 0.
     */
    protected int itemIndexAt(int y) {
        if(y < rootHeight) {
            return -1;
        }
        
        if(y > this.getHeight()-softkeyBarHeight) {
            return -99;
        }

        int screenWidth = this.getWidth();

        // Screen y minus the header, plus the scroll, gives the position in content coordinates.
        int searchedViewOffset = y - (rootHeight-scrollOffset);
        int actualViewOffset = 0;
        
        int panelIndex = 0;
        
        ListNode node = this.items != null ? this.items.head : null;
        while(node != null) {
            ListItem item = (ListItem)node.item;
            
            int itemHeight = item.getPrefContentHeight(screenWidth);
            if(searchedViewOffset >= actualViewOffset && searchedViewOffset <= actualViewOffset+itemHeight) {
                return panelIndex;
            }

            actualViewOffset += itemHeight;
            panelIndex++;

            node = node.next;
        }

        return -99;
    }
    
    public final ListItem getRootItem() {
        return this.rootItem;
    }
    
    /**
     * Adjusts scrollOffset so the focused item is visible. An item taller than the viewport whose
     * bottom is not yet shown is left alone, so it can be scrolled through. An item above the view
     * is aligned to the top. Otherwise the item's bottom is aligned to the view's bottom, using at
     * most the viewport height, and the scroll is pulled back so it does not pass the content end.
     * For example, a 200-pixel viewport, an item at 300 that is 50 high and scrollOffset 0 give
     * scrollOffset 150.
     */
    protected void clampScroll() {
        // A focus outside the list (the header, or an empty list) has no item to keep in view.
        if(this.focusIndex < 0 || this.focusIndex >= this.items.size)
            return;
        int itemOffset = this.itemOffset(this.focusIndex);
        int focusedItemHeight = ((ListItem)this.items.get(this.focusIndex)).getPrefContentHeight(this.getWidth());
        int viewPortHeight = this.getHeight() - (rootHeight+softkeyBarHeight);

        if((scrollOffset+viewPortHeight) <= (itemOffset+focusedItemHeight) &&
                focusedItemHeight > viewPortHeight) {
              // do nothing
          }
        else if(itemOffset < scrollOffset) {
            scrollOffset = itemOffset;
        }
        else {
            if(focusedItemHeight > viewPortHeight) {
                    focusedItemHeight = viewPortHeight;
            }
            if((itemOffset + focusedItemHeight) > (scrollOffset+viewPortHeight)) {
                scrollOffset = (itemOffset+focusedItemHeight) - viewPortHeight;
            }

            if(contentHeight != 0 && (scrollOffset+viewPortHeight) > contentHeight) {
                scrollOffset = Math.max(0, contentHeight - viewPortHeight);
            }
        }
    }
    
    /**
     * Adds up the heights of the items before searchIndex, measured at the current width on each
     * call; returns -1 when the index is not in the list.
     */
    private int itemOffset(int searchIndex) {
        int screenWidth = this.getWidth();
        int actualViewOffset = 0;
        int panelIndex = 0;
        
        ListNode node = this.items != null ? this.items.head : null;
        while(node != null) {
            ListItem item = (ListItem)node.item;
            int itemHeight = item.getPrefContentHeight(screenWidth);
            
            if(panelIndex == searchIndex) {
                return actualViewOffset;
            }

            actualViewOffset += itemHeight;
            panelIndex++;

            node = node.next;
        }

        return -1;
    }   
}
