/*
 * Parses an actions XML stream with the default DOM builder and turns every action element into an
 * Action. Each Action goes into one map under both of its names; CommandLineParser and
 * ActionDispatcher.registerAll take that map.
 */
package com.pridevia.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the options of a command line from XML:
 * <pre>
 * &lt;actions&gt;
 *   &lt;action name="d" longname="destination" args="1" description="..."/&gt;
 * &lt;/actions&gt;
 * </pre>
 * <code>args</code> defaults to 0 and <code>longname</code> may be left out.
 */
public class ActionXmlParser {

	/**
	 * @return a map from the short name and the long name of each action to the Action
	 */
	public final Map parse(InputStream in) throws IOException {
		final NodeList nodes;
		try {
			// getElementsByTagName finds action elements at any depth, in document order.
			nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("action");
		} catch (ParserConfigurationException e) {
			// Parser setup and XML errors are rethrown as IOException, with the original exception
			// as the cause.
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		} catch (SAXException e) {
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
		final Map result = new HashMap();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Element e = (Element) nodes.item(i);
			final String longName = e.getAttribute("longname");
			final String args = e.getAttribute("args");
			// An absent attribute reads as the empty string, so a missing longname gives null and
			// a missing args gives 0; a non-numeric args throws NumberFormatException.
			final Action action = new Action(e.getAttribute("name"), longName.length() == 0 ? null : longName,
					args.length() == 0 ? 0 : Integer.parseInt(args));
			// A name used twice keeps the later action.
			result.put(action.getShortName(), action);
			if (action.getLongName() != null) {
				result.put(action.getLongName(), action);
			}
		}
		return result;
	}
}
