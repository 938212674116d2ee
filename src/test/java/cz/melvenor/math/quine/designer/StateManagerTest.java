/*
 * Tests StateManager, which saves and loads the shared GlyphDesignerModel and Grid as a glyph file
 * and keeps an undo history of their states. The history list is fetched once and read after later
 * changes, so the assertions expect it to grow in place. Entries merge when changes come in one
 * mouse gesture, or within TIME_GROUP milliseconds without a new label.
 */
package cz.melvenor.math.quine.designer;

import static cz.melvenor.math.quine.designer.Glyphs.at;
import static cz.melvenor.math.quine.designer.Glyphs.line;
import static cz.melvenor.math.quine.designer.Glyphs.rectangle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateManagerTest {
    private final GlyphDesignerModel model = new GlyphDesignerModel();
    private final Grid grid = new Grid();
    private final StateManager stateManager = new StateManager(model, grid);
    private final List<StateManager.StateHistory> history = stateManager.getStateHistory();

    @Test
    void saveWritesGlyphFileAndLoadReadsItBack(@TempDir File dir) throws Exception {
        rectangle(model, grid, 0.2, 0.2, 0.8, 0.8);
        grid.setActiveGrid(1);
        grid.setxGuidesString("0.5");
        // A copy, since clearing empties model.glyph.curves and the comparison after loading needs
        // the curves as drawn.
        List<Curve> drawn = new ArrayList<>(model.glyph.curves);
        stateManager.setDirectory(dir.toString());
        stateManager.setGlyphName("o1");
        stateManager.saveAction();
        File file = new File(dir, "o1.glyph");
        assertTrue(Files.readString(file.toPath()).contains("<glyphDesignerDTO>"));

        // clear(true) resets curves, active grid and history, so the values checked after loading
        // can only come from the file.
        stateManager.clear(true);
        assertEquals(0, model.glyph.curves.size());
        assertEquals(-1, grid.getActiveGrid());
        assertEquals(0, history.size());

        stateManager.loadAction();
        assertEquals(drawn, model.glyph.curves);
        assertEquals(1, grid.getActiveGrid());
        assertEquals(List.of(0.5), grid.getxGuides());
        assertEquals(List.of("loaded from " + file), history.get(history.size() - 1).labels);
        assertEquals(file, stateManager.getLastFile());
    }

    @Test
    void historyMergesGesturesAndQuickChangesAndAppendsLabelledOrLaterChanges() throws Exception {
        model.newCurve();
        stateManager.addLabel("New curve");
        stateManager.mouseStart();
        model.handlePress(grid, at(0.2, 0.2));
        model.handleDrag(grid, at(0.3, 0.2));
        stateManager.addLabel("during gesture");
        model.handleRelease(grid, at(0.4, 0.2));
        stateManager.mouseEnd();
        // Coming straight after the gesture, this move merges into the same entry, and the labels
        // list holds the newest label first.
        model.moveRel(0.1, 0);
        assertEquals(1, history.size());
        assertEquals(List.of("during gesture", "New curve"), history.get(0).labels);

        stateManager.addLabel("Moved");
        model.moveRel(0.1, 0);
        assertEquals(2, history.size());

        // Waiting longer than TIME_GROUP makes the next change open a new entry even without a
        // label.
        Thread.sleep(StateManager.TIME_GROUP + 200);
        model.moveRel(0.1, 0);
        assertEquals(3, history.size());
        Thread.sleep(StateManager.TIME_GROUP + 200);
        model.selectCurveAll();
        assertEquals(3, history.size(), "an unchanged state is merged");
        // 0.5 is the press point 0.2 plus the three moves of 0.1, so the last entry holds the
        // latest state.
        assertEquals(0.5, history.get(2).glyphDesignerDTO.getCurveList().curves.get(0).p1.x, 1e-12);
    }

    @Test
    void undoRestoresAnEntryThatLaterEditsLeaveUnchanged() {
        line(model, grid, 0.2, 0.2, 0.4, 0.2);
        stateManager.addLabel("second");
        line(model, grid, 0.5, 0.5, 0.6, 0.5);
        assertEquals(2, history.size());

        StateManager.StateHistory first = history.get(0);
        stateManager.undoToState(first);
        assertEquals(1, model.glyph.curves.size());
        assertTrue(history.get(history.size() - 1).labels.get(0).startsWith("undo to history item "));

        model.selectCurveAll();
        model.moveRel(0.1, 0.1);
        // The stored entry still shows 0.2 after the model moved by 0.1, so entries keep their own
        // state rather than the model's curves, and undoing to the same entry twice gives the same
        // result.
        assertEquals(0.2, first.glyphDesignerDTO.getCurveList().curves.get(0).p1.x, 1e-12);
        stateManager.undoToState(first);
        assertEquals(0.2, model.glyph.curves.get(0).p1.x, 1e-12);
    }
}
