package com.pridevia.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/******************************************************************************
 * Simple Utility Methods that query the DOM Node structure to find the inner
 * <class> tag if and <em>element</em> if the element is a composite;
 * <tt>getElementContent()</tt> returns its contents if it's a simple element
 * (interispersed <tt>rem</tt> tags are ignored).
 * </p>
 * There are no public constructors.
 ******************************************************************************/
public class XMLUtils {
    private XMLUtils() {}

    public static String getElementContent(Element e) {
	String result = null;
	if (e != null) {
	    Node n;
	    // Only the first text child is returned, so text split by a rem tag yields just the first
	    // part. Returns null if there is none.
	    for (n = e.getFirstChild(); n != null; n = n.getNextSibling())
		if (n.getNodeType() == Node.TEXT_NODE)
		    return n.getNodeValue();
	}
	return result;
    }
    public static boolean isComposite(Element e) {
	return getClassName(e) != null;
    }
    private static Node getClassElement(Element e) {
	// Only direct children are searched, so a class tag nested inside a child element does not
	// make this element composite.
	for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
	    if (n.getNodeType() == Node.ELEMENT_NODE && "class".equals(n.getNodeName()))
		return n;
	return null;
    }
    public static String getClassName (Element e) {
	return getElementContent ((Element)getClassElement(e));
    }
}
