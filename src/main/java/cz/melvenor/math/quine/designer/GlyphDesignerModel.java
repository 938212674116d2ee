/*
 * Holds a glyph's editable list of cubic curves and turns editing commands and mouse gestures into
 * changes to them, posting on two queues so listeners can update: one for changes to the list
 * itself and one for changes to coordinates or selection flags. Selection has two levels: whole
 * curves are selected, and within selected curves individual points carry their own flag; point
 * operations only look inside selected curves. Mouse input is expected as handlePress, then
 * handleDrag calls, then handleRelease or handleCancel, with the drag fields carrying state
 * between calls. Drawing a new curve is a two-step mode started by newCurve. Selections can also
 * be serialized to text or packed into a big integer, and the whole list imported or exported.
 */
package cz.melvenor.math.quine.designer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlRootElement;

public class GlyphDesignerModel {
	/**
	 * splitInto replaces the curves list with a new one, so code must not keep a reference to
	 * glyph.curves across a split.
	 */
	final Glyph glyph = new Glyph();
	private GlyphDefaults glyphDefaults = new GlyphDefaults();
	/**
	 * Posted when curves are added, removed, split, pasted or imported, and while a new curve is
	 * being drawn; some posts carry an Added or MultiRemoved payload.
	 */
	private EventQueue changesToLayout = new EventQueue();
	/**
	 * Posted for every change of point positions or selection flags, and after a cancel so the
	 * cleared rectangle state is seen.
	 */
	private EventQueue changesToCurves = new EventQueue();
	// drag vars
	private MousePos pressLocation;
	/**
	 * Raw, unclipped press position; a new curve starts here instead of at the first drag position
	 * when it is set.
	 */
	private MousePos precisePressLocation;
	/**
	 * True from handlePress until the first handleDrag or release, so only the first drag decides
	 * what kind of gesture this is.
	 */
	private boolean pressBefore;
	/**
	 * Null when no curve is being drawn; expectingP1 waits for the first drag, expectingP4 means
	 * the last curve's end follows the mouse.
	 */
	private GlyphDesignerModel.NewMode newMode;
	/**
	 * Anchor corner of a rectangle selection; being non-null is what marks the rectangle gesture
	 * as active, while rectangleSelectionEnd tracks the latest drag position.
	 */
	private MousePos rectangleSelection;
	private MousePos rectangleSelectionEnd;
	public MousePos getRectangleSelection() { return rectangleSelection; }
	public MousePos getRectangleSelectionEnd() { return rectangleSelectionEnd; }
	
	public void alignPointsTop() {
		// Uses the largest y among flagged points, e.g. y values 0.2 and 0.5 both become 0.5;
		// associated points are not moved, and with nothing selected the Optional is empty and
		// only the event is posted.
		Optional<Double> od = getSelectedPointOnlyStream().map((p)->p.y).max(Double::compareTo);
		od.ifPresent(d -> getSelectedPointOnlyStream().forEach(p -> p.y = d));
		changesToCurves.postEvent();
	}
	
	public void alignPointsBottom() {
		Optional<Double> od = getSelectedPointOnlyStream().map((p)->p.y).min(Double::compareTo);
		od.ifPresent(d -> getSelectedPointOnlyStream().forEach(p -> p.y = d));
		changesToCurves.postEvent();
	}
	
	public void alignPointsRight() {
		Optional<Double> od = getSelectedPointOnlyStream().map((p)->p.x).max(Double::compareTo);
		od.ifPresent(d -> getSelectedPointOnlyStream().forEach(p -> p.x = d));
		changesToCurves.postEvent();
	}
	
	public void alignPointsLeft() {
		Optional<Double> od = getSelectedPointOnlyStream().map((p)->p.x).min(Double::compareTo);
		od.ifPresent(d -> getSelectedPointOnlyStream().forEach(p -> p.x = d));
		changesToCurves.postEvent();
	}

	
	public void movePoints(double dx, double dy) {
		// Moves only points whose own flag is set, unlike dragging, which also moves associated
		// close points.
		getSelectedPointOnlyStream().forEach(p -> p.moveRel(dx, dy));
		changesToCurves.postEvent();
	}
	
