/*
 * Reads JDO metadata XML from a URL, file, stream, reader or string and builds a tree of package,
 * class, field, container and extension objects. Each constructor wraps its source in a SAX
 * InputSource whose system id is a located jdo.dtd, or null if none is found: next to the source
 * for a URL or file, then in the working directory, beside the parser's class and beside
 * javax.jdo.JDOHelper. parseDocument builds a DOM, and unless disabled an entity resolver sends
 * the JDO DTD to that copy. parse then walks the elements recursively, collecting children in
 * ordered sets before attaching them to their parent; callers construct, optionally set
 * skipOtherVendors, call parse, then close.
 */
package com.pridevia.jcredo.metadata;

import com.pridevia.jcredo.util.DBFactoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Not thread safe.  One instance per parsing thread.
 */
public class MetaParser extends CollectionFactory
{
    /**
     * Bare file name looked up by findDtdLocation and matched against system ids by the resolver;
     * the URL constructor repeats the same literal.
     */
    private static final String DTD_FILE_NAME = "jdo.dtd";

    /**
     * Public id of the usual JDO 1.0 DOCTYPE, whose system id is a web address.
     */
    private static final String DTD_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Java Data Objects Metadata 1.0//EN";

    /**
     * A relative path, so exists() checks the JVM working directory at the time of each lookup,
     * not the directory of any metadata source.
     */
    private static final File dtdFile = new File(DTD_FILE_NAME);
    /**
     * Each parser holds its own factory; parseDocument asks it for a fresh DocumentBuilder on
     * every call.
     */
    private final DocumentBuilderFactory factory = DBFactoryHelper.newDocumentBuilderFactory();
    /**
     * Label returned by getJDOFileName: the full URL text, the bare file name without directory,
     * or a description of the stream or reader.
     */
    private String sourceName;
    /**
     * When true, parseExtension keeps only extensions whose vendor-name is exactly jcredo; it must
     * be set before parse to take effect.
     */
    private boolean skipOtherVendors;

    /**
     * Set only by the InputStream constructor, alongside an input source that wraps the same
     * stream.
     */
    private InputStream	inputStream;
    /**
     * Set by every constructor; its system id is the DTD location or null, and it is what
     * parseDocument parses and close releases.
     */
    private InputSource inputSource;

    /**
     * Null means never set, which installs the resolver; see setUseEntityResolver.
     */
    private static Boolean useEntityResolver;
    /**
     * Cached lazily by findDtdLocation, so JDOHelper is loaded only once the first two DTD lookups
     * have failed.
     */
    static Class jdoHelperClass;

    /**
     * Probes for jdo.dtd in the same directory as the metadata before opening the metadata itself;
     * for example file:/app/meta/package.jdo resolves to file:/app/meta/jdo.dtd.
     */
    public MetaParser(URL meta) throws IOException
    {
        this.sourceName = meta.toExternalForm();

        String systemId = null;

        try
        {
            URL dtd = new URL(meta, "jdo.dtd");
            URLConnection uconn = dtd.openConnection();
            uconn.setUseCaches(true);
            // Opening the stream is the existence test; for a file URL a missing DTD throws
            // FileNotFoundException here and falls through to the catch.
            InputStream istr = uconn.getInputStream();

            // A null stream is treated like a missing DTD: the exception thrown here is caught
            // below and the general search runs.
            if (istr == null)
                throw new FileNotFoundException(dtd.toExternalForm());
            else
            {
                // Only existence matters, so the probe stream is closed at once and the URL text
                // becomes the system id.
                istr.close();

                systemId = dtd.toExternalForm();
            }
        }
        catch (IOException ex)
        {
            // Any failure of the probe, including an unreachable host, switches to the general
            // search, which may still yield null.
            systemId = findDtdLocation();
        }

        // The metadata stream is opened only after the DTD search; close() later releases it
        // through the input source's byte stream.
        this.inputSource = new InputSource(meta.openConnection().getInputStream());

        // The input source's system id is also the base against which the XML parser resolves
        // relative references in the document.
        setInputSystemId(systemId);
    }

    public MetaParser(File meta) throws IOException
    {
        // Only the simple name is kept, so files with the same name in different directories
        // report the same getJDOFileName.
        this.sourceName = meta.getName();
        // The file is opened before the DTD search, so a missing metadata file throws
        // FileNotFoundException from here.
        this.inputSource = new InputSource(new FileInputStream(meta));

        String systemId = null;
        // getParent is null for a bare name such as package.jdo, and File then treats jdo.dtd as
        // relative to the working directory.
        File dtd = new File(meta.getParent(), DTD_FILE_NAME);

        if (dtd.exists())
            systemId = dtd.toURL().toExternalForm();
        else
            systemId = findDtdLocation();

        setInputSystemId(systemId);
    }

