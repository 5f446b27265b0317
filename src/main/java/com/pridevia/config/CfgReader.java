/*
 * Turns an XML configuration document into reflective calls on a global object that a subclass
 * supplies, together with invoke. setInputStream opens a URL, and parse builds the DOM, checks the
 * root tag and walks its children through configure. configure hands the per-element work to
 * ListItem methods, which share this reader's singleArgType, argBuffer and classMapper. Those
 * buffers are reused by every lookup, so a reader serves one parse at a time. A ClassMapper
 * element affects only the elements that follow it in document order.
 */
package com.pridevia.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/******************************************************************************
 * Reads an XML configuration file into objects. The children of the root
 * element are handed to the mutators of {@link #getGlobalData()}: a leaf calls
 * set&lt;Tag&gt;(text), an element with a &lt;class&gt; child is built by
 * {@link ListItem} and handed to add&lt;Tag&gt; or set&lt;Tag&gt;.<p>
 * A root-level &lt;ClassMapper&gt; element declares<ul>
 * <li>&lt;Aliases&gt;&lt;alias id="short"&gt;full.ClassName&lt;/alias&gt;&lt;/Aliases&gt;:
 * short names usable wherever a class is named;
 * <li>&lt;Decoders&gt;&lt;decoder class="mapped.Class"&gt;decoder.Class&lt;/decoder&gt;&lt;/Decoders&gt;:
 * a {@link Decoder} that turns element text into an argument of the mapped class;
 * <li>&lt;Tag method="setX"&gt;mapped.Class&lt;/Tag&gt;: a later root-level
 * &lt;Tag&gt; element, without a &lt;class&gt; child, becomes an instance of
 * the mapped class configured by its children and handed to setX of the
 * repository, which is the global data.</ul>
 * &lt;rem&gt; elements are comments. External DTDs and entities are read as
 * empty, so no network is used.
 ******************************************************************************/
public abstract class CfgReader implements ConfigConstants {
    /**
     * Buffers of length 1 shared with ListItem: the argument type of a lookup and the argument of
     * a call. Each is filled right before use.
     */
    protected final Class[] singleArgType = new Class[1];
    protected final Object[] argBuffer = new Object[1];

    /**
     * Filled by readMapper and never cleared, so the mappings from one parse stay in effect for
     * later parses with this reader.
     */
    protected final ClassMapper classMapper = new ClassMapper();

    private final DocumentBuilder builder;
    private String root;
    /**
     * Becomes the system ID of the parsed source and names the file in the root-tag error.
     */
    private URL url;
    private InputStream in;