	public void clear() {
		glyph.curves.clear();
		changesToLayout.postEvent();
	}

	public void flipDirection() {
		getSelectedCurveStream().forEach(c -> {
			// All four new ends are read from c2, whose fields are never reassigned, so no
			// assignment overwrites a value still to be read, as assigning c.p1 = c.p4 first
			// would.
			Curve c2 = c.duplicate();
			
			c.p1 = c2.p4;
			c.p2 = c2.p3;
			c.p3 = c2.p2;
			c.p4 = c2.p1;
		});
		changesToCurves.postEvent();
	}
	
	public void split1div4() {
		splitInto(new CurveSplitterDiv(0.25));
	}
	
	public void split2div4() {
		splitInto(new CurveSplitterDiv(0.5));
	}
	
	public void split3div4() {
		splitInto(new CurveSplitterDiv(0.75));
	}

	/**
	 * Splits a cubic curve at parameter position by repeated interpolation, giving two curves that
	 * together trace the original.
	 */
	static class CurveSplitterDiv implements CurveSplitter {
		private final double position;
		
		CurveSplitterDiv(double position) {
			this.position = position;
		}

		@Override
		public Stream<Curve> split(Curve c) {
			double split1p1x = c.p1.x;
			double split1p1y = c.p1.y;
			double split2p4x = c.p4.x;
			double split2p4y = c.p4.y;

			// Example at position 0.5 with x values 0, 0, 1, 1: split1p2x 0, split2p3x 1, tmpx
			// 0.5, split1p3x 0.25, split2p2x 0.75, and the shared join lands at 0.5.
			double split1p2x = mid(c.p1.x, c.p2.x);
			double split1p2y = mid(c.p1.y, c.p2.y);
			double split2p3x = mid(c.p3.x, c.p4.x);
			double split2p3y = mid(c.p3.y, c.p4.y);
			double tmpx = mid(c.p2.x, c.p3.x);
			double tmpy = mid(c.p2.y, c.p3.y);
			double split1p3x = mid(split1p2x, tmpx);
			double split1p3y = mid(split1p2y, tmpy);
			double split2p2x = mid(tmpx, split2p3x);
			double split2p2y = mid(tmpy, split2p3y);
			double split1p4_2p1x = mid(split1p3x, split2p2x);
			double split1p4_2p1y = mid(split1p3y, split2p2y);
			
			// The join is built as two distinct Point objects, so the end of the first half and
			// the start of the second are separate instances.
			return Stream.of(
				new Curve(new Point(split1p1x, split1p1y), new Point(split1p2x, split1p2y), new Point(split1p3x, split1p3y), new Point(split1p4_2p1x, split1p4_2p1y), true),
				new Curve(new Point(split1p4_2p1x, split1p4_2p1y), new Point(split2p2x, split2p2y), new Point(split2p3x, split2p3y), new Point(split2p4x, split2p4y), true)
			);
		}
		
		private double mid(double a, double b) {
			// Linear interpolation: position 0 gives a, 1 gives b, 0.25 gives a quarter of the
			// way.
			return a + (b - a) * position;
		}
	}
	
	private void splitInto(CurveSplitter curveSplitter) {
		// Builds a new list keeping curve order, with each selected curve replaced in place by its
		// two halves; the layout event is posted as well because the curve count changes.
		glyph.curves = glyph.curves.stream().flatMap(c -> {
			if (c.selected) {
				return curveSplitter.split(c);
			} else {
				return Stream.of(c);
			}
		}).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
		changesToCurves.postEvent();
		changesToLayout.postEvent();
	}
	
	@FunctionalInterface
	static interface CurveSplitter {
		Stream<Curve> split(Curve c);
	}
	
	public static enum NewMode {
		expectingP1,
		expectingP4;
	}

	public EventQueue getChangesToLayout() {
		return changesToLayout;
	}

	public EventQueue getChangesToCurves() {
		return changesToCurves;
	}
	
	public void selectCurveAll() {
		glyph.curves.forEach(Curve::select);
		changesToCurves.postEvent();
	}
	
	public void selectCurveNone() {
		glyph.curves.forEach(Curve::deselect);
		changesToCurves.postEvent();
	}
	
