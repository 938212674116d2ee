/*
 * Runs MergeImages in its own JVM inside a temporary directory and checks the merged PNG it writes
 * there and the exit codes for bad input.
 */
package cz.melvenor.math.quine.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeImagesTest {
    @TempDir
    File dir;

    /**
     * Fills row 0 from the left, one pixel per array with four samples each; pixels not given stay
     * zero.
     */
    private void write(String name, int width, int height, int[]... pixels) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        for (int i = 0; i < pixels.length; i++) {
            image.getRaster().setPixel(i, 0, pixels[i]);
        }
        ImageIO.write(image, "png", new File(dir, name));
    }

    @Test
    void averagesSameSizeImagesIntoMergedPng() throws Exception {
        write("a.png", 2, 1, new int[]{200, 100, 0, 255}, new int[]{10, 20, 30, 40});
        write("b.png", 2, 1, new int[]{100, 100, 100, 255}, new int[]{30, 41, 50, 60});
        assertEquals(0, ChildJvm.run(dir, MergeImages.class, "a.png", "b.png").exitCode());
        BufferedImage merged = ImageIO.read(new File(dir, MergeImages.MERGED_PNG));
        // Each sample is averaged: (200 + 100) / 2 = 150, (0 + 100) / 2 = 50, and (20 + 41) / 2 =
        // 30.5 comes out as 30.
        assertArrayEquals(new int[]{150, 100, 50, 255}, merged.getRaster().getPixel(0, 0, (int[]) null));
        assertArrayEquals(new int[]{20, 30, 40, 50}, merged.getRaster().getPixel(1, 0, (int[]) null));
    }

    @Test
    void usageAndSizeMismatchesExitWithTheirCodes() throws Exception {
        write("a.png", 2, 1);
        write("wide.png", 3, 1);
        write("tall.png", 2, 2);
        ChildJvm.Result usage = ChildJvm.run(dir, MergeImages.class, "a.png");
        assertEquals(1, usage.exitCode());
        assertTrue(usage.output().contains("Expecting at least 2 PNG image file names."));
        assertEquals(2, ChildJvm.run(dir, MergeImages.class, "a.png", "wide.png").exitCode());
        // Code 2 follows a width mismatch and code 3 a height mismatch, here found only in the
        // third file.
        assertEquals(3, ChildJvm.run(dir, MergeImages.class, "a.png", "a.png", "tall.png").exitCode());
        // None of the failing runs leaves a merged image behind.
        assertTrue(!new File(dir, MergeImages.MERGED_PNG).exists());
    }
}
