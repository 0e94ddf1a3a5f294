/*
 * Animates a list item either by cycling through an array of frames or, when given a single image,
 * by drawing a row of copies that grows by one per step. Each paint draws the current state and
 * advances frameIndex. While the canvas is shown, each paint also schedules a one-shot timer that
 * repaints the canvas after 100 ms, so every paint triggers the next one. When the canvas is
 * hidden, the timer is cancelled and the animation restarts from the start.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImageItem extends ListItem
{
	private int frameCount;
	private int frameWidth;
	private int frameHeight;
	private int frameIndex = 0;
	private int frameStep = 1;
	private Timer timer;
	private Image[] images;
	private TimerTask timerTask;

	public AnimatedImageItem(Image[] images)
	{
		this.images = images;
		Image firstFrame = images[0];
		this.frameWidth = firstFrame.getWidth();
		this.frameHeight = firstFrame.getHeight();
		this.frameCount = images.length;

		// a single image is repeated in a row, one more copy per step
		if(this.frameCount==1){
			// With this count, frameIndex runs from 0 to 11, so paint draws between 0 and 11
			// copies before wrapping.
			this.frameCount=12;
		}
	}

	public final void select()
	{
	}

	public final void paint(Graphics g, int w, int h)
	{
		if(this.images.length==1){
			
			for(int i=0 ; i< frameIndex ; i++){
				// The start x centers a row of frameCount-1 copies; for example, w=240,
				// frameWidth=16 and frameCount=12 give (240-176)/2 = 32, so copies are drawn at
				// 32, 48, 64 and so on.
				g.drawImage(this.images[0], (w-(frameCount-1)*frameWidth)/2 + i*frameWidth, (h - frameHeight) / 2, Graphics.LEFT | Graphics.TOP);
			}
		}else{
			g.drawImage(images[frameIndex], w >> 1, h >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		frameIndex+=frameStep;
		if (frameIndex >= frameCount)
			frameIndex = 0;
		
		if (canvas.isShown())
		{
			// The previous timer is cancelled first so each item has at most one repaint pending.
			stopTimer();

			timer = new Timer();
			timerTask = new AnimationRepaintTask(this);
				
			
			// This is a single shot, not a repeating schedule; the repaint it causes runs paint,
			// which schedules the next one.
			timer.schedule(this.timerTask, 100L);
		}
		else
		{
			stopTimer();

			frameIndex = 0;
		}
	}

	/**
	 * Cancels and drops any pending timer and task, ignoring exceptions from cancel; afterwards
	 * both fields are null, and it is harmless when nothing is scheduled.
	 */
	private void stopTimer()
	{
		if (timerTask != null)
		{
			try
			{
				timerTask.cancel();
			}
			catch (Exception ignored)
			{
			}
		}
		if (timer != null)
		{
			try
			{
				timer.cancel();
			}
			catch (Exception e)
			{
			}
		}

		timer = null;
		timerTask = null;
	}

	public final int getPrefContentHeight(int width)
	{
		return frameHeight + 4;
	}

	public final int getPrefContentWidth(int height)
	{
		return canvas.getWidth();
	}

	protected final int getMinContentWidth()
	{
		return canvas.getWidth();
	}

	protected final int getMinContentHeight()
	{
		return frameHeight + 4;
	}
}
