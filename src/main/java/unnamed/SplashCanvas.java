/*
 * Full-screen splash that draws a centred image on a purple background. Below the image it shows
 * either the version string or, while loading, a row of frames that a RepaintTask grows every half
 * second. startAnimation and stopAnimation own that timer. scheduleMainScreen separately runs a
 * PollTask for the client after two seconds.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class SplashCanvas extends Canvas {
	private Image				splashImage;
	private CYahooMailClient	client;
	private boolean				loading;
	private Timer			repaintTimer;
	private TimerTask			repaintTask;
	private int					frame;
	private int					frameCount;
	private Image				loadingImage;

	public SplashCanvas(CYahooMailClient client, boolean loading) {
		frame = 0;
		this.loading = false;
		setFullScreenMode(true);
		this.client = client;
		try {
			splashImage = Image.createImage("/splash.png");
			loadingImage = Image.createImage("/load/loading.png");
			// Set only when both images load. After a failure splashImage stays null and paint
			// draws just the background.
			frameCount = 12;
		} catch (Exception ex) {
		}
		this.loading = loading;
	}

	public final void paint(Graphics g) {
		g.setColor(0x7B0099);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (splashImage != null) {
			g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xFFFFFF);
			if (loading) {
				// Each paint adds one frame and wraps at frameCount, so the row shows 0 to 11
				// copies before starting over.
				frame = (frame + 1) % frameCount;
				int frameWidth = loadingImage.getWidth();
				// Centres a row of the longest length, frameCount - 1 images. With a width of 240
				// and 16-pixel frames: (240 - 11 * 16) / 2 = 32.
				int startX = (getWidth() - (frameCount - 1) * frameWidth)
						/ 2;
				for (int i = 0; i < frame; i++) {
					// The y position is the splash image's bottom edge plus 5 pixels, the same
					// spot the version text uses.
					g.drawImage(loadingImage, startX + (i * frameWidth),
							(getHeight() + splashImage.getHeight()) / 2
									+ 5,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.drawString(Localizer.format("KVersion",
						new Object[] { CYahooMailClient.appVersion }), getWidth() / 2,
						(getHeight() + splashImage.getHeight()) / 2 + 5,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public final void scheduleMainScreen() {
		Timer timer = new Timer();
		timer.schedule(new PollTask(this.client), 2000L);
		// Tasks of one timer run in time order, so this ends the timer's thread after the poll.
		timer.schedule(new TimerTask() {
			public final void run() {
				timer.cancel();
			}
		}, 2001L);
	}

	/**
	 * Stops any running timer first, so at most one repaint timer exists. The first repaint comes
	 * after 500 ms, then one every 500 ms.
	 */
	public final void startAnimation() {
		stopAnimation();
		repaintTimer = new Timer();
		repaintTask = new RepaintTask(this);
		repaintTimer.scheduleAtFixedRate(repaintTask, 500L, 500L);
	}

	public final void stopAnimation() {
		if (repaintTask != null) {
			try {
				repaintTask.cancel();
			} catch (Exception ex) {
			}
		}
		if (repaintTimer != null) {
			try {
				repaintTimer.cancel();
			} catch (Exception ex) {
			}
		}
		// Clearing both fields makes repeated stop calls harmless.
		repaintTimer = null;
		repaintTask = null;
	}
}
