/*
 * Repaints the splash canvas on each timer run, which advances its loading bar by one frame.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	private final SplashCanvas	canvas;

	RepaintTask(SplashCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		canvas.repaint();
	}
}
