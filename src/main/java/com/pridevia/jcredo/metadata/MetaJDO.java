/*
 * Acts as the root of a metadata tree whose members are packages. It can copy packages and
 * extensions from another MetaData source, and it offers static factories for packages, classes,
 * fields, containers and extensions. Member, attribute and extension listeners are kept in one
 * EventListenerList keyed by listener interface, and each protected fire method passes an event to
 * every listener registered under the matching interface. The Class objects used as listener keys
 * and as the member type are looked up by name on first use and cached in static fields that all
 * instances share. Equality and hashing go by object identity.
 */
package com.pridevia.jcredo.metadata;

import com.pridevia.jcredo.metadata.event.AttributeEvent;
import com.pridevia.jcredo.metadata.event.AttributeListener;
import com.pridevia.jcredo.metadata.event.ExtensionEvent;
import com.pridevia.jcredo.metadata.event.ExtensionListener;
import com.pridevia.jcredo.metadata.event.MemberEvent;
import com.pridevia.jcredo.metadata.event.MemberListener;

import java.util.EventListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * <p>Root of the meta data model. It holds <code>MetaPackage</code>s and
 * extensions, offers factory methods for the model's elements and dispatches
 * member, attribute and extension events to registered listeners.</p>
 *
 * <p>Errors in the model are reported through a <code>MetaException</code>.</p>
 *
 * <p>Identity is object identity: two <code>MetaJDO</code> instances are equal
 * only if they are the same object.</p>
 */

public final class MetaJDO extends MetaBase implements MetaData {
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Construction
    //

    /**
     * Creates an empty model root whose members are <code>MetaPackage</code>s.
     */

