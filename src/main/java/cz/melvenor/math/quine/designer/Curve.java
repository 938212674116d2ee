/*
 * Models a curve segment with end points p1 and p4 and control points p2, tied to p1, and p3, tied
 * to p4, plus a selection flag; moves, rotations and flips are applied to each point in turn.
 */
package cz.melvenor.math.quine.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 *
 * P1          P2--------\
 *  \         /           \
 *    \      /             \
 *      \   /                \
 *        \/                  \
 *        /\                   \
 *      /   \                   \
 *    /      \                   P3
 *  /         \                 /
 * P4          \---------------/
 *
 *
 */
public class Curve {
	public Point p1, p2, p3, p4;
	public boolean selected;

	public Curve(Point p1, Point p2, Point p3, Point p4, boolean selected) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
		this.selected = selected;
	}

	public Curve() {
	}

	public List<Point> allPoints() {
		// The order is p1, p2, p4, p3, so each end point is followed by its own control point.
		return Arrays.asList(p1, p2, p4, p3);
	}

	public List<Point> allEndPoints() {
		return Arrays.asList(p1, p4);
	}

	public List<Point> allCurveControlPoints() {
		return Arrays.asList(p2, p3);
	}

	/**
	 * Matches by identity: p1 yields p2 and p4 yields p3 when pr accepts the pair; any other
	 * point, including a control point, gives an empty list.
	 */
	public List<Point> allAssociatedPoints(Point p, PointRelation pr) {
		ArrayList<Point> ap = new ArrayList<>();
		if (p == p1 && pr.apply(p1, p2)) {
			ap.add(p2);
		}
		if (p == p4 && pr.apply(p4, p3)) {
			ap.add(p3);
		}
		return ap;
	}

	public String describePoint(Point p) {
		if (p == p1) return "P1";
		if (p == p2) return "P2";
		if (p == p3) return "P3";
		if (p == p4) return "P4";
		// Null for a point this curve doesn't hold, compared by identity.
		return null;
	}

	@Override
	public String toString() {
		return "Curve{" +
				", p1=" + p1 +
				", p2=" + p2 +
				", p3=" + p3 +
				", p4=" + p4 +
				", selected=" + selected +
				'}';
	}

	/**
	 * Calls duplicate on all four points, so each must be non-null; the selected flag is carried
	 * over.
	 */
	public Curve duplicate() {
		Curve curve = new Curve();
		curve.p1 = p1.duplicate();
		curve.p2 = p2.duplicate();
		curve.p3 = p3.duplicate();
		curve.p4 = p4.duplicate();
		curve.selected = selected;
		return curve;
	}

	public void deselect() {
		this.selected = false;
		for (Point p : allPoints()) {
			p.selected = false;
		}
	}

	public void select() {
		// Unlike deselect, this leaves the points' own flags unchanged.
		this.selected = true;
	}

	public void moveRel(double dx, double dy) {
		allPoints().forEach(p -> p.moveRel(dx, dy));
	}

	public void rotateCCW(MousePos pivot) {
		allPoints().forEach(p -> p.rotateCCW(pivot));
	}

	public void rotateCW(MousePos pivot) {
		allPoints().forEach(p -> p.rotateCW(pivot));
	}

	public void flipLeftRight(MousePos pivot) {
		allPoints().forEach(p -> p.flipLeftRight(pivot));
	}

	public void flipTopBottom(MousePos pivot) {
		allPoints().forEach(p -> p.flipTopBottom(pivot));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Curve curve = (Curve) o;
		// Ignores selected and compares points with their equals, whereas contains and the other
		// lookups use identity.
		return Objects.equals(p1, curve.p1) && Objects.equals(p2, curve.p2) && Objects.equals(p3, curve.p3) && Objects.equals(p4, curve.p4);
	}

	@Override
	public int hashCode() {
		return Objects.hash(p1, p2, p3, p4);
	}

	public boolean contains(Point p) {
		return p == p1 || p == p2 || p == p3 || p == p4;
	}
}
