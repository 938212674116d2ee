/*
 * Averages two or more equally sized PNG images channel by channel into one image written as
 * merged.png. main loads every file and checks each size against the first. It then sets each
 * output pixel to the plain arithmetic mean of the four samples at that position across all
 * images, with no gamma handling.
 */
package cz.melvenor.math.quine.renderer;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

public class MergeImages {

    public static final String MERGED_PNG = "merged.png";

    public static void main(String[] args) {
        // Exits with status 1 on too few names, 2 on a width mismatch and 3 on a height mismatch.
        if(args.length < 2) {
            System.err.println("Expecting at least 2 PNG image file names.");
            System.err.println("Images must have same dimensions. Images must have 4 channels (RGB and alpha).");
            System.err.println("Merging does not use gamma.");
            System.err.println("Merged output will be written to file " + MERGED_PNG);
            System.exit(1);
        }
        // Timing starts before loading, so the reported duration covers load, merge and save.
        long t1 = System.currentTimeMillis();
        List<BufferedImage> images = Arrays.stream(args).map(fn -> {
            System.out.println("loading image " + fn);
            return loadImage(fn);
        }).collect(Collectors.toList());
        final int width = images.get(0).getWidth();
        final int height = images.get(0).getHeight();
        int imageCount = images.size();
        Raster[] rasters = new Raster[images.size()];
        for(int i = 0; i < rasters.length; i++) {
            BufferedImage image = images.get(i);
            if(image.getWidth() != width) {
                System.err.println("Image " + args[i] + " has width " + image.getWidth() + " but expecting " + width);
                System.exit(2);
            }
            if(image.getHeight() != height) {
                System.err.println("Image " + args[i] + " has height " + image.getHeight() + " but expecting " + height);
                System.exit(3);
            }
            rasters[i] = image.getRaster();
        }

        System.out.println("merging");
        // The output is 4-byte ABGR, so its four bands per pixel match the four sums.
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        WritableRaster mergedRaster = bi.getRaster();
        // Rows are processed in parallel; each row gets its own sums and pixel buffers, and each
        // task writes only its own row of the output.
        IntStream.range(0, height).parallel().forEach(y -> {
            double[] sums = new double[4];
            double[] pixel = new double[4];
            for(int x = 0; x < width; x++) {
                sums[0] = 0;
                sums[1] = 0;
                sums[2] = 0;
                sums[3] = 0;
                for(int imageIndex = 0; imageIndex < imageCount; imageIndex++) {
                    // Reads four samples into the buffer, relying on each input having four bands
                    // as the usage text requires.
                    rasters[imageIndex].getPixel(x, y, pixel);
                    sums[0] += pixel[0];
                    sums[1] += pixel[1];
                    sums[2] += pixel[2];
                    sums[3] += pixel[3];
                }
                // This takes the mean per channel; setPixel with a double array truncates to int,
                // so red samples 100, 101 and 101 give 302/3 = 100.67 and store 100.
                sums[0] /= imageCount;
                sums[1] /= imageCount;
                sums[2] /= imageCount;
                sums[3] /= imageCount;
                mergedRaster.setPixel(x, y, sums);
            }
        });

        saveImage(bi, MERGED_PNG);
        long t2 = System.currentTimeMillis();
        System.out.println("took: " + (t2-t1)/1000.d + "s");
    }

    private static synchronized void saveImage(BufferedImage bi, String fileName) {
        try {
            File file = new File(fileName);
            ImageIO.write(bi, "png", file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized BufferedImage loadImage(String name) {
        try {
            return ImageIO.read(new File(name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
