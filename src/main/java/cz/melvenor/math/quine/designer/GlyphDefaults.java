/*
 * Carries no state; its toString always prints GlyphDefaults{}.
 */
package cz.melvenor.math.quine.designer;

public class GlyphDefaults {
	@Override
	public String toString() {
		return "GlyphDefaults{" +
				'}';
	}
}
