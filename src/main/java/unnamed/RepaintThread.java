/*
 * Calls repaint on one canvas from a newly started thread.
 */
package unnamed;

final class RepaintThread extends Thread {
    private final ItemCanvas canvas;
    
    RepaintThread(ItemCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        this.canvas.repaint();
    }
}
