/*
 * Renders a black-and-white image of a two-dimensional predicate into a PNG, resuming from a
 * partly finished file if one exists. main reads a job file, shifts the view port and render
 * rectangle by a subpixel offset, loads the named Boolean2dFun from this package and calls init on
 * it before handing it to renderFunction. renderFunction creates or reloads the image, counts the
 * pixels inside the render rectangle that are still transparent, and feeds one task per such pixel
 * to a thread pool, first for a sparse set of rows and then for all rows. Each task writes its
 * pixel, and once per save interval one task saves the image; saveImage keeps the prior file as a
 * .previous.png backup that loading falls back to.
 */
package cz.melvenor.math.quine.renderer;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

public class RenderJob {

    /**
     * Suffix of the backup file: saveImage renames the existing image to this name before each
     * write, and renderFunction loads it when the primary file cannot be decoded.
     */
    public static final String PREVIOUS_PNG = ".previous.png";

    public static void main(String[] args) throws InterruptedException, IOException, IllegalAccessException, InstantiationException {
        long t1 = System.currentTimeMillis();

        // Exactly one argument, the job file path, is accepted; anything else prints the expected
        // layout and exits with status 1.
        if (args.length != 1) {
            System.err.println("expecting job file that contains lines:");
            System.err.println("1. output image file name (PNG format, also used for input if restarted)");
            System.err.println("2. short class name of drawing class");
            System.err.println("3. saving interval in seconds (use longer for big images)");
            System.err.println("4. width of resulting image");
            System.err.println("5. view port x1");
            System.err.println("6. view port x2");
            System.err.println("7. view port y1");
            System.err.println("8. view port y2");
            System.err.println("9. render x1");
            System.err.println("10. render x2");
            System.err.println("11. render y1");
            System.err.println("12. render y2");
            System.err.println("13. subpixel grid (1=no grid)");
            System.err.println("14. subpixel shift x (0=no shift)");
            System.err.println("15. subpixel shift y (0=no shift)");
            System.err.println("14+ arguments to drawing class");
            System.exit(1);
        }

        File file = new File(args[0]);

        BufferedReader br = new BufferedReader(new FileReader(file));

        // The job file's first line is read as free text and only printed; the output name and the
        // other fields follow in the order read below.
        String description = br.readLine();
        System.out.println("description: " + description);

        String outputFileName = br.readLine();
        // saveImage always writes PNG data, so any other suffix exits with status 2.
        if (!outputFileName.endsWith(".png")) {
            System.err.println("Only .png files are supported, change file name.");
            System.exit(2);
        }

        String className = br.readLine();

        // The file gives seconds and this holds milliseconds; e.g. 300 becomes 300000.
        long saveIntervalMs = Long.parseLong(br.readLine()) * 1000;

        int imageWidth = Integer.parseInt(br.readLine());

        double viewPortX1 = Double.parseDouble(br.readLine());
        double viewPortX2 = Double.parseDouble(br.readLine());
        double viewPortY1 = Double.parseDouble(br.readLine());
        double viewPortY2 = Double.parseDouble(br.readLine());

        double renderX1 = Double.parseDouble(br.readLine());
        double renderX2 = Double.parseDouble(br.readLine());
        double renderY1 = Double.parseDouble(br.readLine());
        double renderY2 = Double.parseDouble(br.readLine());

        int subpixelGrid = Integer.parseInt(br.readLine());
        int subpixelShiftXInt = Integer.parseInt(br.readLine());
        int subpixelShiftYInt = Integer.parseInt(br.readLine());

        // Pixels are square, so this one size, taken from the horizontal extent, also sets the
        // image height later; e.g. a view port from 0 to 10 at width 1000 gives 0.01.
        double pixelSizeInViewPort = (viewPortX2 - viewPortX1) / imageWidth;

        // The shift is a whole number of steps of 1/subpixelGrid pixel; e.g. pixel 0.01, grid 4
        // and shift 1 move by 0.0025, so shifts 0 to 3 sample different points inside the same
        // pixels.
        double subpixelShiftX = pixelSizeInViewPort / subpixelGrid * subpixelShiftXInt;
        double subpixelShiftY = pixelSizeInViewPort / subpixelGrid * subpixelShiftYInt;

        // The view port and the render rectangle move together, which keeps the render rectangle
        // at the same place relative to the pixel grid.
        viewPortX1 += subpixelShiftX;
        viewPortX2 += subpixelShiftX;
        viewPortY1 += subpixelShiftY;
        viewPortY2 += subpixelShiftY;

        renderX1 += subpixelShiftX;
        renderX2 += subpixelShiftX;
        renderY1 += subpixelShiftY;
        renderY2 += subpixelShiftY;

        // Every line after the fifteen fields goes to the drawing class's init; if there are none,
        // init gets an empty list.
        ArrayList<String> inputs = new ArrayList<>();

        while (true) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            inputs.add(line);
        }
        br.close();