	/**
	 * Clears all curve selection first and ignores out-of-range indices, so (0, 5) on three curves
	 * selects only curve 0.
	 */
	public void selectCurveMulti(int... selectedIndices) {
		glyph.curves.forEach(Curve::deselect);
		ArrayList<Curve> curves = glyph.curves;
		for (int selectedIndex : selectedIndices) {
			if (selectedIndex >= 0 && selectedIndex < curves.size()) {
				curves.get(selectedIndex).select();
			}
		}
		changesToCurves.postEvent();
	}
	
	public void addCurveToSelection(int idx) {
		ArrayList<Curve> curves = glyph.curves;
		if (idx >= 0 && idx < curves.size()) {
			curves.get(idx).select();
		}
		changesToCurves.postEvent();
	}
	
	public void removeCurveFromSelection(int idx) {
		ArrayList<Curve> curves = glyph.curves;
		if (idx >= 0 && idx < curves.size()) {
			curves.get(idx).deselect();
		}
		changesToCurves.postEvent();
	}

	
	/**
	 * Returns the index of the first selected curve, or -1 when none is.
	 */
	public int getSelectedIndex() {
		ArrayList<Curve> curves = glyph.curves;
		for (int i = 0; i < curves.size(); i++) {
			Curve curve = curves.get(i);
			if (curve.selected) {
				return i;
			}
		}
		return -1;
	}
	
	public void removeCurves() {
		glyph.curves.removeIf(curve -> curve.selected);
		// MultiRemoved carries no indices, so listeners have to re-read the list to learn what
		// remains.
		changesToLayout.postEvent(new MultiRemoved());
	}
	
	public void newCurve() {
		// Only arms the mode; the curve itself is created on the first drag after a press.
		newMode = NewMode.expectingP1;
		selectCurveNone();
		changesToLayout.postEvent();
	}
	
	/**
	 * All four points start at the grid-clipped position, so the curve begins as a single spot; it
	 * is appended and selected, and Added reports its index as the last one.
	 */
	private void handleNewStart(Grid grid, MousePos mousePos) {
		newMode = NewMode.expectingP4;
		mousePos = grid.clipToGrid(mousePos);
		Curve c = new Curve();
		c.p1 = new Point(mousePos.x, mousePos.y);
		c.p2 = new Point(mousePos.x, mousePos.y);
		c.p3 = new Point(mousePos.x, mousePos.y);
		c.p4 = new Point(mousePos.x, mousePos.y);
		c.selected = true;
		glyph.curves.add(c);
		int index = glyph.curves.size() - 1;
		changesToLayout.postEvent(new Added(index));
		changesToCurves.postEvent();
	}
	
	private void handleNewCont(Grid grid, MousePos mousePos) {
		mousePos = grid.clipToGrid(mousePos);
		// Assumes the curve being drawn is the last one in the list; p1 and p2 stay at the start
		// while p3 and p4 follow the cursor, so the curve stays a straight segment while drawn.
		Curve lastCurve = glyph.curves.get(glyph.curves.size() - 1);
		lastCurve.p3.moveTo(mousePos);
		lastCurve.p4.moveTo(mousePos);
		changesToLayout.postEvent();
		changesToCurves.postEvent();
	}
	
	private void handleNewFinish(Grid grid, MousePos mousePos) {
		// The mode is cleared before the final update so later drags no longer move the curve's
		// end.
		newMode = null;
		handleNewCont(grid, mousePos);
	}
	
	public Stream<Point> getAllPointsInSelectedCurvesStream() {
		return getSelectedCurveStream().flatMap(c -> c.allPoints().stream());
	}
	
	public class Removed {
		private final int index;
		public Removed(int index) {
			super();
			this.index = index;
		}
		public int getIndex() {
			return index;
		}
	}
	
	public class MultiRemoved {}

	public class Added {
		private final int index;
		public Added(int index) {
			super();
			this.index = index;
		}
		public int getIndex() {
			return index;
		}
	}

	public void handlePosition(Grid grid, final MousePos mousePos) {
		// Without a button pressed, only a curve waiting for its end follows the cursor.
		if (newMode == NewMode.expectingP4) {
			handleNewCont(grid, mousePos);
		}
	}
	
