/*
 * Keeps an undo history of snapshots of a GlyphDesignerModel and its Grid, and loads and saves
 * such snapshots as files. Every curve or layout change event from the model calls recordState,
 * which either appends a StateHistory or replaces the last one and posts added or replacedLast on
 * the history queue; clear posts cleared. Labels queued with addLabel go to the next recorded
 * entry. mouseStart and mouseEnd bracket a drag so that its changes collapse into one entry.
 */
package cz.melvenor.math.quine.designer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

public class StateManager {
    /**
     * Milliseconds after the last appended entry during which unlabeled changes replace that entry
     * instead of adding new ones.
     */
    public static final long TIME_GROUP = 2000;
    public static final String FILE_EXT_GLYPH = ".glyph";
    public static final String FILE_EXT_GLYPH_DESCRIPTION = "Glyph Designer files";
    private long lastAddTimestamp;
    private boolean actionInProgress;
    private final GlyphDesignerModel glyphDesignerModel;
    private final Grid grid;

    enum StateHistoryEventType {
        cleared,
        added,
        replacedLast
    }

    public static class StateHistory {
        public long timestamp;
        public ArrayList<String> labels;
        public GlyphDesignerDTO glyphDesignerDTO;

        public StateHistory(long timestamp, ArrayList<String> labels, GlyphDesignerDTO glyphDesignerDTO) {
            this.timestamp = timestamp;
            this.labels = labels;
            this.glyphDesignerDTO = glyphDesignerDTO;
        }

        @Override
        public String toString() {
            return "<html>" + formatTimestamp(timestamp) + "<br/>" + shortenString(30, String.join(". ", labels)) + "</html>";
        }

        /**
         * Keeps at most count characters: with count 30, a 45-character text becomes its first 27
         * characters plus "...".
         */
        private String shortenString(int count, String text) {
            if (text.length() > count)
                return text.substring(0, count - 3) + "...";
            else
                return text;
        }

        public String toLongString() {
            return "<html>" + formatTimestamp(timestamp) + "<br/>" + String.join(". ", labels) + "</html>";
        }
    }

    private String directory = ".";
    private String glyphName = "";
    private File lastFile;
    private final List<StateHistory> stateHistory = new ArrayList<>();
    /**
     * Labels waiting for the next recordState, which takes them all and empties this list.
     */
    private final List<String> labels = new ArrayList<>();
    private final EventQueue historyChangesEventQueue = new EventQueue();

    public StateManager(GlyphDesignerModel glyphDesignerModel, Grid grid) {
        this.glyphDesignerModel = glyphDesignerModel;
        this.glyphDesignerModel.getChangesToCurves().addEventConsumer(e -> recordState());
        this.glyphDesignerModel.getChangesToLayout().addEventConsumer(e -> recordState());
        this.grid = grid;
    }

    public List<StateHistory> getStateHistory() {
        return stateHistory;
    }

    public EventQueue getHistoryChangesEventQueue() {
        return historyChangesEventQueue;
    }

    /**
     * Merges into the last entry while a mouse action is in progress, or when no labels are
     * waiting and either the last append was under TIME_GROUP ms ago or the snapshot serializes
     * the same as the last one; otherwise appends. An empty history always gets an append.
     */
    private void recordState() {
        ArrayList<String> addLabels = new ArrayList<>(labels);
        labels.clear();
        StateHistory previousSH = stateHistory.isEmpty() ? null : stateHistory.get(stateHistory.size() - 1);
        GlyphDesignerDTO newDTO = getGlyphDesignerDTO();
        if (previousSH != null && (actionInProgress
                || addLabels.isEmpty()
                && (lastAddTimestamp + TIME_GROUP > System.currentTimeMillis() || myDeepEquals(previousSH.glyphDesignerDTO, newDTO)))) {
            // The merged entry lists the new labels before the old ones and takes the current
            // time, but lastAddTimestamp stays at the append: after an append at 1000 ms,
            // unlabeled edits at 2500 and 2900 ms merge, while one at 3100 ms appends unless its
            // snapshot equals the last.
            addLabels.addAll(previousSH.labels);
            // The snapshot is stored as a serialize-and-read-back copy, so later changes to the
            // exported objects cannot alter the history entry.
            StateHistory sh = new StateHistory(System.currentTimeMillis(), addLabels, deepCopy(newDTO));
            stateHistory.set(stateHistory.size() - 1, sh);
            historyChangesEventQueue.postEvent(StateHistoryEventType.replacedLast);
        } else {
            StateHistory sh = new StateHistory(System.currentTimeMillis(), addLabels, deepCopy(newDTO));
            stateHistory.add(sh);
            lastAddTimestamp = sh.timestamp;
            historyChangesEventQueue.postEvent(StateHistoryEventType.added);
        }
    }

