/*
 * Turns each glyph image into a T, then scores pairs as ints.
 */
package cz.melvenor.math.quine.designer;

import java.awt.image.BufferedImage;

public interface Kerning<T> {
    T kernPreProcess(BufferedImage glyphImage, String glyphName);

    int kernEval(T pre1, T pre2);
}
