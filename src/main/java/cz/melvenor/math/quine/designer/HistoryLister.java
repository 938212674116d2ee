/*
 * Shows the undo history of a StateManager in a window: a list whose model reads the manager's
 * history list directly and turns its history events into list data events, a preview panel that
 * draws the selected entry, and a button that undoes to it. The preview has its own ViewZoom,
 * GlyphPainter, model, Grid and StateManager, so loading an entry there leaves the edited glyph
 * and its history untouched. A selection change or a replacedLast event refreshes the detail label
 * and the preview.
 */
package cz.melvenor.math.quine.designer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Rectangle;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class HistoryLister extends JFrame {
    private final JList<StateManager.StateHistory> jList;

    public HistoryLister(StateManager stateManager) throws HeadlessException {
        this.setBounds(new Rectangle(800, 400));
        this.setTitle("Undo history");
        this.setLayout(new BorderLayout());

        AbstractListModel<StateManager.StateHistory> abstractListModel = new AbstractListModel<StateManager.StateHistory>() {

            // Size last reported to the JList through getSize. The ranges in the change events
            // below are counted from it.
            private int lastSize;

            {
                // Ranges come from lastSize, the size the list last saw, and the new size: an add
                // from 3 to 4 entries reports interval 3..3, a replaced last entry at size 4 marks
                // 3..3 as changed, and a clear marks everything from 0 to the larger of the two
                // sizes.
                stateManager.getHistoryChangesEventQueue().addEventConsumer(e -> {
                    int size = stateManager.getStateHistory().size();
                    if (e == StateManager.StateHistoryEventType.added) {
                        fireIntervalAdded(this, lastSize, size - 1);
                    } else if (e == StateManager.StateHistoryEventType.replacedLast) {
                        fireContentsChanged(this, lastSize - 1, size - 1);
                    } else if (e == StateManager.StateHistoryEventType.cleared) {
                        fireContentsChanged(this, 0, Math.max(lastSize, size));
                    } else {
                        throw new RuntimeException("unexpected even type");
                    }
                });
            }

            @Override
            public int getSize() {
                // Storing the size here keeps lastSize equal to what the JList believes, which the
                // event ranges above depend on.
                lastSize = stateManager.getStateHistory().size();
                return lastSize;
            }

            @Override
            public StateManager.StateHistory getElementAt(int index) {
                return stateManager.getStateHistory().get(index);
            }
        };
        jList = new JList<>(abstractListModel);

        ViewZoom viewZoom = new ViewZoom();
        GlyphPainter previewGlyphPainter = new GlyphPainter(viewZoom);
        GlyphDesignerModel previewGlyphDesignerModel = new GlyphDesignerModel();
        Grid previewGrid = new Grid();
        StateManager previewStateManager = new StateManager(previewGlyphDesignerModel, previewGrid);

        JPanel previewRenderPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                previewGlyphPainter.paintOnGraphics(getSize(), g, previewGlyphDesignerModel.glyph, previewGrid, null);
            }
        };
        previewRenderPanel.setMinimumSize(new Dimension(300, 300));

        JButton undoButton = new JButton("Undo to this item");
        undoButton.setEnabled(false);
        JLabel detailLabel = new JLabel();

        // The preview is rebuilt only once a selection change has settled, but the button state
        // follows every change.
        jList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                update(stateManager, jList, detailLabel, previewGlyphPainter, previewStateManager, previewRenderPanel);
            }
            undoButton.setEnabled(jList.getSelectedIndex() >= 0);
        });
        // A replacedLast event changes the content of the newest entry, so the label and preview
        // are rebuilt from the current selection; this consumer ignores added and cleared.
        stateManager.getHistoryChangesEventQueue().addEventConsumer(e -> {
            if (e == StateManager.StateHistoryEventType.replacedLast) {
                update(stateManager, jList, detailLabel, previewGlyphPainter, previewStateManager, previewRenderPanel);
            }
        });

        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(jList);
        add(jScrollPane, BorderLayout.WEST);
        add(previewRenderPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        undoButton.addActionListener(e -> {
            int selectedIndex = jList.getSelectedIndex();
            // The index is checked against the current history size again because the history list
            // can change after the selection was made.
            if (selectedIndex >= 0 && selectedIndex < stateManager.getStateHistory().size()) {
                stateManager.undoToState(stateManager.getStateHistory().get(selectedIndex));
            }
        });
        buttonPanel.add(undoButton);
        buttonPanel.add(detailLabel);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    private void update(StateManager stateManager, JList<StateManager.StateHistory> jList, JLabel detailLabel, GlyphPainter previewGlyphPainter, StateManager previewStateManager, JPanel previewRenderPanel) {
        int selectedIndex = jList.getSelectedIndex();
        if (selectedIndex >= 0 && selectedIndex < stateManager.getStateHistory().size()) {
            StateManager.StateHistory stateHistory = stateManager.getStateHistory().get(selectedIndex);
            detailLabel.setText(stateHistory.toLongString());
            // Loading with clearHistory true empties only the preview manager's history; the
            // painter is told to redraw before the panel repaints.
            previewStateManager.loadDTO(stateHistory.glyphDesignerDTO, true);
            previewGlyphPainter.forceRedraw();
            previewRenderPanel.repaint();
        } else {
            detailLabel.setText("");
        }
    }

    public void showWindow() {
        // Selects the newest entry before showing, so the label and preview start at the latest
        // state.
        jList.setSelectedIndex(jList.getModel().getSize() - 1);
        setVisible(true);
    }
}
