/*
 * Runs one command on its own thread. It hands the command and the source canvas to the owner
 * canvas's listener, read when the thread runs, and drops any exception the listener throws.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandDispatchThread extends Thread {
    private final Command command;
    private final ItemCanvas source;

    private final ItemCanvas owner;
    
    CommandDispatchThread(ItemCanvas owner, Command command, ItemCanvas source) {
        this.owner = owner;
        this.command = command;
        this.source = source;
    }
    
    public final void run() {
        if(owner.commandListener != null) {
            try {
                owner.commandListener.commandAction(this.command, source);
            }
            catch(Exception e) {
                // ignore
            }
        }
    }

}
