package cz.melvenor.math.quine.designer;

import javax.swing.AbstractListModel;

/**
 * Curve list rows, one per curve of the model's glyph, named as the Point detail label names them.
 * The fire methods are public so the designer can pass on the model's layout events.
 */
public class GlyphDesignerModelListModel extends AbstractListModel<String> {
	private final GlyphDesignerModel glyphDesignerModel;

	public GlyphDesignerModelListModel(GlyphDesignerModel glyphDesignerModel) {
		this.glyphDesignerModel = glyphDesignerModel;
	}

	@Override
	public int getSize() {
		return glyphDesignerModel.glyph.curves.size();
	}

	@Override
	public String getElementAt(int index) {
		return "Curve " + (index + 1);
	}

	@Override
	public void fireContentsChanged(Object source, int index0, int index1) {
		super.fireContentsChanged(source, index0, index1);
	}

	@Override
	public void fireIntervalAdded(Object source, int index0, int index1) {
		super.fireIntervalAdded(source, index0, index1);
	}

	@Override
	public void fireIntervalRemoved(Object source, int index0, int index1) {
		super.fireIntervalRemoved(source, index0, index1);
	}
}
