package unnamed;

import java.util.TimerTask;

/**
 * One-shot task that asks the owning item's canvas to repaint, which paints the next frame.
 */
final class RepaintTask2 extends TimerTask {
	private final AnimatedImageItem owner;

	RepaintTask2(AnimatedImageItem owner) {
		this.owner = owner;
	}

	public final void run() {
		this.owner.canvas.repaint();
	}
}
