/*
 * A Swing editor for one glyph made of curves, with a drawing canvas in the centre and a scrolling
 * column of control panels on the right. Mouse events on the canvas are mapped through
 * CoordinateMapping into MousePos values and handed to GlyphDesignerModel. The model's curve and
 * layout event queues then drive repaints, the curve list and the point detail panel. The ViewZoom
 * queue drives repaints and the viewport fields, and the Grid import queue refills the grid
 * controls. StateManager handles the directory, glyph name, load, save and action labels, while
 * Preview objects load sibling glyphs that are drawn beside the edited one with an X shift.
 */
package cz.melvenor.math.quine.designer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * The whole window is built in the constructor, which shows it and makes closing it exit the
 * application; main only creates an instance.
 */
public class GlyphDesigner extends JFrame {

    /**
     * Canvas for the edited glyph. Its paintComponent draws the glyph, then the siblings, then the
     * selection rectangle. Every keyboard shortcut is registered on its input map with
     * WHEN_IN_FOCUSED_WINDOW, so the shortcuts work wherever focus is inside the frame.
     */
    private final JPanel drawPanel;
    private final Grid grid;
    private final ViewZoom viewZoom;
    /**
     * The history window and the compositor both receive the main StateManager; they are opened by
     * the "Undo history" and "Compose" buttons.
     */
    private final HistoryLister historyLister;
    private final Compositor compositor;

    private GlyphDesignerModel glyphDesignerModel;
    private JTextField detailXTextField;
    private JTextField detailYTextField;
    private JLabel detailInfoLabel;
    private GlyphPainter glyphPainter;
    /**
     * Index i of each array edits entry i of grid.getxGridDivisions() or grid.getyGridDivisions();
     * the grid import consumer rewrites these fields from the grid.
     */
    private JTextField[] xGridDivisionsTextField;
    private JTextField[] yGridDivisionsTextField;
    private ButtonGroup activeGridGroup;
    /**
     * Index i holds the radio button that activates grid i; the "off" button (grid -1) is held
     * separately in detailGridComponents.
     */
    private JRadioButton[] activeGridRadioButton;
    private JList<String> curveList;
    /**
     * Set to false while updateDetailPointUI rewrites the point fields; the x and y field
     * listeners only change points while it is true.
     */
    private boolean userUpdatesPoints = true;

    private JTextField x1ZoomTextField;
    private JTextField x2ZoomTextField;
    private JTextField y1ZoomTextField;
    private JTextField y2ZoomTextField;
    /**
     * Owns the main model and grid for loading, saving, labelling actions and bracketing mouse
     * gestures.
     */
    private StateManager stateManager;

    /**
     * Filled with four Preview rows by detailFileComponents; it must exist before the first paint
     * and before the directory field is committed, since both loop over it.
     */
    private ArrayList<Preview> siblings;
    private JTextField glyphNameField;


    /**
     * Viewport values are rounded to multiples of 1/VIEW_ROUNDING, i.e. five decimals: 0.123456789
     * becomes 0.12346.
     */
    public static final double VIEW_ROUNDING = 100_000;

    /**
     * Guards the two-way link between model selection and curveList selection. While one side
     * pushes its selection to the other, the echo coming back is ignored instead of starting an
     * endless loop.
     */
    private boolean avoidRecursiveSelection;