	public void handleDrag(Grid grid, final MousePos m) {
		// A null position is ignored; the drag continues once the mouse returns.
		if (m == null) return;
		if (pressBefore) {
			pressBefore = false;
			if (newMode == NewMode.expectingP1) {
				// A press outside the square starts the curve at the first drag position inside.
				handleNewStart(grid, precisePressLocation != null ? precisePressLocation : m);
				return;
			}
			// Points of selected curves closer than the click size, nearest first.
			final List<PointAndDistance> closestPointsAndDistance = getClosestPointsAndDistance(m);
			Optional<PointAndDistance> first = closestPointsAndDistance.stream().filter(pd -> pd.p.selected).findFirst();
			// Grabbing an already selected point shifts the whole selection so that point lands on
			// the clipped cursor, e.g. nearest selected at (0.30, 0.40) and cursor at (0.35, 0.40)
			// moves everything by dx 0.05, dy 0.
			if (first.isPresent()) {
				// drag existing selection
				MousePos mc = grid.clipToGrid(m);
				Point pClosest = first.get().p;
				double dx = mc.x - pClosest.x;
				double dy = mc.y - pClosest.y;
				getSelectedPointStream().forEach(p -> p.moveRel(dx, dy));
				pressLocation = mc;
				changesToCurves.postEvent();
			} else if (!closestPointsAndDistance.isEmpty()) {
				// remove selection and start dragging
				getSelectedPointStream().forEach(p -> p.selected = false);
				MousePos mc = grid.clipToGrid(m);
				Point pClosest = closestPointsAndDistance.get(0).p;
				double dx = mc.x - pClosest.x;
				double dy = mc.y - pClosest.y;
				closestPointsAndDistance.forEach(pd -> {
					pd.p.selected = true;
					// The nearest grabbed point snaps onto the cursor and the others keep their
					// offsets to it. The following handleDragOrFinish then sees a zero delta.
					pd.p.moveRel(dx, dy);
				});
				pressLocation = mc;
				changesToCurves.postEvent();
			}
			else {
				// start selection rectangle
				pressLocation = null;
				rectangleSelection = m;
			}
		}
		// Reached on every later drag; the first drag of a new curve returned above.
		if (newMode == NewMode.expectingP4) {
			handleNewCont(grid, m);
		}
		if (pressLocation != null) {
			handleDragOrFinish(grid, pressLocation, m);
		}
		if (rectangleSelection != null) {
			rectangleSelectionEnd = m;
			changesToCurves.postEvent();
		}
	}
	
	/**
	 * Works incrementally: moves by the difference between the clipped cursor and the last stored
	 * position, then stores the new one, so a step from x 0.30 to 0.32 moves by 0.02 once; a null
	 * clipped position skips the step. The parameter shadows the field, which is updated through
	 * this.
	 */
	private void handleDragOrFinish(Grid grid, MousePos pressLocation, final MousePos m) {
		MousePos mousePos = grid.clipToGrid(m);
		if (mousePos != null) {
			double dx = mousePos.x - pressLocation.x;
			double dy = mousePos.y - pressLocation.y;
			getSelectedPointStream().forEach(p -> p.moveRel(dx, dy));
			this.pressLocation = mousePos;
			getChangesToCurves().postEvent();
		}
	}

	public void handlePress(Grid grid, final MousePos m) {
		// Nothing is decided here; the first drag or the release interprets the press using both
		// the clipped and the raw position.
		pressLocation = grid.clipToGrid(m);
		precisePressLocation = m;
		pressBefore = true;
	}
	
	/**
	 * Order matters: the new curve is finished and the last drag delta applied before the
	 * rectangle selection is evaluated. A release outside the square cancels the gesture.
	 */
	public void handleRelease(Grid grid, final MousePos pos) {
		if (pos == null) {
			handleCancel();
			return;
		}
		pressBefore = false;
		if (newMode == NewMode.expectingP4) {
			handleNewFinish(grid, pos);
		}
		if (pressLocation != null) {
			handleDragOrFinish(grid, pressLocation, pos);
			// Cleared so a drag without a new press cannot move points.
			pressLocation = null;
		}
		if (rectangleSelection != null) {
			MousePos from = rectangleSelection;
			MousePos to = pos;
			// Cleared before evaluation so the rectangle gesture ends even though
			// selectByRectangle posts its own event.
			rectangleSelection = null;
			selectByRectangle(from, to);
		}
	}
	
