package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: vertical colour gradients and image scaling.
 */
public final class GradientPainter {

	/**
	 * Fills rows y to y+h-1, one line per row; colours[i] sits at row y+stops[i] and rows between
	 * two stops are interpolated.
	 */
	public static void fillGradient(Graphics g, int y, int w, int h, int[] colors, short[] stops) {
		int stop = 0;
		for (int row = 0; row < h; row++) {
			// Advances to the pair of stops that encloses the row; it never goes past the last
			// pair.
			while (stop < stops.length - 2 && row >= stops[stop + 1])
				stop++;
			int c1 = colors[stop];
			int c2 = colors[stop + 1];
			int span = stops[stop + 1] - stops[stop];
			int pos = row - stops[stop];
			// A zero span, or a row past the last stop, uses the second colour and avoids dividing
			// by zero.
			if (span <= 0 || pos > span)
				pos = span = 1;
			// Each channel is interpolated linearly: with stops {0, 20}, row 10 lies halfway
			// between the two colours.
			int r = ((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * pos / span;
			int gr = ((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * pos / span;
			int b = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * pos / span;
			g.setColor(r, gr, b);
			g.drawLine(0, y + row, w - 1, y + row);
		}
	}

	/**
	 * Scales the image down, keeping its aspect ratio, to fit maxW x maxH; a fitting image is
	 * returned as it is.
	 */
	public static Image scaleImage(Image src, int maxW, int maxH) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		if (srcW <= maxW && srcH <= maxH)
			return src;

		int dstW = maxW;
		// The width is fitted first: 200x100 into 100x100 gives 100x50; only if that is too tall
		// is the height fitted instead.
		int dstH = srcH * maxW / srcW;
		if (dstH > maxH) {
			dstH = maxH;
			dstW = srcW * maxH / srcH;
		}
		if (dstW < 1)
			dstW = 1;
		if (dstH < 1)
			dstH = 1;

		int[] line = new int[srcW];
		int[] pixels = new int[dstW * dstH];
		for (int y = 0; y < dstH; y++) {
			// Nearest-neighbour sampling: one source row and column is picked for each target
			// pixel.
			src.getRGB(line, 0, srcW, 0, y * srcH / dstH, srcW, 1);
			for (int x = 0; x < dstW; x++)
				pixels[y * dstW + x] = line[x * srcW / dstW];
		}
		// Alpha is kept, so transparent pixels stay transparent.
		return Image.createRGBImage(pixels, dstW, dstH, true);
	}
}