    /**
     * Construction order matters: the painter needs the view, and the state manager needs the
     * model and grid. The draw panel must exist before the helper methods register key bindings on
     * it, and detailFileComponents must run before painting uses siblings.
     */
    public GlyphDesigner() throws HeadlessException {
        super();
        setTitle("Glyph Designer (outline wn)");
        this.setBounds(200, 40, 1200, 900);

        this.grid = new Grid();
        this.viewZoom = new ViewZoom();
        this.glyphPainter = new GlyphPainter(this.viewZoom);
        // Grid changes only redraw through forceRedraw, while view changes go through
        // invalidateCache before repainting.
        this.grid.getUpdateEventQueue().addEventConsumer(o -> repaintDrawPanel());
        this.viewZoom.getUpdateEventQueue().addEventConsumer(o -> repaintDrawPanelInvalidateCache());
        this.glyphDesignerModel = new GlyphDesignerModel();
        this.stateManager = new StateManager(glyphDesignerModel, grid);

        // The painter draws the main glyph and then calls the given callback, which draws each
        // sibling into the value the painter passes in.
        this.drawPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Dimension size = getSize();
                glyphPainter.paintOnGraphics(
                        size,
                        g,
                        glyphDesignerModel.glyph,
                        grid,
                        bi -> {
                            // Paint other glyphs, relative to that one
                            for ( var preview : siblings ) {
                                // The sibling's view is re-derived from the main view on every
                                // paint, so zooming or panning the main view moves the siblings
                                // with it.
                                preview.updateViewForShiftByMasterView(viewZoom);
                                // The panel size is rounded to whole pixels to pick the sibling
                                // painter's cache for this size.
                                int w = (int) Math.round(size.getWidth()), h = (int) Math.round(size.getHeight());
                                GlyphPainter.drawGlyph(
                                        drawPanel.getSize(),
                                        bi,
                                        preview.previewGlyphDesignerModel.glyph,
                                        preview.previewGrid,
                                        preview.viewZoom,
                                        preview.previewGlyphPainter.getCache(w, h),
                                        null,
                                        true,
                                        false
                                );
                            }
                        }
                );

                // The selection rectangle is drawn last, over the glyphs, and only while the model
                // reports a rectangle being dragged.
                MousePos rectangleSelection = glyphDesignerModel.getRectangleSelection();
                if (rectangleSelection != null) {
                    MousePos rectangleSelectionEnd = glyphDesignerModel.getRectangleSelectionEnd();
                    glyphPainter.paintSelectionRectangle(
                            size,
                            g,
                            rectangleSelection.x, rectangleSelection.y,
                            rectangleSelectionEnd.x, rectangleSelectionEnd.y
                    );
                }
            }

        };

        // The canvas must be focusable: a click calls requestFocusInWindow, and losing focus later
        // cancels the model's current operation.
        this.drawPanel.setFocusable(true);
        this.drawPanel.setRequestFocusEnabled(true);

        // One adapter serves as both mouse listener and motion listener. Each handler builds a
        // fresh CoordinateMapping from the current panel size and view, so resizing and zooming
        // take effect at once.
        MouseAdapter mouseAdapter = new MouseAdapter() {

            // Counts clicks that fall through to selection; it only grows and is reduced modulo
            // the hint size when used.
            public int cycler;

            @Override
            public void mouseClicked(MouseEvent e) {
                e.getComponent().requestFocusInWindow();
                MousePos m = new CoordinateMapping(drawPanel.getSize(), GlyphDesigner.this.viewZoom).mouseEventToMousePos(e);
                // The model gets the click first. Only when handleClick returns false is the click
                // used to pick a curve from the painter's hint for that pixel.
                if (!glyphDesignerModel.handleClick(grid, m)) {
                    ArrayList<Integer> hint = glyphPainter.getSelectionHintFor(e.getX(), e.getY());
                    cycler++;
                    if (hint.size() > 0) {
                        // Repeated clicks cycle through overlapping curves: with hint [3, 5, 7]
                        // and cycler going from 0 to 1, curve 5 is picked. If 5 is already the
                        // selected index, cycler steps to 2 and curve 7 is picked instead.
                        int idx = hint.get(cycler % hint.size());
                        if (idx == GlyphDesigner.this.glyphDesignerModel.getSelectedIndex()) {
                            cycler++;
                            idx = hint.get(cycler % hint.size());
                        }
                        // With the mod1 flag the picked curve is toggled in or out of the
                        // selection; without it the selection is replaced by that curve alone.
                        if (m.mod1) {
                            if (GlyphDesigner.this.curveList.isSelectedIndex(idx)) {
                                glyphDesignerModel.removeCurveFromSelection(idx);
                            } else {
                                glyphDesignerModel.addCurveToSelection(idx);
                            }
                        } else {
                            glyphDesignerModel.selectCurveMulti(idx);
                        }
                    } else if (m == null || !m.mod1) {
                        glyphDesignerModel.selectCurveNone();
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                glyphDesignerModel.handlePosition(
                        grid,
                        new CoordinateMapping(drawPanel.getSize(), GlyphDesigner.this.viewZoom).mouseEventToMousePos(e)
                );
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                glyphDesignerModel.handleDrag(
                        grid,
                        new CoordinateMapping(drawPanel.getSize(), GlyphDesigner.this.viewZoom).mouseEventToMousePos(e)
                );
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // mouseStart is called before the model sees the press, and mouseEnd after it sees
                // the release, so the state manager brackets the whole gesture.
                stateManager.mouseStart();
                glyphDesignerModel.handlePress(
                        grid,
                        new CoordinateMapping(drawPanel.getSize(), GlyphDesigner.this.viewZoom).mouseEventToMousePos(e)
                );
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                glyphDesignerModel.handleRelease(
                        grid,
                        new CoordinateMapping(drawPanel.getSize(), GlyphDesigner.this.viewZoom).mouseEventToMousePos(e)
                );
                stateManager.mouseEnd();
            }
        };

        this.drawPanel.addMouseListener(mouseAdapter);
        this.drawPanel.addMouseMotionListener(mouseAdapter);

        this.drawPanel.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Leaving the canvas, for example by clicking into a text field, cancels whatever
                // the model was doing with the mouse.
                glyphDesignerModel.handleCancel();
            }
        });

        // The right column scrolls only vertically, so its panels keep the width of the viewport.
        JScrollPane jScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel rightColumn = new JPanel();
        rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
        jScrollPane.setViewportView(rightColumn);

        // Each section is a panel with an etched titled border and inner padding, filled by its
        // helper and stacked top to bottom in rightColumn.
        JPanel detailFilePanel = new JPanel();

        detailFilePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "File"),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)
        ));
        detailFileComponents(detailFilePanel);
        rightColumn.add(detailFilePanel);

        JPanel detailGridPanel = new JPanel();
        detailGridPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Grid/Guides setup"),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)
        ));
        detailGridComponents(detailGridPanel);
        rightColumn.add(detailGridPanel);

        JPanel detailZoomPanel = new JPanel();
        detailZoomPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Viewport"),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)
        ));
        detailZoomComponents(detailZoomPanel);
        rightColumn.add(detailZoomPanel);

        JPanel detailPointPanel = new JPanel();
        detailPointPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Point detail"),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)
        ));
        detailPointComponents(detailPointPanel);
        // The point detail panel listens to both model queues, and the direct call below fills it
        // before any event arrives.
        glyphDesignerModel.getChangesToCurves().addEventConsumer(obj -> updateDetailPointUI());
        glyphDesignerModel.getChangesToLayout().addEventConsumer(obj -> updateDetailPointUI());
        rightColumn.add(detailPointPanel);
        updateDetailPointUI();

        JPanel selectedPointsPanel = new JPanel();
        selectedPointsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Selected points actions"),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)
        ));
        selectedPointsComponents(selectedPointsPanel);
        rightColumn.add(selectedPointsPanel);

        JPanel selectedCurvesPanel = new JPanel();
        selectedCurvesPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Selected curve actions"),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)
        ));
        selectedCurvesComponents(selectedCurvesPanel);
        rightColumn.add(selectedCurvesPanel);

        JPanel curveListPanel = new JPanel();
        curveListPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Curve list"),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)
        ));
        curveListComponents(curveListPanel);
        rightColumn.add(curveListPanel);

        // The canvas takes the centre and grows with the window, while the scroll pane keeps its
        // preferred width on the east side.
        this.setLayout(new BorderLayout(4, 4));
        this.add(drawPanel, BorderLayout.CENTER);
        this.add(jScrollPane, BorderLayout.EAST);

        this.setVisible(true);
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);

        // These two are created after the frame is visible; they use only the state manager, not
        // the frame's components.
        historyLister = new HistoryLister(stateManager);
        compositor = new Compositor(stateManager);
    }

    /**
     * Builds the File section: a directory row, a glyph name row, a row of file buttons and a
     * table of four sibling rows.
     */
    private void detailFileComponents(JPanel detailFilePanel) {
        detailFilePanel.setLayout(new BoxLayout(detailFilePanel, BoxLayout.Y_AXIS));
        JPanel detailFileTopPanel = new JPanel();
        detailFileTopPanel.setLayout(new GridBagLayout());

        GridBagConstraints c = gridBagInit();

        gridBagAdder(detailFileTopPanel, new JLabel("Directory: "), c);

        // The directory starts as ".", the working directory, until the field is committed.
        JTextField dirTextField = new JTextField(".", 20);
        textFieldOnChange(dirTextField, text -> {
            // The directory goes to the main state manager and to every sibling, so sibling names
            // are resolved in the same folder as the edited glyph.
            stateManager.setDirectory(text);
            for ( var sibling : siblings ) {
                sibling.previewStateManager.setDirectory(text);
            }
        });
        // Only the text field stretches horizontally; fill is reset so the labels and buttons
        // after it keep their natural size.
        c.fill = GridBagConstraints.HORIZONTAL;
        gridBagAdder(detailFileTopPanel, dirTextField, c);
        c.fill = GridBagConstraints.NONE;

        JButton dirChooseButton = new JButton("Choose");
        dirChooseButton.addActionListener(e -> {
            // The chooser opens in the state manager's current directory and accepts only
            // directories.
            JFileChooser jFileChooser = new JFileChooser(new File(stateManager.getDirectory()));
            jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int result = jFileChooser.showDialog(detailFilePanel, "Select");
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = jFileChooser.getSelectedFile();
                dirTextField.setText(selectedFile.toString());
                // postActionEvent fires the field's ActionListener, so the directory of the state
                // manager and of the siblings is set just as if the user had pressed Enter.
                dirTextField.postActionEvent();
            }
        });
        gridBagAdder(detailFileTopPanel, dirChooseButton, c);

        gridBagNewLine(c);

        gridBagAdder(detailFileTopPanel, new JLabel("Glyph name: "), c);

        glyphNameField = new JTextField(20);
        // The name reaches the state manager on Enter or when focus leaves the field, through
        // textFieldOnChange.
        textFieldOnChange(glyphNameField, text -> {
            stateManager.setGlyphName(text);
        });
        c.fill = GridBagConstraints.HORIZONTAL;
        gridBagAdder(detailFileTopPanel, glyphNameField, c);
        c.fill = GridBagConstraints.NONE;

        JButton chooseButton = new JButton("Open");
        // A null FileSystemView makes loadDialog use the default chooser, so any folder can be
        // browsed.
        chooseButton.addActionListener(e -> loadDialog(
                detailFilePanel,
                stateManager.getDirectory(),
                null,
                selectedFile -> {
                    // The parent folder and the stripped name are committed through
                    // postActionEvent before loadAction, so the load uses the chosen file's
                    // directory and name.
                    String parent = selectedFile.getParent();
                    dirTextField.setText(parent);
                    dirTextField.postActionEvent();
                    // Pattern.quote makes the extension literal and \z anchors it at the very end,
                    // so only a trailing extension is removed and the rest of the name is kept.
                    glyphNameField.setText(selectedFile.getName().replaceAll(Pattern.quote(StateManager.FILE_EXT_GLYPH) + "\\z", ""));
                    glyphNameField.postActionEvent();
                    stateManager.loadAction();
                }
        ));
        gridBagAdder(detailFileTopPanel, chooseButton, c);
        detailFilePanel.add(detailFileTopPanel);

        Box line3 = Box.createHorizontalBox();

        JButton saveButton = new JButton("Save");
        line3.add(saveButton);
        saveButton.addActionListener(e -> {
            // A confirmation is needed only when the target file exists and is not the file last
            // used by the state manager. A new file, or the same file again, is saved directly.
            boolean go = true;
            File file = stateManager.getFile();
            if ( file.exists()) {
                File lastFile = stateManager.getLastFile();
                try {
                    // Files.isSameFile compares the real files, so two different path spellings of
                    // one file count as the same and cause no prompt.
                    if ( lastFile == null || !Files.isSameFile(lastFile.toPath(), file.toPath()) ) {
                        go =
                                0 == JOptionPane.showConfirmDialog(
                                        detailFilePanel,
                                        "Overwrite file?",
                                        "Confirm",
                                        JOptionPane.OK_CANCEL_OPTION
                                );
                    }
                } catch (IOException ex) {
                    // An I/O error while comparing the paths is rethrown unchecked and the save
                    // does not happen.
                    throw new RuntimeException(ex);
                }
            }
            if ( go ) {
                stateManager.saveAction();
            }
        });

        int width = 10;
        line3.add(Box.createHorizontalStrut(width));
        JButton loadButton = new JButton("Load");
        line3.add(loadButton);
        loadButton.addActionListener(e -> {
            // showConfirmDialog returns 0 for OK; Cancel or closing the dialog skips the load.
            if ( 0 == JOptionPane.showConfirmDialog(
                    detailFilePanel,
                    "Load glyph and clear undo history?",
                    "Confirm",
                    JOptionPane.OK_CANCEL_OPTION) ) {
                stateManager.loadAction();
            }
        });

        line3.add(Box.createHorizontalStrut(width));
        JButton undoButton = new JButton("Undo history");
        undoButton.addActionListener(e -> historyLister.showWindow());
        line3.add(undoButton);

        line3.add(Box.createHorizontalStrut(width));
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(e -> {
            if ( 0 == JOptionPane.showConfirmDialog(
                    detailFilePanel,
                    "Clear current drawing and undo history?",
                    "Confirm",
                    JOptionPane.OK_CANCEL_OPTION) ) {
                // After the state manager is cleared, the empty name is committed through
                // postActionEvent so the state manager's glyph name is "" as well.
                stateManager.clear(true);
                glyphNameField.setText("");
                glyphNameField.postActionEvent();
            }
        });
        line3.add(clearButton);

        line3.add(Box.createHorizontalStrut(width));
        JButton composeButton = new JButton("Compose");
        composeButton.addActionListener(e -> {
            compositor.setVisible(true);
        });
        line3.add(composeButton);

        detailFilePanel.add(line3);

        // Created here rather than in the constructor because the sibling rows below add to it.
        siblings = new ArrayList<>();

        JPanel siblingsPanel = new JPanel();
        siblingsPanel.setLayout(new GridBagLayout());
        c = gridBagInit();

        // The header has one label per sibling column: name, shift, Load, Open, Sel, Clear and
        // Edit; the blank labels sit over the buttons.
        gridBagAdder(siblingsPanel, new JLabel("Glyph name"), c);
        gridBagAdder(siblingsPanel, new JLabel("X shift"), c);
        gridBagAdder(siblingsPanel, new JLabel(""), c);
        gridBagAdder(siblingsPanel, new JLabel(""), c);
        gridBagAdder(siblingsPanel, new JLabel("Sel"), c);
        gridBagAdder(siblingsPanel, new JLabel(""), c);
        gridBagAdder(siblingsPanel, new JLabel(""), c);

        gridBagNewLine(c);

        // Four sibling rows are built, each with its own Preview added to siblings.
        for ( int i=0 ; i<4 ; i++ ) {
            addSiblingsLine(siblingsPanel, c);
        }

        detailFilePanel.add(siblingsPanel);
    }

    /**
     * Shows a glyph file chooser with a live preview accessory. Only on approval is onApprove
     * called with the chosen file; cancel or close does nothing. The preview uses its own Preview,
     * separate from the sibling rows.
     */
    private void loadDialog(Component parent, String directory, FileSystemView fsv, Consumer<File> onApprove) {
        // With a FileSystemView the chooser is built on that view; without one it uses the default
        // view.
        JFileChooser jFileChooser = fsv == null ? new JFileChooser(new File(directory)) : new JFileChooser(new File(directory), fsv);
        JPanel previewPanel = new JPanel();
        Preview preview = new Preview();
        JPanel previewDrawPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                preview.previewGlyphPainter.paintOnGraphics(
                        this.getSize(),
                        g,
                        preview.previewGlyphDesignerModel.glyph,
                        preview.previewGrid,
                        null
                );
            }
        };
        previewDrawPanel.setMinimumSize(new Dimension(300, 300));
        previewDrawPanel.setPreferredSize(new Dimension(300, 300));
        previewPanel.add(previewDrawPanel);
        jFileChooser.addPropertyChangeListener(pce -> {
            if (pce.getPropertyName().equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
                // Moving to another folder clears the preview, so a glyph from the previous folder
                // is not left on show.
                preview.previewStateManager.clear(true);
            } else if ( pce.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
                File previewFile = jFileChooser.getSelectedFile();
                if ( previewFile != null ) {
                    // Each newly selected file is loaded into the preview's own state manager from
                    // its absolute parent folder and its stripped name. Curves are then deselected
                    // and the panel redrawn; a null selection leaves the preview as it was.
                    preview.previewStateManager.setDirectory(previewFile.getAbsoluteFile().getParent());
                    preview.previewStateManager.setGlyphName(previewFile.getName().replaceAll(Pattern.quote(StateManager.FILE_EXT_GLYPH) + "\\z", ""));
                    preview.previewStateManager.loadAction();
                    preview.previewGlyphDesignerModel.selectCurveNone();
                    preview.previewGlyphPainter.forceRedraw();
                    previewDrawPanel.repaint();
                }
            }
        });
        jFileChooser.setAccessory(previewPanel);
        jFileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories stay visible so the user can navigate; of the files, only those
                // ending in the glyph extension are listed.
                return f.isDirectory() || f.getName().endsWith(StateManager.FILE_EXT_GLYPH);
            }

            @Override
            public String getDescription() {
                return StateManager.FILE_EXT_GLYPH_DESCRIPTION;
            }
        });
        int result = jFileChooser.showDialog(parent, "Load");
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = jFileChooser.getSelectedFile();
            onApprove.accept(selectedFile);
        }
    }

    /**
     * A sibling glyph with its own view, painter, model, grid and state manager, drawn on the main
     * canvas next to the edited glyph. Its row holds the name and X shift fields.
     */
    class Preview {
        public ViewZoom viewZoom;
        public GlyphPainter previewGlyphPainter;
        public GlyphDesignerModel previewGlyphDesignerModel;
        public Grid previewGrid;
        public StateManager previewStateManager;
        /**
         * Horizontal offset in glyph units between the main view and this sibling's view, set from
         * the row's X shift field.
         */
        public double xShift = 0;
        /**
         * Has no field of its own; it is changed only by the Edit swap.
         */
        public double yShift = 0;
        public JTextField glyphNameTextField;
        public JTextField glyphXShift;

        Preview() {
            this.viewZoom = new ViewZoom();
            this.previewGlyphPainter = new GlyphPainter(viewZoom);
            this.previewGlyphDesignerModel = new GlyphDesignerModel();
            this.previewGrid = new Grid();
            this.previewStateManager = new StateManager(previewGlyphDesignerModel, previewGrid);
            // A change to the sibling's view invalidates only its own painter cache. Model changes
            // repaint the main canvas, because that is where the sibling is drawn.
            viewZoom.getUpdateEventQueue().addEventConsumer(e -> this.previewGlyphPainter.invalidateCache());
            this.previewGlyphDesignerModel.getChangesToLayout().addEventConsumer(e -> GlyphDesigner.this.repaintDrawPanel());
            this.previewGlyphDesignerModel.getChangesToCurves().addEventConsumer(e -> GlyphDesigner.this.repaintDrawPanel());
        }

        /**
         * The sibling's view is the main view moved by minus the shift: main X 0..1 with xShift 1
         * gives -1..0. The sibling's x = 0 then takes the place the main view gives to x = 1.
         */
        public void updateViewForShiftByMasterView(ViewZoom masterView) {
            viewZoom.setAll(
                    masterView.getX1() - xShift,
                    masterView.getX2() - xShift,
                    masterView.getY1() - yShift,
                    masterView.getY2() - yShift
            );
        }
    }

    /**
     * Adds one sibling row of seven cells, in the same order as the header labels, and registers
     * its Preview in siblings.
     */
    private void addSiblingsLine(JPanel siblingsPanel, GridBagConstraints c) {

        Preview preview = new Preview();

        JTextField glyphNameTextField = preview.glyphNameTextField = new JTextField("", 10);
        textFieldOnChange(glyphNameTextField, text -> preview.previewStateManager.setGlyphName(text));
        gridBagAdder(siblingsPanel, glyphNameTextField, c);

        JTextField glyphXShift = preview.glyphXShift = new JTextField("0", 8);
        textFieldOnChange(glyphXShift, text -> {
            // Accepts decimals and "1/n" or "-1/n" fractions; any other text makes the shift 0.0.
            preview.xShift = parseDoubleOrFraction(text, 0.0);
            repaintDrawPanel();
        });
        gridBagAdder(siblingsPanel, glyphXShift, c);

        siblings.add(preview);

        JCheckBox selCheckbox = new JCheckBox();

        // Reloads the sibling from its current directory and name, then drops any selection,
        // including the one set by the Sel box.
        JButton loadButton = smallButton(new JButton("Load"));
        loadButton.addActionListener(e -> {
            preview.previewStateManager.loadAction();
            preview.previewGlyphDesignerModel.selectCurveNone();
            selCheckbox.setSelected(false);
        });
        gridBagAdder(siblingsPanel, loadButton, c);

        JButton chooseButton = smallButton(new JButton("Open"));
        // The chooser opens in the main directory through a FixedDirFileSystemView. Only the
        // chosen file's name is copied to the sibling, which keeps loading from the directory set
        // by the main directory field.
        chooseButton.addActionListener(e -> loadDialog(
                siblingsPanel,
                stateManager.getDirectory(),
                new FixedDirFileSystemView(new File(stateManager.getDirectory())),
                selectedFile -> {
                    glyphNameTextField.setText(selectedFile.getName().replaceAll(Pattern.quote(StateManager.FILE_EXT_GLYPH) + "\\z", ""));
                    glyphNameTextField.postActionEvent();
                    preview.previewStateManager.loadAction();
                    preview.previewGlyphDesignerModel.selectCurveNone();
                    selCheckbox.setSelected(false);
                }
        ));
        gridBagAdder(siblingsPanel, chooseButton, c);

        gridBagAdder(siblingsPanel, selCheckbox, c);
        // Ticking selects every curve of the sibling and unticking clears it. Load and Open untick
        // the box because the fresh model starts with no selection.
        selCheckbox.addActionListener(e -> {
            if ( selCheckbox.isSelected() ) {
                preview.previewGlyphDesignerModel.selectCurveAll();
            } else {
                preview.previewGlyphDesignerModel.selectCurveNone();
            }
        });

        JButton clearButton = smallButton(new JButton("Clear"));
        clearButton.addActionListener(e -> {
            // Clears only the sibling's model; the empty name is committed so a later Load finds
            // no name.
            preview.previewGlyphDesignerModel.clear();
            glyphNameTextField.setText("");
            glyphNameTextField.postActionEvent();
        });
        gridBagAdder(siblingsPanel, clearButton, c);

        JButton editButton = smallButton(new JButton("Edit"));
        editButton.addActionListener(e -> {
            // Edit swaps the current glyph with this sibling. The dialog's answers are 0 = Yes
            // (save first, then swap), 1 = No (swap without saving, so unsaved edits to the
            // current glyph are dropped by the reload below) and 2 = Cancel (nothing happens, as
            // when the dialog is closed). Nothing happens when the sibling has no file either.
            if ( !preview.previewStateManager.isFileEmpty() ) {
                File file = preview.previewStateManager.getFile();
                int confirm = JOptionPane.showConfirmDialog(
                        siblingsPanel,
                        "Save current glyph before editing " + file,
                        "Confirm",
                        JOptionPane.YES_NO_CANCEL_OPTION);
                if ( 0 == confirm ) {
                    // Save current and proceed to edit the other
                    stateManager.saveAction();
                }
                if ( 0 == confirm || 1 == confirm ) {
                    // Move last glyph into current
                    String previousEditGlyphName = stateManager.getGlyphName();
                    double xShift = preview.xShift;
                    double yShift = preview.yShift;

                    String newEditGlyphName = preview.previewStateManager.getGlyphName();
                    // The sibling's glyph is loaded into the main editor, and the main name field
                    // shows it but is not posted, as the state manager already holds the name.
                    stateManager.setGlyphName(newEditGlyphName);
                    glyphNameField.setText(newEditGlyphName);
                    stateManager.loadAction();
                    // The sibling's shift is zeroed first, so the loop below leaves it at minus
                    // the old shift.
                    preview.xShift = 0;
                    preview.yShift = 0;

                    // And move the current as the previous
                    preview.previewStateManager.setGlyphName(previousEditGlyphName);
                    preview.glyphNameTextField.setText(previousEditGlyphName);
                    preview.previewStateManager.loadAction();

                    // Move other siblings, because we moved all points for the whole drawing view by xShift
                    for ( var sibling : siblings ) {
                        sibling.xShift -= xShift;
                        sibling.glyphXShift.setText("" + sibling.xShift);
                        sibling.yShift -= yShift;
                    }
                }
            }
        });
        gridBagAdder(siblingsPanel, editButton, c);

        gridBagNewLine(c);
    }

    /**
     * Parses a decimal or a fraction with numerator 1 or -1: "1/4" gives 0.25 and "-1/8" gives
     * -0.125. Other fractions such as "2/3" fail to parse and return alternative, which may be
     * null. Text is trimmed first, and "1/0" gives Infinity under double division.
     */
    public static Double parseDoubleOrFraction(String text, Double alternative) {
        text = text.trim();
        try {
            if ( text.startsWith("1/") ) {
                return 1 / Double.parseDouble(text.substring(2));
            } else if ( text.startsWith("-1/") ) {
                return -1 / Double.parseDouble(text.substring(3));
            }
            return Double.parseDouble(text);
        } catch ( NumberFormatException nfe ) {
            return alternative;
        }
    }

    /**
     * Narrows the button margins to one pixel so the seven sibling cells fit in the column.
     */
    private JButton smallButton(JButton button) {
        button.setMargin(new Insets(1,1,1,1));
        return button;
    }

    /**
     * Commits the field on Enter and again on focus loss, so a value is taken even when the user
     * just tabs away. The same text may therefore reach the consumer twice.
     */
    private void textFieldOnChange(JTextField textField, Consumer<String> consume) {
        textField.addActionListener(e -> consume.accept(textField.getText()));
        textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                consume.accept(textField.getText());
            }
        });
    }

    /**
     * One constraints object is reused for a whole panel; it starts at cell (0,0) with small
     * insets.
     */
    public GridBagConstraints gridBagInit() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(1,2,2,1);
        return c;
    }

    /**
     * Reusing c works because GridBagLayout stores its own copy of the constraints on add; the
     * column then moves one step right.
     */
    public void gridBagAdder(JPanel gridBag, JComponent add, GridBagConstraints c) {
        gridBag.add(add, c);
        c.gridx++;
    }

    /**
     * Starts the next row at column 0.
     */
    public void gridBagNewLine(GridBagConstraints c) {
        c.gridy++;
        c.gridx = 0;
    }

    /**
     * Builds the Viewport section: fields for the view bounds with pan buttons, preset zoom
     * buttons and the +/- buttons.
     */
    private void detailZoomComponents(JPanel detailZoomPanel) {
        detailZoomPanel.setLayout(new BoxLayout(detailZoomPanel, BoxLayout.Y_AXIS));
        JPanel zoomEntryGrid = new JPanel();
        GridBagConstraints c = gridBagInit();
        zoomEntryGrid.setLayout(new GridBagLayout());

        gridBagAdder(zoomEntryGrid, new JLabel("X1, X2: "), c);

        x1ZoomTextField = new JTextField(8);
        enterToConfirmToolTip(x1ZoomTextField);
        // The listener fills the field from the view at construction; afterwards the view's update
        // consumer below keeps all four fields current.
        x1ZoomTextField.addActionListener(new DoubleTextFieldActionListener(x1ZoomTextField, viewZoom::getX1, viewZoom::setX1));
        gridBagAdder(zoomEntryGrid, x1ZoomTextField, c);

        x2ZoomTextField = new JTextField(8);
        enterToConfirmToolTip(x2ZoomTextField);
        x2ZoomTextField.addActionListener(new DoubleTextFieldActionListener(x2ZoomTextField, viewZoom::getX2, viewZoom::setX2));
        gridBagAdder(zoomEntryGrid, x2ZoomTextField, c);

        // The helper takes the vertical step before the horizontal one: (0, -1) pans left and (1,
        // 0) pans up.
        gridBagAdder(zoomEntryGrid, getViewportMovePointsButton("←", "Move viewport left (CTRL for smaller step)", 0, -1), c);
        gridBagAdder(zoomEntryGrid, getViewportMovePointsButton("→", "Move viewport right (CTRL for smaller step)", 0, 1), c);

        gridBagNewLine(c);

        gridBagAdder(zoomEntryGrid, new JLabel("Y1, Y2: "), c);

        y1ZoomTextField = new JTextField(8);
        enterToConfirmToolTip(y1ZoomTextField);
        y1ZoomTextField.addActionListener(new DoubleTextFieldActionListener(y1ZoomTextField, viewZoom::getY1, viewZoom::setY1));
        gridBagAdder(zoomEntryGrid, y1ZoomTextField, c);

        y2ZoomTextField = new JTextField(8);
        enterToConfirmToolTip(y2ZoomTextField);
        y2ZoomTextField.addActionListener(new DoubleTextFieldActionListener(y2ZoomTextField, viewZoom::getY2, viewZoom::setY2));
        gridBagAdder(zoomEntryGrid, y2ZoomTextField, c);

        gridBagAdder(zoomEntryGrid, getViewportMovePointsButton("↑", "Move viewport up (CTRL for smaller step)", 1, 0), c);
        gridBagAdder(zoomEntryGrid, getViewportMovePointsButton("↓", "Move viewport down (CTRL for smaller step)", -1, 0), c);

        detailZoomPanel.add(zoomEntryGrid);

        Box line3 = Box.createHorizontalBox();

        JButton zoomDefault = new JButton("1x");
        zoomDefault.addActionListener(e -> {
            // "1x" shows the unit square from 0 to 1 on both axes.
            viewZoom.setAll(0, 1, 0, 1);
        });
        line3.add(zoomDefault);

        // The loop creates 2x, 4x, 8x and 16x buttons.
        for ( int i=2 ; i<=16 ; i*=2 ) {
            line3.add(Box.createHorizontalStrut(6));
            JButton zoomPoint2 = new JButton(""+i + "x");
            // Half the width of the zoomed view: at 4x it is 0.125, so the view spans 0.25 units
            // around the centre.
            double halfView = 0.5 / i;
            zoomPoint2.addActionListener(e -> {
                // The centre is the mean of the selected points, or else of all points of the
                // selected curves; with neither, the button does nothing.
                List<Point> points = glyphDesignerModel.getSelectedPointOnlyStream().collect(Collectors.toList());
                if ( points.isEmpty() ) {
                    // fallback to selected curve points, if no point is selected
                    points = glyphDesignerModel
                            .getSelectedCurveStream()
                            .flatMap(selc -> selc.allPoints().stream())
                            .collect(Collectors.toList());
                }
                if ( !points.isEmpty() ) {
                    double x=0, y=0;
                    for ( var p : points ) {
                        x += p.x;
                        y += p.y;
                    }
                    x /= points.size();
                    y /= points.size();
                    // For 4x around centre (0.5, 0.3), the view becomes X 0.375..0.625 and Y
                    // 0.175..0.425, each value rounded to five decimals.
                    viewZoom.setAll(
                            viewRound(x - halfView),
                            viewRound(x + halfView),
                            viewRound(y - halfView),
                            viewRound(y + halfView)
                    );
                }
            });
            line3.add(zoomPoint2);
        }

        JButton zoomPlus = new JButton("+");
        zoomPlus.addActionListener(e -> {
            // The zoom factor is 2, or 1.25 with CTRL; the minus button uses the inverses 0.5 and
            // 0.8, so + followed by - restores the scale.
            viewZoom.magnify((e.getModifiers() & ActionEvent.CTRL_MASK) != 0 ? 1.25 : 2);
        });
        zoomPlus.setToolTipText("CTRL for smaller step");
        line3.add(zoomPlus);

        JButton zoomMinus = new JButton("-");
        zoomMinus.addActionListener(e -> {
            viewZoom.magnify((e.getModifiers() & ActionEvent.CTRL_MASK) != 0 ? 0.8 : 0.5);
        });
        zoomMinus.setToolTipText("CTRL for smaller step");
        line3.add(zoomMinus);

        detailZoomPanel.add(line3);

        // Rewrites the four bound fields after every view change, including changes made by the
        // buttons and by other fields.
        viewZoom.getUpdateEventQueue().addEventConsumer(e -> {
            x1ZoomTextField.setText("" + viewZoom.getX1());
            y1ZoomTextField.setText("" + viewZoom.getY1());
            x2ZoomTextField.setText("" + viewZoom.getX2());
            y2ZoomTextField.setText("" + viewZoom.getY2());
        });
    }

    /**
     * Pans the view by a quarter of its size, or a sixteenth with CTRL, in the direction given by
     * mx and my. With view X 0..1, the right button gives 0.25..1.25.
     */
    private JButton getViewportMovePointsButton(String label, String toolTip, int my, int mx) {
        JButton button = new JButton(label);
        button.setToolTipText(toolTip);
        button.addActionListener(e -> {
            // All four setters run inside mergeEventsDuring of the view's update queue, not as
            // four separate notifications.
            viewZoom.getUpdateEventQueue().mergeEventsDuring(() -> {
                int div = ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) ? 16 : 4;
                double w = (viewZoom.getX2() - viewZoom.getX1()) / div;
                double h = (viewZoom.getY2() - viewZoom.getY1()) / div;
                viewZoom.setX1(viewRound(viewZoom.getX1() + w * mx));
                viewZoom.setX2(viewRound(viewZoom.getX2() + w * mx));
                viewZoom.setY1(viewRound(viewZoom.getY1() + h * my));
                viewZoom.setY2(viewRound(viewZoom.getY2() + h * my));
            });
        });
        button.setPreferredSize(new Dimension(50, button.getPreferredSize().height));
        return button;
    }

    /**
     * Rounds to the nearest multiple of 1/VIEW_ROUNDING using Math.round.
     */
    private double viewRound(double x) {
        return Math.round(x * VIEW_ROUNDING) / VIEW_ROUNDING;
    }

    /**
     * Builds the Curve list section: New and Remove buttons, the list itself, and the Delete, N,
     * Ctrl-A and Space shortcuts.
     */
    private void curveListComponents(JPanel curveListPanel) {
        curveListPanel.setLayout(new BoxLayout(curveListPanel, BoxLayout.Y_AXIS));
        GlyphDesignerModelListModel gdmListModel = new GlyphDesignerModelListModel(this.glyphDesignerModel);
        curveList = new JList<>(gdmListModel);
        // VERTICAL_WRAP fills the list in columns, so many curves take less height in the side
        // panel.
        curveList.setLayoutOrientation(JList.VERTICAL_WRAP);

        // Each curve change repaints the canvas and copies each curve's selected flag onto the
        // list, row i matching curve i. The guard keeps the list listener from sending this
        // selection back to the model.
        glyphDesignerModel.getChangesToCurves().addEventConsumer(obj -> {
            repaintDrawPanel();
            if ( !avoidRecursiveSelection ) {
                try {
                    avoidRecursiveSelection = true;
                    ArrayList<Curve> curves = glyphDesignerModel.glyph.curves;
                    curveList.clearSelection();
                    for (int i = 0; i < curves.size(); i++) {
                        Curve curve = curves.get(i);
                        if (curve.selected) {
                            curveList.addSelectionInterval(i, i);
                        }
                    }
                } finally {
                    avoidRecursiveSelection = false;
                }
            }
        });

        glyphDesignerModel.getChangesToLayout().addEventConsumer(obj -> {
            // Single adds and removes are reported as one-row interval events; multi-removal and
            // any other layout event refresh the whole list.
            if ( obj instanceof GlyphDesignerModel.Added ) {
                int index = ((GlyphDesignerModel.Added)obj).getIndex();
                gdmListModel.fireIntervalAdded(gdmListModel, index, index);
            } else if ( obj instanceof GlyphDesignerModel.Removed ) {
                int index = ((GlyphDesignerModel.Removed)obj).getIndex();
                gdmListModel.fireIntervalRemoved(gdmListModel, index, index);
            } else if ( obj instanceof GlyphDesignerModel.MultiRemoved) {
                gdmListModel.fireContentsChanged(gdmListModel, 0, gdmListModel.getSize() - 1);
            } else {
                gdmListModel.fireContentsChanged(gdmListModel, 0, gdmListModel.getSize() - 1);
            }
            repaintDrawPanel();
        });

        // User changes to the list selection go to the model as the full set of selected indices,
        // except when the change was made by the model consumer above.
        curveList.addListSelectionListener(e -> {
            int[] selectedIndices = curveList.getSelectedIndices();
            if ( !avoidRecursiveSelection ) {
                try {
                    avoidRecursiveSelection = true;
                    glyphDesignerModel.selectCurveMulti(selectedIndices);
                } finally {
                    avoidRecursiveSelection = false;
                }
            }
        });

        JButton removeButton = new JButton("Remove (Del)");

        AbstractAction delAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shortcuts are bound for the whole window, so each action first checks that a
                // text field does not hold focus. Otherwise pressing Delete, N, D or Space while
                // typing would edit the glyph.
                if (shortcutOutsideOfTypingControls()) {
                    glyphDesignerModel.removeCurves();
                    stateManager.addLabel("Removed curve");
                }
            }
        };

        // The Delete key and the Remove button share this action, so both add the same history
        // label.
        drawPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DEL");
        drawPanel.getActionMap().put("DEL", delAction);

        removeButton.addActionListener(delAction);

        JButton newButton = new JButton("New (N)");

        AbstractAction newAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (shortcutOutsideOfTypingControls()) {
                    // The list selection is cleared before the new curve is created, and the list
                    // listener passes the empty selection on to the model.
                    curveList.clearSelection();
                    glyphDesignerModel.newCurve();
                    stateManager.addLabel("New curve");
                }
            }
        };

        // KeyStroke.getKeyStroke("N") is the plain N key with no modifiers.
        drawPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("N"), "N");
        drawPanel.getActionMap().put("N", newAction);

        newButton.addActionListener(newAction);

        Box line1 = Box.createHorizontalBox();
        curveListPanel.add(line1);
        line1.add(newButton);
        line1.add(Box.createHorizontalGlue());
        line1.add(removeButton);

        Box line2 = Box.createHorizontalBox();
        curveListPanel.add(line2);

        line2.add(curveList);

        AbstractAction selectAllAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (shortcutOutsideOfTypingControls()) {
                    // Selecting every row fires the list listener, which selects every curve in
                    // the model.
                    curveList.setSelectionInterval(0, curveList.getModel().getSize() - 1);
                    stateManager.addLabel("Selected all");
                }
            }
        };

        drawPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "SelectAll");
        drawPanel.getActionMap().put("SelectAll", selectAllAction);

        AbstractAction unselectAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (shortcutOutsideOfTypingControls()) {
                    curveList.clearSelection();
                    stateManager.addLabel("Unselected");
                }
            }
        };

        drawPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "unselect");
        drawPanel.getActionMap().put("unselect", unselectAction);

    }

    /**
     * Tests the current keyboard focus owner in the whole application, not only the canvas.
     */
    private boolean shortcutOutsideOfTypingControls() {
        return !(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextField);
    }

    /**
     * Builds the Selected points section: a step field with four move buttons, then four align
     * buttons.
     */
    private void selectedPointsComponents(JPanel selectedPointsPanel) {
        selectedPointsPanel.setLayout(new BoxLayout(selectedPointsPanel, BoxLayout.Y_AXIS));
        Box line1 = Box.createHorizontalBox();
        line1.add(new JLabel("Move by "));
        // The step defaults to "1/10", i.e. 0.1 glyph units; it is read at each click, not stored.
        JTextField moveByTextField = new JTextField("1/10");
        line1.add(Box.createHorizontalStrut(6));
        line1.add(moveByTextField);
        line1.add(Box.createHorizontalStrut(6));
        // Gives null for text that does not parse, and the move buttons then do nothing and add no
        // label.
        Supplier<Double> moveByReader = () -> parseDoubleOrFraction(moveByTextField.getText(), null);
        addMovePointsButton(line1, moveByReader,"↑", "Move up by specified step", 1, 0);
        addMovePointsButton(line1, moveByReader,"↓", "Move down by specified step", -1, 0);
        addMovePointsButton(line1, moveByReader,"←", "Move left by specified step", 0, -1);
        addMovePointsButton(line1, moveByReader,"→", "Move right by specified step", 0, 1);
        selectedPointsPanel.add(line1);

        Box line2 = Box.createHorizontalBox();
        addActionButton(line2, "⇈", "Align Y coordinates to top", glyphDesignerModel::alignPointsTop);
        addActionButton(line2, "⇊", "Align Y coordinates to bottom", glyphDesignerModel::alignPointsBottom);
        addActionButton(line2, "⇇", "Align X coordinates to left", glyphDesignerModel::alignPointsLeft);
        addActionButton(line2, "⇉", "Align X coordinates to right", glyphDesignerModel::alignPointsRight);
        selectedPointsPanel.add(line2);
    }

    /**
     * Builds the Selected curve section: move, rotate, flip, direction, split, line, copy and
     * paste controls, with the D, Ctrl-C and Ctrl-V shortcuts.
     */
    private void selectedCurvesComponents(JPanel detailCurvePanel) {
        detailCurvePanel.setLayout(new BoxLayout(detailCurvePanel, BoxLayout.Y_AXIS));
        Box line1 = Box.createHorizontalBox();
        line1.add(new JLabel("Move by "));
        JTextField moveByTextField = new JTextField("1/10");
        Supplier<Double> moveByReader = () -> parseDoubleOrFraction(moveByTextField.getText(), null);
        line1.add(Box.createHorizontalStrut(6));
        line1.add(moveByTextField);
        line1.add(Box.createHorizontalStrut(6));
        addMoveButton(line1, moveByReader,"↑", "Move up by specified step", 1, 0);
        addMoveButton(line1, moveByReader,"↓", "Move down by specified step", -1, 0);
        addMoveButton(line1, moveByReader,"←", "Move left by specified step", 0, -1);
        addMoveButton(line1, moveByReader,"→", "Move right by specified step", 0, 1);
        detailCurvePanel.add(line1);

        Box line2 = Box.createHorizontalBox();
        addActionButton(line2, "↶", "Rotate CCW", glyphDesignerModel::rotateCCW);
        addActionButton(line2, "↷", "Rotate CW", glyphDesignerModel::rotateCW);
        addActionButton(line2, "↔", "Flip left-right", glyphDesignerModel::flipLeftRight);
        addActionButton(line2, "↕", "Flip top-bottom", glyphDesignerModel::flipTopBottom);
        detailCurvePanel.add(line2);

        AbstractAction flipDirectionAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (shortcutOutsideOfTypingControls()) {
                    glyphDesignerModel.flipDirection();
                }
            }
        };

        drawPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("D"), "D");
        drawPanel.getActionMap().put("D", flipDirectionAction);

        Box line3 = Box.createHorizontalBox();
        // The button calls the D action directly with a null event, which the action does not
        // read, so it also skips while a text field has focus.
        addActionButton(line3, "P1↔P4 (D)", "Flip direction", () -> flipDirectionAction.actionPerformed(null));
        addActionButton(line3, "⏆ 1/4", "Split at 1/4", glyphDesignerModel::split1div4);
        addActionButton(line3, "⏆ 1/2", "Split at 1/2", glyphDesignerModel::split2div4);
        addActionButton(line3, "⏆ 3/4", "Split at 3/4", glyphDesignerModel::split3div4);
        addActionButton(line3, "Line", "Make lines from curves", glyphDesignerModel::makeLine);
        detailCurvePanel.add(line3);

        AbstractAction copyAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                if (shortcutOutsideOfTypingControls()) {
                    String s = glyphDesignerModel.serializeSelection();
                    StringSelection selection = new StringSelection(s);
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // The StringSelection is passed as both contents and owner.
                    clipboard.setContents(selection, selection);
                }
            }
        };

        drawPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "Copy");
        drawPanel.getActionMap().put("Copy", copyAction);

        AbstractAction pasteAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (shortcutOutsideOfTypingControls()) {
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    try {
                        // Text from the clipboard is passed to the model; if the clipboard holds
                        // no text, the flavor exception is rethrown unchecked and no label is
                        // added.
                        String s = (String) clipboard.getData(DataFlavor.stringFlavor);
                        int added = glyphDesignerModel.pasteSerialized(s);
                        curveList.clearSelection();
                        int size = glyphDesignerModel.glyph.curves.size();
                        // The new selection starts at size - added, which assumes pasted curves go
                        // to the end of the list. An empty paste selects nothing.
                        if ( added > 0 ) {
                            curveList.addSelectionInterval(size - added, size - 1);
                        }
                        repaintDrawPanel();
                    } catch (UnsupportedFlavorException | IOException e) {
                        throw new RuntimeException(e);
                    }
                    stateManager.addLabel("Pasted from clipboard");
                }
            }
        };

        drawPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "Paste");
        drawPanel.getActionMap().put("Paste", pasteAction);

        Box line4 = Box.createHorizontalBox();

        JButton copyButton = new JButton("Copy (Ctrl-C)");
        copyButton.addActionListener(copyAction);
        line4.add(copyButton);

        JButton pasteButton = new JButton("Paste (Ctrl-V)");
        pasteButton.addActionListener(pasteAction);
        line4.add(pasteButton);

        JButton copyAsNumberButton = new JButton("Copy as number");
        // Only reachable through the button, so no focus check is done; the model's number form of
        // the selection replaces the clipboard contents.
        copyAsNumberButton.addActionListener(e -> {
            String s = glyphDesignerModel.serializeSelectionAsNumber();
            StringSelection selection = new StringSelection(s);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, selection);
        });
        line4.add(copyAsNumberButton);

        detailCurvePanel.add(line4);
    }

    /**
     * Runs a model action and records its tooltip as the history label, so the label matches what
     * the user hovered over.
     */
    private void addActionButton(JComponent line, String label, String toolTip, Runnable modelAction) {
        JButton actionButton = new JButton(label);
        actionButton.setMinimumSize(new Dimension(60, actionButton.getMinimumSize().height));
        actionButton.addActionListener(e -> {
            modelAction.run();
            stateManager.addLabel(toolTip);
        });
        actionButton.setToolTipText(toolTip);
        line.add(actionButton);
        line.add(Box.createHorizontalStrut(10));
    }

    /**
     * Moves the selected curves with moveRel by the step times the direction. Step 0.1 with (my,
     * mx) = (0, -1) moves them by (-0.1, 0).
     */
    private void addMoveButton(JComponent line, Supplier<Double> moveByReader, String label, String toolTip, int my, int mx) {
        JButton moveButton = new JButton(label);
        moveButton.setToolTipText(toolTip);
        moveButton.addActionListener(e -> {
            Double step = moveByReader.get();
            if ( step != null ) {
                glyphDesignerModel.moveRel(step * mx, step * my);
                stateManager.addLabel(toolTip);
            }
        });
        moveButton.setMinimumSize(new Dimension(50, moveButton.getMinimumSize().height));
        line.add(moveButton);
        line.add(Box.createHorizontalStrut(6));
    }

    /**
     * Same as addMoveButton but calls movePoints, which moves selected points rather than selected
     * curves.
     */
    private void addMovePointsButton(JComponent line, Supplier<Double> moveByReader, String label, String toolTip, int my, int mx) {
        JButton moveButton = new JButton(label);
        moveButton.setToolTipText(toolTip);
        moveButton.addActionListener(e -> {
            Double step = moveByReader.get();
            if ( step != null ) {
                glyphDesignerModel.movePoints(step * mx, step * my);
                stateManager.addLabel(toolTip);
            }
        });
        moveButton.setMinimumSize(new Dimension(50, moveButton.getMinimumSize().height));
        line.add(moveButton);
        line.add(Box.createHorizontalStrut(6));
    }

    /**
     * Builds the Grid/Guides section: a 3-row grid (X divisions, Y divisions, active-grid radios),
     * then the guides checkbox and guide fields.
     */
    private void detailGridComponents(JPanel detailGridPanel) {
        JPanel gridPanel = new JPanel();
        detailGridPanel.setLayout(new BoxLayout(detailGridPanel, BoxLayout.Y_AXIS));
        detailGridPanel.add(gridPanel);

        int count = grid.getxGridDivisions().length;
        // Each of the three rows has one label or "off" cell plus count cells, so the GridLayout
        // holds exactly 3 × (count + 1) components.
        gridPanel.setLayout(new GridLayout(3, count + 1));
        gridPanel.add(new JLabel("X divs: "));

        xGridDivisionsTextField = new JTextField[count];
        for (int i = 0; i < count; i++) {
            xGridDivisionsTextField[i] = new JTextField("" + grid.getxGridDivisions()[i], 3);
            final int j = i;
            // The loop index is copied to j because the lambdas capture it. The listener commits
            // on Enter and on focus loss, then shows the grid's value.
            GridItemTextFieldActionListener listener = new GridItemTextFieldActionListener(
                    xGridDivisionsTextField[j],
                    () -> grid.getxGridDivisions()[j],
                    v -> grid.setxGridDivisions(j, v)
            );
            xGridDivisionsTextField[i].addActionListener(listener);
            xGridDivisionsTextField[i].addFocusListener(listener);
            gridPanel.add(xGridDivisionsTextField[j]);
        }
        gridPanel.add(new JLabel("Y divs: "));
        yGridDivisionsTextField = new JTextField[count];
        for (int i = 0; i < count; i++) {
            yGridDivisionsTextField[i] = new JTextField("" + grid.getyGridDivisions()[i], 3);
            final int j = i;
            GridItemTextFieldActionListener listener = new GridItemTextFieldActionListener(
                    yGridDivisionsTextField[j],
                    () -> grid.getyGridDivisions()[j],
                    v -> grid.setyGridDivisions(j, v)
            );
            yGridDivisionsTextField[i].addActionListener(listener);
            yGridDivisionsTextField[i].addFocusListener(listener);
            gridPanel.add(yGridDivisionsTextField[j]);
        }

        activeGridGroup = new ButtonGroup();
        activeGridRadioButton = new JRadioButton[count + 1];

        JRadioButton gridOffButton = null;

        // The loop starts at -1 to make the "off" button, which sets active grid -1; buttons
        // 0..count-1 pick the matching grid.
        for (int i = -1; i < count; i++) {
            JRadioButton radioButton = new JRadioButton(i < 0 ? "off" : "");
            activeGridGroup.add(radioButton);

            if ( i >= 0 ) {
                activeGridRadioButton[i] = radioButton;
            } else {
                gridOffButton = radioButton;
            }
            final int j = i;
            radioButton.addActionListener(e -> grid.setActiveGrid(j));
            gridPanel.add(radioButton);
        }

        final JRadioButton gridOffButtonFinal = gridOffButton;

        JCheckBox xyGuidesCheckBox = new JCheckBox("X, Y Guides");
        
        detailGridPanel.add(xyGuidesCheckBox);
        xyGuidesCheckBox.addActionListener(e -> {
            grid.setGuidesActive(
                    xyGuidesCheckBox.isSelected()
            );
        });

        JTextField xGuides = new JTextField();
        String toolTipText = "Use decimals or fractions, separate multiple values by space";
        xGuides.setToolTipText(toolTipText);
        detailGridPanel.add(xGuides);
        // Guide fields commit only on Enter, not on focus loss, and the text is parsed by the
        // grid.
        xGuides.addActionListener(e -> grid.setxGuidesString(xGuides.getText()));

        JTextField yGuides = new JTextField();
        yGuides.setToolTipText(toolTipText);
        detailGridPanel.add(yGuides);
        yGuides.addActionListener(e -> grid.setyGuidesString(yGuides.getText()));

        // On import, every grid control is refilled from the grid. The radio for active grid -1 is
        // "off", otherwise it is the button at that index.
        grid.getImportEventQueue().addEventConsumer(e -> {
            xGuides.setText(grid.getxGuidesString());
            yGuides.setText(grid.getyGuidesString());
            for (int i = 0; i < grid.getxGridDivisions().length; i++) {
                xGridDivisionsTextField[i].setText("" + grid.getxGridDivisions()[i]);
                yGridDivisionsTextField[i].setText("" + grid.getyGridDivisions()[i]);
            }
            int activeGrid = grid.getActiveGrid();
            if ( activeGrid == -1 ) {
                gridOffButtonFinal.getModel().setSelected(true);
            } else {
                activeGridRadioButton[grid.getActiveGrid()].getModel().setSelected(true);
            }
            xyGuidesCheckBox.setSelected(grid.isGuidesActive());
        });
        // Grid() posted its import event before this listener was registered.
        grid.getImportEventQueue().postEvent();
    }

    private void enterToConfirmToolTip(JTextField textField) {
        textField.setToolTipText("press enter to confirm");
    }

    /**
     * Refreshes the Point detail panel from the model: one point shows its editable x and y, two
     * points show their angle and distance, more show a count. With no point selected it shows the
     * P1-P4 line of a single selected curve, or a plain message.
     */
    private void updateDetailPointUI() {
        userUpdatesPoints = false;
        try {
            List<Point> points = glyphDesignerModel.getSelectedPointOnlyStream().collect(Collectors.toList());
            if ( points.size() >= 1 ) {
                Point p = points.get(0);
                ArrayList<Curve> curves = glyphDesignerModel.glyph.curves;
                String pName = null;
                String cName = null;
                // The name comes from the first selected curve whose describePoint recognises the
                // point, and the curve number shown starts from 1.
                for (int i = 0; i < curves.size(); i++) {
                    Curve curve = curves.get(i);
                    if (curve.selected) {
                        pName = curve.describePoint(p);
                        if ( pName != null ) {
                            cName = "Curve " + (i + 1);
                            break;
                        }
                    }
                }
                if ( points.size() == 2 ) {
                    detailXTextField.setEnabled(false);
                    detailXTextField.setText("");
                    detailYTextField.setEnabled(false);
                    detailYTextField.setText("");
                    Point p1 = points.get(0), p4 = points.get(1);
                    double dx = p4.x-p1.x, dy = p4.y-p1.y;
                    // atan2 gives degrees counter-clockwise from +X: from (0,0) to (1,1) it shows
                    // angle 45.00, length 1.414214, dx 1.000 and dy 1.000.
                    double angle = Math.atan2(dy, dx) / Math.PI * 180;
                    double len = Math.sqrt(dx * dx + dy * dy);
                    detailInfoLabel.setText(String.format("Two points selected. Angle %.2f deg, len %.6f, dx %.3f, dy %.3f.", angle, len, dx, dy));
                } else if (points.size() > 2) {
                    detailInfoLabel.setText("Multiple points selected (" + points.size() + ")");
                    detailXTextField.setEnabled(false);
                    detailXTextField.setText("");
                    detailYTextField.setEnabled(false);
                    detailYTextField.setText("");
                } else {
                    // Only a single selected point enables the x/y fields and shows its
                    // coordinates for editing.
                    detailInfoLabel.setText("Point " + pName + " in " + cName);
                    detailXTextField.setText("" + p.x);
                    detailYTextField.setText("" + p.y);
                    detailXTextField.setEnabled(true);
                    detailYTextField.setEnabled(true);
                }
            } else {
                detailXTextField.setEnabled(false);
                detailXTextField.setText("");
                detailYTextField.setEnabled(false);
                detailYTextField.setText("");
                // Without selected points, a single selected curve shows the same measures for its
                // end points P1 and P4.
                List<Curve> curveList = glyphDesignerModel.getSelectedCurveStream().collect(Collectors.toList());
                if ( curveList.size() == 1 ) {
                    Curve curve = curveList.get(0);
                    Point p1 = curve.p1, p4 = curve.p4;
                    double dx = p4.x-p1.x, dy = p4.y-p1.y;
                    double angle = Math.atan2(dy, dx) / Math.PI * 180;
                    double len = Math.sqrt(dx * dx + dy * dy);
                    detailInfoLabel.setText(String.format("Curve P1-P4 angle %.2f deg, len %.6f, dx %.3f, dy %.3f.", angle, len, dx, dy));
                } else {
                    detailInfoLabel.setText("No point selected.");
                }
            }
        } finally {
            userUpdatesPoints = true;
        }
    }

    /**
     * Builds the Point detail section: the info label and the x and y fields, whose Enter handlers
     * write to the model.
     */
    private void detailPointComponents(JPanel detailPointPanel) {
        detailPointPanel.setLayout(new BoxLayout(detailPointPanel, BoxLayout.Y_AXIS));

        JPanel detailLine0 = new JPanel();
        detailLine0.setLayout(new BoxLayout(detailLine0, BoxLayout.X_AXIS));
        detailInfoLabel = new JLabel();
        detailLine0.add(detailInfoLabel);
        detailPointPanel.add(detailLine0);
        detailPointPanel.add(Box.createVerticalStrut(5));

        JPanel detailLine2 = new JPanel();
        detailLine2.setLayout(new BoxLayout(detailLine2, BoxLayout.X_AXIS));
        detailLine2.add(new JLabel("x: "));
        detailLine2.add(Box.createHorizontalStrut(3));
        detailXTextField = new JTextField(16);
        enterToConfirmToolTip(detailXTextField);
        detailXTextField.addActionListener(e -> {
            if (userUpdatesPoints) {
                try {
                    double x = Double.parseDouble(detailXTextField.getText());
                    // The value goes to every point of getSelectedPointStream, and the curve queue
                    // is posted so the canvas and this panel refresh. Text that does not parse is
                    // ignored and leaves the field as typed.
                    glyphDesignerModel.getSelectedPointStream().forEach(p -> p.x = x);
                    glyphDesignerModel.getChangesToCurves().postEvent();
                } catch (NumberFormatException ignored) {
                }
            }
        });
        detailLine2.add(detailXTextField);
        detailPointPanel.add(detailLine2);
        detailPointPanel.add(Box.createVerticalStrut(5));

        JPanel detailLine3 = new JPanel();
        detailLine3.setLayout(new BoxLayout(detailLine3, BoxLayout.X_AXIS));
        detailLine3.add(new JLabel("y: "));
        detailLine3.add(Box.createHorizontalStrut(3));
        detailYTextField = new JTextField(16);
        enterToConfirmToolTip(detailYTextField);
        detailYTextField.addActionListener(e -> {
            if (userUpdatesPoints) {
                try {
                    double y = Double.parseDouble(detailYTextField.getText());
                    glyphDesignerModel.getSelectedPointStream().forEach(p -> p.y = y);
                    glyphDesignerModel.getChangesToCurves().postEvent();
                } catch (NumberFormatException ignored) {
                }
            }
        });
        detailLine3.add(detailYTextField);
        detailPointPanel.add(detailLine3);
        detailPointPanel.add(Box.createVerticalStrut(5));
    }

    /**
     * Used for content changes: the painter redraws with forceRedraw and the canvas repaints.
     */
    private void repaintDrawPanel() {
        glyphPainter.forceRedraw();
        drawPanel.repaint();
    }

    /**
     * Used for view changes: the painter's cache is invalidated before the repaint.
     */
    private void repaintDrawPanelInvalidateCache() {
        glyphPainter.invalidateCache();
        drawPanel.repaint();
    }

    /**
     * The constructor builds and shows the frame, so main only needs to create it.
     */
    public static void main(String[] args) {
        new GlyphDesigner();
    }

    /**
     * Binds a text field to an integer setting, committing on Enter and on focus loss.
     */
    public static class GridItemTextFieldActionListener implements ActionListener, FocusListener {

        private final JTextField textField;
        private final IntSupplier getter;
        private final IntConsumer setter;

        public GridItemTextFieldActionListener(JTextField textField, IntSupplier getter, IntConsumer setter) {
            this.textField = textField;
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            update();
        }

        /**
         * Empty text skips the setter and bad text is ignored. In every case the field is
         * rewritten from the getter, so it shows what the setting holds after the attempt.
         */
        private void update() {
            String text = textField.getText();
            if (!text.isEmpty()) {
                try {
                    setter.accept(Integer.valueOf(text.trim()));
                } catch (NumberFormatException nfe) {
                    // ignore, just reset value in the text field
                }
            }
            textField.setText("" + getter.getAsInt());
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            update();
        }
    }

    /**
     * Binds a text field to a double setting, committing on Enter only.
     */
    public static class DoubleTextFieldActionListener implements ActionListener {

        private final JTextField textField;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;

        public DoubleTextFieldActionListener(JTextField textField, DoubleSupplier getter, DoubleConsumer setter) {
            this.textField = textField;
            this.getter = getter;
            this.setter = setter;
            // The field is filled from the getter as soon as the listener is created, so it starts
            // with the current value.
            textField.setText("" + getter.getAsDouble());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String text = textField.getText();
            try {
                // Valid text goes to the setter as typed; invalid text is replaced by the getter's
                // current value.
                setter.accept(Double.valueOf(text.trim()));
            } catch (NumberFormatException nfe) {
                textField.setText("" + getter.getAsDouble());
            }
        }
    }

}
