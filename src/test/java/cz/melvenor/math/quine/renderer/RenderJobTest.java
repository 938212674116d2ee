/*
 * Tests RenderJob on small jobs: a full render, a run killed part way that must resume from its
 * saved image, a run whose final write fails, and the exit codes for bad input. Jobs that exit or
 * must be killed run in a child JVM, and the rest call main directly. Pixels are read back through
 * pixel, which inverts the job's mapping from view coordinates.
 */
package cz.melvenor.math.quine.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(120)
class RenderJobTest {
    private static final int[] BLACK = {0, 0, 0, 255};
    private static final int[] WHITE = {255, 255, 255, 255};

    @TempDir
    File dir;
    /** A 40 by 40 TestFormula job over [-2, 2] squared, 0.1 per pixel, saving every second. */
    private File job(String output, String className, String slowness) throws Exception {
        File file = new File(dir, "job.txt");
        // The last line is the slowness: empty renders at full speed, while the restart test
        // passes 20000000 so that the render is still partial after four seconds.
        Files.writeString(file.toPath(), String.join("\n", "rings", output, className, "1", "40",
                "-2", "2", "-2", "2", "-2", "2", "-2", "2", "1", "0", "0", slowness) + "\n");
        return file;
    }

    private String out() {
        return new File(dir, "out.png").getAbsolutePath();
    }

    private static int[] pixel(BufferedImage image, double x, double y) {
        // Column (x + 2)·10 and row (2 - y)·10, with y flipped: view point (0.5, 0) is pixel (25,
        // 20) and (-0.3, -0.4) is (17, 24).
        return image.getRaster().getPixel((int) Math.round((x + 2) * 10), (int) Math.round((2 - y) * 10), (int[]) null);
    }

    @Test
    void rendersTheDrawingClassIntoAPng() throws Exception {
        RenderJob.main(new String[]{job(out(), "TestFormula", "").toString()});
        BufferedImage image = ImageIO.read(new File(out()));
        assertEquals(40, image.getWidth());
        assertEquals(40, image.getHeight());
        assertArrayEquals(BLACK, pixel(image, 0.5, 0));
        assertArrayEquals(WHITE, pixel(image, 1.5, 0));
        assertArrayEquals(BLACK, pixel(image, -0.3, -0.4));
        assertFalse(new File(out() + RenderJob.PREVIOUS_PNG).exists());
    }

    @Test
    void savesPartialProgressAtItsIntervalAndResumesFromThePreviousImageAfterARestart() throws Exception {
        Process slow = ChildJvm.start(dir, RenderJob.class, job(out(), "TestFormula", "20000000").toString());
        Thread.sleep(4000);
        slow.destroyForcibly().waitFor();
        BufferedImage partial;
        try {
            partial = ImageIO.read(new File(out()));
            // ImageIO.read returns null for a file it cannot decode, so getWidth throws and the
            // test falls back to the previous image.
            partial.getWidth();
        } catch (Exception torn) {
            partial = ImageIO.read(new File(out() + RenderJob.PREVIOUS_PNG));
        }
        WritableRaster raster = partial.getRaster();
        int transparent = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                if (raster.getSample(x, y, 3) == 0) transparent++;
            }
        }
        // Pixels not yet rendered have alpha 0, so a count strictly between 0 and 1600 (40·40)
        // shows that a save happened before the render finished.
        assertTrue(transparent > 0 && transparent < 1600, "partial save, transparent " + transparent);

        // A pixel marked as done is kept; the unreadable primary falls back to the previous image.
        raster.setPixel(25, 20, new int[]{255, 0, 0, 255});
        ImageIO.write(partial, "png", new File(out() + RenderJob.PREVIOUS_PNG));
        Files.writeString(new File(out()).toPath(), "torn");
        RenderJob.main(new String[]{job(out(), "TestFormula", "").toString()});
        BufferedImage image = ImageIO.read(new File(out()));
        assertArrayEquals(new int[]{255, 0, 0, 255}, pixel(image, 0.5, 0));
        assertArrayEquals(WHITE, pixel(image, 1.5, 0));
        // Every pixel ends opaque, so the resumed run filled all the pixels that were left.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                assertEquals(255, image.getRaster().getSample(x, y, 3));
            }
        }
        assertFalse(new File(out() + RenderJob.PREVIOUS_PNG).exists());

        // On a full disk the final write fails after the saved image became the previous one.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // ulimit -f 0 sets the file size limit to zero, so the child cannot write any file data;
        // bash passes java, the class path and the job file as $0, $1 and $2.
        new ProcessBuilder("bash", "-c", "ulimit -f 0 && exec \"$0\" -cp \"$1\" " + RenderJob.class.getName() + " \"$2\"",
                java, System.getProperty("java.class.path"), job(out(), "TestFormula", "").toString())
                .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        // The red pixel from the resumed image is still there, so the failed write lost nothing.
        image = ImageIO.read(new File(out() + RenderJob.PREVIOUS_PNG));
        assertArrayEquals(new int[]{255, 0, 0, 255}, pixel(image, 0.5, 0));
    }

    @Test
    void badInputPrintsUsageOrExitsWithItsCode() throws Exception {
        ChildJvm.Result usage = ChildJvm.run(dir, RenderJob.class);
        assertEquals(1, usage.exitCode());
        assertTrue(usage.output().contains("expecting job file that contains lines:"));
        assertEquals(2, ChildJvm.run(dir, RenderJob.class, job(out() + ".jpg", "TestFormula", "").toString()).exitCode());
        assertEquals(3, ChildJvm.run(dir, RenderJob.class, job(out(), "NoSuchFormula", "").toString()).exitCode());
        // A 30 by 40 image at the output path does not match the 40 by 40 job, giving code 4.
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_4BYTE_ABGR), "png", new File(out()));
        assertEquals(4, ChildJvm.run(dir, RenderJob.class, job(out(), "TestFormula", "").toString()).exitCode());
    }
}
