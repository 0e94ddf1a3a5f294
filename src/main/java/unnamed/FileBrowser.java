/*
 * Lets the user pick a file, or in save mode a folder, by walking the device file system as a
 * full-screen item list. A history of entered folders decides what is shown: with no history the
 * loader lists the file system roots, otherwise it lists the folder at the history's tail, folders
 * before files, and then loads file thumbnails. Each listing runs on a background loader thread
 * started by the constructor, by entering a folder and by going back, and stopLoader must run
 * first so the old loader has ended and its items are cleared. A pick returns to the stored screen
 * and then calls the pick listener.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class FileBrowser extends ItemCanvas implements Runnable {
    /**
     * Both commands are created once, by the first browser, and shared by every instance;
     * dispatchCommand tells them apart by identity.
     */
    private static Command selectCommand;
    private static Command cancelCommand;
    /**
     * Static, so all browsers share the screen passed to the most recently constructed one.
     */
    private static Displayable returnScreen;
    private boolean saveMode = false;
    private FilePickListener listener;
    private static Image driveIcon;
    /**
     * Folders entered, oldest first; the tail is the folder being listed, and an empty history
     * (head null) means the roots are listed.
     */
    private ObjectList history = null;

    /**
     * Offered only in save mode, and only after a test file could be created in the current
     * folder.
     */
    private TextItem hereItem;
    /**
     * Set by the UI thread and polled by the loader's loops, so volatile makes the change visible
     * to the loader without locking.
     */
    private volatile boolean cancelled = false;
    private Thread loaderThread = null;
    
    public final void onActivate() {
        
    }

    /**
     * Loader body, run once per listing on its own thread. It appends items as it finds them, so
     * the list fills on screen while loading, and it stops early once cancelled is set or an
     * interrupt ends one of its sleeps.
     */
    public final void run() {
        FileConnection conn = null;
        try {
            if(this.history.head==null) {
                Thread.sleep(500);
                Enumeration rootEnum = FileSystemRegistry.listRoots();

                while(rootEnum.hasMoreElements() && !this.cancelled) {
                    String fileSystem = (String)rootEnum.nextElement();
                    
                    // Each later listing appends entry names directly to this path, as the child
                    // paths below are built.
                    DirectoryItem item = new DirectoryItem(this, "file:///" + fileSystem, driveIcon);
                    this.appendItem(item);
                }
                
                if(super.focusIndex==-1)
                    focusItem(0);
                
                repaint();
            }
            else {
                DirectoryItem currentDirectory = (DirectoryItem)this.history.tail.item;
                if(this.saveMode && this.history.size > 0) {
                    String url = ((DirectoryItem)this.history.tail.item).path;
                    String newFileName = "123asdfcxnvfmgrj.txt.txt";
                    
                    // probe whether the folder is writable with a temporary file
                    boolean success = false;
                    FileConnection file = null;
                    try {
                        file = (FileConnection)Connector.open(url + newFileName, Connector.READ_WRITE);
                        // Prefixes "2_" until the name is unused, so the probe never opens or
                        // deletes a file that already exists.
                        while(file.exists())
                        {
                        	newFileName = "2_" + newFileName;
                        	file.close();
                            file = (FileConnection)Connector.open(url + newFileName, Connector.READ_WRITE);
                        }

                        // Creating and deleting the test file proves the folder accepts new files;
                        // any exception leaves success false and the select-here entry off the
                        // list.
                        file.create();
                        file.delete();
                        success = true;
                    }
                    catch(Exception ex) {
                        // failed
                    }
                    
                    // The probe connection is closed whether or not the probe worked.
                    try {
                        if(file != null)
                            file.close();
                    }
                    catch(Exception ex) {}
                    
                    if(success) {
                        // Appended before any folder, so the select-here entry is the first in the
                        // list.
                        hereItem.text = Localizer.format("KTextSelectPath", new Object[] {currentDirectory.name});
                        this.appendItem(hereItem);
                    }
                }
                
                String currentPath = currentDirectory.path;
                conn = (FileConnection)Connector.open(currentPath, Connector.READ);

                Enumeration filesEnum = conn.list();

                // add folders first
                while(filesEnum.hasMoreElements() && !this.cancelled) {
                    String fileName = (String)filesEnum.nextElement();

                    // FileConnection.list marks directories with a trailing slash, so this pass
                    // keeps folders only.
                    if(fileName.charAt(fileName.length() - 1) == '/') {
                        DirectoryItem item = new DirectoryItem(this, currentPath + fileName, null);
                        this.appendItem(item);
                    }
                }

                // close file system
                conn.close();
                
                // Save mode shows folders only, since only a folder can be picked there.
                if(!this.saveMode) {
                    // reopen file system
                    conn = (FileConnection)Connector.open(currentPath, Connector.READ);
                    filesEnum = conn.list();
    
                    // now add files
                    while(filesEnum.hasMoreElements() && !this.cancelled) {
                        String fileName = (String)filesEnum.nextElement();
                        
                        if(fileName.charAt(fileName.length() - 1) != '/') {
                            FileItem item = new FileItem(this, currentPath + fileName);
                            
                            // The short sleep is where an interrupt from stopLoader ends this
                            // loop: it throws InterruptedException, which the generic catch
                            // handles quietly because cancelled is already set.
                            if(this.listener.isActive()) {
                                Thread.sleep(2);
                                this.appendItem(item);
                            }
                        }
                    }
    
                    // close file system
                    conn.close();
                }

                if(super.focusIndex == -1)
                    focusItem(0);
                
                repaint();
                System.gc();
            }
            
            // Thumbnails load in a second pass after the full list is shown, and only inside a
            // folder, since the roots list has no files.
            if(this.history.head!=null && !this.cancelled) {
                // load thumbnails
                ListNode node = this.items.head;
                while(node!=null && !this.cancelled) {
                    Object item = node.item;
                    if(item instanceof FileItem) {
                        Thread.sleep(2);
                        FileItem file = (FileItem)item;
                        file.loadThumbnail();
                    }
    
                    node = node.next;
                }
                
                System.gc();
            }
        } catch(SecurityException e) {
            this.showMessage(Localizer.getText("KTextFilePermissionError"));
            this.cancelled = true;
        }
        catch(Exception ex) {
            // A stopped loader ends quietly; a folder that cannot be opened or listed is reported.
            if(!this.cancelled)
                this.showMessage(Localizer.format("KTextGenericError", new Object[] {ex.getMessage()}));
            this.cancelled = true;
        }
        finally {
            // Released also when an error or an interrupt ends the listing early.
            try {
                if(conn != null)
                    conn.close();
            }
            catch(Exception ex) {}
        }
    }

    /**
     * Stores the listener and return screen, adds the shared commands, and starts the first loader
     * right away with an empty history, so the browser opens on the roots list.
     */
    public FileBrowser(String title, boolean saveMode, Displayable returnScreen, FilePickListener listener) {
        super(title);
        
        this.listener = listener;
        this.saveMode = saveMode;
        FileBrowser.returnScreen = returnScreen;
        
        if(selectCommand==null) {
            selectCommand = new Command(Localizer.getText("KTextSelect"), Command.ITEM, 1);
            cancelCommand = new Command(Localizer.getText("KCmdBack"), Command.BACK, 99);
        }
        
        this.history = new ObjectList();
        
        this.addCommand(selectCommand);
        this.addCommand(cancelCommand);
        
        // Built once per browser and reused for each folder; run only appends it in save mode.
        this.hereItem = new SelectHereItem(this, Localizer.getText("KTextSelectHere"));
        this.hereItem.selectable = true;

        // Loaded once per class; if loading fails the icon stays null and the next browser tries
        // again.
        if(driveIcon == null) {
            try {
                driveIcon = Image.createImage("/drive.png");
            }
            catch(Exception ex) { /* fail */ }
        }

        this.cancelled = false;
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    /**
     * Stops the current loader before touching the list, pushes the folder so it becomes the
     * history tail, and starts a loader that lists it.
     */
    public final void enterFolder(DirectoryItem item) {
        this.stopLoader();

        item.savedFocus = this.getFocusIndex();
        this.history.add(item);

        this.reset();
        System.gc();

        // Cleared only after the old loader was joined, so the new loader starts uncancelled and
        // the old one cannot append to the new list.
        this.cancelled = false;
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    /**
     * Reached from the select-here entry, which run adds only while a folder is listed, so the
     * history tail is the folder to return.
     */
    public final void pickFolder() {
        this.stopLoader();
        
        DirectoryItem currentDirectory = (DirectoryItem)this.history.tail.item;

        CYahooMailClient.instance.showScreen(returnScreen, false);
        this.items = null;
        System.gc();
 
        this.listener.onFolderPicked(currentDirectory);
    }

    /**
     * Hands the picked file to the listener after switching the display back to the stored screen.
     */
    public final void pickFile(FileItem item) {
        this.stopLoader();
        
        CYahooMailClient.display.setCurrent(returnScreen);
        this.items = null;
        System.gc();

        this.listener.onFilePicked(item);
    }

    /**
     * Interrupts the loader and waits until it has ended, so it cannot append to the new list.
     */
    private void stopLoader() {
        this.cancelled = true;
        // Wakes the loader from any sleep so it ends without finishing the listing.
        this.loaderThread.interrupt();

        try {
            this.loaderThread.join();
        }
        catch(Exception ex) { /* continue */ }

        // Drops anything the loader appended before it ended.
        this.reset();
        this.focusFirst();
    }
    
    /**
     * Select activates the focused entry, whose own class decides whether that enters a folder or
     * picks something; back walks up the history one level.
     */
    public final void dispatchCommand(Command command) {
        if(command == selectCommand) {
            this.getFocusedItem().activate();
        }
        else if(command == cancelCommand) {
            // With no history the roots are shown, so back leaves the browser for the stored
            // screen.
            if(this.history.tail == null) {
                stopLoader();
                CYahooMailClient.instance.showScreen(returnScreen, false);
                this.reset();
                System.gc();
            }
            else {
                this.stopLoader();
                
                // Pops the history tail by hand. For example, with history [E:/, E:/photos/] the
                // tail becomes E:/, its next link is cleared and size drops from 2 to 1, so the
                // new loader lists E:/; a single entry empties the history and the roots are
                // listed again.
                if(this.history.tail.prev==null) {
                    this.history.tail = this.history.head = null;
                    this.history.size = 0;
                }
                else {
                    this.history.tail = this.history.tail.prev;
                    this.history.tail.next = null;
                    this.history.size--;
                }

                this.reset();
                System.gc();
                
                this.cancelled = false;
                this.loaderThread = new Thread(this);
                this.loaderThread.start();
            }
        }
    }
}