    public MetaJDO() {
      this.elementName = "jdo";
      // Sets the member type to MetaPackage. The class is resolved by name only while the static
      // cache is null; later constructions reuse the cached Class.
      this.memberClass = metaPackageClass != null ? metaPackageClass : (metaPackageClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.MetaPackage"));
    }

    /**
     * Creates a model holding the packages and extensions of the supplied <code>MetaData</code>.
     *
     * @param metaData to be copied from
     */

    public MetaJDO(MetaData metaData) {
      // The no-argument constructor runs first so that elementName and the member type are set
      // before any package is added.
      this();
      Iterator it = metaData.getPackagesIterator();
      while (it.hasNext()) {
        addMetaPackage((MetaPackage) it.next());
      }
      // Packages are added before extensions, each in the iteration order of the source.
      it = metaData.getExtensionsIterator();
      while (it.hasNext()) {
        addExtension((MetaExtension) it.next());
      }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Properties
    //

    /**
     * Gets a set of the fully qualified names of the contained <code>MetaClass</code>es.
     *
     * @return class names represented as a Set of Strings
     */

    public final Set getClassNames() {
      // Gathers the class names of every package into one set, so a name that appears twice
      // collapses to one entry; for example, packages a {a.X} and b {b.Y, b.Z} give a set of three
      // names.
      Set classNames = newSet();
      Iterator it = getPackagesIterator();
      while (it.hasNext()) {
        classNames.addAll(((MetaPackage) it.next()).getClassNames());
      }
      return classNames;
    }

    public final String getQualifiedName() {
      return "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Objects
    //

    public final void addMetaPackage(MetaPackage metaPackage) {
      addMember(metaPackage);
    }

    public final boolean hasMetaPackages() {
      return hasMembers();
    }

    public final Iterator getPackagesIterator() {
      return getMembersIterator();
    }

    public final MetaPackage getMetaPackage(String name) {
      return (MetaPackage) getMember(name);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Fabrics
    //

    public static final MetaPackage createMetaPackage(String name) {
      return new MetaPackage(name);
    }

    public static final MetaClass createMetaClass(String name) {
      return new MetaClass(name);
    }

    public static final MetaField createMetaField(String name) {
      return new MetaField(name);
    }

    public static final MetaArray createMetaArray() {
      return new MetaArray();
    }

    public static final MetaCollection createMetaCollection() {
      return new MetaCollection();
    }

    public static final MetaMap createMetaMap() {
      return new MetaMap();
    }

    public static final MetaExtension createMetaExtension(String vendorName) throws MetaException {
      // The vendor name alone picks the extension kind: an EnumeratedExtension when
      // needsMultiExtension reports true for it, otherwise a plain MetaExtension.
      MetaExtension metaExtension = EnumeratedExtension.needsMultiExtension(vendorName) ? new EnumeratedExtension() : new MetaExtension();
      // Stores the vendor name under the extension-key attribute; a MetaException raised here
      // reaches the caller and no extension is returned.
      MetaAttribute.ATTR_EXTENSION_KEY.setAttribute(metaExtension, vendorName);
      return metaExtension;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Debugging
    //

    private boolean toStringEnabled;

    private ToStringProvider toStringProvider;

    protected final String describe(MetaBase metaBase) {
      // A registered provider fully replaces the inherited description; without one, the MetaBase
      // form is used.
      return toStringProvider != null ? toStringProvider.toString(this, metaBase) : super.describe(metaBase);
    }

    public final void setToStringProvider(ToStringProvider provider) {
      this.toStringProvider = provider;
      // A non-null provider also turns on verbose mode. Passing null later clears the provider but
      // leaves the flag set, so describe falls back to the inherited form while isVerbose still
      // reports true.
      if (toStringProvider != null) {
        enableToString();
      }
    }

    protected final void enableToString() {
      toStringEnabled = true;
    }

    protected final boolean isVerbose() {
      return toStringEnabled;
    }

    public interface ToStringProvider {
      String toString(MetaJDO metaJDO, MetaBase metaBase);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Fabrics
    //

    public static final MetaJDO createMetaJDO() {
      return new MetaJDO();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Identity
    //

    public final int hashCode() {
      // Uses the identity hash to match the identity-based equals, so two models with equal
      // contents are still different keys in a hash map.
      return System.identityHashCode(this);
    }

    public final boolean equals(Object object) {
      return this == object;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Listeners
    //

    private final EventListenerList listeners = new EventListenerList();

    public final void addMemberListener(MemberListener listener) {
      // EventListenerList ignores a null listener and keeps duplicate registrations as separate
      // entries; each typed pair of add and remove methods uses the same cached Class key.
      listeners.add(memberListenerClass != null ? memberListenerClass : (memberListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.MemberListener")), listener);
    }

    public final void removeMemberListener(MemberListener listener) {
      listeners.remove(memberListenerClass != null ? memberListenerClass : (memberListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.MemberListener")), listener);
    }

    public final void addExtensionListener(ExtensionListener listener) {
      listeners.add(extensionListenerClass != null ? extensionListenerClass : (extensionListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.ExtensionListener")), listener);
    }

    public final void removeExtensionListener(ExtensionListener listener) {
      listeners.remove(extensionListenerClass != null ? extensionListenerClass : (extensionListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.ExtensionListener")), listener);
    }

    public final void addAttributeListener(AttributeListener listener) {
      listeners.add(attributeListenerClass != null ? attributeListenerClass : (attributeListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.AttributeListener")), listener);
    }

    public final void removeAttributeListener(AttributeListener listener) {
      listeners.remove(attributeListenerClass != null ? attributeListenerClass : (attributeListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.AttributeListener")), listener);
    }

    /**
     * Registers under any caller-supplied key. The listener must be an instance of that key class,
     * or EventListenerList throws IllegalArgumentException.
     */
    protected final void addListener(Class clazz, EventListener listener) {
      listeners.add(clazz, listener);
    }

    protected final void removeListener(Class clazz, EventListener listener) {
      listeners.remove(clazz, listener);
    }

    protected final EventListener[] getListeners(Class clazz) {
      return listeners.getListeners(clazz);
    }

    protected final void fireMemberEvent(MemberEvent event) {
      // getListeners returns a fresh array, so listeners added or removed during dispatch do not
      // change the current loop. The array holds the most recently added listener first, and its
      // runtime type is MemberListener[], which makes the cast hold.
      MemberListener[] listeners = (MemberListener[]) this.getListeners(memberListenerClass != null ? memberListenerClass : (memberListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.MemberListener")));
      for (int i = 0; i < listeners.length; i++) {
        // id 0 signals an added member, id 1 a removed one
        switch (event.getId()) {
          case 0:
            listeners[i].memberAdded(event);
            break;
          case 1:
            listeners[i].memberRemoved(event);
            break;
          // Ids other than 0 and 1 reach no listener method, so such an event is dropped without
          // error.
          default:
            break;
        }
      }
    }

    protected final void fireAttributeEvent(AttributeEvent event) {
      AttributeListener[] listeners = (AttributeListener[]) this.getListeners(attributeListenerClass != null ? attributeListenerClass : (attributeListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.AttributeListener")));
      for (int i = 0; i < listeners.length; i++) {
        // Every attribute listener is called once per event, whatever the event id.
        listeners[i].attributeChanged(event);
      }
    }

    protected final void fireExtensionEvent(ExtensionEvent event) {
      ExtensionListener[] listeners = (ExtensionListener[]) this.getListeners(extensionListenerClass != null ? extensionListenerClass : (extensionListenerClass = MetaJDO.classForName("com.pridevia.jcredo.metadata.event.ExtensionListener")));
      for (int i = 0; i < listeners.length; i++) {
        // id 0 signals an added extension, id 1 a removed one
        switch (event.getId()) {
          case 0:
            listeners[i].extensionAdded(event);
            break;
          case 1:
            listeners[i].extensionRemoved(event);
            break;
          default:
            break;
        }
      }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Classes
    //

    static Class metaPackageClass;
    /**
     * These caches start null and are filled by the ternaries in the listener and fire methods on
     * first use. Because they are package-private and static, every MetaJDO in the class loader
     * shares them.
     */
    static Class attributeListenerClass;
    static Class extensionListenerClass;
    static Class memberListenerClass;

    static final Class classForName(String className) {
      try {
        // Uses the caller's class loader, so the named class must be visible to the loader that
        // loaded MetaJDO.
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        // Rethrows the lookup failure as an unchecked Error, so the constructor and the listener
        // methods that call this need no throws clause.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

  }
