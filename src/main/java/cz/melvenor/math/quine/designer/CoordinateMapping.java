/*
 * Converts mouse positions on a component of the given size into view-zoom coordinates, using a
 * centered square of side min(w, h) as the drawing area; positions outside it map to null.
 */
package cz.melvenor.math.quine.designer;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

public class CoordinateMapping {
	public static int MOUSE_CLOSE_CLICK_PIXELS = 5;

	private final ViewZoom viewZoom;

	private int w, h;
	private int inx1, inx2, iny1, iny2;
	private final int inw, inh;


	public MousePos mouseEventToMousePos(MouseEvent mouseEvent) {
		int x = mouseEvent.getX();
		int y = mouseEvent.getY();
		if (x < inx2 && x >= inx1 && y < iny2 && y >= iny1) {
			// The square's right and bottom edges are exclusive, and screen y is flipped; the
			// third value scales MOUSE_CLOSE_CLICK_PIXELS by the view diagonal, e.g. inw=500 and a
			// 10×10 view give 5/500×14.14≈0.14.
			double zeroToOneX = (double) (x - inx1) / inw;
			double zeroToOneY = 1.0 - (double) (y - iny1) / inh;
			double vzW = viewZoom.getX2() - viewZoom.getX1();
			double vzH = viewZoom.getY2() - viewZoom.getY1();
			return new MousePos(viewZoom.getX1() + (zeroToOneX * vzW)
					, viewZoom.getY1() + (zeroToOneY * vzH)
					, (double) MOUSE_CLOSE_CLICK_PIXELS / inw * Math.sqrt(Math.pow(vzW, 2) + Math.pow(vzH, 2))
					, mouseEvent.isShiftDown()
					, mouseEvent.isControlDown()
			);
		} else {
			return null;
		}

	}

	public CoordinateMapping(Dimension size, ViewZoom viewZoom) {
		w = (int) Math.round(size.getWidth());
		h = (int) Math.round(size.getHeight());
		this.viewZoom = viewZoom;
		// Example: 800×600 gives a 600 square with inx1=100, inx2=700, iny1=0, iny2=600.
		inw = Math.min(w, h);
		inh = Math.min(w, h);
		inx1 = (w - inw) / 2;
		inx2 = inx1 + inw;
		iny1 = (h - inh) / 2;
		iny2 = iny1 + inh;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public int getInx1() {
		return inx1;
	}

	public int getInx2() {
		return inx2;
	}

	public int getIny1() {
		return iny1;
	}

	public int getIny2() {
		return iny2;
	}
}
