/*
 * Holds snapping and guide settings: four division presets per axis, of which one or none is
 * active, and guide positions per axis entered as space-separated text. clipToGrid, clipX and
 * clipY round coordinates to the active preset and return them unchanged when none is active.
 * Changes made through the setters post on the update queue, while clear and importData end with a
 * post on the import queue. exportData and importData copy the state to and from GridDTO, the bean
 * form used for XML binding.
 */
package cz.melvenor.math.quine.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

public class Grid {
    /**
     * Division presets per axis, one slot per preset; clear installs four slots of 20, 40, 200 and
     * 1000 for each axis, and setActiveGrid bounds its index by the length of the x array only.
     */
    private int[] xGridDivisions;
    private int[] yGridDivisions;
    private int activeGrid; // -1 to nothing active
    private String xGuidesString;
    private String yGuidesString;
    /**
     * Guide positions parsed from the matching string and kept in ascending order; each successful
     * set replaces the list with a new one, so a list fetched earlier is not updated.
     */
    private List<Double> xGuides;
    private List<Double> yGuides;
    private boolean guidesActive = true;

    public Grid() {
        this.clear();
    }

    /**
     * Installs new default arrays rather than overwriting the old ones, so arrays returned earlier
     * by the getters stop being live; guidesActive is left as it is. Posts on the import queue,
     * not the update queue.
     */
    public void clear() {
        xGridDivisions = new int[]{20, 40, 200, 1000};
        yGridDivisions = new int[]{20, 40, 200, 1000};
        activeGrid = -1;
        xGuidesString = "";
        yGuidesString = "";
        xGuides = new ArrayList<>();
        yGuides = new ArrayList<>();
        importEventQueue.postEvent();
    }

    /**
     * Instance field initializers run before the constructor body whatever their position in the
     * class, so these queues already exist when the constructor calls clear.
     */
    private EventQueue updateEventQueue = new EventQueue();
    private EventQueue importEventQueue = new EventQueue();

    public EventQueue getUpdateEventQueue() {
        return updateEventQueue;
    }

    public EventQueue getImportEventQueue() {
        return importEventQueue;
    }

    public int getActiveGrid() {
        return activeGrid;
    }

    public void setActiveGrid(int activeGrid) {
        // Accepts -1 through length - 1 of the x array; any other value throws before state
        // changes or an event is posted.
        if (activeGrid < -1 || activeGrid >= xGridDivisions.length)
            throw new RuntimeException("activeGrid out of range");
        this.activeGrid = activeGrid;
        updateEventQueue.postEvent();
    }

    public Integer getxGridDivision() {
        // Null means no preset is active, which clipX and clipY read as "do not snap".
        return activeGrid < 0 ? null : xGridDivisions[activeGrid];
    }

    public void setxGridDivision(Integer xGridDivisions) {
        // With no active preset the value is dropped silently and no event is posted.
        if (activeGrid < 0)
            return;
        this.xGridDivisions[activeGrid] = xGridDivisions;
        updateEventQueue.postEvent();
    }

    public Integer getyGridDivision() {
        return activeGrid < 0 ? null : yGridDivisions[activeGrid];
    }

    public void setyGridDivision(Integer yGridDivisions) {
        if (activeGrid < 0)
            return;
        this.yGridDivisions[activeGrid] = yGridDivisions;
        updateEventQueue.postEvent();
    }

    public int[] getxGridDivisions() {
        return xGridDivisions;
    }

    public int[] getyGridDivisions() {
        return yGridDivisions;
    }

    public List<Double> getxGuides() {
        return xGuides;
    }

    public List<Double> getyGuides() {
        return yGuides;
    }

    public String getxGuidesString() {
        return xGuidesString;
    }

    public void setxGuidesString(String xGuidesString) {
        // The string is stored before parsing, so if convert throws, this field holds the new text
        // while xGuides keeps the previous list and no event is posted.
        this.xGuidesString = xGuidesString;
        xGuides = convert(xGuidesString);
        updateEventQueue.postEvent();
    }

    public String getyGuidesString() {
        return yGuidesString;
    }

    public void setyGuidesString(String yGuidesString) {
        this.yGuidesString = yGuidesString;
        yGuides = convert(yGuidesString);
        updateEventQueue.postEvent();
    }

    /**
     * DECIMAL needs digits on both sides of the point, so "0.5" parses but ".5", "5." and a bare
     * "5" do not; a whole number has to be written as a fraction such as 5/1.
     */
    public static final Pattern DECIMAL = Pattern.compile("([0-9]+[.][0-9]+)");
    public static final Pattern FRACTIONAL = Pattern.compile("([0-9]+)/([0-9]+)");

