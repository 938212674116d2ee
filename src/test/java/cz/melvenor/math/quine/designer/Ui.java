/*
 * Lets tests drive the real Swing windows. edt and run execute code on the event thread and
 * rethrow its failure on the test thread. all walks the component tree so that button and the
 * dialog answers can find components, and modal starts a dialog-opening action without blocking,
 * polls for the dialog and answers it. drag and mouse dispatch synthetic mouse events at view
 * points, and paint and pixel read back what the panel draws, all mapping view points through
 * toPixel.
 */
package cz.melvenor.math.quine.designer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the real windows from tests: runs on the event thread, finds components by text and
 * answers the modal dialogs the windows open.
 */
final class Ui {
    private Ui() {
    }

    static <T> T edt(Callable<T> task) throws Exception {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = task.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (InvocationTargetException e) {
            // invokeAndWait wraps whatever the task threw; a checked exception arrives here still
            // wrapped in the RuntimeException from the lambda above.
            throw (Exception) e.getCause();
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void run(Runnable action) throws Exception {
        edt(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Searches depth first, each container before its children, so the list follows component
     * order; the root itself is included when it matches.
     */
    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(all(child, type));
        }
        return found;
    }

    /** The index-th button (in layout order) with this text. */
    static AbstractButton button(Component root, String text, int index) {
        // skip(index) passes over earlier matches; with too few matches, orElseThrow throws
        // NoSuchElementException.
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).skip(index).findFirst().orElseThrow();
    }

    static void click(Component root, String text) throws Exception {
        run(() -> button(root, text, 0).doClick());
    }

    static void type(JTextField field, String text) throws Exception {
        run(() -> {
            // setText fires no action by itself; postActionEvent notifies the field's action
            // listeners as pressing Enter would.
            field.setText(text);
            field.postActionEvent();
        });
    }

    static Frame frame(String title) {
        return Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && title.equals(f.getTitle())).findFirst().orElseThrow();
    }

    static GlyphDesigner designer() throws Exception {
        GlyphDesigner designer = edt(GlyphDesigner::new);
        // Shortcut actions refuse to run while a text field holds the focus, as a clicked button
        // would have taken it.
        run(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
        return designer;
    }

    static void disposeAll() throws Exception {
        run(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /** Starts an action that opens a modal dialog, answers the dialog and waits for the action. */
    static void modal(Runnable action, Consumer<JDialog> answer) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Uses invokeLater rather than invokeAndWait because the action blocks inside the modal
        // dialog until it is answered; the future records whether the action finished or threw.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        JDialog dialog = null;
        // Polls every 50 ms, at most 400 times (about 20 seconds), for the first showing JDialog.
        for (int i = 0; dialog == null && i < 400; i++) {
            Thread.sleep(50);
            dialog = edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                    .map(w -> (JDialog) w).findFirst().orElse(null));
        }
        JDialog shown = dialog;
        run(() -> answer.accept(shown));
        // Rethrows the action's failure wrapped in an ExecutionException, or throws
        // TimeoutException after 60 seconds.
        done.get(60, TimeUnit.SECONDS);
    }

    static Consumer<JDialog> choose(File file) {
        return d -> {
            JFileChooser chooser = all(d, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            // Approving the selection closes the chooser dialog as if its approve button were
            // pressed.
            chooser.approveSelection();
        };
    }

    static Consumer<JDialog> answer(int option) {
        // Setting the option pane's value closes its dialog, and the call that showed it returns
        // this option.
        return d -> all(d, JOptionPane.class).get(0).setValue(option);
    }

    static JComponent drawPanel(GlyphDesigner designer) {
        return (JComponent) ((BorderLayout) designer.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
    }

    /** Presses, drags and releases the left button between two view points, as a user draws. */
    static void drag(JComponent panel, double x1, double y1, double x2, double y2) throws Exception {
        run(() -> {
            mouse(panel, MouseEvent.MOUSE_PRESSED, x1, y1);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, x2, y2);
            mouse(panel, MouseEvent.MOUSE_RELEASED, x2, y2);
        });
    }

    /** The pixel of a view point in a component of this size, as CoordinateMapping maps it back. */
    private static java.awt.Point toPixel(int width, int height, double x, double y) {
        // The view fills the largest centred square, and y grows upward while pixel rows grow
        // downward. Example: a 200 by 100 panel has side 100 and x offset 50, so view point (0.5,
        // 0.25) is pixel (100, 75).
        int side = Math.min(width, height);
        return new java.awt.Point((width - side) / 2 + (int) Math.round(x * side), (height - side) / 2 + (int) Math.round((1 - y) * side));
    }

    static void mouse(JComponent panel, int id, double x, double y) {
        java.awt.Point p = toPixel(panel.getWidth(), panel.getHeight(), x, y);
        // The button is already up in a release event, so only press and drag carry
        // BUTTON1_DOWN_MASK.
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    /** The panel as it paints now; getRGB of a view point through pixel(). */
    static BufferedImage paint(JComponent panel) throws Exception {
        return edt(() -> {
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            panel.paint(image.getGraphics());
            return image;
        });
    }

    static int pixel(BufferedImage image, double x, double y) {
        java.awt.Point p = toPixel(image.getWidth(), image.getHeight(), x, y);
        // Masks off the top byte so the colour compares as 0xRRGGBB.
        return image.getRGB(p.x, p.y) & 0xffffff;
    }
}
