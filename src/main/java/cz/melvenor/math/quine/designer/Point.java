package cz.melvenor.math.quine.designer;

import java.util.Objects;

/**
 * Glyph point in view coordinates (y grows upward). Equality is by position only, so a moved point,
 * and any curve holding it, no longer matches its old cache entry.
 */
public class Point {
	public double x, y;
	public boolean selected;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void moveRel(double dx, double dy) {
		x += dx;
		y += dy;
	}

	public void moveTo(MousePos m) {
		x = m.x;
		y = m.y;
	}

	/**
	 * Quarter turn about the pivot: (1, 0) relative to it becomes (0, 1).
	 */
	public void rotateCCW(MousePos pivot) {
		double dx = x - pivot.x;
		double dy = y - pivot.y;
		x = pivot.x - dy;
		y = pivot.y + dx;
	}

	public void rotateCW(MousePos pivot) {
		double dx = x - pivot.x;
		double dy = y - pivot.y;
		x = pivot.x + dy;
		y = pivot.y - dx;
	}

	public void flipLeftRight(MousePos pivot) {
		x = 2 * pivot.x - x;
	}

	public void flipTopBottom(MousePos pivot) {
		y = 2 * pivot.y - y;
	}

	public Point duplicate() {
		Point point = new Point(x, y);
		point.selected = selected;
		return point;
	}

	@Override
	public String toString() {
		return "Point{" +
				"x=" + x +
				", y=" + y +
				", selected=" + selected +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Point point = (Point) o;
		return Double.compare(point.x, x) == 0 && Double.compare(point.y, y) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}
}