        String packageName = RenderJob.class.getPackage().getName();

        Class<?> aClass = null;
        try {
            // The short name is resolved only within this class's package, so a class elsewhere is
            // not found and the run exits with status 3.
            aClass = Class.forName(packageName + "." + className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            System.exit(3);
        }

        if (!(Boolean2dFun.class.isAssignableFrom(aClass))) {
            System.err.println("Specified class should be instance of " + Boolean2dFun.class.getName());
            System.exit(3);
        }

        // newInstance needs a public no-argument constructor, and init runs before any pixel is
        // evaluated.
        Boolean2dFun b2df = (Boolean2dFun) aClass.newInstance();

        b2df.init(inputs);

        renderFunction(viewPortX1, viewPortX2, viewPortY1, viewPortY2, renderX1, renderX2, renderY1, renderY2, imageWidth, outputFileName, saveIntervalMs, b2df);

        long t2 = System.currentTimeMillis();
        System.out.println("took: " + (t2 - t1) / 1000.0 + "s");
    }

    private static void renderFunction(double viewPortX1, double viewPortX2, double viewPortY1, double viewPortY2,
                                       double renderX1, double renderX2, double renderY1, double renderY2,
                                       int imageWidth, final String fileName,
                                       final long saveIntervalMs, final Boolean2dFun fun) {

        double pixelSizeInViewPort = (viewPortX2 - viewPortX1) / imageWidth;

        // The height comes from the vertical extent at the same pixel size and is truncated; e.g.
        // y from 0 to 5.005 at 0.01 gives 500.
        int imageHeight = (int) ((viewPortY2 - viewPortY1) / pixelSizeInViewPort);

        System.out.println("image dimensions: w=" + imageWidth + " h=" + imageHeight);

        int pixelsToCompute = 0;

        File filePrimary = new File(fileName);
        File filePrevious = new File(fileName + PREVIOUS_PNG);

        final BufferedImage bi;
        final WritableRaster r;
        // A fresh image is started only when neither the primary nor the backup file exists;
        // otherwise the run resumes from whichever of them decodes.
        if (!filePrimary.exists() && !filePrevious.exists()) {
            bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
            r = bi.getRaster();
            int[] transparent = new int[]{0, 0, 0, 0};
            for (int x = 0; x < imageWidth; x++) {
                for (int y = 0; y < imageHeight; y++) {
                    r.setPixel(x, y, transparent);

                    // Column 0 is at viewPortX1 and row 0 at the top edge viewPortY2, so yd
                    // decreases as the row index grows.
                    double xd = viewPortX1 + x * pixelSizeInViewPort;
                    double yd = viewPortY2 - y * pixelSizeInViewPort;

                    if (xd < renderX1 || xd > renderX2 || yd < renderY1 || yd > renderY2) {
                        continue;
                    }

                    // Only pixels inside the render rectangle are counted, and this total appears
                    // in the progress messages.
                    pixelsToCompute++;
                }
            }
        } else {
            BufferedImage biTmp;

            try {
                biTmp = loadImage(fileName);
                // fails when the file could not be decoded
                biTmp.getWidth();
                System.out.println("saved image loaded");
            } catch (RuntimeException e) {
                System.out.println("primary image load failed, loading previous image");
                biTmp = loadImage(fileName + PREVIOUS_PNG);
                biTmp.getWidth();
                System.out.println("saved previous image loaded");
                System.out.println("successfully loaded previous image" + (filePrimary.exists() ? ", deleting primary image file" : ""));
                filePrimary.delete();
            }
            bi = biTmp;

            // A saved image is reused only when its dimensions equal those this job computes;
            // otherwise the run exits with status 4.
            if (bi.getHeight() != imageHeight || bi.getWidth() != imageWidth) {
                System.err.println("cannot load existing image incompatible dimensions: w=" + bi.getWidth() + " h=" + bi.getHeight() + " expected: w=" + imageWidth + " h=" + imageHeight);
                System.exit(4);
            }

            r = bi.getRaster();

            int[] readPixel = new int[4];
            for (int x = 0; x < imageWidth; x++) {
                for (int y = 0; y < imageHeight; y++) {
                    double xd = viewPortX1 + x * pixelSizeInViewPort;
                    double yd = viewPortY2 - y * pixelSizeInViewPort;

                    if (xd < renderX1 || xd > renderX2 || yd < renderY1 || yd > renderY2) {
                        continue;
                    }
                    r.getPixel(x, y, readPixel);
                    // Alpha 0 marks a pixel never written, because every computed pixel is stored
                    // opaque.
                    if (readPixel[3] == 0) {
                        pixelsToCompute++;
                    }
                }
            }
        }

        final int pixelFinal = pixelsToCompute;

        final int[] white = new int[]{0xff, 0xff, 0xff, 0xff};
        final int[] black = new int[]{0x00, 0x00, 0x00, 0xff};

        // count is shared by all tasks for progress output; nextSave holds the time after which
        // the next partial save is due.
        final AtomicInteger count = new AtomicInteger();
        final AtomicLong nextSave = new AtomicLong(System.currentTimeMillis() + saveIntervalMs);


        int size = Runtime.getRuntime().availableProcessors();
        // The pool has one thread per processor and a queue of ten tasks per thread. When the
        // queue is full, CallerRunsPolicy runs the task on the submitting thread, which slows the
        // loops below instead of rejecting the task.
        final ExecutorService service = new ThreadPoolExecutor(size, size, 500, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10 * size), new ThreadPoolExecutor.CallerRunsPolicy());

