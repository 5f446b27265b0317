/*
 * Base node of the metadata tree. Each node holds a name, an owner, an attribute map keyed by
 * MetaAttribute, a set of extensions and a set of child members. Equality and hashing use the
 * dot-joined qualified name built from the owner chain, so set membership depends on a node's
 * place in the tree. Member, attribute and extension events travel up the owner chain, and
 * listener registration is forwarded to the owner. merge and clone copy subtrees, pointing each
 * copied child at its new parent.
 */
package com.pridevia.jcredo.metadata;

import com.pridevia.jcredo.metadata.event.AttributeEvent;
import com.pridevia.jcredo.metadata.event.AttributeListener;
import com.pridevia.jcredo.metadata.event.ExtensionEvent;
import com.pridevia.jcredo.metadata.event.ExtensionListener;
import com.pridevia.jcredo.metadata.event.MemberEvent;
import com.pridevia.jcredo.metadata.event.MemberListener;
import com.pridevia.jcredo.metadata.event.MetaListener;
import com.pridevia.util.Equals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The root of the MetaModel. Implements all the members that are common 
 * to the other entities in the hierarchy.
 */
public class MetaBase
extends CollectionFactory
{

    /**
     * The sets come from CollectionFactory.newSet; attributes is already built by its field
     * initializer, which runs before this body.
     */
    public MetaBase()
    {
        extensions = newSet();
        members = newSet();
    }
    
    /**
     * Forwarded up the owner chain; these methods are not final, so a node that keeps listeners
     * itself has to override them.
     */
    public void addMemberListener(MemberListener l) {
        owner.addMemberListener(l);
    }

    public void removeMemberListener(MemberListener l) {
        owner.removeMemberListener(l);
    }
    
    public void addExtensionListener(ExtensionListener l) {
        owner.addExtensionListener(l);
    }

    public void removeExtensionListener(ExtensionListener l) {
        owner.removeExtensionListener(l);
    }

    public void addAttributeListener(AttributeListener l) {
        owner.addAttributeListener(l);
    }

    public void removeAttributeListener(AttributeListener l) {
        owner.removeAttributeListener(l);
    }

    /**
     * Registers one listener for all three event kinds; MetaListener is passed as each listener
     * type.
     */
    public final void addMetaListener(MetaListener l)
    {
        addMemberListener(l); addAttributeListener(l); addExtensionListener(l);
    }

    public final void removeMetaListemer(MetaListener l)
    {
        removeMemberListener(l); removeAttributeListener(l); removeExtensionListener(l);
    }
    
    /**
     * Events climb the owner chain and stop at a node with no owner unless an override handles
     * them earlier.
     */
    protected void fireMemberEvent(MemberEvent e) {
        if (owner != null)
            owner.fireMemberEvent(e);
    }
    
    /** Called on changes of the attributes; passes the event on to the owner. */
    protected void fireAttributeEvent(AttributeEvent e) {
        if (owner != null)
            owner.fireAttributeEvent(e);
    }

    protected void fireExtensionEvent(ExtensionEvent e) {
        if (owner != null)
            owner.fireExtensionEvent(e);
    }

    /**
     * Calls this() first so the extension and member sets exist before the name is set.
     */
    public MetaBase(String name)
    {
       this();
       this.name = name;
    }

    /**
     * Returns the value seen before the change. That is the attribute's default when it was unset,
     * not necessarily a stored value. Validation and the store happen in
     * MetaAttribute.setAttribute.
     */
    public final Object setAttribute(MetaAttribute a, Object value) throws MetaException
    {
        Object o = getAttribute(a);
        a.setAttribute(this, value);
        return o;
    }
    
    public final Object getAttribute(MetaAttribute a)
    {
        // A stored null and an absent entry both fall through to the attribute's default.
        Object o = attributes.get(a);
        if (o == null){
           return a.defaultValue;
        }else{
           return o;
        }
    }
    
    /**
     * Unlike getAttribute, this tells an explicitly stored value apart from a default.
     */
    public final boolean isAttributeDefined(MetaAttribute a) { return attributes.containsKey(a); }
    
    /**
     * Iterates the live key set, so remove() on this iterator deletes the attribute, as
     * removeAttribute does.
     */
    public final Iterator getAttributeIterator() { return attributes.keySet().iterator(); } 

    
    final List listAttributeKeys()
    {
       // A snapshot copy, safe to hold while attributes change.
       return new ArrayList(attributes.keySet());
    }

    
    // Extensions etc
    
    public final boolean hasExtensions() { return !extensions.isEmpty(); }
      
    protected final void addExtensions(Set exts)
    {
        // A null set is ignored. Each element goes through addExtension, so duplicates are skipped
        // and owner assignment and events apply.
        if (exts == null)
            return;
        for (Iterator it = exts.iterator(); it.hasNext(); ){
            addExtension((MetaExtension)it.next());
        }
    }
      
    public final Iterator getExtensionsIterator() { return extensions.iterator(); }
    
    public final Iterator getExtensionsIteratorByVendor(String vendorName) {
       // Filters lazily by vendor name, with null matching only null.
       return new VendorExtensionIterator(vendorName, getExtensionsIterator());
    }
    
    public final Iterator getExtensionsIteratorByJCredo()
    {
       return getExtensionsIteratorByVendor( "jcredo");
    }
        
    public final String getExtensionValueByName(String extName, String vendorName, String dflt) {
    	MetaExtension ext = getExtensionByName(extName, vendorName);
    	// Returns dflt when no extension matches both key and vendor; the one-argument overload
    	// falls back to null for vendor jcredo.
    	return ext != null ? ext.getValue() : dflt;
    }
    
    public final MetaExtension getExtensionByName(String name)
    {
       return getExtensionByName( name, "jcredo" ); 
    }
    
    public final MetaExtension getExtensionByName(String name, String vendorName) {
        // Linear scan. name must be non-null since equals is called on it; vendorName may be null
        // and then matches only a null vendor.
        for (Iterator it = getExtensionsIterator(); it.hasNext(); ) {
            MetaExtension ext = (MetaExtension)it.next();
            if (name.equals(ext.getKey()) && Equals.equals(vendorName, ext.getVendorName()))
            	return ext;
        }
        return null;
    }    

    public final MetaExtension getExtensionByName(String name, String vendorName, boolean createIfNotPresent) throws MetaException {
        MetaExtension ext = getExtensionByName(name, vendorName);
        // Without createIfNotPresent this returns null for a missing extension. With it, a new
        // extension is created, owned by this node and added.
        if (!createIfNotPresent)
            return ext;
        else
            return ext == null ? createMetaExtension(name, vendorName) : ext;
    }    

    public final String getExtensionValueByName(String extName){
       return getExtensionValueByName( extName, "jcredo", null);
    }
    
    public final MetaExtension createMetaExtension(String extName, String vendorName) 
    throws MetaException
    {
        getMetaJDO();
        MetaExtension ext = MetaJDO.createMetaExtension(extName);
        // Vendor is set through the validated attribute path, before the extension is owned or
        // added.
        MetaAttribute.ATTR_EXTENSION_VENDOR_NAME.setAttribute(ext, vendorName);
        // Owner is set before the extension enters the hash set, so it is hashed under its final
        // qualified name.
        ext.setOwner(this);
        addExtension(ext);
        return ext;
    }
    
    public final MetaJDO getMetaJDO()
    {
        MetaBase me = this;
        // Walks owners until a MetaJDO is reached; the chain must contain one.
        while(!(me instanceof MetaJDO)){
            me = me.getOwner();
        }
        return (MetaJDO)me;
    }
    
    public final void removeExtension(MetaExtension ext)
    { extensions.remove(ext); }
     
    public final boolean addExtension(MetaExtension metaExtension)
    {
        // An extension equal to one already present is not added, and no owner change or event
        // follows.
        if (!extensions.add(metaExtension))
           return false;
       metaExtension.setOwner(this);
       // Kind 0 is used on each add path in this class; removals use 1.
       fireExtensionEvent(new ExtensionEvent(this, 0, metaExtension));
       return true;
    }

    //  Members    
    public final void addMember(MetaBase child) {
        // Only children whose class is memberClass or a subclass of it are accepted; with
        // memberClass unset, every add throws ClassCastException.
        if (memberClass == null ||
                !memberClass.isAssignableFrom(child.getClass())){
            throw new ClassCastException();
        }
        // Owner is set before insertion so the child is hashed under its final qualified name.
        child.setOwner(this);
        members.add(child);
        fireMemberEvent(new MemberEvent(this, 0, child));        
    }
    
    public final MetaBase removeMember(String name)
    {
    	// Member names must be non-null, as equals is called on them.
    	for (Iterator it = getMembersIterator(); it.hasNext(); ){
    	   MetaBase mb = (MetaBase)it.next();
    	   if (mb.getName().equals(name)){
    	      removeMember(mb);
    	      // Returns right after removing, so the iterator is never advanced over the changed
    	      // set.
    	      return mb;
    	   }
    	}
    	return null;
    }
    
    public final void removeExtension(String extensionVendor, String extensionKey)
    {
    	// Removes every match through the iterator, firing a kind 1 event for each one.
    	for (Iterator it = getExtensionsIterator(); it.hasNext(); ){
    	   MetaExtension e = (MetaExtension)it.next();
    	   if (e.getKey().equals(extensionKey) && Equals.equals(extensionVendor, e.getVendorName())){
    	      it.remove();
    	      fireExtensionEvent(new ExtensionEvent(this, 1, e));
    	   }
    	}
    }
    
    public final void removeAttribute(String attributeName)
    {
    	// Matches by attribute name alone, so attributes of that name are removed whatever element
    	// they belong to.
    	for (Iterator it = getAttributeIterator(); it.hasNext(); ){
    	   MetaAttribute a = (MetaAttribute)it.next();
    	   if (a.getAttributeName().equals(attributeName)){
    	      it.remove();
    	      fireAttributeEvent(new AttributeEvent(this, 1, a));
    	   }
    	}
    }

    public final Iterator getMembersIterator() { return members.iterator(); }
    
    public final Collection copyMembers(Collection dest)
    {
    	// With a null dest, a new list sized to the member count is filled and returned.
    	if (dest == null){
    		dest = new ArrayList(members.size());
    	}
    	dest.addAll(members);
    	return dest;
    }
    
    /** Removes all the members of this MetaBase. */
    public final void clearMembers()
    {
    	// Fires no member events, and the removed members keep their owner reference.
    	members.clear();
    }
    
    public final void setOwner(MetaBase anOwner)
    { 
        owner = anOwner;
        // Drops the cached qualified name so it is rebuilt from the new owner on next use; a node
        // held in a hash set must not change owner there, or its hash changes.
        cachedQualifiedName = null;
    }
    public final MetaBase getOwner() { return owner; }
    
    protected final void setMembers(Set initChildren)
    {
        // Starts from an empty set and adds each element through addMember, so the class check,
        // owner assignment and events apply to each.
        members = newSet();
        for (Iterator it = initChildren.iterator(); it.hasNext(); ) {
            addMember((MetaBase)it.next());
        }
    }
    
    public final String getName() { return name; }
    public final void setName(String name) { this.name = name; }
    public final String getElementName() { return elementName; }
    
    public final MetaBase getMember(String name) {
        MetaBase retval = null;
        for(Iterator it = getMembersIterator();
            it.hasNext(); )
        {
            MetaBase candidate = (MetaBase)it.next();
            // Returns the first member with an equal name, or null if none matches.
            if (candidate.getName().equals(name))
            {
                retval = candidate;
                break;
            }
        }
        return retval;
    }
    
    public final boolean hasMembers() { return !members.isEmpty(); }
    
    /**
     * Compares qualified names 
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof MetaBase))
            return false;
        // Nodes with equal qualified names are equal even if their classes or contents differ.
        return Equals.equals(getQualifiedName(), ((MetaBase)obj).getQualifiedName()); 
    }
     
    public int hashCode()
    {
        // A root with a null name has a null qualified name, so it must be named before hashing.
        return getQualifiedName().hashCode();
    }
    
    public String getQualifiedName()
    {
    	if (cachedQualifiedName == null){
    	    // For example, a node f owned by c owned by root p gives "p.c.f". The result stays
    	    // cached until setOwner runs on this node.
    	    cachedQualifiedName = getOwner() == null ? getName() : getOwner().getQualifiedName() + "." + getName();
    	}
        return cachedQualifiedName;
    }
     
    /**
     * Recursively merges the sub-elements, attributes, extensions etc.
     * This method retains "this" in all cases. 
     */
    public MetaBase merge(MetaBase with) throws MetaException
    {
        // Members and extensions are matched by qualified-name equality; attributes from with
        // overwrite same-key entries here.
        mergeSets(members, with.members);
        mergeSets(extensions, with.extensions);
        attributes.putAll(with.attributes);
        return this;
    }

    private final Set mergeSets(Set dest, Set src)
    throws MetaException
    {
        // Elements missing in dest are added as clones; existing equal ones are merged in place.
        for (Iterator it = src.iterator(); it.hasNext();){
            MetaBase elem = (MetaBase)it.next();
            if (!dest.contains(elem)){
            	// The clone keeps with's subtree untouched; the copy is re-owned by this node
            	// before it is added.
            	MetaBase c = (MetaBase)elem.clone();
            	c.setOwner(this);
            	dest.add(c);
            }else{
            	// merge into the equal element already present
            	for(Iterator itm = dest.iterator(); itm.hasNext(); ) {
            		MetaBase m = (MetaBase)itm.next();
        			// merge returns its receiver, so m stays the same instance already held in
        			// dest.
        			if (m.equals(elem))
        			    m = m.merge(elem);
            		dest.add(m);
            	}
            }
        }
        return dest;
    }
	
    public final void removeMember(MetaBase member)
    {
    	// A kind 1 event fires only if the member was present.
    	if (members.remove(member))
    	   fireMemberEvent(new MemberEvent(this, 1, member));
    }
    
    public final int getMembersCount(){ return members.size(); }
    
	private final Set cloneWithOwner(Set col, MetaBase newOwner)
	{
		Set s = newSet();
		for (Iterator it = col.iterator(); it.hasNext(); ){
			// clone copies the source's cached qualified name; setOwner clears it before the add,
			// so the copy is hashed under the new owner.
			MetaBase m = (MetaBase)((MetaBase)it.next()).clone();
			m.setOwner(newOwner);
			s.add(m);
		}
		return s;
	}
    
	protected Object clone()
	{
		MetaBase buf;
		try {
			// super.clone is shallow, sharing the map and sets with the source; each is replaced
			// below. Attribute values themselves stay shared.
			buf = (MetaBase)super.clone();
		}catch(CloneNotSupportedException e){
		    throw (InternalError)(new InternalError(e.getMessage())).initCause(e);
		}
		buf.attributes = newMap();
		buf.attributes.putAll(attributes);
		buf.extensions = cloneWithOwner(extensions, buf);
		// The clone keeps the source's owner; callers re-point it where needed, as cloneWithOwner
		// does.
		buf.members = cloneWithOwner(members, buf);
		return buf;
	}

    protected String name;
    protected String elementName;
    protected Set extensions;
    protected Map attributes = newMap();
    protected Set members;
    /**
     * Cache for getQualifiedName; null means not yet computed.
     */
    private transient String cachedQualifiedName;
    
    protected MetaBase owner;
    /**
     * Class that addMember requires of children; null rejects every child.
     */
    protected Class memberClass;
    
    protected String describe(MetaBase mb) {
        // Delegates to the top of the owner chain; a root without an override falls back to the
        // qualified name.
        return owner != null ? owner.describe(mb) : getQualifiedName(); 
    }
    
    protected boolean isVerbose() {
        return owner != null ? owner.isVerbose() : false; 
    }
    
    public final String toString()
    {
        // Uses describe only when the owner chain reports verbose; otherwise Object's default
        // string.
        return isVerbose() ? describe(this) : super.toString(); 
    }
    
    /** Sets the attribute without validation and fires an attribute event. */
    protected Object putAttribute(MetaAttribute a, Object o) {
        // Returns the previously stored value, null if none. setAttribute instead reports the
        // default.
        Object orig = attributes.put(a, o);
        fireAttributeEvent(new AttributeEvent(this, 0, a));
        return orig;
    }

    /** Rehashes the extensions, needed after a change that affects an extension's hash code. */
    protected final void reindexExtensions() {
        // Re-adding into the cleared set places each extension by its current hash code. Without
        // this, an extension whose hash changed while stored is not found by contains or remove.
        // Extensions that have become equal collapse into one.
        Set s = newSet();
        s.addAll(extensions);
        extensions.clear();
        extensions.addAll(s);
    }
    
}
