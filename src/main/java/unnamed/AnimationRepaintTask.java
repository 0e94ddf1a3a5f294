/*
 * Timer task that asks the owning item's canvas for one repaint when it fires, which draws the
 * next animation frame.
 */
package unnamed;

import java.util.TimerTask;

final class AnimationRepaintTask extends TimerTask {
	private final AnimatedImageItem owner;

	AnimationRepaintTask(AnimatedImageItem owner) {
		this.owner = owner;
	}

	public final void run() {
		this.owner.canvas.repaint();
	}
}