    public MetaParser(InputStream i) throws IOException
    {
        this.inputStream = i;
        this.inputSource = new InputSource(i);
        // With no location to search beside, only the general DTD search applies.
        setInputSystemId(findDtdLocation());
        // Built from the stream's toString, by default its class name and hash code, so it
        // identifies the object rather than a path.
        this.sourceName = "InputStream " + i;
    }

    public MetaParser(Reader r) throws IOException
    {
        this.inputSource = new InputSource(r);
        // A character-stream source; close() later closes this reader because no byte stream is
        // set.
        setInputSystemId(findDtdLocation());
        this.sourceName = "Reader " + r;
    }

    /**
     * The string is the XML text itself, not a file name or URL; it is read through a
     * StringReader.
     */
    public MetaParser(String s) throws IOException
    {
        this(new StringReader(s));
    }

    public final void setSkipOtherVendors(boolean skip)
    {
        skipOtherVendors = skip;
    }

    private final void setInputSystemId(String dtd)
    {
        inputSource.setSystemId(dtd);
    }

    /**
     * Tries three places in turn and returns the first hit as URL text, or null when all fail:
     * jdo.dtd in the working directory, a resource beside the runtime class of this parser, then
     * jdo.dtd beside javax.jdo.JDOHelper, that is javax/jdo/jdo.dtd on the classpath.
     */
    private final String findDtdLocation() throws IOException
    {
        String result = null;

        // If there is a local version available, use that
        if (dtdFile.exists())
            result = dtdFile.toURL().toExternalForm();
        else
        {
            // Now look for it in this package or class loader
            URL res = getClass().getResource(DTD_FILE_NAME);

            if (res != null)
                result = res.toExternalForm();
            else
            {
                // Finally, as a last resort, check with the JDOHelper class
                res = (jdoHelperClass != null ? jdoHelperClass : (jdoHelperClass = classForName("javax.jdo.JDOHelper"))).getResource(DTD_FILE_NAME);

                if (res != null)
                    result = res.toExternalForm();
            }
        }

        return result;
    }

    /**
     * Returns the label set by the constructor, which is a file name only for the File
     * constructor.
     */
    public final String getJDOFileName()
    {
        return sourceName;
    }

    /**
     * The switch is static and shared by every parser, and may be set only once; a second call
     * throws IllegalStateException. While unset, the resolver is installed.
     */
    public static final void setUseEntityResolver(boolean use)
    {
        if (useEntityResolver != null)
            throw new IllegalStateException();
        else
            useEntityResolver = Boolean.valueOf(use);
    }

    /**
     * A new resolver per parse, bound to this parser so the DTD is found through this instance's
     * search.
     */
    protected final EntityResolver createEntityResolver()
    {
        return new JDOEntityResolver();
    }

    /**
     * Builds a DOM from the input source; the source is not reopened, so a second call reads a
     * stream the first call already consumed.
     */
    public final Document parseDocument() throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilder builder = factory.newDocumentBuilder();

        // Installs the resolver when the switch is unset or true; only an explicit
        // setUseEntityResolver(false) leaves entity lookup to the parser's default.
        if (!Boolean.FALSE.equals(useEntityResolver))
            builder.setEntityResolver(createEntityResolver());

        Document document = null;

        if (inputSource != null)
            document = builder.parse(inputSource);
        else
            document = builder.parse(inputStream);