	private void selectByRectangle(MousePos from, MousePos to) {
		// With no curve selected, selects every curve having any point inside the rectangle;
		// otherwise adds the points of already selected curves that lie inside it to the point
		// selection, keeping existing point flags.
		if (!getSelectedCurveStream().findFirst().isPresent()) {
			for (Curve curve : glyph.curves) {
				for (Point point : curve.allPoints()) {
					if (pointInsideMouseRectangle(from, to, point)) {
						curve.select();
					}
				}
			}
			getChangesToCurves().postEvent();
		}
		else {
			for (Curve curve : glyph.curves) {
				if (curve.selected) {
					for (Point point : curve.allPoints()) {
						if (pointInsideMouseRectangle(from, to, point)) {
							point.selected = true;
						}
					}
				}
			}
			getChangesToCurves().postEvent();
		}
	}
	
	private static boolean pointInsideMouseRectangle(MousePos from, MousePos to, Point point) {
		// Bounds are inclusive and built with min and max, so the rectangle works whichever way it
		// was dragged.
		return point.x <= Math.max(from.x, to.x)
			&&
			point.x >= Math.min(from.x, to.x)
			&&
			point.y <= Math.max(from.y, to.y)
			&&
			point.y >= Math.min(from.y, to.y)
		;
	}

	/**
	 * Ordered by distance only, which sorted() in getClosestPointsAndDistance relies on.
	 */
	static class PointAndDistance implements Comparable<PointAndDistance> {
		Point p;
		double distance;
		
		public PointAndDistance(Point p, double distance) {
			super();
			this.p = p;
			this.distance = distance;
		}

		@Override
		public int compareTo(PointAndDistance o) {
			return Double.compare(distance, o.distance);
		}
	}
	
	PointAndDistance getPointDistance(Point p, MousePos mp) {
		// Euclidean distance between the point and the mouse position.
		return new PointAndDistance(p, Math.sqrt(Math.pow(p.x - mp.x, 2) + Math.pow(p.y - mp.y, 2)));
	}
	
	/**
	 * Returns true when the click changed or handled point selection; with mod1 set it returns
	 * false without changes.
	 */
	public boolean handleClick(Grid grid, final MousePos m) {
		if (m == null) {
			return false;
		}
		final List<PointAndDistance> closest = getClosestPointsAndDistance(m);
		if (m.mod1) {
			return false;
		}
		if (m.mod2) {
			if (!closest.isEmpty()) {
				// Toggles the nearby group as one: every near point takes the opposite of the
				// nearest point's state; an event is posted per point.
				boolean change = !closest.get(0).p.selected;
				for (PointAndDistance pd : closest) {
					pd.p.selected = change;
					changesToCurves.postEvent();
				}
			}
			return true;
		}
		if (!closest.isEmpty()) {
			// cycle the point selection through the points near the click
			
			int selectedClosestCount = 0;
			// Stays -1 when no nearby point is selected, so the modulo step below picks index 0.
			int firstSelectedClosestIndex = -1;
			int index = 0;
			for (PointAndDistance pd : closest) {
				if (pd.p.selected) {
					selectedClosestCount += 1;
					if (firstSelectedClosestIndex == -1) {
						firstSelectedClosestIndex = index;
					}
				}
				index += 1;
			}
			
			int selectedCount = (int) getSelectedPointStream().filter(p -> p.selected).count();
			System.out.println("selectedCount: " + selectedCount);
			// clear point selection
			getSelectedPointStream().forEach(p -> p.selected = false);
			// select the next item
			closest.get((firstSelectedClosestIndex + 1) % closest.size()).p.selected = true;
			changesToCurves.postEvent();
			return true;
		}
		return false;
	}
	
	private List<PointAndDistance> getClosestPointsAndDistance(final MousePos m) {
		// The threshold is strict, so a point exactly at the click size is not near.
		return getAllPointsInSelectedCurvesStream().map(p -> getPointDistance(p, m))
			.filter(pd -> pd.distance < m.getClickSize())
			.sorted()
			.collect(Collectors.toList());
	}

