package cz.melvenor.math.quine.designer;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * JAXB XML for the root types the designer stores: glyph files and undo snapshots hold a
 * GlyphDesignerDTO, the clipboard a CurveList. Reading returns whichever root the text holds.
 */
public class Persistence {
	private static final JAXBContext CONTEXT;

	static {
		try {
			CONTEXT = JAXBContext.newInstance(StateManager.GlyphDesignerDTO.class, GlyphDesignerModel.CurveList.class, Grid.GridDTO.class);
		} catch (JAXBException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String serializeObject(Object o) {
		try {
			Marshaller marshaller = CONTEXT.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			StringWriter writer = new StringWriter();
			marshaller.marshal(o, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object deserializeObject(String data) {
		try {
			return CONTEXT.createUnmarshaller().unmarshal(new StringReader(data));
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}
}
