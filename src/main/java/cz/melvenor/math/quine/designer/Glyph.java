/*
 * Holds the list of curves that make up one glyph, in list order.
 */
package cz.melvenor.math.quine.designer;

import java.util.ArrayList;

public class Glyph {
	ArrayList<Curve> curves = new ArrayList<>();

	@Override
	public String toString() {
		return "Glyph{" +
				"curves=" + curves +
				'}';
	}
}
