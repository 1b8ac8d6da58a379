/*
 * Stand-in for webeq3.app.DEquationFactory of a commercial equation editor, which no registry
 * serves. Only the member the editor calls: it turns MathML text into an image of the formula,
 * handing the work on to JEuclid.
 */
package webeq3.app;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.MutableLayoutContext;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.context.Parameter;
import net.sourceforge.jeuclid.converter.Converter;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DEquationFactory {

	/**
	 * Parses the MathML text and gives the provider that draws it. The formula is drawn at the
	 * size of the component's font. Text that is not well-formed XML throws SAXException.
	 */
	public static EquationProvider instantiateEquationProvider(String mathML, EquationOptions options, Component component) throws SAXException, IOException, ParserConfigurationException {
		MutableLayoutContext context = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
		Font font = component.getFont();
		if (font != null) {
			context.setParameter(Parameter.MATHSIZE, new Float(font.getSize2D()));
		}
		return new EquationProvider(MathMLParserSupport.parseString(mathML), context);
	}

	/**
	 * One parsed formula, ready to be drawn.
	 */
	public static class EquationProvider {

		private Document document;

		private MutableLayoutContext context;

		EquationProvider(Document document, MutableLayoutContext context) {
			this.document = document;
			this.context = context;
		}

		/**
		 * The formula drawn on a transparent background, just large enough to hold it.
		 */
		public Image instantiateImage() throws IOException {
			return Converter.getInstance().render(document, context);
		}
	}
}