	/**
	 * A curve already being drawn stays as drawn so far.
	 */
	public void handleCancel() {
		// Resets every piece of gesture state so the next press starts fresh.
		pressBefore = false;
		pressLocation = null;
		precisePressLocation = null;
		newMode = null;
		rectangleSelection = null;
		rectangleSelectionEnd = null;
		changesToCurves.postEvent();
	}

	public Stream<Curve> getSelectedCurveStream() {
		// Lazy stream over the live list, evaluated only when consumed.
		return glyph.curves.stream().filter(c -> c.selected);
	}
	
	public static boolean closePointsRelation(Point p1, Point p2) {
		// Both axes must differ by less than 0.002, so (0.5, 0.5) and (0.501, 0.499) are related.
		return almostEquals(p1.x, p2.x) && almostEquals(p1.y, p2.y) ;
	}

	private static boolean almostEquals(double a, double b) {
		return Math.abs(a - b) < 0.002;
	}
	
	public Stream<Point> getSelectedPointStream() {
		// Collects flagged points of selected curves plus the points allAssociatedPoints returns
		// for them under closePointsRelation, deduplicated by identity so a shared instance
		// appears once. The list is built eagerly, letting callers change flags while consuming
		// the result.
		final IdentityHashMap<Point, Point> seen = new IdentityHashMap<>();
		final List<Point> result = new ArrayList<>();
		getSelectedCurveStream().forEachOrdered(c -> {
			for (Point p : c.allPoints()) {
				if (p.selected) {
					if (!seen.containsKey(p)) {
						seen.put(p, p);
						result.add(p);
					}
					// also add associated points
					{
						for (Point pAssoc : c.allAssociatedPoints(p, GlyphDesignerModel::closePointsRelation)) { 
							if (!seen.containsKey(pAssoc)) {
								seen.put(pAssoc, pAssoc);
								result.add(pAssoc);
							}
						}
					}
					
				}
			}
		});
		return result.stream();
	}
	
	public Stream<Point> getSelectedPointOnlyStream() {
		// Only points whose own flag is set, without associated points.
		return getSelectedCurveStream().flatMap(c -> c.allPoints().stream().filter(p -> p.selected));
	}
	
	public Stream<Point> getSelectedEndPointsStream() {
		return getSelectedCurveStream().flatMap(c -> c.allEndPoints().stream()).filter(p -> p.selected);
	}
	
	public void moveRel(double dx, double dy) {
		// Moves whole selected curves regardless of point flags.
		getSelectedCurveStream().forEach(c -> c.moveRel(dx, dy));
		changesToCurves.postEvent();
	}
	

	// rotate and flip methods - pivot is the single selected point, otherwise the average of the selected end points
	
	private MousePos getPivot() {
		// Two elements are enough to tell whether exactly one point is selected; associated points
		// count here, so a point with a coincident partner falls through to the average.
		List<Point> points = getSelectedPointStream().limit(2).collect(Collectors.toList());
		if (points.size() == 1) {
			Point p = points.get(0);
			return new MousePos(p.x, p.y);
		}
		// Arrays let the lambda accumulate, since it cannot assign captured locals; end points
		// (0.2, 0.4) and (0.6, 0.8) give a pivot of (0.4, 0.6).
		final double[] sums = new double[2];
		final int[] count = new int[1];
		getSelectedCurveStream().flatMap(c -> c.allEndPoints().stream()).filter(p -> p.selected).forEach(p -> {
			sums[0] += p.x;
			sums[1] += p.y;
			count[0]++;
		});
		// Without selected end points there is no pivot, and the rotate and flip commands then do
		// nothing and post no event.
		if (count[0] == 0) return null;
		
		return new MousePos(sums[0] / count[0], sums[1] / count[0]);
	}
	
	public void rotateCCW() { 
		MousePos pivot = getPivot();
		if (pivot != null) {
			getSelectedCurveStream().forEach(c -> c.rotateCCW(pivot));
			changesToCurves.postEvent(); 
		}
	
	}
	public void rotateCW() { 
		MousePos pivot = getPivot();
		if (pivot != null) {
			getSelectedCurveStream().forEach(c -> c.rotateCW(pivot));
			changesToCurves.postEvent(); 
		}
	}