    /**
     * Loads a copy of the entry's snapshot without clearing history, so the stored entry itself is
     * never handed to the model. The label is queued after the load, so the explicit recordState
     * takes it and, outside a mouse action, appends a new entry rather than merging.
     */
    public void undoToState(StateHistory stateHistory) {
        historyChangesEventQueue.mergeEventsDuring(() -> {
            loadDTO(deepCopy(stateHistory.glyphDesignerDTO), false);
            addLabel("undo to history item " + formatTimestamp(stateHistory.timestamp));
            recordState();
        });
    }

    private boolean myDeepEquals(GlyphDesignerDTO a, GlyphDesignerDTO b) {
        // Compares the serialized text of the two snapshots instead of walking their objects.
        return Persistence.serializeObject(a).equals(Persistence.serializeObject(b));
    }

    public void mouseStart() {
        actionInProgress = true;
    }

    /**
     * The flag is cleared before recording, so the final state of the drag is recorded under the
     * usual merge-or-append rules.
     */
    public void mouseEnd() {
        actionInProgress = false;
        recordState();
    }

    private GlyphDesignerDTO deepCopy(GlyphDesignerDTO glyphDesignerDTO) {
        return (GlyphDesignerDTO) Persistence.deserializeObject(Persistence.serializeObject(glyphDesignerDTO));
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Queued labels survive a clear, and cleared is posted even when history is kept.
     */
    public void clear(boolean clearHistory) {
        grid.clear();
        glyphDesignerModel.clear();
        if (clearHistory)
            stateHistory.clear();
        lastFile = null;
        historyChangesEventQueue.postEvent(StateHistoryEventType.cleared);
    }

    @XmlRootElement
    public static class GlyphDesignerDTO {
        GlyphDesignerModel.CurveList curveList = new GlyphDesignerModel.CurveList();
        Grid.GridDTO gridDTO = new Grid.GridDTO();

        public GlyphDesignerModel.CurveList getCurveList() {
            return curveList;
        }

        public void setCurveList(GlyphDesignerModel.CurveList curveList) {
            this.curveList = curveList;
        }

        public Grid.GridDTO getGridDTO() {
            return gridDTO;
        }

        public void setGridDTO(Grid.GridDTO gridDTO) {
            this.gridDTO = gridDTO;
        }
    }


    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setGlyphName(String glyphName) {
        this.glyphName = glyphName;
    }

    public File getLastFile() {
        return lastFile;
    }

    /**
     * Pattern is year-month-day, a literal T, hours:minutes:seconds.milliseconds and a numeric
     * zone offset, in the default time zone.
     */
    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(timestamp));
    }

    /**
     * The history is cleared during loading; the explicit recordState then records the loaded
     * state with the "loaded from" label. An IOException is rethrown unchecked.
     */
    public void loadAction() {
        File file = getFile();
        try {
            String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            GlyphDesignerDTO glyphDesignerDTO = (GlyphDesignerDTO) Persistence.deserializeObject(data);
            loadDTO(glyphDesignerDTO, true);
            lastFile = file;
            addLabel("loaded from " + file);
            recordState();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * clear runs first, then the grid is imported before the curves.
     */
    public void loadDTO(GlyphDesignerDTO glyphDesignerDTO, boolean clearHistory) {
        clear(clearHistory);
        grid.importData(glyphDesignerDTO.gridDTO);
        glyphDesignerModel.importData(glyphDesignerDTO.curveList);
    }

    /**
     * The glyph name plus .glyph inside directory, which starts as the current directory.
     */
    public File getFile() {
        return new File(directory, glyphName + FILE_EXT_GLYPH);
    }

    public boolean isFileEmpty() {
        return glyphName.isEmpty();
    }

    public String getGlyphName() {
        return glyphName;
    }

    public void saveAction() {
        GlyphDesignerDTO glyphDesignerDTO = getGlyphDesignerDTO();
        String data = Persistence.serializeObject(glyphDesignerDTO);
        File file = getFile();
        try {
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
            lastFile = file;
            // Saving records no entry; the label waits for the next recordState.
            addLabel("saved to " + file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private GlyphDesignerDTO getGlyphDesignerDTO() {
        GlyphDesignerModel.CurveList curveList = glyphDesignerModel.exportData();
        Grid.GridDTO gridDTO = grid.exportData();
        GlyphDesignerDTO glyphDesignerDTO = new GlyphDesignerDTO();
        glyphDesignerDTO.curveList = curveList;
        glyphDesignerDTO.gridDTO = gridDTO;
        return glyphDesignerDTO;
    }
}