    /**
     * Splits on runs of spaces, skips the empty token a leading space produces, and parses each
     * token as DECIMAL or else FRACTIONAL, throwing on the first token that fits neither. For
     * example "3/4 0.5 1/4" yields [0.25, 0.5, 0.75] after sorting, and an empty string yields an
     * empty list.
     */
    private List<Double> convert(String guidesString) {
        ArrayList<Double> guides = new ArrayList<>();
        String[] split = guidesString.split(" +");
        for (String s : split) {
            if (!s.isEmpty()) {
                if (DECIMAL.matcher(s).matches()) {
                    guides.add(Double.parseDouble(s));
                } else {
                    Matcher m = FRACTIONAL.matcher(s);
                    if (!m.matches())
                        throw new RuntimeException("Could not parse guides");
                    // The numerator is cast to double before dividing, so 1/3 gives 0.333...
                    // rather than integer 0; a zero denominator gives Infinity or NaN instead of
                    // throwing.
                    guides.add((double) (Integer.parseInt(m.group(1))) / Integer.parseInt(m.group(2)));
                }
            }
        }
        Collections.sort(guides);
        return guides;
    }

    public MousePos clipToGrid(MousePos m) {
        if (m == null)
            return null;
        // Keeps the click size and both modifier flags and replaces only the coordinates.
        return new MousePos(clipX(m.getX()), clipY(m.getY()), m.getClickSize(), m.mod1, m.mod2);
    }

    public double clipX(double x) {
        Integer xGridDivisions = getxGridDivision();
        if (xGridDivisions != null) {
            // Rounds to the nearest multiple of 1/divisions: with 40 divisions, 0.337 becomes
            // round(13.48) = 13, and 13 / 40 = 0.325.
            x = (double) Math.round(x * xGridDivisions) / xGridDivisions;
        }
        return x;
    }

    public double clipY(double y) {
        Integer yGridDivisions = getyGridDivision();
        if (yGridDivisions != null) {
            y = (double) Math.round(y * yGridDivisions) / yGridDivisions;
        }
        return y;
    }

    /**
     * Unlike setxGridDivision this writes any preset by index, not only the active one; an index
     * outside the array throws.
     */
    public void setxGridDivisions(int index, int value) {
        this.xGridDivisions[index] = value;
        this.getUpdateEventQueue().postEvent();
    }

    public void setyGridDivisions(int index, int value) {
        this.yGridDivisions[index] = value;
        this.getUpdateEventQueue().postEvent();
    }

    public void setGuidesActive(boolean guidesActive) {
        this.guidesActive = guidesActive;
        this.getUpdateEventQueue().postEvent();
    }

    public boolean isGuidesActive() {
        return guidesActive;
    }

    /**
     * Keeps the raw guide strings rather than the parsed lists, so importData re-parses them on
     * the way in.
     */
    @XmlRootElement
    public static class GridDTO {
        private int[] xGridDivisions = new int[0];
        private int[] yGridDivisions = new int[0];
        private int activeGrid = -1;
        private String xGuidesString = "";
        private String yGuidesString = "";
        boolean guidesActive = true;

        public int[] getxGridDivisions() {
            return xGridDivisions;
        }

        public void setxGridDivisions(int[] xGridDivisions) {
            this.xGridDivisions = xGridDivisions;
        }

        public int[] getyGridDivisions() {
            return yGridDivisions;
        }

        public void setyGridDivisions(int[] yGridDivisions) {
            this.yGridDivisions = yGridDivisions;
        }

        public int getActiveGrid() {
            return activeGrid;
        }

        public void setActiveGrid(int activeGrid) {
            this.activeGrid = activeGrid;
        }

        public String getxGuidesString() {
            return xGuidesString;
        }

        public void setxGuidesString(String xGuidesString) {
            this.xGuidesString = xGuidesString;
        }

        public String getyGuidesString() {
            return yGuidesString;
        }

        public void setyGuidesString(String yGuidesString) {
            this.yGuidesString = yGuidesString;
        }

        public boolean isGuidesActive() {
            return guidesActive;
        }

        public void setGuidesActive(boolean guidesActive) {
            this.guidesActive = guidesActive;
        }
    }

    public GridDTO exportData() {
        GridDTO dto = new GridDTO();
        dto.activeGrid = activeGrid;
        // Arrays are cloned so later edits to the grid and to the exported object do not reach
        // each other.
        dto.xGridDivisions = xGridDivisions.clone();
        dto.yGridDivisions = yGridDivisions.clone();
        dto.xGuidesString = xGuidesString;
        dto.yGuidesString = yGuidesString;
        dto.guidesActive = guidesActive;
        return dto;
    }

    public void importData(GridDTO dto) {
        // Fields are assigned directly, with no range check on activeGrid; the two guide setters
        // then re-parse the strings, so an import posts two update events before the import event,
        // and a bad guide string throws after the arrays have already been replaced.
        xGridDivisions = dto.xGridDivisions.clone();
        yGridDivisions = dto.yGridDivisions.clone();
        activeGrid = dto.activeGrid;
        guidesActive = dto.guidesActive;
        setxGuidesString(dto.xGuidesString);
        setyGuidesString(dto.yGuidesString);
        getImportEventQueue().postEvent();
    }
}
