/*
 * Renders a glyph made of cubic Bézier curves into an off-screen image and keeps per-pixel data
 * for picking curves with the mouse. paintOnGraphics redraws the buffer only when its size changes
 * or a redraw was requested. drawGlyph then fills the glyph interior from per-curve winding-angle
 * fields, stamps each curve's bit into a selection mask, overlays control polygons and point
 * markers for selected curves, and tints grid and guide pixels. The angle fields and the mask are
 * built into the "next" half of a double-buffered cache and swapped in by flip at the end, so
 * getSelectionHintFor and the next draw read the results of the last completed draw.
 */
package cz.melvenor.math.quine.designer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class GlyphPainter {
    /**
     * Holds two generations of each per-draw structure: the current one, read during a draw and by
     * hit tests, and a next one, filled by the draw in progress. Sizes are fixed at construction,
     * so a cache is replaced rather than resized when the image size changes.
     */
    public static class GlyphPainterCache {
        public GlyphPainterCache(int w, int h) {
            this.w = w;
            this.h = h;
            // Both masks cover the whole image with one long per pixel, indexed as y *
            // selectionAndRenderHintWidth + x in whole-image coordinates; bit i set means curve i
            // passes near that pixel.
            selectionHint = new long[this.w * this.h];
            selectionHintNext = new long[this.w * this.h];
            selectionHintAsCurveCache = new HashMap<>();
            selectionHintAsCurveCacheNext = new HashMap<>();
            renderHintAsCurveCache = new HashMap<>();
            renderHintAsCurveCacheNext = new HashMap<>();
            selectionAndRenderHintWidth = this.w;
        }
        
        /**
         * Swaps current and next for the mask and both curve maps after a draw; the old current
         * becomes the next buffer, which drawGlyph clears before refilling. The stride is not
         * swapped because both generations share the same dimensions.
         */
        public void flip() {
            var tmpCache = selectionHintAsCurveCache;
            selectionHintAsCurveCache = selectionHintAsCurveCacheNext;
            selectionHintAsCurveCacheNext = tmpCache;
            
            var tmpHint = selectionHint;
            selectionHint = selectionHintNext;
            selectionHintNext = tmpHint;
            
            var tmpCache2 = renderHintAsCurveCache;
            renderHintAsCurveCache = renderHintAsCurveCacheNext;
            renderHintAsCurveCacheNext = tmpCache2;
        }
        
        private final int w, h;
        private long[] selectionHint;
        private long[] selectionHintNext;
        private int selectionAndRenderHintWidth;
        private HashMap<Curve, Long> selectionHintAsCurveCache;
        private HashMap<Curve, Long> selectionHintAsCurveCacheNext;
        /**
         * Per-curve arrays of winding angles, one double per pixel of the inner drawing area; a
         * curve found as a key here is reused by the next draw instead of recomputed.
         */
        private HashMap<Curve, double[]> renderHintAsCurveCache;
        private HashMap<Curve, double[]> renderHintAsCurveCacheNext;
    }
    
    /**
     * Side in pixels of point markers; a third of it is the radius of the hit-test disk stamped
     * along each curve.
     */
    public static final int VERTEX_SIZE = 15;

    private final ViewZoom viewZoom;
    /**
     * Back buffer that persists between paints and is redrawn only on a size change or after
     * forceRedraw or invalidateCache.
     */
    private BufferedImage bi;
    private boolean forceRedraw;
    private GlyphPainterCache cache;
    
    /**
     * A replacement cache holds no reusable angle fields, so the next draw recomputes them for
     * every curve.
     */
    public GlyphPainterCache getCache(int w, int h) {
        if (cache == null || cache.w != w || cache.h != h) {
            cache = new GlyphPainterCache(w, h);
        }
        return cache;
    }

    public void paintSelectionRectangle(Dimension size, Graphics g, double x1, double y1, double x2, double y2) {
        var coordinateMapping = new CoordinateMapping(size, viewZoom);
        int inx1 = coordinateMapping.getInx1();
        int iny1 = coordinateMapping.getIny1();
        int inx2 = coordinateMapping.getInx2();
        int iny2 = coordinateMapping.getIny2();
        int w = inx2 - inx1;
        int h = iny2 - iny1;
        
        g.setColor(new Color(220, 200, 0));
        int xx1 = GlyphPainter.transformX(w, x1, inx1, viewZoom);
        int yy1 = GlyphPainter.transformY(h, y1, iny1, viewZoom);
        int xx2 = GlyphPainter.transformX(w, x2, inx1, viewZoom);
        int yy2 = GlyphPainter.transformY(h, y2, iny1, viewZoom);
        // The corners may arrive in any order from a drag; taking min and max keeps drawRect's
        // width and height non-negative, e.g. pixel corners (120, 40) and (80, 90) give a
        // rectangle at (80, 40) of size 40 by 50.
        int minx = Math.min(xx1, xx2);
        int maxx = Math.max(xx1, xx2);
        int miny = Math.min(yy1, yy2);
        int maxy = Math.max(yy1, yy2);
        g.drawRect(minx, miny, maxx - minx, maxy - miny);
    }

    public GlyphPainter(ViewZoom viewZoom) {
        this.viewZoom = viewZoom;
    }

    public void paintOnGraphics(Dimension size, Graphics g, Glyph glyph, Grid grid, Consumer<BufferedImage> backgroundPainter) {
        int h = (int) Math.round(size.getHeight());
        int w = (int) Math.round(size.getWidth());
        System.out.println("g width, height " + w + ", " + h);
        long t1 = System.nanoTime();
        // A new image with a dropped cache is needed when the component size changed, since the
        // cache arrays are indexed with the old width; otherwise the existing image is reused as
        // is unless forceRedraw was set, and only drawImage runs.
        boolean newBufferMandatory = bi == null || bi.getHeight() != h || bi.getWidth() != w;
        if (newBufferMandatory || forceRedraw) {
            if (newBufferMandatory) {
                bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                cache = null;
            }
            if (cache == null) {
                cache = new GlyphPainterCache(w, h);
            }
            cleanRaster(size, h, w);
            drawGlyph(size, bi, glyph, grid, viewZoom, cache, backgroundPainter, true, true);
        }
        g.drawImage(bi, 0, 0, null);
        // Cleared after every paint, so one forceRedraw request covers exactly one redraw.
        forceRedraw = false;
        long t2 = System.nanoTime();
        System.out.println("paintOnGraphics took " + (t2 - t1) / (1000 * 1000) + " ms");
    }

    /**
     * Resets every pixel, white inside the inner drawing area and light gray in the margin, before
     * drawGlyph runs, so nothing from the previous frame survives.
     */
    private void cleanRaster(Dimension size, int h, int w) {
        var coordinateMapping = new CoordinateMapping(size, viewZoom);
        int inx2 = coordinateMapping.getInx2();
        int inx1 = coordinateMapping.getInx1();
        int iny2 = coordinateMapping.getIny2();
        int iny1 = coordinateMapping.getIny1();
        WritableRaster raster = bi.getRaster();
        var borderColor = new int[]{240, 240, 240};
        var innerColor = new int[]{255, 255, 255};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                var pixel = (x < inx2 && x >= inx1 && y < iny2 && y >= iny1) ? innerColor : borderColor;
                raster.setPixel(x, y, pixel);
            }
        }
    }

    public void forceRedraw() {
        this.forceRedraw = true;
    }

    /**
     * Unlike forceRedraw, this also discards the reused angle fields and mask, so the next paint
     * rebuilds them for every curve.
     */
    public void invalidateCache() {
        this.forceRedraw = true;
        cache = null;
    }

    public static void drawGlyph(Dimension size, BufferedImage bi, Glyph glyph, Grid grid, ViewZoom viewZoom,
            GlyphPainterCache cache, Consumer<BufferedImage> backgroundPainter, boolean drawSelection, boolean drawGrid) {
        var coordinateMapping = new CoordinateMapping(size, viewZoom);
        int inx2 = coordinateMapping.getInx2();
        int inx1 = coordinateMapping.getInx1();
        int iny2 = coordinateMapping.getIny2();
        int iny1 = coordinateMapping.getIny1();
        WritableRaster raster = bi.getRaster();
        
        // The background painter runs first so that fill, skeletons, markers and grid land on top
        // of it.
        if (backgroundPainter!= null) {
            backgroundPainter.accept(bi);
        }        

        // After the previous flip the next buffers hold data from two draws back, so they are
        // emptied before being refilled.
        Arrays.fill(cache.selectionHintNext, 0);
        cache.selectionHintAsCurveCacheNext.clear();
        cache.renderHintAsCurveCacheNext.clear();

        var curves = glyph.curves;
        var color = new int[] { 10, 10, 10 };

        // Fill is computed per curve into the cache, then summed and painted; curves whose fields
        // are already cached skip the costly per-pixel computation.
        drawInnerToCache(curves, inx1, inx2, iny1, iny2, cache, viewZoom);
        drawInnerFromCache(color, inx1, inx2, iny1, iny2, cache, raster);
        
        if (drawSelection) {
            for (int i = 0; i < curves.size(); i++) {
                var curve = curves.get(i);
                // Bit i of the mask stands for curve i of glyph.curves, which is how
                // getSelectionHintFor turns mask bits back into curve indices.
                long curveBitMarker = 1L << i;
                drawCurveSkeletonToSelectionCache(curveBitMarker, curve, inx1, inx2, iny1, iny2, bi, cache, viewZoom);
            }
            for (var curve : curves) {
                if (curve.selected) {
                    GlyphPainter.drawCurveSkeletonAnchors(curve, inx1, inx2, iny1, iny2, bi, viewZoom);
                }
            }
            // Two passes: sel 0 draws the unselected points of selected curves and sel 1 the
            // selected points, so selected markers end up on top where they overlap.
            for (int sel = 0; sel <= 1; sel++) {
                for (var c : curves) {
                    if (c.selected) {
                        var filter = sel == 1;
                        drawPoint(c.p1, PointType.end, filter, inx1, inx2, iny1, iny2, bi, viewZoom);
                        drawPoint(c.p2, PointType.curve, filter, inx1, inx2, iny1, iny2, bi, viewZoom);
                        drawPoint(c.p3, PointType.curve, filter, inx1, inx2, iny1, iny2, bi, viewZoom);
                        drawPoint(c.p4, PointType.end, filter, inx1, inx2, iny1, iny2, bi, viewZoom);
                    }
                }
            }
        }
        
        if (drawGrid) {
            var xGuides = grid.getxGuides();
            var yGuides = grid.getyGuides();
            var xdiv = grid.getxGridDivision();
            var ydiv = grid.getyGridDivision();
            var guidesActive = grid.isGuidesActive();
            // The per-pixel scan runs only when there is a division or a non-empty guide list with
            // guides active.
            if (xdiv != null || ydiv != null || ((!xGuides.isEmpty() || !yGuides.isEmpty()) && guidesActive)) {
                int w = inx2 - inx1;
                int h = iny2 - iny1;
                // Half a pixel expressed in data units; e.g. a 400-pixel-wide area showing X1 = 0
                // to X2 = 2 gives epsX = 0.5 / 400 * 2 = 0.0025.
                double epsX = 0.5 / w * (viewZoom.getX2() - viewZoom.getX1());
                double epsY = 0.5 / h * (viewZoom.getY2() - viewZoom.getY1());
                int[] pixel = new int[3];
                for (int y = iny1; y < iny2; y++) {
                    boolean onYGuide = false;
                    boolean onYAxis = false;
                    double yinv = GlyphPainter.transformYinv(h, y, iny1, viewZoom);
                    if (ydiv != null) {
                        // A row lies on a division line when yinv * ydiv is within epsY * ydiv of
                        // an integer, i.e. within half a pixel of a multiple of 1 / ydiv; e.g.
                        // ydiv = 4 puts lines at data y 0, 0.25, 0.5 and so on.
                        var yinvdiv = (yinv + epsY / (ydiv + 1)) * ydiv;
                        if (Math.abs(Math.round(yinvdiv) - yinvdiv) <= epsY * ydiv) {
                            onYAxis = true;
                        }
                    }
                    // binarySearch returns the same index or insertion point for both probes
                    // unless a guide value lies between yinv - epsY and yinv + epsY, so differing
                    // results mark a guide within half a pixel; the guide lists must be sorted
                    // ascending for this to hold.
                    if (guidesActive && Collections.binarySearch(yGuides, yinv - epsY) != Collections.binarySearch(yGuides, yinv + epsY)) {
                        onYGuide = true;
                    }
                    for (int x = inx1; x < inx2; x++) {
                        // A row already on a division line or guide marks every pixel in it, so
                        // the per-column tests are skipped in that case.
                        boolean onAxis = onYAxis, onGuide = onYGuide;
                        double xinv = GlyphPainter.transformXinv(w, x, inx1, viewZoom);
                        if (!onYAxis && xdiv != null) {
                            var xinvdiv = (xinv + epsX / (xdiv + 1)) * xdiv;
                            if (Math.abs(Math.round(xinvdiv) - xinvdiv) <= epsX * xdiv) {
                                onAxis = true;
                            }
                        }
                        if (!onYGuide && guidesActive && Collections.binarySearch(xGuides, xinv - epsX) != Collections.binarySearch(xGuides, xinv + epsX)) {
                            onGuide = true;
                        }
                        // Guides take precedence over division lines: guide pixels are shifted
                        // toward green with clamping to 0..255, while division pixels get the low
                        // five bits of each sample flipped, which keeps the line visible over both
                        // white and dark fill.
                        if (onGuide) {
                            raster.getPixel(x, y, pixel);
                            pixel[0] = Integer.max(0, pixel[0] - 180);
                            pixel[1] = Integer.min(255, pixel[1] + 140);
                            pixel[2] = Integer.max(0, pixel[2] - 180);
                            raster.setPixel(x, y, pixel);
                        } else if (onAxis) {
                            raster.getPixel(x, y, pixel);
                            pixel[0] ^= 0b11111;
                            pixel[1] ^= 0b11111;
                            pixel[2] ^= 0b11111;
                            raster.setPixel(x, y, pixel);
                        }
                    }
                }
            }
        }
        // Makes this draw's mask and angle fields current for hit tests and for reuse by the next
        // draw.
        cache.flip();
    }

    private static void drawInnerToCache(ArrayList<Curve> curves, int inx1, int inx2, int iny1, int iny2,
            GlyphPainterCache cache, ViewZoom viewZoom) {
        long t1 = System.nanoTime();
        int w = inx2 - inx1;
        int h = iny2 - iny1;
        // Only curves present in glyph.curves are copied into the next map, so fields of removed
        // curves are dropped at the flip.
        for (var curve : curves) {
            double[] cachedAngles = cache.renderHintAsCurveCache.get(curve);
            if (cachedAngles != null) {
                cache.renderHintAsCurveCacheNext.put(curve, cachedAngles);
            } else {
                double[] angles = new double[w * h];
                cache.renderHintAsCurveCacheNext.put(curve, angles);
                // Rows are computed in parallel, each writing only its own slice of angles.
                // Coordinates are relative to the inner area (offset 0), matching
                // drawInnerFromCache, which adds inx1 and iny1 back when painting.
                IntStream.range(0, h).parallel().forEach(y -> {
                    double yy = GlyphPainter.transformYinv(h, y, 0, viewZoom);
                    for (int x = 0; x < w; x++) {
                        double xx = GlyphPainter.transformXinv(w, x, 0, viewZoom);
                        angles[w * y + x] = computeWa(curve, xx, yy);
                    }
                });
            }
        }
        long t2 = System.nanoTime();
        System.out.println("drawInnerToCache took " + (t2 - t1) / (1000 * 1000) + " ms");
    }

    private static void drawInnerFromCache(int[] color, int inx1, int inx2, int iny1, int iny2,
            GlyphPainterCache cache, WritableRaster raster) {
        long t1 = System.nanoTime();
        int w = inx2 - inx1;
        int h = iny2 - iny1;
        double[] angles = new double[w * h];
        
        var values = cache.renderHintAsCurveCacheNext.values();
        
        // Summing the signed angles every curve subtends gives, for closed outlines, 2π times the
        // winding number at that pixel: about 0 outside and ±2π per enclosing contour inside.
        IntStream.range(0, w * h).parallel().forEach(i -> {
            double sum = 0;        
            for (var value: values) {
                sum += value[i];
            }
            angles[i] = sum;
        });
        
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double wn = angles[w * y + x];
                // Comparing against π rather than zero tolerates rounding; any pixel with nonzero
                // winding is painted, whatever the direction of its contours.
                if (Math.abs(wn) > Math.PI) {
                    raster.setPixel(x + inx1, y + iny1, color);
                }
            }
        }
        
        long t2 = System.nanoTime();
        System.out.println("drawInnerFromCache took " + (t2 - t1) / (1000 * 1000) + " ms");
    }

    public static final double epsilon = 1.0e-8;

    /**
     * Endpoints are shifted by epsilon in both axes while p2 and p3 are not; since every curve
     * gets the same shift, an endpoint shared by two consecutive curves stays shared and the
     * outline stays closed.
     */
    private static double computeWa(Curve curve, double xx, double yy) {
        return computeWaSingle(xx, yy, curve.p1.x + epsilon, curve.p1.y + epsilon, curve.p2.x, curve.p2.y, curve.p3.x,
                curve.p3.y, curve.p4.x + epsilon, curve.p4.y + epsilon);
    }

    // Angle swept by the cubic as seen from (xx, yy); the curve is subdivided while the point lies in its control box.
    private static double computeWaSingle(double xx, double yy, double x1, double y1, double x2, double y2, double x3,
            double y3, double x4, double y4) {
        double boxminx = Double.min(Double.min(x1, x2), Double.min(x3, x4));
        double boxmaxx = Double.max(Double.max(x1, x2), Double.max(x3, x4));
        double boxminy = Double.min(Double.min(y1, y2), Double.min(y3, y4));
        double boxmaxy = Double.max(Double.max(y1, y2), Double.max(y3, y4));
        // A cubic stays inside the hull of its control points, hence inside this box; with the
        // point outside, the curve stays in a half-plane away from it and sweeps less than a
        // half-turn, so the atan2 angle between the rays to p1 and p4 equals the angle swept. E.g.
        // point (0,0), p1 (1,0), p4 (0,1): cross 1, dot 0, result +π/2, counterclockwise positive.
        if (xx < boxminx || xx > boxmaxx || yy < boxminy || yy > boxmaxy) {
            double dy1 = y1 - yy;
            double dx1 = x1 - xx;
            double dy4 = y4 - yy;
            double dx4 = x4 - xx;
            return Math.atan2(dy4 * dx1 - dy1 * dx4, dx1 * dx4 + dy1 * dy4);
        } else {
            double boxw = boxmaxx - boxminx;
            double boxh = boxmaxy - boxminy;
            double diagonal = Math.sqrt(boxw * boxw + boxh * boxh);
            // Otherwise the curve is split at t = 0.5 by de Casteljau midpoints and the two halves
            // summed; splits shrink the boxes, and once the diagonal is 0.001 data units or less
            // with the point still inside, the point counts as lying on the curve and π is
            // returned.
            if (diagonal > 0.001) {
                double split1p1x = x1, split1p1y = y1, split2p4x = x4, split2p4y = y4;
                double split1p2x = mid(x1, x2), split1p2y = mid(y1, y2), split2p3x = mid(x3, x4),
                        split2p3y = mid(y3, y4);
                double tmpx = mid(x2, x3), tmpy = mid(y2, y3);
                double split1p3x = mid(tmpx, split1p2x), split1p3y = mid(tmpy, split1p2y),
                        split2p2x = mid(tmpx, split2p3x), split2p2y = mid(tmpy, split2p3y);
                // Point shared by both halves, equal to the curve at t = 0.5.
                double split1p4_2p1x = mid(split1p3x, split2p2x), split1p4_2p1y = mid(split1p3y, split2p2y);
                return computeWaSingle(xx, yy, split1p1x, split1p1y, split1p2x, split1p2y, split1p3x, split1p3y,
                        split1p4_2p1x, split1p4_2p1y)
                        + computeWaSingle(xx, yy, split1p4_2p1x, split1p4_2p1y, split2p2x, split2p2y, split2p3x,
                                split2p3y, split2p4x, split2p4y);
            } else {
                return Math.PI;
            }
        }
    }

    private static double mid(double a, double b) {
        return (a + b) / 2;
    }

    /**
     * Evaluates one coordinate of a cubic Bézier in Bernstein form; t = 0 gives a1, t = 1 gives
     * a4, and t = 0.5 gives (a1 + 3*a2 + 3*a3 + a4) / 8.
     */
    public static double bezierCubic(double a1, double a2, double a3, double a4, double t) {
        double oneMinusT = 1 - t;
        double oneMinusT2 = oneMinusT * oneMinusT;
        double oneMinusT3 = oneMinusT2 * oneMinusT;
        double t2 = t * t;
        double t3 = t2 * t;

        return a1 * oneMinusT3 + 3 * a2 * oneMinusT2 * t + 3 * a3 * oneMinusT * t2 + a4 * t3;
    }

    private static void drawCurveSkeletonToSelectionCache(long curveBitMarker, Curve c, int inx1, int inx2, int iny1,
            int iny2, BufferedImage bi, GlyphPainterCache cache, ViewZoom viewZoom) {
        WritableRaster raster = bi.getRaster();
        boolean selected = c.selected;

        int[] color = new int[3];
        color[1] = 40;
        color[2] = 255;

        int w = inx2 - inx1;
        int h = iny2 - iny1;

        Point p1 = c.p1, p2 = c.p2, p3 = c.p3, p4 = c.p4;
        int tstepsMin = 40;
        double tInc = 1.0/tstepsMin, tDetailInc = 5.0e-6;
        boolean last = false;
        double eps = 1.0e-6;
        double eps1 = 1.0 - eps;
        
        // bxx and byy are one pixel's width and height in data units; distLimit, a quarter of that
        // pixel's diagonal, is the largest gap allowed between consecutive samples.
        double bxx = GlyphPainter.transformXinv(w, inx1 + 1, inx1, viewZoom) -
                GlyphPainter.transformXinv(w, inx1, inx1, viewZoom);
        double byy = GlyphPainter.transformYinv(h, iny1 + 1, iny1, viewZoom) -
                GlyphPainter.transformYinv(h, iny1, iny1, viewZoom);
        double distLimit = Math.sqrt(bxx * bxx + byy * byy) / 4.0;
        
        // t runs from eps toward 1 - eps; the final sample is clamped to 1 - eps and ends the loop
        // after being stamped.
        for (double tt = eps; !last; tt += tInc) {
            double bx = bezierCubic(p1.x, p2.x, p3.x, p4.x, tt);
            double by = bezierCubic(p1.y, p2.y, p3.y, p4.y, tt);
            if (tt > eps1) {
                tt = eps1;
                bx = bezierCubic(p1.x, p2.x, p3.x, p4.x, tt);
                by = bezierCubic(p1.y, p2.y, p3.y, p4.y, tt);
                last = true;
            } else {
                // The step is chosen anew per sample: starting at 1/40 it is halved until the next
                // point lies within distLimit or the step reaches about 5e-6, and the outer loop
                // then advances tt by that step. E.g. if 1/40 and 1/80 overshoot but 1/160 fits,
                // tt grows by 0.00625.
                for (tInc = 1.0/tstepsMin; tInc > tDetailInc; tInc /= 2) {
                    var ttPlus = tt + tInc;
                    var bxPlus = bezierCubic(p1.x, p2.x, p3.x, p4.x, ttPlus);
                    var byPlus = bezierCubic(p1.y, p2.y, p3.y, p4.y, ttPlus);
                    var bxDel = bx - bxPlus;
                    var byDel = by - byPlus;
                    var dist = Math.sqrt(bxDel * bxDel + byDel * byDel);
                    var shortEnoughDistance = dist < distLimit;
                    if (shortEnoughDistance) break;
                }
            }
            int xx = GlyphPainter.transformX(w, bx, inx1, viewZoom);
            int yy = GlyphPainter.transformY(h, by, iny1, viewZoom);
            // Radius is 15 / 3 = 5 pixels; offsets run from -5 to 4 with xr² + yr² < 25, so the
            // disk is not exactly centred on the sample.
            int r = Math.max(1, VERTEX_SIZE / 3);
            for (int yr = -r; yr < r; yr++) {
                for (int xr = -r; xr < r; xr++) {
                    if (xr*xr + yr*yr < r*r) {
                        int y = yy + yr;
                        int x = xx + xr;
                        // Only pixels inside the inner drawing area are marked, which keeps the
                        // index within the mask.
                        if (x < inx2 && x >= inx1 && y < iny2 && y >= iny1) {
                            // OR-ing keeps the bits of other curves, so a pixel near several
                            // curves reports all of them.
                            cache.selectionHintNext[cache.selectionAndRenderHintWidth * y + x] |= curveBitMarker;
                            if (selected) {
                                // Selected curves are also painted, with the first sample rising
                                // from 0 at the start to 255 at the end, showing the curve's
                                // direction.
                                color[0] = (int) Math.round(tt * 255.0);
                                raster.setPixel(x, y, color);
                            }
                        }
                    }
                }
            }
        }
        // Records a duplicate of the curve with its bit in the next selection map.
        cache.selectionHintAsCurveCacheNext.put(c.duplicate(), curveBitMarker);
    }

    private static void drawCurveSkeletonAnchors(Curve c, int inx1, int inx2, int iny1, int iny2, BufferedImage bi,
            ViewZoom viewZoom) {
        int w = inx2 - inx1;
        int h = iny2 - iny1;
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(0, 160, 255));
        g.setStroke(new BasicStroke(2.0f));

        int ix1 = transformX(w, c.p1.x, inx1, viewZoom);
        int iy1 = transformY(h, c.p1.y, iny1, viewZoom);
        int ix2 = transformX(w, c.p2.x, inx1, viewZoom);
        int iy2 = transformY(h, c.p2.y, iny1, viewZoom);
        int ix3 = transformX(w, c.p3.x, inx1, viewZoom);
        int iy3 = transformY(h, c.p3.y, iny1, viewZoom);
        int ix4 = transformX(w, c.p4.x, inx1, viewZoom);
        int iy4 = transformY(h, c.p4.y, iny1, viewZoom);

        // Control polygon p1-p2-p3-p4 in pink, then the closing chord from p4 back to p1 in red;
        // the Graphics2D is created per call and disposed afterwards.
        g.setColor(Color.pink);
        g.drawLine(ix1, iy1, ix2, iy2);
        g.drawLine(ix2, iy2, ix3, iy3);
        g.drawLine(ix3, iy3, ix4, iy4);
        g.setColor(Color.red);
        g.drawLine(ix4, iy4, ix1, iy1);
        g.dispose();
    }

    private static void drawPoint(Point p, PointType pointType, boolean selectionFilter, int inx1, int inx2, int iny1,
            int iny2, BufferedImage bi, ViewZoom viewZoom) {
        // Skips points whose selected flag differs from the filter, which lets drawGlyph draw
        // unselected and selected points in separate passes.
        if (p.selected != selectionFilter) {
            return;
        }
        int w = inx2 - inx1;
        int h = iny2 - iny1;
        Graphics2D g = bi.createGraphics();

        int ix = transformX(w, p.x, inx1, viewZoom);
        int iy = transformY(h, p.y, iny1, viewZoom);

        g.setColor(p.selected ? Color.magenta : Color.lightGray);
        g.setStroke(new BasicStroke(2.0f));
        final int vs2 = VERTEX_SIZE / 2;
        // End points get a square and curve points a circle, both VERTEX_SIZE across with their
        // corner vs2 = 7 pixels up and left of the point; any other type gets four short diagonal
        // strokes from 7 to 3 pixels out at the corners.
        if (pointType == PointType.end) {
            g.drawRect(ix - vs2, iy - vs2, VERTEX_SIZE, VERTEX_SIZE);
        } else if (pointType == PointType.curve) {
            g.drawOval(ix - vs2, iy - vs2, VERTEX_SIZE, VERTEX_SIZE);
        } else {
            final int vs4 = VERTEX_SIZE / 4;
            g.drawLine(ix - vs2, iy - vs2, ix - vs4, iy - vs4);
            g.drawLine(ix + vs2, iy - vs2, ix + vs4, iy - vs4);
            g.drawLine(ix - vs2, iy + vs2, ix - vs4, iy + vs4);
            g.drawLine(ix + vs2, iy + vs2, ix + vs4, iy + vs4);
        }
        g.dispose();
    }

    public ArrayList<Integer> getSelectionHintFor(int x, int y) {
        // Reads the mask of the last completed draw at image pixel (x, y) and lists its set bits
        // as curve indices in ascending order; e.g. hint 0b101 yields [0, 2]. x and y must lie
        // within the image the cache was built for; without a cache an empty list is returned.
        if (cache != null && cache.selectionHint != null) {
            long hint = cache.selectionHint[cache.selectionAndRenderHintWidth * y + x];
            var curveIndices = new ArrayList<Integer>();
            long j = 1L;
            for (int i = 0; i < 64; i++, j <<= 1) {
                if ((hint & j) != 0) {
                    curveIndices.add(i);
                }
            }
            return curveIndices;
        }
        return new ArrayList<>();
    }

    /**
     * Maps data x from [X1, X2] linearly onto the w columns starting at inx1, truncating toward
     * zero; e.g. X1 = 0, X2 = 10, w = 200, inx1 = 20 maps 2.5 to 20 + 50 = 70, and X2 itself to
     * inx1 + w, just past the area.
     */
    private static int transformX(int w, double x1, int inx1, ViewZoom viewZoom) {
        x1 = (x1 - viewZoom.getX1()) / (viewZoom.getX2() - viewZoom.getX1());
        return inx1 + (int) (x1 * w);
    }

    /**
     * Flips the axis so larger y goes up, with Y1 on the bottom row iny1 + h - 1; e.g. Y1 = 0, Y2
     * = 10, h = 100, iny1 = 0 maps 5 to 49 and Y2 to -1, one row above the area.
     */
    private static int transformY(int h, double y1, int iny1, ViewZoom viewZoom) {
        y1 = (y1 - viewZoom.getY1()) / (viewZoom.getY2() - viewZoom.getY1());
        return iny1 + h - 1 - (int) (y1 * h);
    }

    /**
     * Inverse of transformX for the left edge of a column: column inx1 gives X1, and each further
     * column adds (X2 - X1) / w.
     */
    private static double transformXinv(int w, int x1, int inx1, ViewZoom viewZoom) {
        double zeroToOne = (double) (x1 - inx1) / w;
        return viewZoom.getX1() + zeroToOne * (viewZoom.getX2() - viewZoom.getX1());
    }

    /**
     * Inverse of transformY: the bottom row gives Y1 and each row above adds (Y2 - Y1) / h, so the
     * top row gives Y1 + (h - 1) / h * (Y2 - Y1), which transformY maps back to iny1.
     */
    private static double transformYinv(int h, int y1, int iny1, ViewZoom viewZoom) {
        double zeroToOne = (double) (iny1 + h - 1 - y1) / h;
        return viewZoom.getY1() + zeroToOne * (viewZoom.getY2() - viewZoom.getY1());
    }
}