        // preview pass over every 30th row
        IntStream.range(0, imageWidth / 30 * imageHeight).forEach(xy -> {
            // The range length is computed as (imageWidth / 30) * imageHeight, so xy / imageWidth
            // * 30 stays below imageHeight; e.g. width 1000 and height 500 cover rows 0, 30, ...,
            // 480.
            int x = xy % imageWidth;
            int y = xy / imageWidth * 30;
            renderInner(viewPortX1, viewPortY2, renderX1, renderX2, renderY1, renderY2, fileName, fun, pixelSizeInViewPort, bi, r, pixelFinal, white, black, count, nextSave, saveIntervalMs, service, x, y);
        });
        IntStream.range(0, imageWidth * imageHeight).forEach(xy -> {
            int x = xy % imageWidth;
            int yAll = xy / imageWidth;
            // swap the two low nibbles of the row index to render rows interleaved
            int y = (yAll & 0xFFFFFF00) | (yAll >> 4 & 0xF) | (yAll << 4 & 0xF0);
            // In a final partial block a swapped row can lie past the bottom, and the unswapped
            // row is used instead; e.g. with height 300, yAll 287 (0x11F) swaps to 497 and stays
            // 287. The swap is its own inverse, so each row is still visited exactly once.
            if (y >= imageHeight) {
                y = yAll;
            }
            renderInner(viewPortX1, viewPortY2, renderX1, renderX2, renderY1, renderY2, fileName, fun, pixelSizeInViewPort, bi, r, pixelFinal, white, black, count, nextSave, saveIntervalMs, service, x, y);
        });
        // shutdown lets queued tasks finish, and the loop waits for them before the final save; an
        // interrupt ends the wait but the image is still saved.
        service.shutdown();
        try {
            while (!service.awaitTermination(60, TimeUnit.SECONDS)) {
                System.out.println("waiting for task completion");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The finished image is in the primary file, so the backup is no longer needed. A failed
        // write keeps it.
        if (saveImage(bi, fileName)) {
            filePrevious.delete();
        }
    }

    /**
     * Submits one task for pixel (x, y) unless the pixel lies outside the render rectangle or
     * already has nonzero alpha, so pixels finished in a loaded image are not computed again. The
     * task writes opaque black when fun returns true and opaque white otherwise, and the alpha
     * check then skips that pixel.
     */
    private static void renderInner(double viewPortX1, double viewPortY2, double renderX1, double renderX2, double renderY1, double renderY2, String fileName, Boolean2dFun fun, double pixelSizeInViewPort, BufferedImage bi, WritableRaster r, int pixelFinal, int[] white, int[] black, AtomicInteger count, AtomicLong nextSave, long saveIntervalMs, ExecutorService service, int x, int y) {
        double xd = viewPortX1 + x * pixelSizeInViewPort;
        double yd = viewPortY2 - y * pixelSizeInViewPort;
        if (xd < renderX1 || xd > renderX2 || yd < renderY1 || yd > renderY2) {
            return;
        }
        final int[] readPixel = r.getPixel(x, y, (int[]) null);
        if (readPixel[3] != 0) {
            return;
        }
        service.submit(() -> {
            int currentCount = count.getAndIncrement();
            // Progress is printed only for pixels whose x + y is a multiple of 100.
            if ((x + y) % 100 == 0) {
                System.out.println("x=" + x + " y=" + y + " total=" + currentCount + "/" + pixelFinal);
            }
            boolean pixel = fun.fun(xd, yd);
            r.setPixel(x, y, pixel ? black : white);
            long t2 = System.currentTimeMillis();
            long nextSaveCurrent = nextSave.get();
            // Every task past the deadline tries compareAndSet, but only one that still sees the
            // old deadline wins and saves, so one save happens per interval. The new deadline
            // counts from the current time.
            if (t2 > nextSaveCurrent) {
                if (nextSave.compareAndSet(nextSaveCurrent, t2 + saveIntervalMs)) {
                    currentCount = count.get();
                    System.out.println("x=" + x + " y=" + y + " total=" + currentCount + "/" + pixelFinal);
                    System.out.println("saving partial render, next save: " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(nextSave.get())));
                    saveImage(bi, fileName);
                    long t3 = System.currentTimeMillis();
                    System.out.println("saving done, took " + (t3 - t2) / 1000 + "s");
                }
            }
        });
    }

    /**
     * Renames the current file to the backup name, dropping any older backup, and then writes the
     * image, so an interrupted write leaves the last complete save in the backup. It returns false
     * when ImageIO throws, and synchronized stops a periodic save and the final save from
     * interleaving their renames.
     */
    private synchronized static boolean saveImage(BufferedImage bi, String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists()) {
                File renameTo = new File(fileName + PREVIOUS_PNG);
                renameTo.delete();
                file.renameTo(renameTo);
            }
            ImageIO.write(bi, "png", file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * I/O errors, a missing file included, are rethrown as RuntimeException; ImageIO.read returns
     * null when no reader accepts the file, and the caller turns that into an exception through
     * getWidth.
     */
    private synchronized static BufferedImage loadImage(String name) {
        try {
            return ImageIO.read(new File(name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * init receives the job file's trailing lines and runs once before fun, which pool threads may
     * call concurrently; true paints the pixel black.
     */
    public static interface Boolean2dFun {
        public void init(List<String> lines);

        public boolean fun(double x, double y);
    }

}
