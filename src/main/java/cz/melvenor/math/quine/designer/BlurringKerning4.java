/*
 * Computes the horizontal spacing between pairs of glyph images for the Kerning interface.
 * kernPreProcess turns each image into two per-row ink outlines, one from a small blur with its
 * own threshold and one from a big blur. kernEval combines a pair of these: the small outlines
 * give a minimal distance, then the big outlines are slid from the full width toward that minimum
 * until their summed row overlap passes maximalOverlapArea. The right glyph's outline arrays must
 * have at least as many rows as the left glyph's.
 */
package cz.melvenor.math.quine.designer;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class BlurringKerning4 implements Kerning<BlurringKerning4.DoubleOutline> {
	/**
	 * Per row y, x1s[y] and x2s[y] hold the leftmost and rightmost ink column; a row without ink
	 * holds width and -1, so it never wins a max of x2s or a min of x1s unless every row is empty.
	 */
	public static class Outline {
		public final int[] x1s;
		public final int[] x2s;
		public final int width;

		public Outline(int[] x1s, int[] x2s, int width) {
			this.x1s = x1s;
			this.x2s = x2s;
			this.width = width;
		}
	}

	public static class DoubleOutline {
		/**
		 * Set for glyph names with exactly one leading underscore, such as "_a" but not "__a"; a
		 * symbol on the left makes getDistance skip the per-row fit and use bounding boxes.
		 */
		public final boolean symbol;
		public final Outline softBig, hardSmall;

		public DoubleOutline(Outline softBig, Outline hardSmall, boolean symbol) {
			this.softBig = softBig;
			this.hardSmall = hardSmall;
			this.symbol = symbol;
		}
	}

	/**
	 * Overlap in pixels, summed over all rows, that the soft outlines may reach before kernEval
	 * stops moving the right glyph closer.
	 */
	private int maximalOverlapArea;
	/**
	 * Box length and alpha cutoff for the hard outline; the big pair below does the same for the
	 * soft outline.
	 */
	private int blurSmallSize;
	private int blurSmallThreshold;
	private int blurBigSize;
	private int blurBigThreshold;

	public BlurringKerning4(int maximalOverlapArea, int blurSmallSize, int blurSmallThreshold, int blurBigSize, int blurBigThreshold) {
		this.maximalOverlapArea = maximalOverlapArea;
		this.blurSmallSize = blurSmallSize;
		this.blurSmallThreshold = blurSmallThreshold;
		this.blurBigSize = blurBigSize;
		this.blurBigThreshold = blurBigThreshold;
	}

	@Override
	public BlurringKerning4.DoubleOutline kernPreProcess(BufferedImage bi, String glyphName) {
		BufferedImage small = getBlurredImage(bi, this.blurSmallSize);
		BufferedImage smallTh = thresholdImage(small, this.blurSmallThreshold);

		BufferedImage big = getBlurredImage(bi, this.blurBigSize);
		BufferedImage bigTh = thresholdImage(big, this.blurBigThreshold);

		Outline outlineHardSmall = getOutline(smallTh);
		Outline outlineSoftBig = getOutline(bigTh);

		return new DoubleOutline(outlineSoftBig, outlineHardSmall, glyphName.startsWith("_") && !glyphName.startsWith("__"));
	}

	private static BufferedImage thresholdImage(BufferedImage bi, int threshold) {
		WritableRaster r = bi.getRaster();
		int width = r.getWidth();
		int height = r.getHeight();
		BufferedImage resultBI = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster resultR = resultBI.getRaster();
		int[] black = {0};
		int[] white = {255};
		int[] pixel = new int[4];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				r.getPixel(x, y, pixel);
				// The fourth sample (index 3) is compared, so a pixel counts as ink only when that
				// sample is strictly above threshold; ink becomes 0, the value getOutline looks
				// for.
				resultR.setPixel(x, y, pixel[3] > threshold ? black : white);
			}
		}

		return resultBI;
	}

	/**
	 * Approximates a Gaussian blur with three rounds of a separable n-tap box filter, each tap
	 * weighted 1/n; with EDGE_ZERO_FILL, border pixels the kernel can't fully cover are set to
	 * zero.
	 */
	private static BufferedImage getBlurredImage(BufferedImage bi, int n) {
		float weight = 1.0f / n;
		float[] weights = new float[n];
		for (int i = 0; i < n; i++) {
			weights[i] = weight;
		}
		Kernel verticalKernel = new Kernel(1, n, weights);
		Kernel horizontalKernel = new Kernel(n, 1, weights);
		BufferedImageOp verticalOp = new ConvolveOp(verticalKernel, ConvolveOp.EDGE_ZERO_FILL, null);
		BufferedImageOp horizontalOp = new ConvolveOp(horizontalKernel, ConvolveOp.EDGE_ZERO_FILL, null);

		BufferedImage blurredY = verticalOp.filter(bi, null);
		BufferedImage blurredX = horizontalOp.filter(blurredY, null);
		// ConvolveOp rejects a destination equal to its source, so the two buffers are reused
		// alternately and the result ends in blurredX.
		verticalOp.filter(blurredX, blurredY);
		horizontalOp.filter(blurredY, blurredX);
		verticalOp.filter(blurredX, blurredY);
		horizontalOp.filter(blurredY, blurredX);

		return blurredX;
	}

	private static Outline getOutline(BufferedImage bi) {
		WritableRaster r = bi.getRaster();
		int width = r.getWidth();
		int height = r.getHeight();
		int[] pixel = new int[1];
		int[] x1s = new int[height];
		int[] x2s = new int[height];
		for (int y = 0; y < height; y++) {
			// Start values that an empty row leaves untouched become the width and -1 sentinels.
			int minx = width;
			int maxx = -1;
			for (int x = 0; x < width; x++) {
				r.getPixel(x, y, pixel);

				if (pixel[0] == 0) {
					if (x < minx) minx = x;
					if (x > maxx) maxx = x;
				}
			}
			x1s[y] = minx;
			x2s[y] = maxx;
		}
		return new Outline(x1s, x2s, width);
	}

	/**
	 * Writes the image as name.png relative to the working directory; a write failure is only
	 * printed, not rethrown.
	 */
	private static void saveImage(BufferedImage bi, String name) {
		// save blurred character
		try {
			ImageIO.write(bi, "png", new File(name + ".png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int kernEval(BlurringKerning4.DoubleOutline left, BlurringKerning4.DoubleOutline right) {
		int minimal = getDistance(left.hardSmall.x2s, right.hardSmall.x1s, right.hardSmall.width, left.symbol, right.symbol);
		return getDistanceOverlapLimit(minimal, left.softBig.x2s, right.softBig.x1s, right.softBig.width, maximalOverlapArea);
	}

	private static int getDistanceOverlapLimit(int minimal, int[] l2s, int[] r1s, int width, int maximalOverlapArea) {
		// Tries shifts from width down to minimal and returns the one just above the first whose
		// total overlap exceeds the limit, else minimal. Example: l2=10, r1=2, xshift=5 overlaps 3
		// on that row.
		for (int xshift = width ; xshift >= minimal ; xshift--) {
			int overlapArea = 0;
			for (int y = 0; y < l2s.length; y++) {
				int l2 = l2s[y];
				int r1 = r1s[y];
				// Right row ink starts at r1 + xshift, and anything left of the left row's last
				// ink column counts; empty rows (l2 = -1 or r1 = width) add nothing for xshift >=
				// 0.
				int overlap = Math.max(0, l2 - (r1 + xshift));
				overlapArea += overlap;
			}
			// Since xshift counts down, the first excess marks where the glyphs got too close, so
			// the previous shift is returned; if width itself already exceeds the limit, the
			// result is width + 1.
			if (overlapArea > maximalOverlapArea)
				return xshift + 1;
		}
		return minimal;
	}

	/**
	 * Returns the shift at which, in every row, the right glyph's first ink column at most reaches
	 * the left glyph's last ink column; a row with l2=12 and r1=3 needs 9. If no row has ink on
	 * both sides, or the left glyph is a symbol, it falls back to bounding boxes: largest l2 minus
	 * smallest r1.
	 */
	private static int getDistance(int[] l2s, int[] r1s, int w2, boolean lsymbol, boolean rsymbol) {
		int max = l2s[0] - r1s[0];

		boolean met = false;
		if (!lsymbol) {
			for (int y = 0; y < l2s.length; y++) {
				// met records whether any row has ink in both glyphs; rows with ink on one side
				// only still enter the max with their sentinel values.
				if (l2s[y] != -1 && r1s[y] != w2) met = true;
				int dist = l2s[y] - r1s[y];
				if (dist > max) max = dist;
			}
		}

		if (met) return max;

		int l2sMax = l2s[0];
		for (int l2 : l2s) {
			l2sMax = Math.max(l2sMax, l2);
		}
		int r1sMin = r1s[0];
		for (int r1 : r1s) {
			r1sMin = Math.min(r1sMin, r1);
		}
		return l2sMax - r1sMin;
	}

}