	public void flipLeftRight() {
		MousePos pivot = getPivot();
		if (pivot != null) {
			getSelectedCurveStream().forEach(c -> c.flipLeftRight(pivot));
			changesToCurves.postEvent(); 
		}
	}
	
	public void flipTopBottom() {
		MousePos pivot = getPivot();
		if (pivot != null) {
			getSelectedCurveStream().forEach(c -> c.flipTopBottom(pivot));
			changesToCurves.postEvent(); 
		}
	}

	public void makeLine() {
		getSelectedCurveStream().forEach(c -> {
			// The control points take the end positions read from the duplicate, so each selected
			// curve draws as a straight segment from p1 to p4.
			Curve c2 = c.duplicate();
			c.p2 = c2.p1;
			c.p3 = c2.p4;
		});
		changesToCurves.postEvent();
	}
	
	@XmlRootElement
	public static class CurveList {
		public CurveList() {
		}
		
		public CurveList(List<Curve> curves) {
			this.curves = new ArrayList<>(curves);
		}
		
		public ArrayList<Curve> curves = new ArrayList<>();

		@Override
		public String toString() {
			return "CurveList{" +
				"curves=" + curves +
				'}';
		}
	}
	
	public String serializeSelection() {
		return Persistence.serializeObject(new CurveList(getSelectedCurveStream().collect(Collectors.toList())));
	}
	
	/**
	 * Packs each coordinate as one base-1000 digit, eight per curve starting with p4.y, so the
	 * last curve's p1.x is the least significant digit; one curve with only p1.x at 0.5 gives
	 * k=500. p counts curves and g is the base.
	 */
	public String serializeSelectionAsNumber() {
		BigInteger k = BigInteger.ZERO;
		int p = 0;
		int g = 1_000;
		BigInteger bg = BigInteger.valueOf(g);
		for (Curve curve : getSelectedCurveStream().collect(Collectors.toList())) {
			k = addCoordinate(k, g, bg, curve.p4.y);
			k = addCoordinate(k, g, bg, curve.p4.x);
			k = addCoordinate(k, g, bg, curve.p3.y);
			k = addCoordinate(k, g, bg, curve.p3.x);
			k = addCoordinate(k, g, bg, curve.p2.y);
			k = addCoordinate(k, g, bg, curve.p2.x);
			k = addCoordinate(k, g, bg, curve.p1.y);
			k = addCoordinate(k, g, bg, curve.p1.x);
			p++;
		}
		String ls = System.lineSeparator();
		return "k=" + k + ls + "p=" + p + ls + "g=" + g;
	}

	private BigInteger addCoordinate(BigInteger k, int g, BigInteger bg, double coordinate) {
		if (coordinate < 0 || coordinate >= 1) throw new RuntimeException("coordinate outside of range 0 to 1: " + coordinate);
		// Truncates toward zero, so 0.9999 becomes digit 999; any coordinate outside [0, 1) aborts
		// the whole export with an exception, and the model itself is left unchanged.
		return k.multiply(bg).add(BigInteger.valueOf((long)(coordinate * g)));
	}

	public int pasteSerialized(final String data) {
		// Pasted curves are appended after the existing ones; the cast fails if the data holds a
		// different type.
		CurveList curveList = (CurveList) Persistence.deserializeObject(data);
		glyph.curves.addAll(curveList.curves);
		changesToLayout.postEvent();
		changesToCurves.postEvent();
		return curveList.curves.size();
	}

	public CurveList exportData() {
		// The list is copied but the curves are shared, so editing exported curves changes the
		// model.
		return new CurveList(this.glyph.curves);
	}

	public void importData(CurveList dto) {
		// Replaces contents while keeping the same list object.
		this.glyph.curves.clear();
		this.glyph.curves.addAll(dto.curves);
		changesToLayout.postEvent();
		changesToCurves.postEvent();
	}

	public GlyphDefaults getGlyphDefaults() {
		return glyphDefaults;
	}

}
