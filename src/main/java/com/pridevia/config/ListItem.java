package com.pridevia.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************
 * class ListItem represents a configuration element. The methods in this
 * class do the main work of executing a hierarchical configuration tree.
 ******************************************************************************/
public class ListItem implements ConfigConstants {
    protected CfgReader owner;
    protected Node node;
    protected Class underlayerClass;
    protected Object underlayerInstance;
    protected List list = new ArrayList(); // list of ListItem s
    /**
     * Sentinel compared by identity in setImpl; any other decode result, null included, replaces
     * the string argument.
     */
    protected static final Object NO_DECODER = new Object();

    public ListItem(CfgReader owner) {
        this.owner = owner;
    }

    public Object getUnderlayerInstance() { return underlayerInstance; }

    public void doConfig() { }

    public static class AlreadyConfiguredException extends RuntimeException { }
    /******************************************************************************
     * Execute the initialization encoded into this class.<p> Find the underlayer
     * class, instantiate it, and call mutators on it.
     ******************************************************************************/
    public void set (Node node) throws Exception {
	// An item is configured once. A second call, or a node that is not an Element, throws before
	// any field changes.
	if (this.node != null || !(node instanceof Element))
	    throw new AlreadyConfiguredException();
	this.node = node;
	Element element = (Element)node;
	{   // class mutation is special
	    // The class is resolved and instantiated before the children, because every child mutator
	    // is looked up on underlayerClass and invoked on underlayerInstance.
	    String className = XMLUtils.getClassName(element);
	    underlayerClass = owner.resolveMappedClass(className);
	    underlayerInstance = owner.newInstance(underlayerClass);
	}
	NodeList nodeList = element.getChildNodes();
	int length = nodeList.getLength();
	for (int i = 0; i < length; i++) {
	    Node n = nodeList.item(i);
	    if ( n.getNodeType() != Node.ELEMENT_NODE ) continue;
	    Element e = (Element)n;
	    String nn = n.getNodeName();
	    // The class child was already consumed above, and rem children are comments.
	    if ( CLASS_TAG.equals( nn ) ) continue;
	    if ( REM_TAG.equals( nn ) ) continue;
	    // A child with no class tag becomes set<Tag>(text). A child with a class tag is built
	    // recursively and attached.
	    if (! XMLUtils.isComposite(e)) {
		try {
		    String mn = expandMutator(nn, false);
		    Method m = owner.getMethod(underlayerClass, mn, null);
		    String c = XMLUtils.getElementContent((Element)n);
		    try {
                        // With const="true", the text names a static field. If resolution fails,
                        // the raw text is passed instead.
                        Object cc = (c != null && "true".equals(e.getAttribute(CONST_ATTRIBUTE)) ?
				     getStaticObject(underlayerInstance, c) : c);
			setImpl(m, cc, underlayerInstance );
		    }
		    catch (IllegalArgumentException ee) {
			// A rejected argument is retried on the String-typed overload with the raw text, not
			// the constant.
			owner.singleArgType[0] = stringClass == null ? (stringClass = classForName ( "java.lang.String" )) : stringClass;
			setImpl(owner.getMethod(underlayerClass, mn, owner.singleArgType), c, underlayerInstance );
		    }
		} catch (NoSuchMethodException nsme) {
		    // A missing mutator is only logged, and the remaining children are still processed.
		    System.err.println(nsme);
		} 
	    } else {
		processElementalElement(e, XMLUtils.getClassName(e) );
	    }
	}
    }
    /******************************************************************************
     * Utility method that "expands" an XML element tag into the name of the
     * corresponding mutator method, e.g.<ul> <li>"foobar" returns "setFoobar" and
     * <li>"" returns "set" or "add".</ul>
     ******************************************************************************/
    protected String expandMutator(String elementId, boolean multi) {
	// Only the first character is upper-cased, e.g. "fooBar" with multi gives "addFooBar".
	StringBuffer sb = new StringBuffer(16);
	sb.append(multi ? "add" : "set");
	if (elementId.length() > 0)
	    sb.append(Character.toUpperCase(elementId.charAt(0))).append(elementId.substring(1));
	return sb.toString();
    }
    protected final Method findMutator(String elementId, boolean multi ) {
	return findMutator (elementId, multi, null);
    }
    protected boolean isSimple() { return false; }
    /******************************************************************************
     * Method used by subelement (and various list) classes to find the appropriate
     * mutator method on the underlayer object. Returns null if none is found.
     ******************************************************************************/
    protected Method findMutator(String elementId, boolean multi, Class requestedClass ) {
	String mn;
	Method m = null;
	boolean tryOtherMutatorType = multi;
	// Runs at most twice: first the requested kind, then the other. E.g. "item" with multi tries
	// addItem, then setItem.
	for ( int retries = 1; retries-- >= 0 && m == null; ) {
	    mn = expandMutator(elementId, tryOtherMutatorType );
	    // singleArgType is a buffer shared through owner, so it is set right before each lookup.
	    owner.singleArgType[0] = requestedClass;
	    try {
		m = owner.getMethod( underlayerClass, mn, requestedClass != null ? owner.singleArgType : null );
	    } catch (NoSuchMethodException nsme) { }
	    tryOtherMutatorType = ! tryOtherMutatorType;
	}
	// After two toggles the flag equals multi again, so this tries a bare add(requestedClass).
	if (m == null &&  multi && requestedClass != null ) {
	    // don't care about the next item name
	    mn = expandMutator("", tryOtherMutatorType );
	    owner.singleArgType[0] = requestedClass;
	    try {
		m = owner.getMethod( underlayerClass, mn, owner.singleArgType );
	    } catch (NoSuchMethodException nsme) { }
	}
	if ( m == null )
	    System.out.println("findMutator: cannot find mutator for" + "\n\t" + elementId + " for " + underlayerClass + " w/ class requester:" + requestedClass);
	return m;
    }
    /******************************************************************************
     * Find a constructor of the class that takes a single String argument;
     * returns null if there is none.
     * @throws NoSuchMethodException 
     ******************************************************************************/
    protected Constructor findStringConstructor(Class cls) throws NoSuchMethodException {
	owner.singleArgType[0] = "".getClass();
	try {
	    return  owner.getConstructor (cls,  owner.singleArgType );
	}
	catch (NoSuchMethodException e) {
	    // Absence is reported as null, not as an exception.
	    return null;
	}
    }
    protected void processConfigElement( Element e, boolean multi ) {
	Method m = findMutator(e.getTagName(), multi );
	String c = XMLUtils.getElementContent(e);
	setImpl( m, c, underlayerInstance );
    }
    /******************************************************************************
     * Convert a field string of the form "foo.bar.baz" into the statically
     * referenced Object: the part before the last dot names the class, the rest
     * the field. If the argument contains no dots, the target's own class is used
     * for field resolution. If the field does not exist, or anything else goes
     * wrong, return the unaltered argument.
     ******************************************************************************/
    protected Object getStaticObject(Object target, String classFieldString) {
	String classname, fieldname;
	try {
	    Class cls;
	    // E.g. "java.lang.Integer.MAX_VALUE" splits into class "java.lang.Integer" and field
	    // "MAX_VALUE".
	    int i = classFieldString.lastIndexOf('.');
	    if (i < 0) {
		cls = target.getClass();
		fieldname = classFieldString;
	    } else {
		classname = classFieldString.substring(0, i);
		fieldname = classFieldString.substring(i+1);
		try {
		    cls = owner.resolveClass(classname);
		}
		catch (ClassNotFoundException e) {
		    cls =  owner.resolveMappedClass(classname);
		}
	    }
	    // getField sees public fields only. An instance field or a null target ends in the catch
	    // and returns the string.
	    Field f = cls.getField(fieldname);
	    return f.get(null); // null instance specified for static access.
	} catch (Exception e) {
	    return classFieldString; // string is as good as anything else
	}
    }
    protected Object stringConstructor (Class cls, String p) {
	try {
	    Constructor c = findStringConstructor(cls);
	    if ( c != null )
		return c.newInstance(p); // the constructed value is returned.
	} catch (Exception e ) { }
	return p;
    }
    protected void setImpl( Method m, Object p, Object targetInstance ) {
	if ( m == null )
	    return;
	Object[] args = owner.argBuffer;
	try {
	    Class[] argtype = m.getParameterTypes();
	    // Mutators whose parameter count differs from owner.argBuffer are skipped silently.
	    if ( argtype.length != args.length )
		return; // return immediately
	    Class cls = argtype[0];
	    if ( cls.isPrimitive() ) {
		try {
		    // the following ugly, cascaded-if just converts
		    // strings into primitive types (where possible)
		    if ( cls == Boolean.TYPE ) {
			// Any case of "yes" means true. Every other text except "true" parses to false.
			if ( "yes".equalsIgnoreCase( p.toString() ) )
			    p = "true";
			p = Boolean.valueOf(p.toString());
		    } else if ( cls == Byte.TYPE ) {
			p = Byte.valueOf(p.toString());
		    } else if ( cls == Double.TYPE ) {
			p = Double.valueOf(p.toString());
		    } else if ( cls == Float.TYPE ) {
			p = Float.valueOf(p.toString());
		    } else if ( cls == Integer.TYPE ) {
			p = Integer.valueOf(p.toString());
		    } else if ( cls == Short.TYPE ) {
			p = Short.valueOf(p.toString());
		    } else if ( cls == Long.TYPE ) {
			p = Long.valueOf(p.toString());
		    }
		}
		catch (java.lang.NumberFormatException nfe) {
		    // On a parse failure, a static field is used only if its wrapper type matches the
		    // primitive exactly, e.g. an Integer for int but not a Long.
		    Object q = getStaticObject(targetInstance, p.toString());
		    // use a static field's value if it fits the primitive type
		    if ( q != p && (
			   q instanceof Boolean && cls == Boolean.TYPE ||
			   q instanceof Byte && cls == Byte.TYPE ||
			   q instanceof Integer && cls == Integer.TYPE ||
			   q instanceof Double && cls == Double.TYPE  ||
			   q instanceof Float && cls == Float.TYPE  ||
			   q instanceof Short && cls == Short.TYPE  ||
			   q instanceof Long && cls == Long.TYPE ) )
			p = q;
		    else
			throw nfe;
		}
	    } else if ( p instanceof String ) {
		// this check is for derived non-primitive classes
		String pStr = p.toString();
                // Order for string arguments: decoder first, then a static field, then a String
                // constructor for Number subtypes.
                Object replacementObj = owner.classMapper.decode(cls, pStr);
                if (replacementObj != NO_DECODER) {
                    p = replacementObj;
                } else if (! cls.isAssignableFrom(p.getClass())) {
		    p = getStaticObject(targetInstance, pStr);
		    // number types may be built from their string form
		    if ( ! cls.isAssignableFrom(p.getClass()) &&
			 ( numberClass == null ?
			 ( numberClass = classForName( "java.lang.Number" ) ) :
			 numberClass ).isAssignableFrom(cls) )
			p = stringConstructor(cls, pStr);
		}
	    } // else p is already something like a Collection
	    args[0] = p;
	    // A missing target is logged, but the call is still attempted.
	    if ( targetInstance == null )
		System.err.println("setImpl has no target" + this);
	    owner.invoke(m, targetInstance, args );
	} catch ( Exception e ) {
	    Throwable ee = e;
	    // NumberFormatException is an IllegalArgumentException, so parse failures reach set(),
	    // which retries with a String overload.
	    if ( e instanceof IllegalArgumentException )
		throw (IllegalArgumentException)e;
	    // The mutator's own exception is unwrapped for logging. All other failures are swallowed.
	    if ( e instanceof InvocationTargetException )
		ee = ((InvocationTargetException)e).getTargetException();
	    ee.printStackTrace();
	    System.err.println( "" + m + ":" + p + ":"  + targetInstance );
	}
    }
    public void add(ListItem item) { list.add(item); }
    public List getElements() { return list; }
    protected void processElementalElement (Element e, String cls ) {
	try {
	    ListItem li = new ListItem(owner);
	    // The child is fully configured before it is attached.
	    li.set( e );
	    list.add(li);
	    // Looked up by the child's runtime class with multi set, so add<Tag> is preferred over
	    // set<Tag>.
	    Method method = findMutator( e.getTagName(), true, li.getUnderlayerInstance().getClass() );
	    setImpl( method, li.getUnderlayerInstance(), underlayerInstance );
	} catch (NoSuchMethodException nsme) { System.err.println(nsme); }
	catch (Exception ee) { ee.printStackTrace(); }
    }

    static NodeList getChildNodesByName(Node parent, String name) {
	NodeList nl = parent.getChildNodes();
	ArrayList elementList = new ArrayList();
	int len = nl.getLength();
	// Only direct children are matched, of any node type. The result is a snapshot, not a live
	// list.
	for ( int i = 0; i < len; i++ ) {
	    Node node = nl.item(i);
	    if ( name.equals( node.getNodeName() ) )
		elementList.add(node);
	}
	return new SimpleNodeList( elementList );
    }

    static Class classForName( String name ) {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException cnfe) {
	    // Turns the checked exception into an error, so callers need no handler.
	    throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }

    /**
     * Filled lazily on first use by set and setImpl.
     */
    static Class numberClass, stringClass;

    private static class SimpleNodeList implements NodeList {
	private final ArrayList nodes;
	SimpleNodeList ( ArrayList nodes ) {
	    this.nodes = nodes;
	}
	public int getLength() {
	    return nodes.size();
	}
	public Node item(int index) {
	    return (Node)nodes.get(index);
	}
    }

}