    public CfgReader() throws ParserConfigurationException {
	builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	// external DTDs and entities are read as empty, so parsing never goes to the network
	builder.setEntityResolver(new EntityResolver() {
	    public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	    }
	});
    }

    /**
     * @return the object whose mutators receive the root-level elements
     */
    public abstract Object getGlobalData();

    /**
     * Calls a mutator found by {@link #getMethod}.
     */
    public abstract Object invoke(Method method, Object target, Object[] args)
	throws IllegalAccessException, InvocationTargetException;

    /**
     * Sets the tag the root element must have; null accepts any.
     */
    public void setRoot(String root) {
	this.root = root;
    }

    /**
     * Finds a configuration file: as an absolute URL (or one relative to base, when base is a
     * URL), as a file, as a resource beside cls, then at the root of cls's class path.
     * @return the URL, or null if nothing is found
     */
    public static URL resolveResource(Object base, String name, Class cls) {
	try {
	    // An absolute name, or any name when base is a URL, returns here without a check that it
	    // exists; e.g. base file:/cfg/main.xml and name extra.xml give file:/cfg/extra.xml. A
	    // MalformedURLException falls through to the file and class-path lookups.
	    return base instanceof URL ? new URL((URL)base, name) : new URL(name);
	} catch (MalformedURLException e) { }
	File f = new File(name);
	try {
	    // A relative file name is resolved against the working directory.
	    if (f.exists())
		return f.toURI().toURL();
	} catch (MalformedURLException e) { }
	// Class.getResource looks up a name without a leading '/' relative to cls's package.
	URL u = cls == null ? null : cls.getResource(name);
	if (u == null) {
	    ClassLoader l = cls == null ? null : cls.getClassLoader();
	    // Without cls, or when cls reports a null class loader, the system class loader is
	    // searched.
	    u = l != null ? l.getResource(name) : ClassLoader.getSystemResource(name);
	}
	return u;
    }

    public void setInputStream(URL url) throws IOException {
	// Any stream still open from an earlier call is closed first; the new stream stays open until
	// parse or close.
	close();
	this.url = url;
	in = url.openStream();
    }

    /**
     * Reads the document and configures the global data. The input is closed afterwards.
     */
    public void parse() throws Exception {
	Element e;
	try {
	    // close runs in finally, so the stream is released even when parsing fails; the root tag
	    // is checked only afterwards.
	    InputSource src = new InputSource(in);
	    src.setSystemId(url.toExternalForm());
	    e = builder.parse(src).getDocumentElement();
	} finally {
	    close();
	}
	// Example: setRoot("config") with a document whose root is <settings> throws a SAXException
	// naming both tags; a null root skips the check.
	if (root != null && !root.equals(e.getTagName()))
	    throw new SAXException(url + ": root element <" + root + "> expected, found <" + e.getTagName() + ">");
	// The root ListItem wraps the global data, so root-level children become calls on its
	// mutators; top is true so that ClassMapper elements and mapped tags are recognized.
	ListItem item = new ListItem(this);
	item.node = e;
	item.underlayerInstance = getGlobalData();
	item.underlayerClass = item.underlayerInstance.getClass();
	configure(item, e, true);
    }

    public void close() throws IOException {
	// in is cleared before closing, so a second call finds nothing to close.
	InputStream i = in;
	in = null;
	if (i != null)
	    i.close();
    }

    /**
     * Hands the child elements of parent to the mutators of item's instance. ClassMapper elements
     * and mapped tags are recognized at the root level only.
     */
    private void configure(ListItem item, Element parent, boolean top) throws Exception {
	// Non-element nodes such as text and comments are skipped; element children are handled in
	// document order.
	for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getNodeType() != Node.ELEMENT_NODE)
		continue;
	    Element e = (Element)n;
	    String tag = e.getTagName();
	    // A class element is read through XMLUtils.getClassName of its parent, so neither it nor
	    // rem becomes a mutator call.
	    if (REM_TAG.equals(tag) || CLASS_TAG.equals(tag))
		continue;
	    // Below the top level entry stays null, so mapped tag names there are ordinary properties.
	    NameValuePair entry = top ? (NameValuePair)classMapper.entries.get(tag) : null;
	    // The mapper test comes first, so a ClassMapper element is always read as declarations,
	    // even if a mapping used that tag.
	    if (top && MAPPER_TAG.equals(tag)) {
		readMapper(e);
	    } else if (entry != null) {
		// an instance of the mapped class, configured by the children, goes to the repository
		ListItem li = new ListItem(this);
		li.node = e;
		// entry.key is the class name or alias from the mapping element's text; the class needs a
		// no-argument constructor, which may have any access.
		li.underlayerClass = resolveMappedClass(entry.key);
		li.underlayerInstance = newInstance(li.underlayerClass);
		configure(li, e, false);
		item.add(li);
		Method m;
		// An empty or absent method attribute lets ListItem find a mutator from the tag name.
		// Example: <Pool method="setPool">a.Pool</Pool> makes a later <Pool> call setPool on the
		// global data, which must take an a.Pool.
		if (entry.value.length() > 0) {
		    singleArgType[0] = li.underlayerClass;
		    m = getMethod(item.underlayerClass, entry.value, singleArgType);
		} else
		    m = item.findMutator(tag, true, li.underlayerClass);
		item.setImpl(m, li.underlayerInstance, item.underlayerInstance);
	    } else if (XMLUtils.isComposite(e)) {
		item.processElementalElement(e, XMLUtils.getClassName(e));
	    } else {
		item.processConfigElement(e, false);
	    }
	}
    }

    private void readMapper(Element mapper) throws Exception {
	// Non-element nodes and rem elements are skipped; every child other than Aliases and Decoders
	// becomes a mapped tag.
	for (Node n = mapper.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getNodeType() != Node.ELEMENT_NODE || REM_TAG.equals(n.getNodeName()))
		continue;
	    Element e = (Element)n;
	    String tag = e.getTagName();
	    if (ALIASES_TAG.equals(tag)) {
		NodeList nl = ListItem.getChildNodesByName(e, ALIAS_TAG);
		for (int i = 0; i < nl.getLength(); i++) {
		    Element a = (Element)nl.item(i);
		    // A later alias with the same id replaces the earlier one.
		    classMapper.aliases.put(a.getAttribute(ID_ATTRIBUTE), text(a));
		}
	    } else if (DECODERS_TAG.equals(tag)) {
		NodeList nl = ListItem.getChildNodesByName(e, DECODER_TAG);
		for (int i = 0; i < nl.getLength(); i++) {
		    Element d = (Element)nl.item(i);
		    ClassDecoderMapping m = new ClassDecoderMapping();
		    m.mappedClass = resolveMappedClass(d.getAttribute(CLASS_ATTRIBUTE));
		    // Both classes are resolved and the decoder instantiated while the mapper is read, so
		    // an unknown name fails here; a decoder class that is not a Decoder throws
		    // ClassCastException.
		    m.decoder = (Decoder)newInstance(resolveMappedClass(text(d)));
		    // Decoders stay in declaration order, and decode uses the first one whose class
		    // matches.
		    classMapper.decoders.add(m);
		}
	    } else {
		// The element's text is the class name or alias, and the method attribute, empty when
		// absent, is the mutator name; repeating a tag replaces its earlier mapping.
		classMapper.entries.put(tag, new NameValuePair(text(e), e.getAttribute(METHOD_ATTRIBUTE)));
	    }
	}
    }

    private static String text(Element e) {
	String s = XMLUtils.getElementContent(e);
	// Missing content yields the empty string, so callers never get null; surrounding whitespace
	// is trimmed.
	return s == null ? "" : s.trim();
    }

    public Class resolveClass(String className) throws ClassNotFoundException {
	// Loads and initializes the class through the loader of this reader's runtime class, that is,
	// the subclass's loader.
	return Class.forName(className, true, getClass().getClassLoader());
    }

    /**
     * Resolves a class name or an alias declared in the ClassMapper.
     */
    public Class resolveMappedClass(String name) throws ClassNotFoundException {
	// Example: with alias "pool" for a.b.Pool, both "pool" and " a.b.Pool " resolve to a.b.Pool; a
	// name that is not an alias goes to Class.forName unchanged.
	name = name.trim();
	String full = (String)classMapper.aliases.get(name);
	return resolveClass(full != null ? full : name);
    }

    public Object newInstance(Class cls) throws Exception {
	Constructor c = cls.getDeclaredConstructor(new Class[0]);
	// setAccessible makes private and package-private no-argument constructors usable; a class
	// without one throws NoSuchMethodException.
	c.setAccessible(true);
	return c.newInstance(new Object[0]);
    }

    /**
     * Finds a method of cls or of a superclass, whatever its access. With argTypes null, any
     * method of that name matches; otherwise each parameter must accept the given type.
     */
    public Method getMethod(Class cls, String name, Class[] argTypes) throws NoSuchMethodException {
	// Only the superclass chain is searched, not interfaces, starting at cls, so a method declared
	// in a subclass wins; among overloads in one class, the order of getDeclaredMethods decides.
	for (Class c = cls; c != null; c = c.getSuperclass()) {
	    Method[] ms = c.getDeclaredMethods();
	    for (int i = 0; i < ms.length; i++) {
		Method m = ms[i];
		// With argTypes null, the first method of that name matches, whatever its parameters.
		if (!m.getName().equals(name) || argTypes != null && !accepts(m.getParameterTypes(), argTypes))
		    continue;
		try {
		    m.setAccessible(true);
		} catch (RuntimeException e) {
		    continue; // closed to reflection, e.g. a private method of a java.* class
		}
		return m;
	    }
	}
	throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    private static boolean accepts(Class[] params, Class[] argTypes) {
	if (params.length != argTypes.length)
	    return false;
	// A null entry in argTypes accepts any parameter. A primitive parameter matches only its exact
	// primitive class, because isAssignableFrom does not box.
	for (int i = 0; i < params.length; i++)
	    if (argTypes[i] != null && !params[i].isAssignableFrom(argTypes[i]))
		return false;
	return true;
    }

    public Constructor getConstructor(Class cls, Class[] argTypes) throws NoSuchMethodException {
	// Unlike getMethod, this finds only a constructor declared by cls itself with exactly these
	// parameter types.
	Constructor c = cls.getDeclaredConstructor(argTypes);
	c.setAccessible(true);
	return c;
    }

    /**
     * What the ClassMapper elements declare: aliases (short name to class name), decoders
     * ({@link ClassDecoderMapping}) and mapped tags (tag to a pair of class name and method name).
     */
    protected static class ClassMapper {
	final Map aliases = new HashMap();
	final List decoders = new ArrayList();
	/**
	 * entries maps a tag to a NameValuePair whose key is the class name or alias and whose value
	 * is the method name, possibly empty.
	 */
	final Map entries = new HashMap();

	/**
	 * @return the decoded text, or ListItem.NO_DECODER when no decoder is bound to cls
	 */
	public Object decode(Class cls, String s) {
	    for (Iterator it = decoders.iterator(); it.hasNext();) {
		ClassDecoderMapping m = (ClassDecoderMapping)it.next();
		// Classes are compared by identity, so a decoder bound to a superclass is not used for its
		// subclasses.
		if (m.mappedClass == cls)
		    return m.decoder.decode(s);
	    }
	    // A marker object rather than null signals that no decoder matched, so a decoder may
	    // return null as its result.
	    return ListItem.NO_DECODER;
	}
    }
}