        return document;
    }

    /**
     * Parses the document and fills a MetaDataImpl from the root element's children.
     */
    public final MetaData parse() throws MetaException
    {
        try
        {
            Document document = parseDocument();
            MetaDataImpl meta = new MetaDataImpl();
            Element root = document.getDocumentElement();

            parseRootElements(root, meta);

            return meta;
        }
        catch (Exception ex)
        {
            // Every checked or runtime exception, including a MetaException from the element walk,
            // is rewrapped with its message; Errors such as NoClassDefFoundError pass through
            // unwrapped.
            throw new MetaException(ex.getMessage(), ex);
        }
    }

    /**
     * Closes whichever stream the input source holds; this is the only place this class releases
     * the metadata source.
     */
    public final void close() throws MetaException
    {
        try
        {
            if (inputSource != null)
            {
                // Sources built from a Reader carry no byte stream
                if (inputSource.getByteStream() != null)
                    inputSource.getByteStream().close();
                else if (inputSource.getCharacterStream() != null)
                    inputSource.getCharacterStream().close();
            }
            else
                inputStream.close();
        }
        catch (IOException ex)
        {
            throw new MetaException("Error closing JDO metadata source", ex);
        }
    }

    /**
     * Walks only the root's direct children: package and extension elements go into their own
     * ordered sets, anything else is ignored, and both sets are attached even when empty.
     */
    private final void parseRootElements(Node node, MetaDataImpl res) throws MetaException
    {
        Set metaExtensions = newSet();
        Set metaPackages = newSet();
        NodeList nodes = node.getChildNodes();
        int len = nodes.getLength();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);

            // Only text nodes are skipped here; comments still reach the name tests, and a name
            // such as #comment matches neither.
            if (n.getNodeType() != Node.TEXT_NODE)
            {
                String name = n.getNodeName();

                if ("package".equals(name))
                    parsePackage(metaPackages, (Element) n);
                else if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))
                    parseExtension(metaExtensions, (Element) n);
            }
        }

        MetaDataImpl.assignPackages(res, metaPackages);
        MetaDataImpl.assignExtensions(res, metaExtensions);
    }

    /**
     * Builds one package from its name attribute, an empty string when absent, collecting its
     * classes and extensions in document order.
     */
    private final void parsePackage(Set res, Element elem) throws MetaException
    {
        MetaPackage pckg = MetaJDO.createMetaPackage(elem.getAttribute("name"));
        NodeList nodes = elem.getChildNodes();
        int len = nodes.getLength();
        Set classes = newSet();
        Set extensions = newSet();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.TEXT_NODE)
            {
                String name = n.getNodeName();

                // Class elements are recognised by the element name stored on the identity-type
                // attribute constant.
                if (MetaAttribute.ATTR_CLASS_IDENTITY_TYPE.element.equals(name))
                    parseClass(classes, (Element) n);
                else if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))	// Parse extensions
                    parseExtension(extensions, (Element) n);
            }
        }

        pckg.collectClassNames(classes);
        pckg.addExtensions(extensions);

        res.add(pckg);
    }

    /**
     * Copies each non-empty class attribute onto the new class; getAttribute returns an empty
     * string for an absent attribute, so absent and empty both leave the class's own default.
     */
    private final void parseClass(Set res, Element elem) throws MetaException
    {
        MetaClass mclass = MetaJDO.createMetaClass(elem.getAttribute("name"));
        String tmpStr = null;

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_CLASS_IDENTITY_TYPE.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mclass.setIdentityType(MetaClass.IdentityType.fromName(tmpStr));

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_CLASS_OBJECTID_CLASS.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mclass.setObjectIdClass(tmpStr);

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mclass.setPersistanceCapableSuperClass(tmpStr);

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_CLASS_REQUIRES_EXTENT.attributeName);

        // Boolean.valueOf is true only for true in any letter case; any other text, such as yes,
        // gives false.
        if (tmpStr != null && tmpStr.length() > 0)
            mclass.setRequiresExtent(Boolean.valueOf(tmpStr));

        Set extensions = newSet();
        Set fields = newSet();
        NodeList nodes = elem.getChildNodes();
        int len = nodes.getLength();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);

            // Unlike the other walks, this one accepts element nodes only, so comments are dropped
            // before the name test.
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                String name = n.getNodeName();

                // Field elements are recognised by the element name stored on the
                // default-fetch-group attribute constant.
                if (MetaAttribute.ATTR_FIELD_DEFAULT_FETCH_GROUP.element.equals(name))
                    parseField(fields, (Element) n);
                else if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))		// Parse extensions
                    parseExtension(extensions, (Element) n);
            }
        }

        mclass.addExtensions(extensions);
        mclass.setMetaFields(fields);

        res.add(mclass);
    }

    /**
     * Returns the value only if the attribute is written on the element itself; an absent
     * attribute, one filled in from a DTD default, or an empty value all give null.
     */
    private static final String getSpecifiedAttribute(Element elem, String attrname)
    {
        Attr attr = elem.getAttributeNode(attrname);

        if (attr == null)
            return null;

        // getSpecified is false for attributes supplied from a DTD default, so such defaults never
        // reach the caller.
        if (!attr.getSpecified())
            return null;

        String str = attr.getNodeValue();

        // An explicitly given empty value counts as unset
        if (str.length() == 0)
            str = null;

        return str;
    }

    private final void parseField(Set res, Element elem) throws MetaException
    {
        MetaField mfield = MetaJDO.createMetaField(elem.getAttribute("name"));
        String tmpStr = null;

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_FIELD_DEFAULT_FETCH_GROUP.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mfield.setDefaultFetchGroup(Boolean.valueOf(tmpStr));

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_FIELD_EMBEDDED.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mfield.setEmbedded(Boolean.valueOf(tmpStr));

        // null-value and primary-key use the specified-only lookup, so a DTD default for them is
        // not copied onto the field.
        tmpStr = getSpecifiedAttribute(elem, MetaAttribute.ATTR_FIELD_NULL_VALUE.attributeName);

        if (tmpStr != null)
            mfield.setNullValue(MetaField.NullValue.valueOf(tmpStr));

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_FIELD_PERSISTANCE_MODIFIER.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mfield.setPersistenceModifier(MetaField.PersistanceModifier.valueOf(tmpStr));

        tmpStr = getSpecifiedAttribute(elem, MetaAttribute.ATTR_FIELD_PRIMARY_KEY.attributeName);

        if (tmpStr != null)
            mfield.setPrimaryKey(Boolean.valueOf(tmpStr));

        // Stays null for a field without a collection, map or array child; with several, the last
        // one in document order wins.
        MetaFieldContainer fieldContainer = null;

        NodeList nodes = elem.getChildNodes();
        int len = nodes.getLength();
        Set extensions = newSet();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);
            String name = n.getNodeName();

            if (n.getNodeType() != Node.TEXT_NODE)
            {
                if (MetaAttribute.ATTR_COLLECTION_ELEMENT_TYPE.element.equals(name))
                    fieldContainer = parseCollection((Element) n);
                else if (MetaAttribute.ATTR_MAP_EMBEDDED_KEY.element.equals(name))
                    fieldContainer = parseMap((Element) n);
                else if (MetaAttribute.ATTR_ARRAY_EMBEDDED_ELEMENT.element.equals(name))
                    fieldContainer = parseArray((Element) n);
                else if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))		// Parse extensions
                    parseExtension(extensions, (Element) n);
            }
        }

        mfield.setMetaFieldContainer(fieldContainer);
        mfield.addExtensions(extensions);

        res.add(mfield);
    }

    /**
     * Array, map and collection parsing share one shape: copy non-empty attributes, then gather
     * direct extension children into an ordered set.
     */
    private final MetaArray parseArray(Element elem) throws MetaException
    {
        MetaArray ma = MetaJDO.createMetaArray();
        String tmpStr = null;

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_ARRAY_EMBEDDED_ELEMENT.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            ma.setEmbeddedElement(Boolean.valueOf(tmpStr));

        Set extensions = newSet();
        NodeList nodes = elem.getChildNodes();
        int len = nodes.getLength();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.TEXT_NODE)
            {
                String name = n.getNodeName();

                if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))		// Parse extensions
                    parseExtension(extensions, (Element) n);
            }
        }

        ma.addExtensions(extensions);

        return ma;
    }

    private final MetaMap parseMap(Element elem) throws MetaException
    {
        MetaMap mm = MetaJDO.createMetaMap();
        String tmpStr = null;

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_MAP_EMBEDDED_KEY.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mm.setEmbeddedKey(Boolean.valueOf(tmpStr));

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_MAP_EMBEDDED_VALUE.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mm.setEmbeddedValue(Boolean.valueOf(tmpStr));

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_MAP_KEY_TYPE.attributeName);

        // Type names are stored as given; nothing here checks that they name loadable classes.
        if (tmpStr != null && tmpStr.length() > 0)
            mm.setKeyType(tmpStr);

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_MAP_VALUE_TYPE.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mm.setValueType(tmpStr);

        Set extensions = newSet();
        NodeList nodes = elem.getChildNodes();
        int len = nodes.getLength();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.TEXT_NODE)
            {
                String name = n.getNodeName();

                if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))		// Parse extensions
                    parseExtension(extensions, (Element) n);
            }
        }

        mm.addExtensions(extensions);

        return mm;
    }

    private final MetaCollection parseCollection(Element elem) throws MetaException
    {
        MetaCollection mc = MetaJDO.createMetaCollection();
        String tmpStr = null;

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_COLLECTION_ELEMENT_TYPE.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mc.setElementType(tmpStr);

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_COLLECTION_EMBEDDED_ELEMENT.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mc.setEmbeddedElement(Boolean.valueOf(tmpStr));

        Set extensions = newSet();
        NodeList nodes = elem.getChildNodes();
        int len = nodes.getLength();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.TEXT_NODE)
            {
                String name = n.getNodeName();

                if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))		// Parse extensions
                    parseExtension(extensions, (Element) n);
            }
        }

        mc.addExtensions(extensions);

        return mc;
    }

    /**
     * An extension with a missing or empty key is dropped together with any nested extensions.
     */
    private final void parseExtension(Set res, Element elem) throws MetaException
    {
        String tmpStr = elem.getAttribute(MetaAttribute.ATTR_EXTENSION_KEY.attributeName);

        if (tmpStr == null || tmpStr.length() == 0)
            return;

        MetaExtension mext = MetaJDO.createMetaExtension(tmpStr);

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_EXTENSION_VALUE.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mext.setValue(tmpStr);

        tmpStr = elem.getAttribute(MetaAttribute.ATTR_EXTENSION_VENDOR_NAME.attributeName);

        if (tmpStr != null && tmpStr.length() > 0)
            mext.setVendorName(tmpStr);

        // The vendor test runs after the extension is built but before nested ones are read, so a
        // skipped extension and its whole subtree are discarded; an empty vendor-name is skipped
        // too.
        if (skipOtherVendors)
        {
            if (!"jcredo".equals(tmpStr))
                return;
        }

        Set extensions = newSet();
        NodeList nodes = elem.getChildNodes();
        int len = nodes.getLength();

        for (int i = 0; i < len; i++)
        {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.TEXT_NODE)
            {
                String name = n.getNodeName();

                // Nested extensions recurse through this same method, so the key check and vendor
                // filter apply at every depth.
                if (MetaAttribute.ATTR_EXTENSION_KEY.element.equals(name))		// Parse extensions
                    parseExtension(extensions, (Element) n);
            }
        }

        mext.addExtensions(extensions);

        res.add(mext);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so callers need no checked exception
     * handling.
     */
    static final Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Lets the resolver run this parser's DTD search; the search is repeated on each call, not
     * cached.
     */
    static final String getDtdLocation(MetaParser parser) throws IOException
    {
        return parser.findDtdLocation();
    }

    /**
     * Holds the parse result; both sets stay null until parseRootElements assigns them, which
     * parse always does before returning it.
     */
    private static class MetaDataImpl implements MetaData
    {
        private Set packages, extensions;

        private MetaDataImpl()
        {
        }

        public final boolean hasExtensions()
        {
            return extensions != null && extensions.size() > 0;
        }

        private final void setExtensions(Set extension)
        {
            extensions = extension;
        }

        /**
         * Returns null, not an empty iterator, while the set is unassigned.
         */
        public final Iterator getExtensionsIterator()
        {
            return extensions != null ? extensions.iterator() : null;
        }

        public final boolean hasMetaPackages()
        {
            return packages != null && packages.size() > 0;
        }

        private final void setPackages(Set pkg)
        {
            packages = pkg;
        }

        public final Iterator getPackagesIterator()
        {
            return packages != null ? packages.iterator() : null;
        }

        /**
         * Linear scan in document order returning the first package whose name equals the
         * argument, or null; unlike the other accessors it assumes the package set has been
         * assigned.
         */
        public final MetaPackage getMetaPackage(String name)
        {
            Iterator it = packages.iterator();

            while (it.hasNext())
            {
                MetaPackage metaPackage = (MetaPackage) it.next();

                if ((metaPackage).getName().equals(name))
                    return metaPackage;
            }

            return null;
        }

        /**
         * Stores the given set by reference, replacing any earlier one.
         */
        static final void assignPackages(MetaDataImpl meta, Set packages)
        {
            meta.setPackages(packages);
        }

        static final void assignExtensions(MetaDataImpl meta, Set extensions)
        {
            meta.setExtensions(extensions);
        }
    }

    /*
     * Resolves the JDO DTD to the location found by the owning parser.
     */
    protected class JDOEntityResolver implements EntityResolver
    {
        /**
         * Captures the enclosing parser so the DTD search runs with that parser's runtime class.
         */
        private final MetaParser owner;

        protected JDOEntityResolver()
        {
            this.owner = MetaParser.this;
        }

        public final InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
        {
            // The DTD file name and the usual JDO 1.0 DOCTYPE (public id, or a system id ending in
            // jdo_1_0.dtd) are redirected to the local DTD, so no network is used; returning null
            // for any other id leaves resolution to the parser. If no DTD location was found, the
            // null name makes the URL constructor throw MalformedURLException.
            if (DTD_FILE_NAME.equals(systemId) || DTD_PUBLIC_ID.equals(publicId)
                || systemId != null && systemId.endsWith("/jdo_1_0.dtd"))
            {
                String name = MetaParser.getDtdLocation(owner);
                URL url = new URL(name);

                // The XML parser reads the DTD from this stream in place of the requested id.
                return new InputSource(url.openStream());
            }
            else
                return null;
        }
    }
}
